/*
 * Holds one annotation tied to an anchor in chapter text: its surface form, pinyin, part of
 * speech, gloss, longer detail and tags. The constructor replaces each null with an empty value,
 * except type, which defaults to word, and tags, which become a new empty list. getPosLabel and
 * getTypeLabel turn short codes into Chinese display labels. isHighRisk flags sentence notes and
 * notes carrying particular tags.
 */
package com.example.classicnovelsreader.model;

import java.util.ArrayList;
import java.util.List;

/** A note entry attached to an anchor in chapter text. */
public class Note {
    public static final String TYPE_WORD = "word";
    public static final String TYPE_CHAR = "char";
    public static final String TYPE_PHRASE = "phrase";
    public static final String TYPE_SENTENCE = "sentence";
    public static final String TYPE_ALLUSION = "allusion";
    public static final String TYPE_PERSON = "person";

    private final String id;
    private final String type;     // word / char / phrase / sentence / allusion / person
    private final String anchor;
    private final String surface;
    private final String pinyin;
    private final String pos;
    private final String gloss;
    private final String detail;   // 展开详解；可空
    private final List<String> tags;

    public Note(String id, String type, String anchor, String surface, String pinyin,
                String pos, String gloss, String detail, List<String> tags) {
        this.id = id == null ? "" : id;
        // A non-null type outside the listed constants is kept as-is, and getTypeLabel then shows
        // it as 生词, the same as word.
        this.type = type == null ? TYPE_WORD : type;
        this.anchor = anchor == null ? "" : anchor;
        this.surface = surface == null ? "" : surface;
        this.pinyin = pinyin == null ? "" : pinyin;
        this.pos = pos == null ? "" : pos;
        this.gloss = gloss == null ? "" : gloss;
        this.detail = detail == null ? "" : detail;
        // A non-null tags list is stored without copying, so the caller's later edits change
        // isHighRisk results.
        this.tags = tags == null ? new ArrayList<String>() : tags;
    }

    public String getId() { return id; }
    public String getType() { return type; }
    public String getAnchor() { return anchor; }
    public String getSurface() { return surface; }
    public String getPinyin() { return pinyin; }
    public String getPos() { return pos; }
    public String getGloss() { return gloss; }
    public String getDetail() { return detail; }
    public List<String> getTags() { return tags; }

    /** 词性中文标签：形/副/名/动……；未知词性原样返回。 */
    public String getPosLabel() {
        // The code is trimmed before matching, so " 名 " maps to 名词. An unlisted code such as " x "
        // comes back trimmed as "x", and an empty pos gives "".
        switch (pos == null ? "" : pos.trim()) {
            case "形": return "形容词";
            case "副": return "副词";
            case "名": return "名词";
            case "动": return "动词";
            case "量": return "量词";
            case "代": return "代词";
            case "助": return "助词";
            case "连": return "连词";
            case "介": return "介词";
            case "叹": return "叹词";
            default:   return pos == null ? "" : pos.trim();
        }
    }

    /** Human label for the note type. */
    public String getTypeLabel() {
        // type is never null after the constructor, so switching on it cannot throw.
        switch (type) {
            case TYPE_CHAR: return "生字";
            case TYPE_PHRASE: return "短语";
            case TYPE_SENTENCE: return "句意";
            case TYPE_ALLUSION: return "典故";
            case TYPE_PERSON: return "人物";
            default: return "生词";
        }
    }

    /** Sentence notes and notes with certain tags count as high-risk. */
    public boolean isHighRisk() {
        // A sentence note is high-risk whatever its tags. Otherwise the first matching tag returns
        // true, and matching is exact, so a tag with extra spaces does not count.
        if (TYPE_SENTENCE.equals(type)) return true;
        for (String tag : tags) {
            if ("古今异义".equals(tag) || "多音字".equals(tag) || "名句".equals(tag)
                    || "典故".equals(tag)) {
                return true;
            }
        }
        return false;
    }
}
