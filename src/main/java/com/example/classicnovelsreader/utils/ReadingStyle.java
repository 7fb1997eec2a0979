package com.example.classicnovelsreader.utils;

import com.example.classicnovelsreader.model.BookManifest;

import java.util.Locale;

/**
 * 原文语言对排版的影响,集中在一个不可变的 POJO 里,不依赖 Context。
 * <ul>
 *   <li>{@link #indent} —— 中文首行缩进(两个全角空格),英文段落为空。</li>
 *   <li>{@link #sentenceEnds} —— 句末字符表;英文含引号。</li>
 *   <li>{@link #detectChineseHeading} —— 中文「第X章/回」可检测;英文否。</li>
 *   <li>{@link #maxSeekAhead} —— 寻找句末断点的扫描上限;中文较紧,英文较宽。</li>
 *   <li>{@link #justify} / {@link #lineSpacingExtraDp} / {@link #paragraphSpacingDp} —— 渲染排版。</li>
 * </ul>
 */
public final class ReadingStyle {

    /**
     * With no abbreviations, isAbbreviation is always false for ZH. A null chapterLabelShort means
     * needsSyntheticHeading is false.
     */
    public static final ReadingStyle ZH = new ReadingStyle(
            "zh",
            "\u3000\u3000",                       // 2 个全角空格首行缩进
            "\u3002\uff01\uff1f\uff1b\u2026",      // 。！？；…
            120,                                  // 句末断点扫描上限
            true,                                 // 中文章标题检测
            false,                                // 不忽略大小写
            new String[]{},                 // 中文无缩略语
            false,                                // 两端对齐 OFF
            false,                                // 连字符断词 OFF
            -1f,                                  // 行距 = 系统默认
            -1f,                                  // 段距 = 不设置
            null, null, null, null, null);              // 文案字段均为空,可由 manifest 覆盖
    /**
     * Here formatShortChapterLabel(3) gives "Chapter 3", and needsSyntheticHeading is true because
     * heading detection is off.
     */
    public static final ReadingStyle EN = new ReadingStyle(
            "en",
            "",                                   // 英文段落不缩进
            ".!?\"\u201d\u2019",                   // 英文句末 . ! ? 以及引号 " ” ’
            400,                                  // 英文句子较长,扫描上限放宽
            false,                                // 英文无固定章标题句式(走合成标题)
            true,                                 // 忽略大小写
            new String[]{"Mr.", "Mrs.", "Ms.", "Dr.", "St.", "Mt.", "Ch.", "Vol.",
                    "Pt.", "Ft.", "No.", "vs.", "etc.", "i.e.", "e.g."},  // 常见缩写,其句号不视为句末
            true,                                 // 英文两端对齐 ON
            true,                                 // 英文连字符断词 ON
            4f,                                   // 行距额外 4dp
            10f,                                  // 段距 10dp
            null,                                 // chapterLabel
            null,                                 // chapterHint
            null,                                 // bookInfo
            null,                                 // notesLockedBody
            "Chapter %1$d");                      // chapterLabelShort
    /**
     * A null manifest gets plain ZH with all text fields null.
     */
    public static ReadingStyle forManifest(BookManifest manifest) {
        if (manifest == null) {
            return ZH;
        }
        ReadingStyle base = manifest.isEnglish() ? EN : ZH;
        // manifest 中给出的文案字段覆盖 base 缺省
        return base.merge(manifest.getChapterLabel(), manifest.getChapterHint(),
                manifest.getBookInfo(), manifest.getNotesLockedBody());
    }
    /**
     * 把非 null 的文案字段覆盖进当前风格,null 的字段保留原值;四项全为 null 时返回自身。
     * 其余排版字段不变。
     */
    private ReadingStyle merge(String chapterLabel, String chapterHint,
            String bookInfo, String notesLockedBody) {
        // Returning this keeps the shared ZH/EN instances when the manifest overrides nothing.
        if (chapterLabel == null && chapterHint == null
                && bookInfo == null && notesLockedBody == null) {
            return this;
        }
        // The abbreviations array is passed by reference, so merged styles share it with EN/ZH.
        return new ReadingStyle(lang, indent, sentenceEnds, maxSeekAhead,
                detectChineseHeading, ignoreCase, abbreviations, justify,
                hyphenate, lineSpacingExtraDp, paragraphSpacingDp,
                chapterLabel != null ? chapterLabel : this.chapterLabel,
                chapterHint != null ? chapterHint : this.chapterHint,
                bookInfo != null ? bookInfo : this.bookInfo,
                notesLockedBody != null ? notesLockedBody : this.notesLockedBody,
                chapterLabelShort);
    }
    public final String lang;                     // "zh" / "en"
    public final String indent;
    public final String sentenceEnds;             // 句末字符/标点
    public final int maxSeekAhead;                // 句末断点扫描上限
    public final boolean detectChineseHeading;
    public final boolean ignoreCase;
    public final String[] abbreviations;          // 缩写词表:其末尾句号不视为句末
    public final boolean justify;                 // 两端对齐
    public final boolean hyphenate;               // 连字符断词
    public final float lineSpacingExtraDp;        // 行距额外 dp(<0 = 系统默认)
    public final float paragraphSpacingDp;        // 段距 dp(<0 = 不设置)
    /** 章节标签格式:%1$d=章号,%2$s=章标题。{@code == null} = 无章节标签。 */
    public final String chapterLabel;
    /** 章节提示格式:%1$d=章号,%2$s=章标题。{@code == null} = 无。 */
    public final String chapterHint;
    /** 书目行格式:%1$s=书名,%2$d=整数参数。{@code == null} = 无。 */
    public final String bookInfo;
    /** 批注锁定页正文格式:{@code %1$s}=单位文字。{@code == null} = 无。 */
    public final String notesLockedBody;
    /** 章节短标签格式:%1$d=章号。非 null 时需合成章标题。 */
    public final String chapterLabelShort;

