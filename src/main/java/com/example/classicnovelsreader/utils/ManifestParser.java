/*
 * Turns a book manifest JSON string into a BookManifest, filling absent top-level fields with
 * defaults and building one Chapter per object in the "chapters" array. It returns null on blank
 * input, malformed JSON, a missing "chapters" array, or when no entry in that array is an object,
 * so callers need only a single null check.
 */
package com.example.classicnovelsreader.utils;

import com.example.classicnovelsreader.model.BookManifest;
import com.example.classicnovelsreader.model.Chapter;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Parses novel manifest.json into BookManifest. */
public final class ManifestParser {
    private ManifestParser() {
    }

    public static BookManifest parse(String manifestJson, String fallbackBookId) {
        if (manifestJson == null || manifestJson.trim().isEmpty()) {
            return null;
        }
        try {
            JSONObject root = new JSONObject(manifestJson);
            String bookId = root.optString("bookId", fallbackBookId);
            String title = root.optString("title", "");
            String author = root.optString("author", "");
            int freeCount = root.optInt("freeCount", 0);
            // The default key is built from the bookId already resolved above, so a manifest
            // without "bookId" or "unlockKey" and a fallback of "b1" gets "unlocked_b1".
            String unlockKey = root.optString("unlockKey", "unlocked_" + bookId);
            String lang = root.optString("lang", "zh");
            List<Chapter> chapters = new ArrayList<>();
            JSONArray arr = root.optJSONArray("chapters");
            if (arr == null) {
                return null;
            }
            for (int i = 0; i < arr.length(); i++) {
                JSONObject ch = arr.optJSONObject(i);
                if (ch == null) {
                    continue;
                }
                // Chapter numbers default to the 1-based array position, so the third entry
                // without "no" becomes chapter 3 even if earlier entries were skipped.
                int no = ch.optInt("no", i + 1);
                String name = ch.optString("name", "");
                String file = ch.optString("file", "");
                if (file.isEmpty()) {
                    // The path is built from the chapter number, zero-padded to three digits: no 7
                    // gives "chapters/007.txt", and 1234 gives "chapters/1234.txt". Locale.ROOT
                    // keeps the digits ASCII whatever the device locale.
                    file = String.format(Locale.ROOT, "chapters/%03d.txt", no);
                }
                chapters.add(new Chapter(no, name, file));
            }
            if (chapters.isEmpty()) {
                return null;
            }
            // Without an explicit "count", the number of chapters actually kept is used, not the
            // raw array length.
            int count = root.optInt("count", chapters.size());
            String chapterLabel = root.optString("chapterLabel", "");
            String chapterHint = root.optString("chapterHint", "");
            String bookInfo = root.optString("bookInfo", "");
            String notesLockedBody = root.optString("notesLockedBody", "");
            return new BookManifest(bookId, title, author, count, freeCount, unlockKey, lang, chapters,
                    chapterLabel, chapterHint, bookInfo, notesLockedBody);
        } catch (JSONException e) {
            return null;
        }
    }
}
