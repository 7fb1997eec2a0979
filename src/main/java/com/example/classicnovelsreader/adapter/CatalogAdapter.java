/*
 * Backs the chapter drawer. It holds the full chapter list plus visible, a list of indexes into
 * it, and every adapter position goes through visible. submit replaces the chapters and clears any
 * filter; applyFilter rebuilds visible from a query matched by name substring, by in-order
 * characters, or by chapter number. indexOf and setCurrentChapter work in adapter positions, so a
 * current chapter hidden by the filter is simply not redrawn. Text size and typeface follow the
 * body text through fixed ratios.
 */
package com.example.classicnovelsreader.adapter;

import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.example.classicnovelsreader.R;
import com.example.classicnovelsreader.model.Chapter;

import java.util.ArrayList;
import java.util.List;

/**
 * 目录抽屉：每回一行，左回号右章节名。文字字号随主文（TextView 自带跟随系统字体缩放）。
 * 当前读到的回高亮。
 */
public class CatalogAdapter extends RecyclerView.Adapter<CatalogAdapter.VH> {

    public interface OnChapterClickListener {
        void onChapterClick(Chapter chapter);
    }

    private final List<Chapter> chapters = new ArrayList<>();
    /** 当前过滤结果对应的在原表中的下标；不过滤时即全部下标 */
    private final List<Integer> visible = new ArrayList<>();

    private final OnChapterClickListener listener;
    /**
     * -1 marks no current chapter, so no row is selected until setCurrentChapter is called.
     */
    private int currentChapterNo = -1;

    /** 主文 sp（可为 0=用默认）与字体；TextView 自带跟随系统 font scale，不再叠加 */
    private float baseTextSizeSp = 0f;
    private Typeface typeface;

    /**
     * Example: a 20sp body gives 14.4sp chapter numbers and 19sp names.
     */
    private static final float RATIO_NO = 0.72f;
    private static final float RATIO_NAME = 0.95f;

    public CatalogAdapter(OnChapterClickListener listener) {
        this.listener = listener;
    }

    /** 刷新文字外观 */
    public void applyTextAppearance(float textSizeSp, Typeface typeface) {
        this.baseTextSizeSp = textSizeSp;
        this.typeface = typeface;
        notifyDataSetChanged();
    }

    public void submit(List<Chapter> list) {
        chapters.clear();
        if (list != null) chapters.addAll(list);
        showAll();
    }

    /** 应用过滤词。query 为空/null 则显示全部；返回过滤后命中的回数。 */
    public int applyFilter(String query) {
        // Both the query and the names go through normalize, so spaces and case never affect a
        // match.
        String q = normalize(query);
        visible.clear();
        if (q.isEmpty()) {
            for (int i = 0; i < chapters.size(); i++) visible.add(i);
        } else {
            for (int i = 0; i < chapters.size(); i++) {
                if (matches(chapters.get(i), q)) visible.add(i);
            }
        }
        notifyDataSetChanged();
        return visible.size();
    }

    /** 清除过滤，恢复全部回。 */
    public void resetFilter() {
        // visible only ever holds distinct chapter indexes, so equal sizes mean nothing is hidden
        // and the rebuild is skipped.
        if (visible.size() == chapters.size()) return;
        showAll();
    }

    public boolean isFiltered() {
        return visible.size() != chapters.size();
    }

    /** 过滤后第一条命中的可见下标；无命中返回 -1 */
    public int firstVisibleIndex() {
        // Returns an adapter position: the first match is always position 0, or -1 when nothing
        // matched.
        return visible.isEmpty() ? -1 : 0;
    }

    /** 标记当前读到的回（细粒度刷新，避免整表 notify） */
    public void setCurrentChapter(int chapterNo) {
        if (currentChapterNo == chapterNo) return;
        // The old position is looked up before currentChapterNo changes; -1 on either side, such
        // as a chapter hidden by the filter, skips that refresh.
        int oldPos = indexOf(currentChapterNo);
        int newPos = indexOf(chapterNo);
        currentChapterNo = chapterNo;
        if (oldPos >= 0) notifyItemChanged(oldPos);
        if (newPos >= 0) notifyItemChanged(newPos);
    }

