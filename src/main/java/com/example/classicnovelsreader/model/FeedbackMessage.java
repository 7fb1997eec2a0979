/*
 * Immutable message in a feedback conversation, optionally carrying an image attachment with its
 * pixel size. The eight-argument constructor normalises its input so that no getter returns null:
 * sender is reduced to user or admin, text fields default to empty, and replyToId and the image
 * sizes are clamped to zero or more. The five-argument form builds a text-only message with no
 * attachment and zero size.
 */
package com.example.classicnovelsreader.model;

/** 单条消息：id 用于回复引用；replyToId 指被回复消息 id（0=无）。sender 取值：user/admin。 */
public final class FeedbackMessage {
    public static final String SENDER_USER = "user";
    public static final String SENDER_ADMIN = "admin";

    private final long id;
    private final long replyToId;
    private final String sender;

    public FeedbackMessage(long id, String sender, String content,
                           String createdAt, long replyToId) {
        this(id, sender, content, createdAt, replyToId, null, 0, 0);
    }

    public FeedbackMessage(long id, String sender, String content, String createdAt,
                           long replyToId, String attachment, int imageW, int imageH) {
        this.id = id;
        // Only the exact string "admin" is kept as admin; null, "Admin" or any other value is
        // stored as user.
        this.sender = SENDER_ADMIN.equals(sender) ? SENDER_ADMIN : SENDER_USER;
        this.content = content == null ? "" : content;
        this.createdAt = createdAt == null ? "" : createdAt;
        // A negative reply id such as -5 becomes 0, the value meaning no reply target; id itself
        // is not clamped.
        this.replyToId = Math.max(0, replyToId);
        this.attachment = attachment == null ? "" : attachment;
        this.imageW = Math.max(0, imageW);
        this.imageH = Math.max(0, imageH);
    }

    private final String content;
    private final String createdAt;

    // 图片附件（attachment 为 null/空 表示纯文字）
    private final String attachment;
    private final int imageW;
    private final int imageH;

    /**
     * The constructor turns a null attachment into "", so this never hits a null and only a
     * non-empty path counts as an image.
     */
    public boolean hasImage() { return !attachment.isEmpty(); }
    public String getAttachment() { return attachment; }
    public int getImageW() { return imageW; }
    public int getImageH() { return imageH; }

    public long getId() { return id; }
    public long getReplyToId() { return replyToId; }
    public String getSender() { return sender; }
    public boolean isFromAdmin() { return SENDER_ADMIN.equals(sender); }
    public String getContent() { return content; }
    public String getCreatedAt() { return createdAt; }

    /** 时间标签：最多取前 16 个字符。 */
    public String getTimeLabel() {
        // A 19-character timestamp is cut to its first 16 characters. A shorter one is returned
        // whole, so an empty createdAt gives an empty label.
        return createdAt.length() >= 16 ? createdAt.substring(0, 16) : createdAt;
    }
}
