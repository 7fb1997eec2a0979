/*
 * Builds price-rise notices for the payment screens. summarize folds each manifest's pending price
 * notice into one message. bookPriceLines lists every catalog book with its current unit price
 * and, for listed books, its pending notice. Each bookPriceLines call reads and parses every
 * book's manifest from assets again. Pending-notice selection and price and date formatting come
 * from BookSku.
 */
package com.example.classicnovelsreader.utils;

import android.content.Context;

import com.example.classicnovelsreader.R;
import com.example.classicnovelsreader.model.Book;
import com.example.classicnovelsreader.model.BookCatalog;
import com.example.classicnovelsreader.model.BookManifest;
import com.example.classicnovelsreader.model.BookShelf;
import com.example.classicnovelsreader.model.BookSku;

import java.util.ArrayList;
import java.util.List;

/**
 * 全局涨价通知——把各书的涨价排期汇总成一句提醒文案。
 */
public final class PriceNotices {

    private PriceNotices() {}

    /** 一条全局通知：整理好的文案 + 涨价时刻 + 涉及书数。 */
    public static final class Summary {
        public final String text;
        /**
         * Date of the first pending notice found, in milliseconds, even when other books rise on
         * other dates.
         */
        public final long effectiveAtMillis;
        /**
         * Number of manifests that had a pending notice, not the number passed in.
         */
        public final int bookCount;
        Summary(String text, long effectiveAtMillis, int bookCount) {
            this.text = text;
            this.effectiveAtMillis = effectiveAtMillis;
            this.bookCount = bookCount;
        }
    }

    /** 某本书的价格信息——书名、现价与涨价排期。 */
    public static final class BookPriceLine {
        public final String bookName;
        public final int currentCents;             // 当前单价（分）
        public final BookSku.PriceNotice notice;   // 该书的涨价排期；未上架时为 null
        public final boolean listed;               // 这本书是否上架
        BookPriceLine(String bookName, int currentCents, BookSku.PriceNotice notice, boolean listed) {
            this.bookName = bookName;
            this.currentCents = currentCents;
            this.notice = notice;
            this.listed = listed;
        }
    }

    /**
     * 把待生效的涨价排期汇总成一条通知；没有排期返回 {@code null}。
     * <p>涨价时刻不一致或只有部分书有排期时，用概括文案。
     */
    public static Summary summarize(Context ctx, List<BookManifest> manifests) {
        if (ctx == null || manifests == null || manifests.isEmpty()) return null;
        int count = 0;
        // 0 means no date seen yet; the first notice's date is kept, and any later different date
        // sets multiDay.
        long day = 0L;
        boolean multiDay = false;
        int totalCents = 0;
        for (BookManifest m : manifests) {
            BookSku.PriceNotice pn = BookSku.pendingPriceNotice(m);
            if (pn == null) continue;
            count++;
            if (day == 0L) {
                day = pn.effectiveAtMillis;
            } else if (day != pn.effectiveAtMillis) {
                multiDay = true;
            }
            // Sum of the new prices in cents over the books with a notice.
            totalCents += pn.cents;
        }
        // None of the manifests has a pending notice, so there is nothing to announce.
        if (count == 0) return null;

        String when = BookSku.formatNoticeDate(day);
        String core;
        // Different dates, or only some books having a notice, give the partial text with the
        // first date. If every book rises on one date, one book gets its current and new price,
        // and several get the current and new totals. For example, three of three rising on one
        // day uses payment_price_notice_total, while two of three uses the partial text.
        if (multiDay) {
            core = ctx.getString(R.string.payment_price_notice_partial, when);
        } else if (count == manifests.size()) {
            String total = BookSku.formatPrice(totalCents);
            core = (count == 1)
                    ? ctx.getString(R.string.payment_price_notice_book, when,
                            BookSku.formatPrice(BookSku.unitPriceCents(manifests.get(0))), total)
                    : ctx.getString(R.string.payment_price_notice_total, when,
                            BookSku.formatPrice(BookSku.totalCents(manifests)), total);
        } else {
            core = ctx.getString(R.string.payment_price_notice_partial, when);
        }
        // The price_notice_more suffix is added to every variant.
        String text = core + ctx.getString(R.string.price_notice_more);
        return new Summary(text, day, count);
    }

    /** 列出目录中每本书的书名、现价与（上架时的）涨价排期。 */
    public static List<BookPriceLine> bookPriceLines(Context ctx) {
        List<BookPriceLine> out = new ArrayList<>();
        if (ctx == null) return out;
        for (Book book : BookCatalog.BOOKS) {
            String bookId = book.getBookId();
            BookManifest m = loadManifest(ctx, bookId);
            // Unlisted books still get a line with their price, but their notice is null so no
            // rise is shown.
            boolean listed = BookShelf.isListed(bookId);
            out.add(new BookPriceLine(book.getBookName(),
                    BookSku.unitPriceCents(m),
                    listed ? BookSku.pendingPriceNotice(m) : null,
                    listed));
        }
        return out;
    }

    private static BookManifest loadManifest(Context ctx, String bookId) {
        // Reads the manifest from assets at data/<bookId>/manifest.json.
        String json = AssetReader.readText(ctx, "data/" + bookId + "/manifest.json");
        return ManifestParser.parse(json, bookId);
    }
}
