/*
 * Immutable announcement record whose constructor turns any null title, body or publish time into
 * an empty string, so none of its getters return null. getPublishDate cuts the date part from the
 * raw publish-time string.
 */
package com.example.classicnovelsreader.model;

/**
 * 一条公告。
 */
public final class Announcement {

    private final long id;
    private final String title;
    /** 正文。 */
    private final String body;
    private final boolean pinned;
    /** 发布时间，原始字符串。 */
    private final String publishAt;

    public Announcement(long id, String title, String body, boolean pinned, String publishAt) {
        this.id = id;
        this.title = title == null ? "" : title;
        this.body = body == null ? "" : body;
        this.pinned = pinned;
        this.publishAt = publishAt == null ? "" : publishAt;
    }

    public long getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getBody() {
        return body;
    }

    public boolean isPinned() {
        return pinned;
    }

    public String getPublishAt() {
        return publishAt;
    }

    /** 取发布时间的前 10 个字符（日期部分）；不足则返回原串。 */
    public String getPublishDate() {
        // A 19-character timestamp yields its first 10 characters; a 7-character string is
        // returned whole, and an empty one stays empty.
        return publishAt.length() >= 10 ? publishAt.substring(0, 10) : publishAt;
    }
}
