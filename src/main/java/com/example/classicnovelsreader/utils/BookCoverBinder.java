/*
 * Binds a Book onto the view_book_cover layout in one static call that sets the background color,
 * the icon or text cover, the optional badge and the alpha.
 */
package com.example.classicnovelsreader.utils;

import android.view.View;

import androidx.annotation.NonNull;

import com.example.classicnovelsreader.databinding.ViewBookCoverBinding;
import com.example.classicnovelsreader.model.Book;

/**
 * 填充 view_book_cover：有图标用图标封面，否则用文字封面；底色取书的封面色；
 * 有角标才显示角标；dimmed 时整体变淡。每次都重设全部视图，因为列表行会复用。
 */
public final class BookCoverBinder {

    private static final float DIMMED_ALPHA = 0.4f;

    private BookCoverBinder() {
    }

    public static void bind(@NonNull View coverRoot, @NonNull Book book, boolean dimmed) {
        // ViewBookCoverBinding.bind looks up the child views under the given view, so coverRoot
        // must be the root of that layout.
        ViewBookCoverBinding b = ViewBookCoverBinding.bind(coverRoot);
        b.coverInnerFrame.setBackgroundResource(book.getCoverColorRes());
        boolean icon = book.hasCoverIcon();
        if (icon) {
            b.ivCoverImage.setImageResource(book.getCoverIconRes());
        } else {
            // Clearing the drawable keeps a recycled row from holding on to the previous book's
            // icon.
            b.ivCoverImage.setImageDrawable(null);
        }
        b.ivCoverImage.setVisibility(icon ? View.VISIBLE : View.GONE);
        // The text is cleared when the icon is shown, so the hidden TextView does not keep a stale
        // title.
        b.tvCoverText.setText(icon ? null : book.getCoverText());
        b.tvCoverText.setVisibility(icon ? View.GONE : View.VISIBLE);
        String badge = book.getCoverBadge();
        b.tvCoverBadge.setText(badge);
        // Only null hides the badge. An empty string leaves an empty badge visible.
        b.tvCoverBadge.setVisibility(badge == null ? View.GONE : View.VISIBLE);
        // Alpha is set on every bind in both directions, so a dimmed row that is reused for a
        // normal book returns to 1.
        coverRoot.setAlpha(dimmed ? DIMMED_ALPHA : 1f);
    }
}
