/*
 * Map artwork for a chapter range, always drawn wide and full-screen, with optional searchable
 * place keywords and their in-image coordinates. The full constructor defaults null strings to
 * empty except file, swaps a reversed chapter range, and stores read-only copies of keywords and
 * points; null or empty input becomes shared empty collections. The shorter constructors chain
 * into it with null credit, keywords or points. covers tests whether a positive chapter falls
 * inside the inclusive range.
 */
package com.example.classicnovelsreader.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Region map covering a fixed chapter range. */
public class RegionMap implements MapArtwork {
    private final String id;
    private final String file;
    private final String title;
    private final String legend;
    private final String credit;
    private final int chapterFrom;
    private final int chapterTo;
    /** 可搜索地点；空则不支持搜索 */
    private final List<String> keywords;
    /** 地点 → 图内坐标 */
    private final Map<String, float[]> points;

    public RegionMap(String id, String file, String title, String legend,
                     int chapterFrom, int chapterTo) {
        // The two shortest forms pass a null credit, which ends up as "". No placeholder is
        // substituted, so getCredit can return an empty string.
        this(id, file, title, legend, chapterFrom, chapterTo, null, null);
    }

    public RegionMap(String id, String file, String title, String legend,
                     int chapterFrom, int chapterTo, String credit) {
        this(id, file, title, legend, chapterFrom, chapterTo, credit, null);
    }

    public RegionMap(String id, String file, String title, String legend,
                     int chapterFrom, int chapterTo, String credit,
                     List<String> keywords) {
        this(id, file, title, legend, chapterFrom, chapterTo, credit, keywords, null);
    }

    public RegionMap(String id, String file, String title, String legend,
                     int chapterFrom, int chapterTo, String credit,
                     List<String> keywords,
                     Map<String, float[]> points) {
        this.id = id == null ? "" : id;
        this.file = file;
        this.title = title == null ? "" : title;
        this.legend = legend == null ? "" : legend;
        this.credit = credit == null ? "" : credit;
        // A reversed range such as (12, 5) is stored as chapters 5 to 12, so chapterFrom never
        // exceeds chapterTo.
        if (chapterFrom > chapterTo) {
            this.chapterFrom = chapterTo;
            this.chapterTo = chapterFrom;
        } else {
            this.chapterFrom = chapterFrom;
            this.chapterTo = chapterTo;
        }
        // The list is copied before wrapping, so later edits to the caller's list do not reach
        // this map.
        this.keywords = (keywords == null || keywords.isEmpty())
                ? Collections.<String>emptyList()
                : Collections.unmodifiableList(new ArrayList<>(keywords));
        // The LinkedHashMap copy keeps the caller's iteration order. The float arrays inside are
        // shared rather than copied, so changing one changes the stored coordinates.
        this.points = (points == null || points.isEmpty())
                ? Collections.<String, float[]>emptyMap()
                : Collections.unmodifiableMap(new LinkedHashMap<>(points));
    }

    public String getId() { return id; }

    @Override public List<String> getKeywords() { return keywords; }
    /**
     * An unknown keyword gives null, the same as the interface default. A keyword in getKeywords
     * may still have no point.
     */
    @Override public float[] getPoint(String keyword) { return points.get(keyword); }

    @Override
    public String getFile() { return file; }

    @Override
    public String getTitle() { return title; }

    @Override
    public String getLegend() { return legend; }

    @Override
    public String getCredit() { return credit; }

    public int getChapterFrom() { return chapterFrom; }

    public int getChapterTo() { return chapterTo; }

    public boolean covers(int chapterNo) {
        // Chapter numbers of zero or below are never covered. A stored range of -3 to 4, for
        // example, covers only chapters 1 to 4.
        return chapterNo > 0 && chapterNo >= chapterFrom && chapterNo <= chapterTo;
    }

    @Override
    public boolean isWideLayout() { return true; }

    @Override
    public boolean shouldFillScreen() { return true; }
}
