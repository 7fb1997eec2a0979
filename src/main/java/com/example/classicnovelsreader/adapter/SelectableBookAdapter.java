package com.example.classicnovelsreader.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.example.classicnovelsreader.R;
import com.example.classicnovelsreader.model.Book;
import com.example.classicnovelsreader.utils.BookCoverBinder;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Selectable book list with a check overlay. Unlisted books stay visible but can't be
 * selected or priced.
 */
public class SelectableBookAdapter extends RecyclerView.Adapter<SelectableBookAdapter.BookViewHolder> {

    /** Price text per book; without a provider no price tag is shown. */
    public interface PriceProvider {
        String priceText(String bookId);
    }

    public interface OnSelectionChangedListener {
        void onSelectionChanged(Set<String> selectedBookIds);
    }

    /**
     * Display order of the rows. A null list passed to submit leaves this empty.
     */
    private final List<Book> books = new ArrayList<>();
    /**
     * Insertion-ordered, so listeners see IDs in the order they were picked. The mutators below
     * add only listed IDs of books in the current list.
     */
    private final Set<String> selected = new LinkedHashSet<>();

    private PriceProvider priceProvider;
    private ListedProvider listedProvider;
    private OnSelectionChangedListener listener;

    public void setOnSelectionChangedListener(OnSelectionChangedListener listener) {
        this.listener = listener;
    }

    public void setPriceProvider(PriceProvider priceProvider) {
        this.priceProvider = priceProvider;
        notifyDataSetChanged();
    }

    public void setListedProvider(ListedProvider listedProvider) {
        this.listedProvider = listedProvider;
        // IDs the new provider no longer lists leave the selection.
        boolean changed = selected.removeIf(id -> !isListed(id));
        notifyDataSetChanged();
        if (changed) {
            notifySelectionChanged();
        }
    }

    /** Re-draw prices (selection untouched). */
    public void notifyPricesChanged() {
        notifyDataSetChanged();
    }

    /**
     * Replace the list. If {@code preserveSelection} is true the previous selection
     * survives for IDs that still exist AND are currently listed; otherwise it clears.
     */
    public void submit(List<Book> newBooks, boolean preserveSelection) {
        books.clear();
        if (newBooks != null) {
            books.addAll(newBooks);
        }

        // Built fresh on every call. When preserveSelection is false or nothing was selected, the
        // selection ends up empty. Otherwise an ID survives only if its book is still in the list
        // and the listed provider still accepts it.
        Set<String> kept = new LinkedHashSet<>();
        if (preserveSelection && !selected.isEmpty()) {
            Set<String> present = new LinkedHashSet<>();
            for (Book b : books) {
                present.add(b.getBookId());
            }
            for (String id : selected) {
                if (present.contains(id) && isListed(id)) {
                    kept.add(id);
                }
            }
        }
        selected.clear();
        selected.addAll(kept);

        notifyDataSetChanged();
        // This fires even when the selection did not change. The other mutators notify only when
        // something changed.
        notifySelectionChanged();
    }

    /**
     * Re-add {@code ids} that still exist and are listed, keeping the current selection.
     * Stale IDs ignored.
     */
    public void restoreSelection(Collection<String> ids) {
        if (ids == null || ids.isEmpty()) {
            return;
        }
        boolean changed = false;
        // Walks the list rather than ids, so stale IDs drop out and new picks join in list order.
        // add returns false for IDs already selected.
        for (Book b : books) {
            if (ids.contains(b.getBookId()) && isListed(b.getBookId()) && selected.add(b.getBookId())) {
                changed = true;
            }
        }
        if (changed) {
            notifyDataSetChanged();
            notifySelectionChanged();
        }
    }

    /** Currently selected book ids. */
    public Set<String> getSelectedBookIds() {
        // Returns the backing set itself, not a copy. Listeners receive copies instead.
        return selected;
    }

    /** Select every sellable book in the list. */
    public void selectAll() {
        boolean changed = false;
        for (Book b : books) {
            if (isListed(b.getBookId()) && selected.add(b.getBookId())) {
                changed = true;
            }
        }
        if (changed) {
            notifyDataSetChanged();
            notifySelectionChanged();
        }
    }

