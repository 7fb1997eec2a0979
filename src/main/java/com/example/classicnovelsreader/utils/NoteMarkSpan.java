/*
 * Draws note and place-name marks in text as a ReplacementSpan that measures and paints the
 * covered characters itself, so the text stays visible. getSize measures with the same bold paint
 * that draw uses. For word marks, that paint is also underlined. This keeps the laid-out width
 * equal to the painted width. draw either wraps the characters in a filled round or square band,
 * or, for place marks, paints a thin line under them and a small badge centered above. The static
 * findNoteAt and findPlaceHitAt map a touch point in a TextView back to the mark span under it and
 * prefer place marks where spans overlap.
 */
package com.example.classicnovelsreader.utils;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.Spanned;
import android.text.style.ReplacementSpan;
import android.widget.TextView;

import com.example.classicnovelsreader.model.MapArtwork;
import com.example.classicnovelsreader.model.Note;

/**
 * 笔记 / 地名标记，不遮挡文字。
 *
 * <p><b>词汇型</b>：圆角底色 + 粗体下划线字。{@link #placeStyle} 为 false。
 * {@link #squareChunk} 为同样式的直角版本。
 *
 * <p><b>地名</b>：{@code draw} 内自画：深字 + 字下横线 + 上方居中小 chip「图」。
 * {@link #findPlaceHitAt} 返回 PlaceHit，含 map 与 keyword。
 */
public class NoteMarkSpan extends ReplacementSpan {

    /** 一段最大字数。 */
    public static final int MAX_CHARS_PER_CHUNK = 6;

    /* ── 词汇型配色 ── */
    private static final int DEFAULT_TEXT_COLOR = 0xFFC0392B;
    private static final int DEFAULT_BG_COLOR   = 0xFFFFE58A;

    private static final String SANS_FAMILY = "sans-serif";
    /**
     * Corner radius as a share of text size: at 40px text the word-style pill gets a 5.6px radius,
     * while square chunks and place marks pass 0.
     */
    private static final float ROUND_RADIUS_FACTOR = 0.14f;

    /* ── 地名配色 ── */
    private static final int PLACE_TEXT_COLOR     = 0xFF303030;
    /**
     * Place marks pass this color as bgColor, so it fills the line under the text and the
     * small-text dot instead of a background.
     */
    private static final int PLACE_LINE_COLOR     = 0xFF3F8E7A;
    private static final int PLACE_BADGE_BG_COLOR = 0xFFF5EFE0;
    private static final int PLACE_BADGE_TEXT_COLOR = 0xFF3F8E7A;

    /** 字号小于此阈值时降级画墨点。 */
    private static final float MIN_BADGE_TEXT_PX = 9f;
    private static final String PLACE_BADGE_TEXT = "图";
    /**
     * The badge glyph is drawn at half the text size, so 40px text gets a 20px badge, and any text
     * under 18px falls below MIN_BADGE_TEXT_PX and gets a dot instead.
     */
    private static final float PLACE_BADGE_TEXT_SIZE_FACTOR = 0.5f;
    /**
     * Used both for the gap between the text band and the badge and as the badge's horizontal
     * padding share.
     */
    private static final float PLACE_BADGE_GAP_FACTOR = 0.10f;

    private final int textColor;
    private final int bgColor;
    private final float radiusFactor;
    private final Note note;
    /**
     * A non-null map is what findPlaceHitAt reports, and it also lets a span without a note be
     * hit-tested.
     */
    private final MapArtwork placeMap;
    private final String placeKeyword;
    /**
     * Picks the line-plus-badge drawing over the pill in draw, and turns off the paint underline
     * in applyStyle.
     */
    private final boolean placeStyle;

    public NoteMarkSpan() {
        this(DEFAULT_TEXT_COLOR, null);
    }

    public NoteMarkSpan(int textColor) {
        this(textColor, null);
    }

    public NoteMarkSpan(int textColor, Note note) {
        this(textColor, DEFAULT_BG_COLOR, note, null, null, ROUND_RADIUS_FACTOR, false);
    }

    /** 地名：深字 + 字下横线 + 「图」标。 */
    public NoteMarkSpan(Note note, MapArtwork placeMap, String keyword) {
        this(PLACE_TEXT_COLOR, PLACE_LINE_COLOR, note, placeMap, keyword, 0f, true);
    }
    public NoteMarkSpan(Note note, MapArtwork placeMap) {
        this(note, placeMap, null);
    }

    /** 直角（无圆角）的词汇型分段。 */
    public static NoteMarkSpan squareChunk(int textColor, Note note) {
        return new NoteMarkSpan(textColor, DEFAULT_BG_COLOR, note, null, null, 0f, false);
    }

