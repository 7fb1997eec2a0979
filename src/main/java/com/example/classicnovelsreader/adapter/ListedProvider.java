/*
 * Answers whether a book id counts as listed on the shelf.
 */
package com.example.classicnovelsreader.adapter;

/** 书架上架判断 */
public interface ListedProvider {
  boolean isListed(String bookId);
}
