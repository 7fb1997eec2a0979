/*
 * Turns a chapter's notes JSON, an object holding a notes array, into Note objects, and loads that
 * JSON from app assets by chapter number. Entries that are not objects or have no surface text are
 * skipped. Missing fields become empty strings, and type defaults to word. Any exception stops the
 * loop and returns the notes built so far.
 */
package com.example.classicnovelsreader.utils;

import android.content.Context;

import com.example.classicnovelsreader.model.Note;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/** 把章节的 notes JSON 解析成 Note 列表。坏数据宁可返回空列表也不能崩。 */
public final class NoteParser {
    private NoteParser() {}

    public static List<Note> parse(String json) {
        List<Note> list = new ArrayList<>();
        if (json == null || json.trim().isEmpty()) return list;
        try {
            // A top-level value that is not an object throws and yields an empty list; a missing
            // or non-array notes field also yields an empty list.
            JSONArray arr = new JSONObject(json).optJSONArray("notes");
            if (arr == null) return list;
            for (int i = 0; i < arr.length(); i++) {
                JSONObject n = arr.optJSONObject(i);
                if (n == null) continue;
                String surface = n.optString("surface", "");
                if (surface.isEmpty()) continue;     // 没锚点文本就渲染不了
                List<String> tags = new ArrayList<>();
                JSONArray t = n.optJSONArray("tags");
                if (t != null) {
                    for (int k = 0; k < t.length(); k++) {
                        // optString turns non-string tags such as numbers into text, and empty
                        // results are dropped.
                        String tag = t.optString(k, "");
                        if (!tag.isEmpty()) tags.add(tag);
                    }
                }
                list.add(new Note(
                        n.optString("id", ""),
                        n.optString("type", "word"),     // 缺省为 word
                        n.optString("anchor", ""),
                        surface,
                        n.optString("pinyin", ""),
                        n.optString("pos", ""),
                        n.optString("gloss", ""),
                        n.optString("detail", ""),
                        tags));
            }
        } catch (Exception ignored) {
            // 坏数据按已解析部分返回，不阻塞阅读
        }
        return list;
    }

    /** 便捷入口：读 assets 中 {@code data/<baseDir>/notes/NNN.json} 并解析。 */
    public static List<Note> loadFromAssets(Context ctx, String baseDir, int chapterIdx) {
        // Locale.ROOT keeps ASCII digits; chapter 7 under base dir X reads data/X/notes/007.json,
        // and numbers above 999 keep all their digits.
        String json = AssetReader.readText(ctx,
                "data/" + baseDir + "/notes/" + String.format(Locale.ROOT, "%03d", chapterIdx) + ".json");
        return parse(json);
    }
}
