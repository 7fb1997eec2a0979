/*
 * Holds one book's display data and ordered chapter table. The constructors chain down to the full
 * one, which applies every normalisation: language defaults to zh, a null chapter list becomes
 * empty, and blank display strings become null. Chapter lookups and prev/next navigation scan the
 * chapters list in its stored order.
 */
package com.example.classicnovelsreader.model;

import java.util.ArrayList;
import java.util.List;

/**
 * 一本书的清单：书的展示信息 + 完整章节目录。
 */
public class BookManifest {

    public static final String LANG_ZH = "zh";
    public static final String LANG_EN = "en";

    private final String bookId;
    private final String title;
    private final String author;
    private final int count;
    private final int freeCount;
    private final String unlockKey;
    /** 本书阅读语言：{@link #LANG_ZH} 或 {@link #LANG_EN}。 */
    private final String lang;
    private final List<Chapter> chapters;

    /** 章节列表的切换控件文字；空串归一为 null。 */
    private final String chapterLabel;
    /** 章节标题前缀；空串归一为 null。 */
    private final String chapterHint;
    /** 版本铭牌短标签；空串归一为 null。 */
    private final String bookInfo;
    /** 锁定说明文案；空串归一为 null。 */
    private final String notesLockedBody;

    /** 便捷构造：默认中文、无展示文案。 */
    public BookManifest(String bookId, String title, String author, int count,
                        int freeCount, String unlockKey, List<Chapter> chapters) {
        // Both short constructors end in the full one, so every normalisation below applies to
        // them too.
        this(bookId, title, author, count, freeCount, unlockKey, LANG_ZH, chapters);
    }

    /** 便捷构造：指定书籍语言、无展示文案。 */
    public BookManifest(String bookId, String title, String author, int count,
                        int freeCount, String unlockKey, String lang, List<Chapter> chapters) {
        this(bookId, title, author, count, freeCount, unlockKey, lang, chapters,
                null, null, null, null);
    }

    /** 完整构造：指定语言与四个可选展示文案（空串归一为 null）。 */
    public BookManifest(String bookId, String title, String author, int count,
                        int freeCount, String unlockKey, String lang, List<Chapter> chapters,
                        String chapterLabel, String chapterHint, String bookInfo,
                        String notesLockedBody) {
        this.bookId = bookId;
        this.title = title;
        this.author = author;
        this.count = count;
        this.freeCount = freeCount;
        this.unlockKey = unlockKey;
        // Trimmed and lower-cased, so " EN " becomes "en" and isEnglish returns true; null or
        // blank becomes zh. Any other value is kept in lower case.
        this.lang = (lang == null || lang.trim().isEmpty()) ? LANG_ZH : lang.trim().toLowerCase();
        // The given list is stored itself, not copied; a null list gives an empty one, so lookups
        // return null and navigation returns -1.
        this.chapters = chapters == null ? new ArrayList<Chapter>() : chapters;
        this.chapterLabel = emptyToNull(chapterLabel);
        this.chapterHint = emptyToNull(chapterHint);
        this.bookInfo = emptyToNull(bookInfo);
        this.notesLockedBody = emptyToNull(notesLockedBody);
    }

    private static String emptyToNull(String s) {
        // Whitespace-only input becomes null, but non-blank text is kept untrimmed.
        return (s == null || s.trim().isEmpty()) ? null : s;
    }

    /** 是否英文版。 */
    public boolean isEnglish() {
        return LANG_EN.equals(lang);
    }

    public String getLang() {
        return lang;
    }

    /** 按 no 查找章节元信息；找不到返回 null。 */
    public Chapter getChapterByNo(int no) {
        // Linear scan; with duplicate numbers the first match wins.
        for (Chapter c : chapters) {
            if (c.getNo() == no) {
                return c;
            }
        }
        return null;
    }

    /** 取相邻章节号（按 chapters 表中的顺序，非 no±1；越界返回 -1）。 */
    public int getPrevChapterNo(int chapterNo) {
        int idx = indexOf(chapterNo);
        // With chapter numbers [1, 2, 5], the previous of 5 is 2. The first chapter and an unknown
        // number (idx -1) both give -1.
        return idx > 0 ? chapters.get(idx - 1).getNo() : -1;
    }

    public int getNextChapterNo(int chapterNo) {
        int idx = indexOf(chapterNo);
        // With [1, 2, 5], the next of 2 is 5. The last chapter and unknown numbers give -1.
        return (idx >= 0 && idx < chapters.size() - 1) ? chapters.get(idx + 1).getNo() : -1;
    }

    private int indexOf(int chapterNo) {
        for (int i = 0; i < chapters.size(); i++) {
            if (chapters.get(i).getNo() == chapterNo) {
                return i;
            }
        }
        return -1;
    }

    public String getBookId() {
        return bookId;
    }

    public String getTitle() {
        return title;
    }

    public String getAuthor() {
        return author;
    }

    public int getCount() {
        return count;
    }

    public int getFreeCount() {
        return freeCount;
    }

    public String getUnlockKey() {
        return unlockKey;
    }

    /**
     * Returns the stored list, so changes to it alter later lookups and navigation.
     */
    public List<Chapter> getChapters() {
        return chapters;
    }

    /** 章节列表切换控件文字；可能为 null。 */
    public String getChapterLabel() {
        return chapterLabel;
    }

    /** 章节标题前缀；可能为 null。 */
    public String getChapterHint() {
        return chapterHint;
    }

    /** 版本铭牌短标签；可能为 null。 */
    public String getBookInfo() {
        return bookInfo;
    }

    /** 锁定说明文案；可能为 null。 */
    public String getNotesLockedBody() {
        return notesLockedBody;
    }
}