    /** 按回号定位其在适配器里的下标（不存在返回 -1） */
    public int indexOf(int chapterNo) {
        // Linear scan over the visible rows; the result is a position in the filtered list, not an
        // index into chapters.
        for (int i = 0; i < visible.size(); i++) {
            if (chapters.get(visible.get(i)).getNo() == chapterNo) return i;
        }
        return -1;
    }

    // ---- 匹配逻辑 ----

    private static boolean matches(Chapter c, String q) {
        String name = normalize(c.getName());
        // 章目名包含
        if (name.contains(q)) return true;
        // 跳字：查询逐字按顺序出现在章目名中
        if (q.length() >= 2 && isSubsequence(q, name)) return true;
        // 回号匹配
        String number = q;
        // Example: the query "第12回" loses its prefix and suffix to become "12", which matches only
        // chapter 12; more than three digits never match by number.
        if (number.startsWith("第")) number = number.substring(1);
        if (number.endsWith("回") || number.endsWith("章")) number = number.substring(0, number.length() - 1);
        // The isEmpty check covers a query that held nothing but the prefix and suffix characters.
        if (!number.isEmpty() && number.matches("\\d{1,3}")) {
            return Integer.parseInt(number) == c.getNo();
        }
        return false;
    }

    private static String normalize(String s) {
        if (s == null) return "";
        // Removes ideographic (U+3000) and ASCII spaces, then lowercases; null becomes an empty
        // string.
        return s.replace("\u3000", "").replace(" ", "").trim().toLowerCase();
    }

    /** q 的每个字符按顺序都能在 name 中找到（顺序命中即算） */
    private static boolean isSubsequence(String q, String name) {
        // Greedy scan: i counts how many query characters have been found in order, so "ac" is
        // found in "abc" but "ca" is not.
        int i = 0;
        for (int j = 0; j < name.length() && i < q.length(); j++) {
            if (name.charAt(j) == q.charAt(i)) i++;
        }
        return i == q.length();
    }

    private void showAll() {
        visible.clear();
        for (int i = 0; i < chapters.size(); i++) visible.add(i);
        notifyDataSetChanged();
    }

    @Override
    public VH onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_drawer_catalog, parent, false);
        return new VH(v);
    }

    @Override
    public void onBindViewHolder(VH h, int position) {
        Chapter c = chapters.get(visible.get(position));
        h.tvNo.setText(String.valueOf(c.getNo()));
        h.tvName.setText(c.getName());

        // 字号随主文设置；TextView 自带跟随系统 font scale，不再叠加
        float size = baseTextSizeSp;
        // A base size of 0 leaves the layout's own text size in place.
        if (size > 0f) {
            h.tvNo.setTextSize(TypedValue.COMPLEX_UNIT_SP, size * RATIO_NO);
            h.tvName.setTextSize(TypedValue.COMPLEX_UNIT_SP, size * RATIO_NAME);
        }
        if (typeface != null) {
            h.tvNo.setTypeface(typeface);
            h.tvName.setTypeface(typeface);
        }

        // The selected flag marks the current chapter's row.
        boolean current = c.getNo() == currentChapterNo;
        h.itemView.setSelected(current);
        h.itemView.setOnClickListener(v -> {
            if (listener != null) listener.onChapterClick(c);
        });
    }

    @Override
    public int getItemCount() {
        return visible.size();
    }

    static class VH extends RecyclerView.ViewHolder {
        final TextView tvNo;
        final TextView tvName;

        VH(View itemView) {
            super(itemView);
            tvNo = itemView.findViewById(R.id.tvChapterNo);
            tvName = itemView.findViewById(R.id.tvChapterName);
        }
    }
}
