package com.example.classicnovelsreader.utils;

import static org.junit.Assert.assertEquals;

import com.example.classicnovelsreader.model.Illustration;
import com.example.classicnovelsreader.model.ReaderBlock;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class ChapterParserTest {

    private static Illustration ill(String file, int paragraph, String... anchors) {
        return new Illustration(1, file, "", "", new ArrayList<>(Arrays.asList(anchors)), null, paragraph);
    }

    /** Each block as "T:text", "H:text" or "I:file". */
    private static List<String> shape(List<ReaderBlock> blocks) {
        List<String> out = new ArrayList<>();
        for (ReaderBlock b : blocks) {
            out.add(b.isImage() ? "I:" + b.getIllustration().getFile()
                    : (b.getType() == ReaderBlock.TYPE_HEADING ? "H:" : "T:") + b.getText());
        }
        return out;
    }

    @Test
    public void chineseHeadingIndentAndIllustrationPlacement() {
        String raw = "第一回　桃园结义\n\n甲段。\r\n　乙段焚香再拜。\n丙段。\n";
        List<Illustration> ills = Arrays.asList(
                ill("end.png", 9, "无此锚点"),          // paragraph out of range, no anchor: end
                ill("anchor.png", 0, "", "焚香再拜"),     // after the paragraph holding its anchor
                ill("para.png", 1, "丙段"));             // paragraph number wins over the anchor
        List<ReaderBlock> blocks = ChapterParser.parse(raw, ills, ReadingStyle.ZH);
        assertEquals(Arrays.asList("H:第一回　桃园结义", "T:\u3000\u3000甲段。", "I:para.png",
                "T:\u3000\u3000乙段焚香再拜。", "I:anchor.png", "T:\u3000\u3000丙段。", "I:end.png"),
                shape(blocks));
        blocks.add(0, ReaderBlock.heading("x"));   // the reader prepends to it
    }

    @Test
    public void englishHasNoHeadingNorIndentAndMatchesAnchorsIgnoringCase() {
        String raw = "第一回 is not a heading here.\nThey swore in the Peach Garden.\nThen they feasted.\n";
        List<ReaderBlock> blocks = ChapterParser.parse(raw,
                Collections.singletonList(ill("p.png", 0, "peach garden")), ReadingStyle.EN);
        assertEquals(Arrays.asList("T:第一回 is not a heading here.", "T:They swore in the Peach Garden.",
                "I:p.png", "T:Then they feasted."), shape(blocks));
    }
}
