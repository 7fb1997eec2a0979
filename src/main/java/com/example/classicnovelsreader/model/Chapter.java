/*
 * Immutable chapter record (number, name, file name). It builds the chapter's asset path from the
 * book id passed in.
 */
package com.example.classicnovelsreader.model;

/**
 * 章节元信息。
 *
 * file 是章节在书籍数据目录下的文件名；
 * 完整路径由 {@link #getAssetPath(String)} 拼接生成。
 */
public class Chapter {

    private final int no;
    private final String name;
    private final String file;

    public Chapter(int no, String name, String file) {
        this.no = no;
        this.name = name;
        this.file = file;
    }

    public int getNo() {
        return no;
    }

    public String getName() {
        return name;
    }

    public String getFile() {
        return file;
    }

    /**
     * 该章节在 assets 中的相对路径。
     *
     * @param bookId 书籍目录名
     */
    public String getAssetPath(String bookId) {
        // bookId "hlm" with file "001.txt" gives "data/hlm/001.txt".
        return "data/" + bookId + "/" + file;
    }
}
