/*
 * Binds a list of books into rows that show a name, a cover, a lock badge and an unlisted badge.
 * The list is stored as passed in, not copied, so later changes to it need a notify. Two optional
 * providers are asked about each book id: a missing UnlockProvider means locked, and a missing
 * ListedProvider means listed. A row is greyed and badged as unlisted only when its book is both
 * locked and unlisted. Setting either provider, or calling notifyBookStateChanged, rebinds every
 * row.
 */
package com.example.classicnovelsreader.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.example.classicnovelsreader.R;
import com.example.classicnovelsreader.model.Book;
import com.example.classicnovelsreader.utils.BookCoverBinder;

import java.util.List;

public class BookAdapter extends RecyclerView.Adapter<BookAdapter.BookViewHolder> {

    public interface OnBookClickListener {
        void onBookClick(Book book);
    }

    /** 解耦：通过此接口判断key是否已解锁 */
    public interface UnlockProvider {
        boolean isUnlocked(String bookId);
    }

    /**
     * Kept by reference; getItemCount reads its current size.
     */
    private final List<Book> bookList;
    private final OnBookClickListener listener;
    private UnlockProvider unlockProvider;
    /** null=不按上架过滤 */
    private ListedProvider listedProvider;

    public BookAdapter(List<Book> bookList, OnBookClickListener listener) {
        this.bookList = bookList;
        this.listener = listener;
    }

    public void setUnlockProvider(UnlockProvider unlockProvider) {
        this.unlockProvider = unlockProvider;
        notifyDataSetChanged();
    }

    public void setListedProvider(ListedProvider listedProvider) {
        this.listedProvider = listedProvider;
        notifyDataSetChanged();
    }

    public void notifyBookStateChanged() {
        notifyDataSetChanged();
    }

    @Override
    public BookViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_book, parent, false);
        return new BookViewHolder(view);
    }

    @Override
    public void onBindViewHolder(BookViewHolder holder, int position) {
        Book book = bookList.get(position);
        String bookId = book.getBookId();
        holder.tvBookName.setText(book.getBookName());

        // Example: with no unlock provider set, every book shows as locked; with no listed
        // provider, every book counts as listed, so none is greyed.
        boolean unlocked = unlockProvider != null && unlockProvider.isUnlocked(bookId);
        boolean listed = listedProvider == null || listedProvider.isListed(bookId);
        // Unlocked books are never greyed, even when unlisted.
        boolean showUnlisted = !unlocked && !listed;
        holder.tvBookName.setTextColor(ContextCompat.getColor(
                holder.itemView.getContext(),
                showUnlisted ? R.color.reader_caption : R.color.text_primary));
        holder.tvUnlistedBadge.setVisibility(showUnlisted ? View.VISIBLE : View.GONE);
        BookCoverBinder.bind(holder.coverRoot, book, showUnlisted);

        // Both branches set image, background and padding, because holders are recycled and would
        // otherwise keep the previous book's lock state.
        if (unlocked) {
            holder.ivLockState.setImageResource(R.drawable.ic_check_unlocked);
            holder.ivLockState.setBackground(null);
            holder.ivLockState.setPadding(0, 0, 0, 0);
        } else {
            holder.ivLockState.setImageResource(R.drawable.ic_lock_closed);
            holder.ivLockState.setBackgroundResource(R.drawable.bg_lock_state_locked);
            // Padding comes from the layout value saved in the holder, since the unlocked branch
            // zeroes it.
            int p = holder.lockBadgePadding;
            holder.ivLockState.setPadding(p, p, p, p);
        }
        holder.ivLockState.setContentDescription(holder.itemView.getContext().getString(
                unlocked ? R.string.book_row_unlocked : R.string.book_row_locked));

        holder.itemView.setOnClickListener(v -> {
            // A null listener makes the click a no-op.
            if (listener != null) listener.onBookClick(book);
        });
    }

    @Override
    public int getItemCount() {
        return bookList.size();
    }

    static class BookViewHolder extends RecyclerView.ViewHolder {
        View coverRoot;
        TextView tvBookName;
        ImageView ivLockState;
        TextView tvUnlistedBadge;
        final int lockBadgePadding;

        public BookViewHolder(View itemView) {
            super(itemView);
            coverRoot = itemView.findViewById(R.id.book_cover);
            tvBookName = itemView.findViewById(R.id.tv_book_name);
            ivLockState = itemView.findViewById(R.id.iv_lock_state);
            tvUnlistedBadge = itemView.findViewById(R.id.tv_unlisted_badge);
            // Read in the constructor, before any bind can zero the padding.
            lockBadgePadding = ivLockState.getPaddingLeft();
        }
    }
}
