/*
 * Immutable value describing one access grant to a book: the book id, product code, source, order
 * number, an expiry time in milliseconds and an active flag. Every field is set once in the
 * constructor and only read back through getters. No argument is checked or defaulted, so a null
 * passed in comes back out unchanged.
 */
package com.example.classicnovelsreader.model;

/** An access entitlement to a book. */
public final class Entitlement {
    /** expiresAtMs value meaning permanent access. */
    public static final long NO_EXPIRY = 0;

    private final String bookId;
    private final String productCode;
    private final String source;
    private final String orderNo;
    private final long expiresAtMs;  // 0 or less = permanent
    private final boolean active;

    public Entitlement(String bookId, String productCode, String source,
                       String orderNo, long expiresAtMs, boolean active) {
        this.bookId = bookId;
        this.productCode = productCode;
        this.source = source;
        this.orderNo = orderNo;
        this.expiresAtMs = expiresAtMs;
        this.active = active;
    }

    public String getBookId() { return bookId; }
    public String getProductCode() { return productCode; }
    public String getSource() { return source; }
    public String getOrderNo() { return orderNo; }
    public long getExpiresAtMs() { return expiresAtMs; }
    /**
     * NO_EXPIRY and any negative expiry both count as permanent. This check ignores the active
     * flag, so a permanent entitlement can still report inactive.
     */
    public boolean isPermanent() { return expiresAtMs <= 0; }
    public boolean isActive() { return active; }
}
