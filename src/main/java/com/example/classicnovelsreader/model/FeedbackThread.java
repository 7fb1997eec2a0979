/*
 * Immutable result of fetching a feedback conversation: its thread id, an unread count clamped to
 * zero or more, and a read-only list of messages. EMPTY is a shared instance with id 0, no unread
 * messages and an empty list.
 */
package com.example.classicnovelsreader.model;

import java.util.Collections;
import java.util.List;

/** 拉取结果：threadId、会话未读数、消息列表。 */
public final class FeedbackThread {

    public static final FeedbackThread EMPTY =
            new FeedbackThread(0, 0, Collections.<FeedbackMessage>emptyList());

    private final long threadId;
    private final int unreadCount;
    private final List<FeedbackMessage> messages;

    public FeedbackThread(long threadId, int unreadCount, List<FeedbackMessage> messages) {
        this.threadId = threadId;
        this.unreadCount = Math.max(0, unreadCount);
        // The unmodifiable wrapper is only a view, so later changes to the caller's list still
        // show through. A null list becomes the shared empty list.
        this.messages = messages == null
                ? Collections.<FeedbackMessage>emptyList()
                : Collections.unmodifiableList(messages);
    }

    public long getThreadId() { return threadId; }
    public int getUnreadCount() { return unreadCount; }
    public List<FeedbackMessage> getMessages() { return messages; }
    public boolean isEmpty() { return messages.isEmpty(); }
}
