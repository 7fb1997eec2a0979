/*
 * Feeds a RecyclerView with a volume's blocks. Each block's type picks a heading, image or
 * paragraph holder, and binding applies the user's text size, typeface and ReadingStyle. Paragraph
 * text gets NoteMarkSpan spans for note surfaces and map keywords: rebuildWordIndex gives each
 * surface it finds to the first text block containing it, and buildAnnotatedText marks it only
 * there and caches the result per position. The three submit methods rebuild wordOwner and clear
 * annotatedCache before asking for a rebind, because both depend on blocks, notes and maps
 * together. Touch helpers convert RecyclerView coordinates into the paragraph under the finger and
 * let NoteMarkSpan resolve the note or place there.
 */
package com.example.classicnovelsreader.adapter;

import android.graphics.Typeface;
import android.os.Build;
import android.text.Spannable;
import android.text.SpannableString;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.example.classicnovelsreader.R;
import com.example.classicnovelsreader.model.Illustration;
import com.example.classicnovelsreader.model.MapArtwork;
import com.example.classicnovelsreader.model.Note;
import com.example.classicnovelsreader.model.ReaderBlock;
import com.example.classicnovelsreader.utils.IllustrationLoader;
import com.example.classicnovelsreader.utils.NoteMarkSpan;
import com.example.classicnovelsreader.utils.ReadingStyle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * 阅读列表适配器 · 三种条目：
 *
 * <ul>
 *   <li>图片（类型 1）→ 未解锁时固定占位高度，解锁后加载并全宽展示</li>
 *   <li>标题（类型 2）→ 字号放大</li>
 *   <li>正文（类型 0）→ 普通正文 + 知识点 / 地名标记（NoteMarkSpan）</li>
 * </ul>
 *
 * <p>知识点与地名标记共用 {@link #buildAnnotatedText}：在原文上叠加 Span，同一段内去重。
 */
public class ReaderAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Height of a locked image placeholder, converted by dp(); at density 3.0 it becomes 420 px.
     */
    private static final int IMAGE_HEIGHT_LOCKED_DP = 140;

    /**
     * The adapter's own list of blocks. Positions index into it, and annotatedCache and wordOwner
     * use the same positions, so it is only replaced through the constructor and submit.
     */
    private final List<ReaderBlock> blocks = new ArrayList<>();
    private final String bookId;
    /**
     * Images load and show full width only while this is true; it changes through setUnlocked.
     */
    private boolean unlocked;
    /**
     * May be null; the click lambda in bindImage checks it before calling.
     */
    private final OnIllustrationClickListener listener;

    /** 用户调节的正文字号（sp）；<= 0 时维持 XML 默认字号 */
    private float textSizeSp = 0f;

    /** 用户选中的字体；null 表示使用系统默认 */
    private Typeface typeface = null;

    /** 排版风格（齐断 / 行距 / 段距） */
    private ReadingStyle style = ReadingStyle.ZH;

    /** 本卷的知识点 */
    private List<Note> notes = new ArrayList<>();

    /** 每段已叠加 Span 的文本缓存，避免每次 bind 重算 */
    private final SparseArray<CharSequence> annotatedCache = new SparseArray<>();

    /** 第一类地理定位列表 */
    private List<MapArtwork> placedMaps = new ArrayList<>();
    /** 第二类地理定位（地名）列表 */
    private List<MapArtwork> placeMaps = new ArrayList<>();

    /**
     * 地名停用字符：关键词之后紧跟其中任一字符时，跳过该匹配。
     */
    private static final HashMap<String, char[]> PLACE_STOP_CHARS = new HashMap<>();

    static {
        // Looked up by exact keyword in isPlaceStopWord; a keyword with no entry gets no
        // following-character check.
        PLACE_STOP_CHARS.put("", new char[]{});
    }

    /** 整词黑名单：关键词匹配落在这些词的某次出现范围内时跳过 */
    private static final LinkedHashSet<String> PLACE_EXACT = new LinkedHashSet<>();

    static { PLACE_EXACT.add(""); }

    /**
     * 每个词在一段内最多标注的次数。
     */
    private static final int MAX_HITS_PER_SURFACE = 1;

    /** surface → 首个包含它的正文段号；其余段不再标它 */
    private final HashMap<String, Integer> wordOwner = new HashMap<>();

    /**
     * 判断 text 中位于 start 的 word 匹配是否应跳过：
     * 该匹配落在 {@link #PLACE_EXACT} 某词的出现范围内，或其后紧跟 {@link #PLACE_STOP_CHARS} 中的字符。
     */
    private static boolean isPlaceStopWord(String word, String text, int start) {
        // First rule: a match that lies wholly inside any occurrence of a whole-word phrase is
        // skipped. For example, the phrase "西湖边" found at 10 covers 10..13, so "西湖" at start 10
        // (ending at 12) is rejected, while the same word at 20 is not. Every occurrence of every
        // phrase is scanned.
        for (String stop : PLACE_EXACT) {
            if (stop.isEmpty()) continue;   // indexOf("", …) never passes the end
            int pos = text.indexOf(stop);
            while (pos >= 0) {
                if (pos <= start && start + word.length() <= pos + stop.length()) return true;
                pos = text.indexOf(stop, pos + 1);
            }
        }
        // Second rule: only a keyword with an entry in the map gets its following character
        // tested.
        char[] stopChars = PLACE_STOP_CHARS.get(word);
        if (stopChars == null) return false;
        int end = start + word.length();
        // A match that ends the text has no following character, so it is never rejected here.
        if (end >= text.length()) return false;
        char after = text.charAt(end);
        for (char sc : stopChars) {
            if (sc == after) return true;
        }
        return false;
    }

    /** 在文本里找"未被停用语命中"的第一个 word；都没有则 -1 */
    private static int findPlaceWord(String word, String text) {
        // Tries occurrences from left to right, stepping one char past each rejected start so
        // overlapping occurrences are also tested. The first one that passes isPlaceStopWord is
        // returned.
        int p = text.indexOf(word);
        while (p >= 0) {
            if (!isPlaceStopWord(word, text, p)) return p;
            p = text.indexOf(word, p + 1);
        }
        return -1;
    }

    /** 一次匹配（知识点和/或地理定位）的区间 */
    private static final class Hit {
        /**
         * The range is half-open [start, end) in UTF-16 units, as setSpan expects. note is null
         * for a pure map hit, and map and keyword are null for a pure note hit. After merging in
         * buildAnnotatedText, both may be set.
         */
        final int start;
        final int end;
        final Note note;
        final MapArtwork map;
        final String keyword;

        /**
         * Builds a note-only hit.
         */
        Hit(int s, int e, Note n) { this(s, e, n, null, null); }

        Hit(int s, int e, Note n, MapArtwork m, String k) {
            start = s; end = e; note = n; map = m; keyword = k;
        }
    }

    /**
     * Called only when a locked image card is clicked, with that block's illustration.
     */
    public interface OnIllustrationClickListener {
        void onLockedIllustrationClick(Illustration illustration);
    }

    public ReaderAdapter(String bookId, List<ReaderBlock> blocks, boolean unlocked,
                         OnIllustrationClickListener listener) {
        // A null book id becomes empty, so IllustrationLoader.load never receives null.
        this.bookId = bookId == null ? "" : bookId;
        // Blocks are copied into the adapter's list, so later changes to the caller's list do not
        // shift positions.
        if (blocks != null) this.blocks.addAll(blocks);
        this.unlocked = unlocked;
        this.listener = listener;
    }

    /** 整卷替换 */
    public void submit(List<ReaderBlock> blocks) {
        // Order matters. Blocks are replaced first; the cache is cleared because it is keyed by
        // position; owners are recomputed against the new text before the rebind.
        this.blocks.clear();
        if (blocks != null) this.blocks.addAll(blocks);
        annotatedCache.clear();
        rebuildWordIndex();
        notifyDataSetChanged();
    }

    public void setUnlocked(boolean unlocked) {
        // An unchanged value skips the full rebind.
        if (this.unlocked == unlocked) return;
        this.unlocked = unlocked;
        notifyDataSetChanged();
    }

    @Override
    public int getItemViewType(int position) {
        // The block type is used directly as the view type.
        return blocks.get(position).getType();
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // Any type other than heading or image, including TYPE_TEXT, gets a paragraph holder.
        switch (viewType) {
            case ReaderBlock.TYPE_HEADING:
                return new HeadingViewHolder(inflater.inflate(
                        R.layout.item_reader_heading, parent, false));
            case ReaderBlock.TYPE_IMAGE:
                return new ImageViewHolder(inflater.inflate(
                        R.layout.item_reader_image, parent, false));
            default:
                return new TextViewHolder(inflater.inflate(
                        R.layout.item_reader_text, parent, false));
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        ReaderBlock block = blocks.get(position);
        // Dispatches on the holder class; the holder was built from the same block type.
        if (holder instanceof HeadingViewHolder) {
            HeadingViewHolder h = (HeadingViewHolder) holder;
            h.tvHeading.setText(block.getText());
            // Headings are 1.17 times the user size, so 18sp gives 21.06sp. With no user size (0),
            // 0 is passed and the XML size stays.
            float size = textSizeSp > 0 ? textSizeSp * 1.17f : 0;
            applyAppearance(h.tvHeading, size);
        } else if (holder instanceof TextViewHolder) {
            TextViewHolder t = (TextViewHolder) holder;
            // The annotated text comes from the per-position cache when present. It is set before
            // the size and paragraph style are applied.
            t.tvParagraph.setText(buildAnnotatedText(position, block.getText()));
            applyAppearance(t.tvParagraph, textSizeSp);
            applyParagraphStyle(t.tvParagraph);
        } else if (holder instanceof ImageViewHolder) {
            // getIllustration may be null, in which case bindImage leaves the recycled views as
            // they were.
            bindImage((ImageViewHolder) holder, block.getIllustration());
        }
    }

    // ======================================================================
    // 知识点
    // ======================================================================

    /** 绑定本卷的知识点 */
    public void submitNotes(List<Note> newNotes) {
        // The caller's list is stored as is, while the map lists are copied in submitPlacedMaps.
        this.notes = newNotes == null ? new ArrayList<>() : newNotes;
        // Owners are recomputed before the cache is cleared and the rebind, so the next bind sees
        // the new ownership.
        rebuildWordIndex();
        // 知识点变了，已缓存的段落需要重新把标记叠上去
        annotatedCache.clear();
        if (!blocks.isEmpty()) notifyItemRangeChanged(0, blocks.size());
    }

    /**
     * 返回 [start, end] 段落范围内被提到的知识点；notes 为空时返回空列表。
     */
    public List<Note> getNotesInRange(int start, int end) {
        List<Note> out = new ArrayList<>();
        if (notes.isEmpty() || blocks.isEmpty()) return out;
        // Both ends are inclusive and clamped. For example, range 3..10 over 6 blocks scans 3..5.
        // If start is past end, nothing is scanned.
        int s = Math.max(0, start);
        int last = Math.min(end, blocks.size() - 1);
        for (int p = s; p <= last; p++) {
            ReaderBlock b = blocks.get(p);
            if (b.getType() != ReaderBlock.TYPE_TEXT) continue;
            String text = b.getText();
            if (text == null || text.isEmpty()) continue;
            for (Note n : notes) {
                String surface = n.getSurface();
                if (surface == null || surface.isEmpty()) continue;
                // 归属段不在本范围内的知识点不展示
                Integer owner = wordOwner.get(surface);
                // A surface owned by a paragraph outside the range is left out, even if this
                // paragraph contains it, matching buildAnnotatedText, which marks it only in its
                // owner. A surface with no owner passes whenever contains finds it.
                if (owner != null && (owner < s || owner > last)) continue;
                // The contains check keeps a note once even when several paragraphs mention it.
                if (text.contains(surface) && !out.contains(n)) out.add(n);
            }
        }
        return out;
    }

    /** 命中检测：返回触点所在段落里命中的知识点；未命中返回 null */
    @Nullable
    public Note findNoteAt(@NonNull RecyclerView rv, float x, float y) {
        // x and y are relative to the RecyclerView. Headings, images and gaps give null.
        TextView tv = textViewUnder(rv, x, y);
        if (tv == null) return null;
        float[] local = toTextLocal(rv, tv, x, y);
        return NoteMarkSpan.findNoteAt(tv, local[0], local[1]);
    }

    // ======================================================================
    // 给定文本叠加知识点标记（若无则返回原 CharSequence）
    // ======================================================================

    private CharSequence buildAnnotatedText(int position, String text) {
        // Null becomes "" and empty text is returned as is; neither is cached.
        if (text == null || text.isEmpty()) return text == null ? "" : text;
        // With no notes and no maps there is nothing to mark, so the plain text is returned
        // without touching the cache.
        if (notes.isEmpty() && placedMaps.isEmpty() && placeMaps.isEmpty()) return text;
        CharSequence cached = annotatedCache.get(position);
        if (cached != null) return cached;

        List<Hit> hits = new ArrayList<>();
        // 1) 知识点：每个知识点在本段只标首次出现
        for (Note n : notes) {
            String surface = n.getSurface();
            if (surface == null || surface.isEmpty()) continue;
            Integer owner = wordOwner.get(surface);
            // 有归属段的词只在归属段标注
            if (owner != null && owner != position) continue;
            // Only the first occurrence is marked. Unlike map keywords, no stop-word check is made
            // here.
            int i = text.indexOf(surface, 0);
            if (i < 0) continue;
            hits.add(new Hit(i, i + surface.length(), n));
        }
        // 2) 地理定位：同一关键词在本段只标一次
        HashSet<String> placedSeen = new HashSet<>();
        collectPlaceHits(position, text, placedMaps, placedSeen, hits);
        collectPlaceHits(position, text, placeMaps, placedSeen, hits);
        // Plain text is cached as well, so paragraphs without hits are not rescanned on rebind.
        if (hits.isEmpty()) {
            annotatedCache.put(position, text);
            return text;
        }
        // List.sort is stable, so at equal starts the note hits, added first, stay ahead of map
        // hits.
        hits.sort((h1, h2) -> Integer.compare(h1.start, h2.start));
        // 重叠区间只保留先出现的；同位置知识点 + 地理定位合并为单段 NoteMark(带 Map)
        List<Hit> filtered = new ArrayList<>();
        // lastEnd is the end of the last kept hit. Starting at -1 means the first hit is always
        // kept.
        int lastEnd = -1;
        for (Hit h : hits) {
            // Ends are exclusive, so a hit starting exactly where the previous one ends counts as
            // not overlapping and is kept.
            if (h.start >= lastEnd) {
                filtered.add(h);
                lastEnd = h.end;
            } else {
                // An overlapping hit is dropped unless it covers the same range and one side has a
                // note while the other has a map. For example, a note at 3..5 and a map keyword at
                // 3..5 become one hit; note 2..6 against map 4..7 drops the map; two notes on the
                // same range keep only the first.
                Hit prev = filtered.get(filtered.size() - 1);
                boolean sameRange = prev.start == h.start && prev.end == h.end;
                boolean prevIsMapAndOther = prev.map != null && h.note != null;
                boolean thisIsMapAndOther = h.map != null && prev.note != null;
                if (sameRange && (prevIsMapAndOther || thisIsMapAndOther)) {
                    // The merged hit keeps whichever note and map are present, with the keyword
                    // taken from the map side. lastEnd needs no update because the range is
                    // identical.
                    filtered.set(filtered.size() - 1, new Hit(
                            prev.start, prev.end,
                            prev.note != null ? prev.note : h.note,
                            prev.map != null ? prev.map : h.map,
                            prev.map != null ? prev.keyword : h.keyword));
                }
            }
        }
        SpannableString spannable = new SpannableString(text);
        for (Hit h : filtered) {
            // Any hit carrying a map gets one span over its whole range, whatever its length.
            if (h.map != null) {
                spannable.setSpan(new NoteMarkSpan(h.note, h.map, h.keyword),
                        h.start, h.end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            } else if (h.note != null) {
                int color = NoteMarkSpan.colorForType(h.note.getType());
                int len = h.end - h.start;
                // Longer note-only surfaces are split into chunks. For example, with a chunk size
                // of 6, a 14-char surface at 0 gets spans 0–6, 6–12 and 12–14.
                if (len <= NoteMarkSpan.MAX_CHARS_PER_CHUNK) {
                    spannable.setSpan(new NoteMarkSpan(color, h.note),
                            h.start, h.end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                } else {
                    // 长词按 6 字一块分段标记，不拆开代理对
                    int cursor = h.start;
                    while (cursor < h.end) {
                        int next = Math.min(cursor + NoteMarkSpan.MAX_CHARS_PER_CHUNK, h.end);
                        // If a boundary would fall between a high and a low surrogate, it moves
                        // back one so the pair stays together in the next chunk. The next > cursor
                        // + 1 guard keeps each chunk at least one char long, so the loop always
                        // advances.
                        if (next < h.end && next > cursor + 1
                                && Character.isLowSurrogate(text.charAt(next))
                                && Character.isHighSurrogate(text.charAt(next - 1))) {
                            next--;
                        }
                        spannable.setSpan(NoteMarkSpan.squareChunk(color, h.note),
                                cursor, next, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        cursor = next;
                    }
                }
            }
        }
        // Kept for this position until the next submit, submitNotes or submitPlacedMaps clears the
        // cache.
        annotatedCache.put(position, spannable);
        return spannable;
    }

    // ======================================================================
    // 地理定位（地名）标记
    // ======================================================================

    /** 绑定两类地理定位 */
    public void submitPlacedMaps(List<MapArtwork> placed, List<MapArtwork> place) {
        // Both lists are copied. The sequence then matches submitNotes: rebuild owners, clear the
        // cache, rebind.
        this.placedMaps = copyMaps(placed);
        this.placeMaps = copyMaps(place);
        rebuildWordIndex();
        annotatedCache.clear();
        if (!blocks.isEmpty()) notifyItemRangeChanged(0, blocks.size());
    }

    private static List<MapArtwork> copyMaps(List<MapArtwork> src) {
        if (src == null) return new ArrayList<>();
        return new ArrayList<>(src);
    }
    /** 重建 surface → 首个包含它的正文段号。 */
    private void rebuildWordIndex() {
        // Empty blocks leave every surface without an owner, so buildAnnotatedText places no owner
        // restriction.
        wordOwner.clear();
        if (blocks.isEmpty()) return;
        // The LinkedHashSet removes duplicates shared by notes and map keywords, and keeps the
        // order notes, then placed maps, then place maps.
        LinkedHashSet<String> surfaces = new LinkedHashSet<>();
        for (Note n : notes) {
            String s = n.getSurface();
            if (s != null && !s.isEmpty()) surfaces.add(s);
        }
        collectKeywords(placedMaps, surfaces);
        collectKeywords(placeMaps, surfaces);
        if (surfaces.isEmpty()) return;
        int remaining = surfaces.size();
        // Stops once every surface has an owner. For example, a surface in text blocks 2 and 5 is
        // owned by 2, so paragraph 5 does not mark it and getNotesInRange(4, 6) omits it. A
        // surface never found keeps no owner.
        for (int p = 0; p < blocks.size() && remaining > 0; p++) {
            ReaderBlock b = blocks.get(p);
            if (b.getType() != ReaderBlock.TYPE_TEXT) continue;
            String t = b.getText();
            if (t == null || t.isEmpty()) continue;
            for (String s : surfaces) {
                if (wordOwner.containsKey(s)) continue;      // 已定归属
                // Ownership uses findPlaceWord, so the stop rules also decide where a note
                // surface's owner is, even though notes are later marked with plain indexOf.
                if (findPlaceWord(s, t) < 0) continue;       // 不在本段
                wordOwner.put(s, p);                         // 归属段 p
                remaining--;
            }
        }
    }

    private static void collectKeywords(List<MapArtwork> maps, Set<String> out) {
        for (MapArtwork m : maps) {
            for (String kw : m.getKeywords()) {
                if (kw != null && !kw.isEmpty()) out.add(kw);
            }
        }
    }

    /**
     * 将地图关键词在本段的命中加入 hits。seen 在两类地图间共用：同一关键词在本段只取首个命中。
     */
    private void collectPlaceHits(int position, String text, List<MapArtwork> maps,
                                  Set<String> seen, List<Hit> hits) {
        for (MapArtwork m : maps) {
            for (String kw : m.getKeywords()) {
                if (kw == null || kw.isEmpty()) continue;
                // A keyword already seen in this paragraph makes add return false and is skipped.
                if (!seen.add(kw)) continue;
                Integer owner = wordOwner.get(kw);
                // 有归属段的关键词只在归属段标注
                if (owner != null && owner != position) continue;
                // Uses the first occurrence not rejected by the stop rules, giving one hit per
                // keyword per paragraph.
                int p = findPlaceWord(kw, text);
                if (p < 0) continue;
                // A map-only hit; the keyword is kept so a merged span knows which word matched.
                hits.add(new Hit(p, p + kw.length(), null, m, kw));
            }
        }
    }

    @Nullable
    public NoteMarkSpan.PlaceHit findPlaceAt(@NonNull RecyclerView rv, float x, float y) {
        // Same touch path as findNoteAt, but resolves a place hit instead of a note.
        TextView tv = textViewUnder(rv, x, y);
        if (tv == null) return null;
        float[] local = toTextLocal(rv, tv, x, y);
        return NoteMarkSpan.findPlaceHitAt(tv, local[0], local[1]);
    }

    // ---- 命中辅助 ----

    @Nullable
    private static TextView textViewUnder(@NonNull RecyclerView rv, float x, float y) {
        // findChildViewUnder expects RecyclerView coordinates, which x and y already are.
        View child = rv.findChildViewUnder(x, y);
        if (child == null) return null;
        RecyclerView.ViewHolder vh = rv.getChildViewHolder(child);
        // Only paragraph holders carry marks, so headings and images give null.
        if (!(vh instanceof TextViewHolder)) return null;
        return ((TextViewHolder) vh).tvParagraph;
    }

    private static float[] toTextLocal(@NonNull RecyclerView rv, @NonNull TextView tv,
                                       float x, float y) {
        int[] rvLoc = new int[2], tvLoc = new int[2];
        rv.getLocationInWindow(rvLoc);
        tv.getLocationInWindow(tvLoc);
        // Converts via window offsets. A touch at (50, 250) in a RecyclerView at window (0, 100),
        // over a TextView at (20, 300), becomes (30, 50) inside the TextView.
        return new float[]{x + rvLoc[0] - tvLoc[0], y + rvLoc[1] - tvLoc[1]};
    }

    /** 把当前字号/字体应用到 TextView */
    private void applyAppearance(TextView tv, float textSize) {
        // A non-positive size leaves the view's current size untouched.
        if (textSize > 0) {
            tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
        }
        if (typeface != null) {
            tv.setTypeface(typeface);
        }
    }

    /**
     * 按 {@link ReadingStyle} 调整一段正文的齐断 / 连字符 / 行距 / 段距。
     * <p>
     * 段距通过上下 padding 体现。
     */
    private void applyParagraphStyle(@Nullable TextView tv) {
        if (tv == null) return;
        // setJustificationMode exists only from API 26 (O); older devices keep their default
        // alignment.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            tv.setJustificationMode(style.justify
                    ? android.text.Layout.JUSTIFICATION_MODE_INTER_WORD
                    : android.text.Layout.JUSTIFICATION_MODE_NONE);
        }
        // Hyphenation needs both flags; with justify off it is NONE even if hyphenate is set.
        tv.setHyphenationFrequency(style.hyphenate && style.justify
                ? android.text.Layout.HYPHENATION_FREQUENCY_NORMAL
                : android.text.Layout.HYPHENATION_FREQUENCY_NONE);
        float density = tv.getResources().getDisplayMetrics().density;

        // 行距；无行距的风格恢复布局默认（复用的视图可能带着上一风格的行距）
        if (style.hasLineSpacing()) {
            // Extra spacing is given in pixels on top of a 1.35 multiplier; for example, 4dp at
            // density 2.0 adds 8 px.
            tv.setLineSpacing(style.lineSpacingExtraDp * density, 1.35f);
        } else {
            tv.setLineSpacing(0f, 1f);
        }
        // 段距：通过上下 padding 体现；无段距时恢复为 0
        int py = style.hasParagraphSpacing() ? Math.round(style.paragraphSpacingDp * density) : 0;
        tv.setPadding(tv.getPaddingLeft(), py, tv.getPaddingRight(), py);
    }

    /** 用户字号 / 字体变化：重绘正文与大标题 */
    public void applyTextAppearance(float textSizeSp, @Nullable Typeface typeface) {
        // Both values are stored, then every row is rebound. A size of 0 keeps the XML size, and a
        // null typeface keeps the view's current one.
        this.textSizeSp = textSizeSp;
        this.typeface = typeface;
        if (!blocks.isEmpty()) {
            notifyItemRangeChanged(0, blocks.size());
        }
    }

    /** 用户排版风格变化：整页重绘以应用行距 / 段距 */
    public void applyReadingStyle(@Nullable ReadingStyle newStyle) {
        // Null falls back to ZH. Only the four compared fields decide whether a rebind happens.
        ReadingStyle s = newStyle == null ? ReadingStyle.ZH : newStyle;
        // 完全没变就不重绘
        boolean unchanged = style.justify == s.justify
                && style.hyphenate == s.hyphenate
                && Float.compare(style.lineSpacingExtraDp, s.lineSpacingExtraDp) == 0
                && Float.compare(style.paragraphSpacingDp, s.paragraphSpacingDp) == 0;
        this.style = s;
        if (!unchanged && !blocks.isEmpty()) {
            notifyItemRangeChanged(0, blocks.size());
        }
    }

    @Override
    public int getItemCount() {
        return blocks.size();
    }

    // ---- 图片绑定 ----

    private void bindImage(@NonNull ImageViewHolder holder, @Nullable Illustration ill) {
        // A null illustration leaves the holder's previous content untouched.
        if (ill == null) return;

        // 标题行：优先用 caption，否则 fallback 到 tag
        String topLine = ill.getCaption();
        // The caption falls back to the tag when empty; if both are null, the line is blank.
        if (topLine == null || topLine.isEmpty()) topLine = ill.getTag();
        holder.tvCaption.setText(topLine == null ? "" : topLine);

        // PersonNames 行：仅在有时显示
        String names = ill.getPersonLine();
        // GONE, not INVISIBLE, so an empty names row takes no space.
        if (names.isEmpty()) {
            holder.tvPersonNames.setVisibility(View.GONE);
        } else {
            holder.tvPersonNames.setVisibility(View.VISIBLE);
            holder.tvPersonNames.setText(names);
        }

        // 状态切换
        ViewGroup.LayoutParams ivLp = holder.ivIllustration.getLayoutParams();
        if (unlocked) {
            // Both branches set the height because holders are recycled between locked and
            // unlocked states.
            ivLp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            holder.ivIllustration.setScaleType(ImageView.ScaleType.FIT_CENTER);
        } else {
            ivLp.height = dp(holder.itemView, IMAGE_HEIGHT_LOCKED_DP);
        }
        holder.ivIllustration.setLayoutParams(ivLp);

        if (unlocked) {
            // The image is loaded at the full screen width in pixels.
            int targetWidth = holder.itemView.getResources().getDisplayMetrics().widthPixels;
            IllustrationLoader.load(holder.ivIllustration, bookId, ill.getFile(), targetWidth);
        } else {
            // A locked card loads nothing; instead cancel is called on the recycled view.
            IllustrationLoader.cancel(holder.ivIllustration);
        }

        holder.tvLockHint.setVisibility(unlocked ? View.GONE : View.VISIBLE);

        // The click handler exists only while locked. It is removed when unlocked, so a recycled
        // card does not keep a locked-state handler.
        if (!unlocked) {
            holder.cardContainer.setClickable(true);
            holder.cardContainer.setOnClickListener(v -> {
                if (listener != null) listener.onLockedIllustrationClick(ill);
            });
        } else {
            holder.cardContainer.setOnClickListener(null);
            holder.cardContainer.setClickable(false);
        }
    }

    private static int dp(@NonNull View view, int v) {
        // Rounds dp to pixels, for example 140 × 3.0 = 420.
        return Math.round(v * view.getResources().getDisplayMetrics().density);
    }

    /** 正文 / 标题段的非空白字符数；其他段返回 0 */
    public int getTextLength(int position) {
        // An out-of-range position gives 0 instead of throwing.
        if (position < 0 || position >= blocks.size()) return 0;
        ReaderBlock b = blocks.get(position);
        int type = b.getType();
        if (type != ReaderBlock.TYPE_TEXT && type != ReaderBlock.TYPE_HEADING) return 0;
        String s = b.getText();
        if (s == null || s.isEmpty()) return 0;
        int n = 0;
        for (int i = 0; i < s.length(); i++) {
            // "第一章 风起" gives 5, since the space is skipped. UTF-16 units are counted, so a
            // surrogate pair counts as 2.
            if (!Character.isWhitespace(s.charAt(i))) n++;
        }
        return n;
    }

    /**
     * 临时建一个 VH、bind 当前数据、再按给定宽度 measure，得到该段的真实高度。
     * 图片段不参与。
     *
     * @param widthPx 内容宽度
     * @return 该段落渲染后的真实高度（像素），非法入参或图片段返回 0
     */
    public int measureItemHeight(@NonNull ViewGroup parent, int position, int widthPx) {
        if (position < 0 || position >= blocks.size() || widthPx <= 0) return 0;
        // 图片段不测
        if (blocks.get(position).getType() == ReaderBlock.TYPE_IMAGE) return 0;

        // Creates and binds through the adapter's own methods, so the measured view gets the same
        // text, spans, size and style. Binding also fills annotatedCache for this position.
        RecyclerView.ViewHolder vh = onCreateViewHolder(parent, getItemViewType(position));
        onBindViewHolder(vh, position);
        View itemView = vh.itemView;
        int wSpec = View.MeasureSpec.makeMeasureSpec(widthPx, View.MeasureSpec.EXACTLY);
        // UNSPECIFIED lets the view report its natural height for the exact width.
        int hSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        itemView.measure(wSpec, hSpec);
        return itemView.getMeasuredHeight();
    }

    /** 段落内容在两侧的总边距（40dp） */
    public static int itemHorizontalMargins(@NonNull ViewGroup parent) {
        // A fixed 40dp; at density 2.75 it becomes 110 px.
        return Math.round(40 * parent.getResources().getDisplayMetrics().density);
    }

    // ---- ViewHolders ----

    static class TextViewHolder extends RecyclerView.ViewHolder {
        final TextView tvParagraph;

        TextViewHolder(@NonNull View itemView) {
            super(itemView);
            // The view is looked up once per holder, so binding does no findViewById calls.
            tvParagraph = itemView.findViewById(R.id.tvParagraph);
        }
    }

    static class HeadingViewHolder extends RecyclerView.ViewHolder {
        final TextView tvHeading;

        HeadingViewHolder(@NonNull View itemView) {
            super(itemView);
            tvHeading = itemView.findViewById(R.id.tvHeading);
        }
    }

    static class ImageViewHolder extends RecyclerView.ViewHolder {
        final View cardContainer;
        final ImageView ivIllustration;
        final TextView tvCaption;
        final TextView tvPersonNames;
        final TextView tvLockHint;

        ImageViewHolder(@NonNull View itemView) {
            super(itemView);
            // All five views are resolved once and reused across the locked and unlocked binds.
            cardContainer = itemView.findViewById(R.id.cardImageContainer);
            ivIllustration = itemView.findViewById(R.id.ivIllustration);
            tvCaption = itemView.findViewById(R.id.tvCaption);
            tvPersonNames = itemView.findViewById(R.id.tvPersonNames);
            tvLockHint = itemView.findViewById(R.id.tvLockHint);
        }
    }
}
