/*
 * Lists one row per unlockable key, with its book name, a detail line and a status. submit copies
 * the given rows into the adapter's own list, treats a null list as empty, and redraws everything.
 * UNLOCKED shows a check icon; EXPIRED and LOCKED instead show a text badge on the locked
 * background.
 */
package com.example.classicnovelsreader.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.example.classicnovelsreader.R;

import java.util.ArrayList;
import java.util.List;

public class EntitlementAdapter extends RecyclerView.Adapter<EntitlementAdapter.VH> {

    /**
     * Selects which status view a row shows; any value other than UNLOCKED or EXPIRED renders as
     * locked.
     */
    public enum Status { UNLOCKED, EXPIRED, LOCKED }

    /** 一行 = 一个可解锁 key 的授权态摘要 */
    public static final class Row {
        final String bookName;
        final Status status;
        /**
         * Typed as CharSequence, so styled text can be passed as well as plain strings.
         */
        final CharSequence detail;

        public Row(String bookName, Status status, CharSequence detail) {
            this.bookName = bookName;
            this.status = status;
            this.detail = detail;
        }
    }

    private final List<Row> rows = new ArrayList<>();

    public void submit(List<Row> list) {
        rows.clear();
        if (list != null) rows.addAll(list);
        notifyDataSetChanged();
    }

    @Override
    public VH onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_entitlement, parent, false);
        return new VH(v);
    }

    @Override
    public void onBindViewHolder(VH h, int position) {
        Row row = rows.get(position);
        h.tvBookName.setText(row.bookName);
        h.tvDetail.setText(row.detail);

        // Each case sets the visibility of both status views, because a recycled holder may still
        // show the other one from its last row.
        switch (row.status) {
            case UNLOCKED:
                h.ivStatusCheck.setVisibility(View.VISIBLE);
                h.tvStatus.setVisibility(View.GONE);
                break;
            case EXPIRED:
                // Expired and locked rows share the locked badge background and differ only in
                // their text.
                h.tvStatus.setText(R.string.entitlement_status_expired);
                h.tvStatus.setBackgroundResource(R.drawable.bg_lock_state_locked);
                h.tvStatus.setVisibility(View.VISIBLE);
                h.ivStatusCheck.setVisibility(View.GONE);
                break;
            case LOCKED:
            default:
                h.tvStatus.setText(R.string.entitlement_status_locked);
                h.tvStatus.setBackgroundResource(R.drawable.bg_lock_state_locked);
                h.tvStatus.setVisibility(View.VISIBLE);
                h.ivStatusCheck.setVisibility(View.GONE);
                break;
        }
    }

    @Override
    public int getItemCount() {
        return rows.size();
    }

    static class VH extends RecyclerView.ViewHolder {
        final TextView tvBookName;
        final ImageView ivStatusCheck;
        final TextView tvStatus;
        final TextView tvDetail;

        VH(View itemView) {
            super(itemView);
            tvBookName = itemView.findViewById(R.id.tvBookName);
            ivStatusCheck = itemView.findViewById(R.id.ivStatusCheck);
            tvStatus = itemView.findViewById(R.id.tvStatus);
            tvDetail = itemView.findViewById(R.id.tvDetail);
        }
    }
}