    public void clearSelection() {
        if (selected.isEmpty()) {
            return;
        }
        selected.clear();
        notifyDataSetChanged();
        notifySelectionChanged();
    }

    /** True when there is at least one sellable book and all of them are selected. */
    public boolean isAllSelected() {
        int sellable = sellableCount();
        // Comparing counts is only correct while selected holds nothing but listed IDs from the
        // list. For example, 3 listed of 5 books with 3 selected gives true, and no listed books
        // gives false.
        return sellable > 0 && selected.size() == sellable;
    }

    /** Listed books only — unlisted ones get no checkbox and can't be selected. */
    private int sellableCount() {
        int count = 0;
        for (Book b : books) {
            if (isListed(b.getBookId())) {
                count++;
            }
        }
        return count;
    }

    private boolean isListed(String bookId) {
        // With no provider, every book counts as listed.
        return listedProvider == null || listedProvider.isListed(bookId);
    }

    public int getBookCount() {
        return books.size();
    }

    @Override
    public BookViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_book_select, parent, false);
        return new BookViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull BookViewHolder holder, int position) {
        Book book = books.get(position);
        String bookId = book.getBookId();
        boolean listed = isListed(bookId);

        holder.tvBookName.setText(book.getBookName());
        if (!listed) {
            // The text is cleared so a recycled row shows no stale price. INVISIBLE keeps the slot
            // so the layout does not shift.
            holder.tvBookPrice.setText("");
            holder.tvBookPrice.setVisibility(View.INVISIBLE);
        } else if (priceProvider != null) {
            holder.tvBookPrice.setText(priceProvider.priceText(bookId));
            holder.tvBookPrice.setVisibility(View.VISIBLE);
        } else {
            // No price provider: no price tag.
            holder.tvBookPrice.setVisibility(View.GONE);
        }
        holder.tvUnlistedTag.setVisibility(listed ? View.GONE : View.VISIBLE);

        BookCoverBinder.bind(holder.coverRoot, book, !listed);

        // An ID still in the selection for a book that is now unlisted renders unchecked.
        boolean isSelected = listed && selected.contains(bookId);
        holder.itemView.setSelected(isSelected);
        // Unlisted books get no check circle; INVISIBLE keeps its space.
        holder.ivCheck.setVisibility(listed ? View.VISIBLE : View.INVISIBLE);
        holder.ivCheck.setImageResource(isSelected ? R.drawable.ic_pay_selected : R.drawable.ic_pay_unselected);

        // Tapping an unlisted book is a silent no-op.
        holder.itemView.setOnClickListener(v -> {
            // listed is captured at bind time, so toggle checks again against the current
            // provider.
            if (listed) {
                toggle(bookId);
            }
        });
        holder.itemView.setContentDescription(listed
                ? book.getBookName()
                : book.getBookName() + "，" + holder.itemView.getContext().getString(R.string.selection_book_unlisted));
    }

    private void toggle(String bookId) {
        if (!isListed(bookId)) {
            return; // unlisted books can't enter the selection
        }
        // remove returns false when the ID is absent, so this pair flips membership in one pass.
        if (!selected.remove(bookId)) {
            selected.add(bookId);
        }
        notifyDataSetChanged();
        notifySelectionChanged();
    }

    private void notifySelectionChanged() {
        if (listener != null) {
            // Hands out a copy so the listener cannot alter the adapter's selection.
            listener.onSelectionChanged(new LinkedHashSet<>(selected));
        }
    }

    @Override
    public int getItemCount() {
        return books.size();
    }

    static class BookViewHolder extends RecyclerView.ViewHolder {
        final View coverRoot;
        final TextView tvBookName;
        final TextView tvBookPrice;
        final TextView tvUnlistedTag;
        final ImageView ivCheck;

        BookViewHolder(@NonNull View itemView) {
            super(itemView);
            coverRoot = itemView.findViewById(R.id.book_cover);
            tvBookName = itemView.findViewById(R.id.tvBookName);
            tvBookPrice = itemView.findViewById(R.id.tvBookPrice);
            tvUnlistedTag = itemView.findViewById(R.id.tvUnlistedTag);
            ivCheck = itemView.findViewById(R.id.ivCheck);
        }
    }
}
