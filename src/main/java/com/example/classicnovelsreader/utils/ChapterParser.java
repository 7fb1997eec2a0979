/*
 * Turns raw chapter text into the ordered block list the reader shows, in two passes over the
 * lines. The first pass trims each line, drops blank ones and collects the body paragraphs.
 * placeAfter then gives each illustration a paragraph number. The second pass emits heading and
 * text blocks and, after each body paragraph, the illustrations assigned to it. Illustrations with
 * no position are added at the end.
 */
package com.example.classicnovelsreader.utils;

import com.example.classicnovelsreader.model.Illustration;
import com.example.classicnovelsreader.model.ReaderBlock;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * 把一章原文切成阅读块：一行一段，空行跳过；中文「第N回/章」行为标题块；
 * 正文段加 {@link ReadingStyle#indent}；插图放在其段落号之后，否则放在首个含锚点的段落之后，否则放在章末。
 */
public final class ChapterParser {

    /**
     * Matches a line that starts with 第, then one or more Arabic or Chinese numeral characters,
     * then 回 or 章. Anything may follow, such as the chapter title.
     */
    private static final Pattern CHINESE_HEADING =
            Pattern.compile("^第[0-9零〇一二三四五六七八九十百千两]+[回章].*");

    private ChapterParser() {
    }

    /** A new mutable list; the same input always gives the same blocks. */
    public static List<ReaderBlock> parse(String rawText, List<Illustration> chapterIllustrations,
                                          ReadingStyle style) {
        List<String> lines = new ArrayList<>();
        List<String> paragraphs = new ArrayList<>();   // 仅正文段，用于定位插图
        // Splitting on \n alone leaves the \r of CRLF text at the end of each line, where trim
        // removes it.
        for (String raw : rawText.split("\n")) {
            String line = trim(raw);
            if (line.isEmpty()) continue;
            lines.add(line);
            if (!isHeading(line, style)) paragraphs.add(line);
        }
        // 每张插图落在第几个正文段之后（1 起）；0 = 章末
        int[] after = new int[chapterIllustrations.size()];
        for (int i = 0; i < after.length; i++) {
            // Placement is decided against the full paragraph list before any block is emitted, so
            // an anchor in a later paragraph still works.
            after[i] = placeAfter(chapterIllustrations.get(i), paragraphs, style.ignoreCase);
        }
        List<ReaderBlock> blocks = new ArrayList<>();
        int paragraphNo = 0;
        for (String line : lines) {
            if (isHeading(line, style)) {
                blocks.add(ReaderBlock.heading(line));
                continue;
            }
            blocks.add(ReaderBlock.text(style.indent + line));
            // The pre-increment makes the first body paragraph number 1, matching the 1-based
            // results of placeAfter. Headings do not advance the count.
            addImages(blocks, chapterIllustrations, after, ++paragraphNo);
        }
        // Illustrations placed at 0 go after the last block, in their list order.
        addImages(blocks, chapterIllustrations, after, 0);
        return blocks;
    }

    private static boolean isHeading(String line, ReadingStyle style) {
        return style.detectChineseHeading && CHINESE_HEADING.matcher(line).matches();
    }

    private static int placeAfter(Illustration ill, List<String> paragraphs, boolean ignoreCase) {
        int no = ill.getParagraphNo();
        // An explicit paragraph number wins when it is in range. For example, with 10 paragraphs,
        // 3 is used as is, while 0 or 12 falls through to the anchor search.
        if (no > 0 && no <= paragraphs.size()) return no;
        for (int p = 0; p < paragraphs.size(); p++) {
            // When ignoreCase is set, both the paragraph and the anchor are lowercased with
            // Locale.ROOT, so the result does not depend on the device locale.
            String text = ignoreCase ? paragraphs.get(p).toLowerCase(Locale.ROOT) : paragraphs.get(p);
            for (String anchor : ill.getAnchors()) {
                // Null and empty anchors are skipped, because an empty string would match every
                // paragraph.
                if (anchor == null || anchor.isEmpty()) continue;
                // The earliest paragraph that contains any of the anchors wins, and its position
                // is returned 1-based.
                if (text.contains(ignoreCase ? anchor.toLowerCase(Locale.ROOT) : anchor)) return p + 1;
            }
        }
        return 0;
    }

    private static void addImages(List<ReaderBlock> blocks, List<Illustration> ills, int[] after, int no) {
        for (int i = 0; i < after.length; i++) {
            // Several illustrations placed after the same paragraph are added in their list order.
            if (after[i] == no) blocks.add(ReaderBlock.image(ills.get(i)));
        }
    }

    /** Trims whitespace, full-width spaces and '\r' included. */
    private static String trim(String s) {
        int start = 0, end = s.length();
        while (start < end && Character.isWhitespace(s.charAt(start))) start++;
        while (end > start && Character.isWhitespace(s.charAt(end - 1))) end--;
        return s.substring(start, end);
    }
}
