/*
 * Fixed, in-order list of the built-in books, each built with a cover drawable. The English
 * edition reuses one of the same drawables and adds the badge "EN" through the six-argument Book
 * constructor.
 */
package com.example.classicnovelsreader.model;

import com.example.classicnovelsreader.R;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * 内置书籍的本地目录：五本书的身份、书名与封面。
 */
public final class BookCatalog {

    /**
     * The wrapper is unmodifiable, so add, remove or set calls on BOOKS throw.
     */
    public static final List<Book> BOOKS = Collections.unmodifiableList(Arrays.asList(
            new Book("sg", "三国演义", R.color.cover_bg_sg, "三国", R.drawable.book_sanguo),
            new Book("sg-en", "三国演义 · 英文版", R.color.cover_bg_sg_en, "THREE\nKINGDOMS",
                    R.drawable.book_sanguo, "EN"),
            new Book("hlm", "红楼梦", R.color.cover_bg_hlm, "红楼", R.drawable.book_honglou),
            new Book("shz", "水浒传", R.color.cover_bg_shz, "水浒", R.drawable.book_shuihu),
            new Book("xyj", "西游记", R.color.cover_bg_xyj, "西游", R.drawable.book_xiyou)
    ));

    private BookCatalog() {
    }
}
