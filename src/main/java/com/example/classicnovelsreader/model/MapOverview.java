/*
 * Wide, full-screen map not tied to any chapter, implementing MapArtwork with a credit fallback.
 * When the stored credit is blank, getCredit and creditOrMissing both return CREDIT_MISSING. The
 * short credit is trimmed, and an empty one falls back to the same credit-or-placeholder value.
 */
package com.example.classicnovelsreader.model;

/** Overview map not bound to a chapter range. */
public class MapOverview implements MapArtwork {
    public static final String CREDIT_MISSING = "作者与原图来源待补充";

    private final String id;
    private final String file;
    private final String title;
    private final String legend;
    private final String credit;
    private final String creditShort;

    public MapOverview(String id, String file, String title, String legend, String credit,
                       String creditShort) {
        this.id = id == null ? "" : id;
        // Unlike the text fields, file has no default and may stay null.
        this.file = file;
        this.title = title == null ? "" : title;
        this.legend = legend == null ? "" : legend;
        this.credit = credit == null ? "" : credit;
        String shortCredit = creditShort == null ? "" : creditShort.trim();
        // creditOrMissing reads this.credit, so credit must already be assigned above this line. A
        // blank creditShort thus copies either the full credit or the placeholder.
        this.creditShort = shortCredit.isEmpty() ? creditOrMissing() : shortCredit;
    }

    public String getId() { return id; }

    @Override
    public String getFile() { return file; }

    @Override
    public String getTitle() { return title; }

    @Override
    public String getLegend() { return legend; }

    @Override
    public String getCredit() { return creditOrMissing(); }

    public String getCreditShort() { return creditShort; }

    /**
     * A credit of only whitespace counts as missing. A real credit is still returned untrimmed by
     * creditOrMissing.
     */
    public boolean hasCredit() { return !credit.trim().isEmpty(); }

    public String creditOrMissing() { return hasCredit() ? credit : CREDIT_MISSING; }

    @Override
    public boolean isWideLayout() { return true; }

    @Override
    public boolean shouldFillScreen() { return true; }
}
