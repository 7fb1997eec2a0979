package com.example.classicnovelsreader.model;

import java.util.Collections;
import java.util.List;

/**
 * Built-in map pages share the reading screen, but they are not chapter-bound.
 */
public interface MapArtwork {
    String getFile();

    String getTitle();

    String getLegend();

    /**
     * Credit defaults to an empty string. Overriding isWideLayout also changes the default of
     * shouldFillScreen.
     */
    default String getCredit() { return ""; }

    /** 宽构图；默认否 */
    default boolean isWideLayout() { return false; }

    /** 是否全屏铺满；默认随宽构图 */
    default boolean shouldFillScreen() { return isWideLayout(); }

    /** 可搜索地点及其图内坐标；默认无 */
    default List<String> getKeywords() { return Collections.emptyList(); }
    /**
     * Null by default for every keyword, so callers must treat null as "no point".
     */
    default float[] getPoint(String keyword) { return null; }
}
