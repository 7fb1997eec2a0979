package com.example.classicnovelsreader.model;

/**
 * 书架上的一本书：书目 id、书名与封面呈现信息。
 *
 * <p>封面优先使用图标 {@link #coverIconRes}，没有时降级为文字封面。
 */
public class Book {

    /** 未指定封面图标时使用的占位值（表示降级为文字封面）。 */
    public static final int NO_COVER_ICON = 0;

    /** 书目 id。 */
    private final String bookId;
    /** 书名。 */
    private final String bookName;
    /** 封面主文案，用于文字封面，如 "三国"。 */
    private final String coverText;
    /**
     * 封面角标文字，可为 null。
     * 例如英文版传 "EN"；为 null 时不显示。
     */
    private final String coverBadge;
    /** 封面底色的颜色资源 id。 */
    private final int coverColorRes;
    /**
     * 封面图标 drawable 资源 id。
     * 为 {@link #NO_COVER_ICON} 时表示无图标，封面降级为 {@link #coverText} 文字。
     */
    private final int coverIconRes;

    /**
     * 便捷构造：无封面图标、无角标。
     *
     * @param bookId        书目 id
     * @param bookName      书名
     * @param coverColorRes 封面底色颜色资源 id
     * @param coverText     封面文字
     */
    public Book(String bookId, String bookName, int coverColorRes, String coverText) {
        // Passing NO_COVER_ICON makes hasCoverIcon() false, so books built this way always render
        // the text cover, with no badge.
        this(bookId, bookName, coverColorRes, coverText, NO_COVER_ICON, null);
    }

    /**
     * 便捷构造：不带封面角标的书。
     *
     * @param coverIconRes 封面图标 drawable id；无图标传 {@link #NO_COVER_ICON}
     */
    public Book(String bookId, String bookName, int coverColorRes, String coverText, int coverIconRes) {
        this(bookId, bookName, coverColorRes, coverText, coverIconRes, null);
    }

    /**
     * 完整构造：可指定封面角标文字。
     *
     * @param coverBadge 角标文字，如 "EN"；为 null 时不显示角标
     */
    public Book(String bookId, String bookName, int coverColorRes, String coverText, int coverIconRes,
                String coverBadge) {
        // Values are stored as given, with no null check; coverText matters only when there is no
        // icon, and a null coverBadge means no badge.
        this.bookId = bookId;
        this.bookName = bookName;
        this.coverColorRes = coverColorRes;
        this.coverText = coverText;
        this.coverIconRes = coverIconRes;
        this.coverBadge = coverBadge;
    }

    public String getBookId() {
        return bookId;
    }

    public String getBookName() {
        return bookName;
    }

    public int getCoverColorRes() {
        return coverColorRes;
    }

    public String getCoverText() {
        return coverText;
    }

    /** 封面图标 drawable id；{@link #NO_COVER_ICON} 表示无图标。 */
    public int getCoverIconRes() {
        return coverIconRes;
    }

    /** 封面角标文字（如 "EN"）；为 null 表示不显示角标。 */
    public String getCoverBadge() {
        return coverBadge;
    }

    /** 是否配置了封面图标（否则渲染降级文字封面）。 */
    public boolean hasCoverIcon() {
        // Android resource ids are never 0, so 0 can mark "no icon" without clashing with a real
        // drawable.
        return coverIconRes != NO_COVER_ICON;
    }
}
