/*
 * Turns the text of an illustration manifest into Illustration objects and filters them by
 * chapter. After trimming, parse uses the grouped format when the text starts with '{' and the
 * flat array format when it starts with '['; any other text yields an empty list. Both formats
 * pass each entry object through toIllustration, which reads every field with a default, so a
 * missing field leaves a default rather than failing. The grouped format supplies its group key as
 * the fallback chapter, and an exception ends parsing while keeping the entries already added.
 */
package com.example.classicnovelsreader.utils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.example.classicnovelsreader.model.Illustration;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 插图 manifest 解析器。
 *
 * illustrations.json 的<b>按章分组</b>格式：
 * <pre>
 * {
 *   "byChapter": {
 *     "1": [ {file, tag, chapter, paragraph, anchor[], persons[], caption}, ... ],
 *     ...
 *   }
 * }
 * </pre>
 * 同时兼容一个旧的<b>扁平数组</b>格式。
 *
 * 解析只用 org.json。
 */
public final class IllustrationParser {

    /**
     * Private, so the class is used only through its static methods.
     */
    private IllustrationParser() {
    }

    /**
     * @param json illustrations.json 文本；{@code null}/空返回空列表
     * @return 插图列表（按清单出现顺序）；解析失败返回已解析部分而非抛异常
     */
    @NonNull
    public static List<Illustration> parse(@Nullable String json) {
        List<Illustration> result = new ArrayList<>();
        if (json == null || json.trim().isEmpty()) {
            return result;
        }
        String trimmed = json.trim();
        try {
            // Malformed text fails in the JSONObject or JSONArray constructor before any entry is
            // added, so the result is then empty.
            if (trimmed.startsWith("{")) {
                parseGroupedFormat(new JSONObject(trimmed), result);
            } else if (trimmed.startsWith("[")) {
                // 兼容旧的扁平数组格式
                parseFlatFormat(new JSONArray(trimmed), result);
            }
        } catch (Exception e) {
            // 解析失败也返回已解析部分（可能为空）。
        }
        return result;
    }

    /** 按章分组格式：{@code {byChapter: {"章号": [插图...], ...}}}。 */
    private static void parseGroupedFormat(JSONObject root, List<Illustration> out) throws Exception {
        JSONObject byChapter = root.optJSONObject("byChapter");
        if (byChapter == null) {
            return;
        }
        Iterator<String> keys = byChapter.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            // A non-numeric key such as "intro" falls back to chapter 0, unless the entry carries
            // its own chapter.
            int chapterKey = parseIntSafely(key, 0);
            JSONArray arr = byChapter.optJSONArray(key);
            // A group whose value is not an array is skipped, and so is any non-object element
            // inside an array.
            if (arr == null) {
                continue;
            }
            for (int i = 0; i < arr.length(); i++) {
                JSONObject obj = arr.optJSONObject(i);
                if (obj == null) {
                    continue;
                }
                // 优先用条目自身的 chapter 字段，否则用分组键。
                out.add(toIllustration(obj, chapterKey));
            }
        }
    }

    /** 旧扁平数组格式。 */
    private static void parseFlatFormat(JSONArray arr, List<Illustration> out) {
        for (int i = 0; i < arr.length(); i++) {
            JSONObject obj = arr.optJSONObject(i);
            if (obj == null) {
                continue;
            }
            // Flat entries have no group key, so a missing chapter becomes 0.
            out.add(toIllustration(obj, obj.optInt("chapter", 0)));
        }
    }

    private static Illustration toIllustration(JSONObject obj, int defaultChapter) {
        String file = obj.optString("file", "");
        String tag = obj.optString("tag", "");
        // 标签优先取 tag，没有时用 title。
        String title = tag.isEmpty() ? obj.optString("title", "") : tag;
        String caption = obj.optString("caption", "");
        // optInt also accepts numeric strings such as "3"; any other value falls back to the
        // default.
        int chapter = obj.optInt("chapter", defaultChapter);

        List<String> anchors = new ArrayList<>();
        JSONArray anchorArr = obj.optJSONArray("anchor");
        if (anchorArr != null) {
            for (int j = 0; j < anchorArr.length(); j++) {
                String v = anchorArr.optString(j, "");
                // Empty anchor strings are dropped.
                if (!v.isEmpty()) {
                    anchors.add(v);
                }
            }
        }

        List<Illustration.Person> persons = new ArrayList<>();
        JSONArray persArr = obj.optJSONArray("persons");
        if (persArr != null) {
            for (int j = 0; j < persArr.length(); j++) {
                // A person is either an object with name and zi or a bare name string. Entries
                // without a name, and values of any other type, are skipped.
                Object value = persArr.opt(j);
                if (value instanceof JSONObject) {
                    JSONObject p = (JSONObject) value;
                    String name = p.optString("name", "");
                    if (!name.isEmpty()) {
                        persons.add(new Illustration.Person(name, p.optString("zi", "")));
                    }
                } else if (value instanceof String) {
                    String name = (String) value;
                    if (!name.isEmpty()) {
                        persons.add(new Illustration.Person(name, ""));
                    }
                }
            }
        }

        // A missing paragraph becomes 0.
        int paragraph = obj.optInt("paragraph", 0);
        return new Illustration(chapter, file, caption, title, anchors, persons, paragraph);
    }

    /** 解析字符串为 int，失败返回默认值。 */
    private static int parseIntSafely(String value, int def) {
        try {
            // Trimming lets a key such as " 3 " still parse as 3.
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    /**
     * 从给定列表中筛出属于某章的插图（用于阅读器按章渲染）。
     */
    @NonNull
    public static List<Illustration> filterByChapter(@Nullable List<Illustration> all, int chapterNo) {
        // Always returns a new list: empty for null input, and never the input list itself.
        List<Illustration> result = new ArrayList<>();
        if (all == null) {
            return result;
        }
        for (Illustration ill : all) {
            // Compares against the chapter resolved at parse time, so an entry's own chapter field
            // overrides the group it was listed under.
            if (ill.getChapterNo() == chapterNo) {
                result.add(ill);
            }
        }
        return result;
    }
}
