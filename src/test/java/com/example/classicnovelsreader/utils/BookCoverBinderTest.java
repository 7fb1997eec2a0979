package com.example.classicnovelsreader.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.example.classicnovelsreader.R;
import com.example.classicnovelsreader.databinding.ViewBookCoverBinding;
import com.example.classicnovelsreader.model.Book;
import com.example.classicnovelsreader.model.BookCatalog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

// A plain Application: App.onCreate would sync with the default (remote) server.
@RunWith(RobolectricTestRunner.class)
public class BookCoverBinderTest {

    /** A reused cover goes from a dimmed icon cover with a badge to a plain text cover. */
    @Test
    public void bindResetsEveryViewOfAReusedCover() {
        Application ctx = RuntimeEnvironment.getApplication();
        ViewBookCoverBinding b = ViewBookCoverBinding.inflate(LayoutInflater.from(ctx));
        View root = b.getRoot();

        BookCoverBinder.bind(root, BookCatalog.BOOKS.get(1), true);   // sg-en: icon, "EN"
        assertEquals(View.VISIBLE, b.ivCoverImage.getVisibility());
        assertEquals(View.GONE, b.tvCoverText.getVisibility());
        assertEquals(View.VISIBLE, b.tvCoverBadge.getVisibility());
        assertEquals("EN", b.tvCoverBadge.getText().toString());
        assertEquals(0.4f, root.getAlpha(), 0.01f);

        BookCoverBinder.bind(root, new Book("x", "红楼梦", R.color.cover_bg_hlm, "红楼"), false);
        assertEquals(View.GONE, b.ivCoverImage.getVisibility());
        assertNull(b.ivCoverImage.getDrawable());
        assertEquals(View.VISIBLE, b.tvCoverText.getVisibility());
        assertEquals("红楼", b.tvCoverText.getText().toString());
        assertEquals(View.GONE, b.tvCoverBadge.getVisibility());
        assertEquals(1f, root.getAlpha(), 0f);
        assertEquals(ContextCompat.getColor(ctx, R.color.cover_bg_hlm),
                ((ColorDrawable) b.coverInnerFrame.getBackground()).getColor());
    }
}
