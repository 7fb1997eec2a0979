/*
 * Describes one chapter illustration: its image file, caption, tag, anchor strings, the persons
 * shown and a paragraph number clamped to zero or more. Person pairs a name with an optional zi
 * and formats the pair for display. getPersonLine joins those display strings into one line, and
 * getAssetPath builds the image path from a book id.
 */
package com.example.classicnovelsreader.model;

import java.util.ArrayList;
import java.util.List;

/** A chapter illustration. */
public class Illustration {
    /** 人物：姓名 + 字，字可为空。 */
    public static class Person {
        private final String name;
        private final String zi;

        public Person(String name, String zi) {
            this.name = name == null ? "" : name;
            this.zi = zi == null ? "" : zi;
        }

        public String getName() { return name; }
        public String getZi() { return zi; }

        /** 展示用："姓名" 或 "姓名 字某"；无姓名返回空串。 */
        public String toDisplay() {
            // A person with a zi but no name displays as nothing, and getPersonLine then leaves
            // them out.
            if (name.isEmpty()) return "";
            // For a name "A" with zi "B" the result is "A 字B"; with an empty zi it is just "A".
            return zi.isEmpty() ? name : name + " 字" + zi;
        }
    }

    private final int chapterNo;
    private final String file;           // file under images/
    private final String caption;
    private final String tag;
    private final List<String> anchors;
    private final List<Person> persons;  // 人物列表；无人物时为空列表
    private final int paragraphNo;       // 段落序号（不小于 0）

    public Illustration(int chapterNo, String file, String caption, String tag,
                        List<String> anchors) {
        // The shorter constructors chain here with null persons and paragraph 0, giving an empty
        // person list.
        this(chapterNo, file, caption, tag, anchors, null, 0);
    }

    public Illustration(int chapterNo, String file, String caption, String tag,
                        List<String> anchors, List<Person> persons) {
        this(chapterNo, file, caption, tag, anchors, persons, 0);
    }

    public Illustration(int chapterNo, String file, String caption, String tag,
                        List<String> anchors, List<Person> persons, int paragraphNo) {
        this.chapterNo = chapterNo;
        this.file = file;
        this.caption = caption;
        this.tag = tag;
        // Non-null lists are stored as given, not copied, so the caller's later changes to them
        // are visible here.
        this.anchors = anchors == null ? new ArrayList<String>() : anchors;
        this.persons = persons == null ? new ArrayList<Person>() : persons;
        this.paragraphNo = Math.max(0, paragraphNo);
    }

    public String getAssetPath(String bookId) {
        // For bookId "b1" and file "x.png" this gives "data/b1/images/x.png".
        return "data/" + bookId + "/images/" + file;
    }

    public int getChapterNo() { return chapterNo; }
    public String getFile() { return file; }
    public String getCaption() { return caption; }
    public String getTag() { return tag; }
    public List<String> getAnchors() { return anchors; }
    public int getParagraphNo() { return paragraphNo; }
    public List<Person> getPersons() { return persons; }

    /** 人物单行文本（多位用 " · " 分隔）；无人物返回空串。 */
    public String getPersonLine() {
        if (persons.isEmpty()) return "";
        StringBuilder sb = new StringBuilder();
        for (Person p : persons) {
            String s = p.toDisplay();
            // Entries whose display is empty are skipped before the separator check. With persons
            // [nameless, "A"], for example, the result is "A" with no leading " · ".
            if (s.isEmpty()) continue;
            if (sb.length() > 0) sb.append(" · ");
            sb.append(s);
        }
        return sb.toString();
    }
}