    // < 0 表示使用系统默认
    public boolean hasLineSpacing() { return lineSpacingExtraDp >= 0f; }
    /**
     * A value of 0 counts as set. ZH (-1) reports false and EN (10) reports true.
     */
    public boolean hasParagraphSpacing() { return paragraphSpacingDp >= 0f; }

    private ReadingStyle(String lang, String indent, String sentenceEnds,
                         int maxSeekAhead, boolean detectChineseHeading, boolean ignoreCase,
                         String[] abbreviations, boolean justify, boolean hyphenate,
                         float lineSpacingExtraDp, float paragraphSpacingDp,
                         String chapterLabel, String chapterHint, String bookInfo,
                         String notesLockedBody, String chapterLabelShort) {
        this.lang = lang;
        this.indent = indent;
        this.sentenceEnds = sentenceEnds;
        this.maxSeekAhead = maxSeekAhead;
        this.detectChineseHeading = detectChineseHeading;
        this.ignoreCase = ignoreCase;
        this.abbreviations = abbreviations;
        this.justify = justify;
        this.hyphenate = hyphenate;
        this.lineSpacingExtraDp = lineSpacingExtraDp;
        this.paragraphSpacingDp = paragraphSpacingDp;
        this.chapterLabel = chapterLabel;
        this.chapterHint = chapterHint;
        this.bookInfo = bookInfo;
        this.notesLockedBody = notesLockedBody;
        this.chapterLabelShort = chapterLabelShort;
    }

    /** 格式化章节标签。{@code chapterLabel} = null → 返回 null(无标签)。 */
    public String formatChapterLabel(int chapterNo, String chapterTitle) {
        if (chapterLabel == null) return null;
        // Locale.ROOT keeps digits ASCII whatever the device locale is. A manifest pattern whose
        // conversions do not match (int, String) throws IllegalFormatException; unused trailing
        // arguments are ignored.
        return String.format(Locale.ROOT, chapterLabel, chapterNo,
                chapterTitle != null ? chapterTitle : "");
    }

    /** 格式化章节提示。{@code chapterHint} = null → 返回 null。 */
    public String formatChapterHint(int chapterNo, String chapterTitle) {
        if (chapterHint == null) return null;
        return String.format(Locale.ROOT, chapterHint, chapterNo,
                chapterTitle != null ? chapterTitle : "");
    }

    /** 格式化书目行。{@code bookInfo} = null → 返回 null(无书目行)。 */
    public String formatBookInfo(String bookName, int wordCount) {
        if (bookInfo == null) return null;
        // Arguments are in the order name then count, so the pattern needs %1$s and %2$d in that
        // order, not %1$d.
        return String.format(Locale.ROOT, bookInfo,
                bookName != null ? bookName : "", wordCount);
    }

    /** 格式化批注锁定页正文。
     * {@code notesLockedBody} = null → 返回 null。 */
    public String formatNotesLockedBody(String unitLabel) {
        if (notesLockedBody == null) return null;
        return String.format(Locale.ROOT, notesLockedBody,
                unitLabel != null ? unitLabel : "");
    }

    /** 格式化章节短标签。
     * {@code chapterLabelShort} = null → 返回 null。 */
    public String formatShortChapterLabel(int globalOrdinal) {
        if (chapterLabelShort == null) return null;
        return String.format(Locale.ROOT, chapterLabelShort, globalOrdinal);
    }

    /**
     * This is true only for styles without Chinese heading detection that also have a short-label
     * pattern.
     */
    public boolean needsSyntheticHeading() {
        return !detectChineseHeading && chapterLabelShort != null;
    }

    /** index 处的句号是否属于缩写词(属于则不视为句末)。要求 text[index]=='.';
     *  词 = 句号前最近的空白之后到句号为止。 */
    public boolean isAbbreviation(String text, int index) {
        // index must point at a '.' past position 0; any other input returns false.
        if (text == null || abbreviations.length == 0
                || index <= 0 || index >= text.length() || text.charAt(index) != '.') {
            return false;
        }
        // Only space, tab and newline end the word; '\r' or a full-width space stays part of the
        // token.
        int i = index - 1;
        while (i >= 0) {
            char ch = text.charAt(i);
            if (ch == ' ' || ch == '\t' || ch == '\n') break;
            i--;
        }
        // In "Hello Mr. Smith" with index 8, the token is "Mr.", so this returns true. In "(Mr."
        // the token includes "(" and does not match.
        String token = text.substring(i + 1, index + 1);   // 含末句号的词
        if (token.isEmpty()) return false;
        for (String abbr : abbreviations) {
            // Matching ignores case regardless of the ignoreCase field, so "MR." also counts. The
            // abbreviation may run on past index, so the first period of "i.e." counts too.
            if (token.length() <= abbr.length()
                    && text.regionMatches(true, i + 1, abbr, 0, abbr.length())) return true;
        }
        return false;
    }
}