    /**
     * Every public constructor and squareChunk end here: word marks use the yellow fill with a
     * round or zero radius, place marks use the line color as bgColor and no radius.
     */
    private NoteMarkSpan(int textColor, int bgColor,
                         Note note, MapArtwork placeMap, String placeKeyword,
                         float radiusFactor, boolean placeStyle) {
        this.textColor = textColor;
        this.bgColor = bgColor;
        this.note = note;
        this.placeMap = placeMap;
        this.placeKeyword = placeKeyword;
        this.radiusFactor = radiusFactor;
        this.placeStyle = placeStyle;
    }

    public Note getNote() { return note; }
    public MapArtwork getPlaceMap() { return placeMap; }
    public String getPlaceKeyword() { return placeKeyword; }

    /**
     * Called by both getSize and draw; bold changes glyph widths, so measuring and drawing must
     * style the paint the same way.
     */
    private void applyStyle(Paint p) {
        p.setColor(textColor);
        p.setTypeface(Typeface.create(SANS_FAMILY, Typeface.BOLD));
        // 地名是独立视觉，不需要底线
        p.setUnderlineText(!placeStyle);
    }

    @Override
    public int getSize(Paint paint, CharSequence text, int start, int end,
                       Paint.FontMetricsInt fm) {
        // Works on a copy so the styling does not change the host TextView's paint.
        Paint p = new Paint(paint);
        applyStyle(p);
        // Filling fm from the styled paint keeps the line height set by the font; no extra room is
        // reserved for the badge drawn above.
        if (fm != null) p.getFontMetricsInt(fm);
        return Math.round(p.measureText(text, start, end));
    }

    @Override
    public void draw(Canvas canvas, CharSequence text, int start, int end,
                     float x, int top, int y, int bottom, Paint paint) {
        // Shared by every instance; set() copies the host paint on each call so nothing from an
        // earlier span carries over.
        Paint textPaint = REUSABLE_TEXT_PAINT;
        textPaint.set(paint);
        applyStyle(textPaint);

        Paint.FontMetricsInt fm = textPaint.getFontMetricsInt();
        // ascent is negative, so the band is a little inside the font box: with ascent -40,
        // descent 10 and baseline 100 it runs from 65.6 to 109.2.
        float rectTop = y + fm.ascent * 0.86f;
        float rectBot = y + fm.descent * 0.92f;

        float textWidth = textPaint.measureText(text, start, end);
        float radius = textPaint.getTextSize() * radiusFactor;

        Paint bgPaint = REUSABLE_BG_PAINT;
        // Color, style and antialias are set on every call because drawPlaceBadge changes this
        // same paint's color.
        bgPaint.setColor(bgColor);
        bgPaint.setStyle(Paint.Style.FILL);
        bgPaint.setAntiAlias(true);

        if (placeStyle) {
            // 字下横线 + 上方「图」标
            float textSize = textPaint.getTextSize();
            // With 40px text and the band above, the line starts at 110.8 and is 3px thick; the
            // 1px minimum keeps it visible on tiny text.
            float lineTop = rectBot + textSize * PLACE_LINE_DROP_FACTOR;
            float lineHeight = Math.max(1f, textSize * PLACE_LINE_THICKNESS_FACTOR);
            canvas.drawRect(x, lineTop, x + textWidth, lineTop + lineHeight, bgPaint);
            float centerX = x + textWidth / 2f;
            drawPlaceBadge(canvas, centerX, rectTop, textSize, bgPaint);
            // Text is drawn last so neither the line nor the badge covers it.
            canvas.drawText(text, start, end, x, y, textPaint);
            return;
        }

        // 词汇型：药丸包字
        canvas.drawRoundRect(x, rectTop, x + textWidth, rectBot, radius, radius, bgPaint);
        canvas.drawText(text, start, end, x, y, textPaint);
    }

    /** 居中小胶囊 + 「图」标；字号过小时退化为小墨点。 */
    private static void drawPlaceBadge(Canvas c, float cx, float bandTop, float ts, Paint bgPaint) {
        float textSize = ts * PLACE_BADGE_TEXT_SIZE_FACTOR;
        float gap = ts * PLACE_BADGE_GAP_FACTOR;

        Paint p = REUSABLE_BADGE_PAINT;
        p.setTypeface(Typeface.create(SANS_FAMILY, Typeface.BOLD));
        p.setAntiAlias(true);
        p.setTextSize(textSize);
        p.setTextAlign(Paint.Align.LEFT);

        // With 16px text the badge size would be 8px, under the 9px threshold, so a dot is drawn
        // with radius max(16*0.075*1.6, 2.5) = 2.5px.
        if (textSize < MIN_BADGE_TEXT_PX) {
            // 字号过小降级画点，避免「图」字糊成一团
            float r = Math.max(ts * PLACE_LINE_THICKNESS_FACTOR * 1.6f, 2.5f);
            bgPaint.setColor(PLACE_LINE_COLOR);
            c.drawCircle(cx, bandTop - gap - r, r, bgPaint);
            return;
        }

        Paint.FontMetrics fm = p.getFontMetrics();
        float textH = fm.descent - fm.ascent;
        float textW = p.measureText(PLACE_BADGE_TEXT);
        float padH = Math.max(1f, textH * PLACE_BADGE_GAP_FACTOR);     // 复用 0.10 比例作 padding
        float w = textW + 2 * padH;
        float h = textH;
        // The chip's bottom sits one gap above the band top and its height equals the badge font
        // height, so padding is only horizontal.
        float top = bandTop - gap - h;
        float bot = top + h;
        float left = cx - w / 2f;
        float right = cx + w / 2f;

        bgPaint.setColor(PLACE_BADGE_BG_COLOR);
        float cornerR = Math.max(1f, h * 0.16f);
        c.drawRoundRect(left, top, right, bot, cornerR, cornerR, bgPaint);

        p.setColor(PLACE_BADGE_TEXT_COLOR);
        // top - ascent puts the baseline so the glyph's ascent meets the chip's top edge.
        c.drawText(PLACE_BADGE_TEXT, left + padH, top - fm.ascent, p);
    }
    /**
     * Shared across all instances; each draw sets every field it relies on before painting.
     */
    private static final Paint REUSABLE_TEXT_PAINT = new Paint();
    private static final Paint REUSABLE_BG_PAINT = new Paint();
    private static final Paint REUSABLE_BADGE_PAINT = new Paint();

