/*
 * Immutable block in the reader's vertical flow, built only through the three static factories so
 * each type gets a matching payload. Text and heading blocks carry text with a null illustration.
 * Image blocks carry an illustration with null text.
 */
package com.example.classicnovelsreader.model;

/**
 * One vertically stacked block in the reader content flow.
 * Text blocks hold raw paragraph text; image blocks hold an illustration.
 */
public class ReaderBlock {
    public static final int TYPE_TEXT = 0;
    public static final int TYPE_IMAGE = 1;
    /** 小标题块 */
    public static final int TYPE_HEADING = 2;

    private final int type;
    private final String text;
    private final Illustration illustration;

    /**
     * Private so the type and payload cannot be mixed, for example an image block holding text.
     */
    private ReaderBlock(int type, String text, Illustration illustration) {
        this.type = type;
        this.text = text;
        this.illustration = illustration;
    }

    public static ReaderBlock text(String text) {
        return new ReaderBlock(TYPE_TEXT, text, null);
    }

    public static ReaderBlock heading(String text) {
        return new ReaderBlock(TYPE_HEADING, text, null);
    }

    public static ReaderBlock image(Illustration illustration) {
        return new ReaderBlock(TYPE_IMAGE, null, illustration);
    }

    public int getType() { return type; }
    public String getText() { return text; }
    public Illustration getIllustration() { return illustration; }
    /**
     * Only image blocks answer true. Text and heading blocks both return false, so telling those
     * two apart needs getType.
     */
    public boolean isImage() { return type == TYPE_IMAGE; }
}