    private static final float PLACE_LINE_DROP_FACTOR = 0.04f;
    private static final float PLACE_LINE_THICKNESS_FACTOR = 0.075f;


    /* ───────── 给外部的命中检测 ───────── */

    public static Note findNoteAt(TextView tv, float x, float y) {
        NoteMarkSpan s = findSpanAt(tv, x, y);
        return s == null ? null : s.note;
    }

    /**
     * 地名命中：返回 (map, keyword)。
     */
    public static PlaceHit findPlaceHitAt(TextView tv, float x, float y) {
        NoteMarkSpan s = findSpanAt(tv, x, y);
        // Only spans carrying a map count; the keyword is null for place spans built with the
        // two-argument constructor.
        if (s == null || s.placeMap == null) return null;
        return new PlaceHit(s.placeMap, s.placeKeyword);
    }

    /**
     * Converts the touch to layout coordinates, finds its line, then tests each mark span that
     * covers that line for horizontal overlap.
     */
    private static NoteMarkSpan findSpanAt(TextView tv, float x, float y) {
        if (tv == null) return null;
        CharSequence text = tv.getText();
        if (!(text instanceof Spanned)) return null;
        Layout layout = tv.getLayout();
        if (layout == null) return null;

        float localX = x - tv.getTotalPaddingLeft();
        float localY = y - tv.getTotalPaddingTop();
        int line = layout.getLineForVertical(Math.round(localY));
        if (line < 0 || line >= layout.getLineCount()) return null;
        // getLineForVertical clamps to the first or last line, so this check rejects touches above
        // or below the text.
        if (localY < layout.getLineTop(line) || localY > layout.getLineBottom(line)) return null;

        Spanned sp = (Spanned) text;
        // 4dp of slop on each side, for example 8px at density 2, makes short marks easier to tap.
        float slop = 4f * tv.getResources().getDisplayMetrics().density;

        NoteMarkSpan hit = null;
        for (NoteMarkSpan s : sp.getSpans(0, sp.length(), NoteMarkSpan.class)) {
            // Spans with neither note nor map are never returned.
            if (s.note == null && s.placeMap == null) continue;
            int s0 = sp.getSpanStart(s);
            int s1 = sp.getSpanEnd(s);
            if (s0 < 0 || s1 <= s0) continue;
            int lineS = layout.getLineForOffset(s0);
            // s1 - 1 is the last covered character, so a span ending right at a wrap is not
            // counted on the following line.
            int lineE = layout.getLineForOffset(Math.max(s0, s1 - 1));
            if (line < lineS || line > lineE) continue;
            // On lines after the first covered one the span starts at the line's left edge.
            float xs = (line == lineS) ? layout.getPrimaryHorizontal(s0) : layout.getLineLeft(line);
            // A span that ends at a wrap runs to its line's right edge; its end offset starts the
            // next line.
            float xe = (line == lineE && layout.getLineForOffset(s1) == lineE)
                    ? layout.getPrimaryHorizontal(s1) : layout.getLineRight(line);
            // min and max cover right-to-left text, where the end offset can lie left of the
            // start.
            float left = Math.min(xs, xe) - slop;
            float right = Math.max(xs, xe) + slop;
            if (localX < left || localX > right) continue;
            // 命中可能多个重叠，优先地名型
            if (hit == null || (hit.placeMap == null && s.placeMap != null)) hit = s;
        }
        return hit;
    }

    /** 按 type 取字色；各类型统一为同一色。 */
    public static int colorForType(String type) { return DEFAULT_TEXT_COLOR; }

    /** 地名命中结果。 */
    public static final class PlaceHit {
        public final MapArtwork map;
        public final String keyword;
        PlaceHit(MapArtwork map, String keyword) {
            this.map = map;
            this.keyword = keyword;
        }
    }
}
