/*
 * Tests ReaderAdapter and NoteMarkSpan on real chapter assets and on hand-built spans. The first
 * test parses chapter 1 of "sg" with its notes and map regions, binds one paragraph on a worker
 * thread under a timeout, and counts the note marks. The second lays out a fixed-width TextView to
 * test a tap at a line wrap. The third binds one holder again after switching reading styles, to
 * check that the old spacing is reset.
 */
package com.example.classicnovelsreader.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.text.Layout;
import android.text.SpannableString;
import android.text.Spanned;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import com.example.classicnovelsreader.R;
import com.example.classicnovelsreader.model.Illustration;
import com.example.classicnovelsreader.model.Note;
import com.example.classicnovelsreader.model.ReaderBlock;
import com.example.classicnovelsreader.model.RegionMap;
import com.example.classicnovelsreader.utils.AssetReader;
import com.example.classicnovelsreader.utils.ChapterParser;
import com.example.classicnovelsreader.utils.MapCatalog;
import com.example.classicnovelsreader.utils.NoteMarkSpan;
import com.example.classicnovelsreader.utils.NoteParser;
import com.example.classicnovelsreader.utils.ReadingStyle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

// A plain Application: App.onCreate would sync with the default (remote) server.
@RunWith(RobolectricTestRunner.class)
public class ReaderAdapterTest {

    /** Notes and map keywords in a paragraph used to hang isPlaceStopWord on the empty stop word. */
    @Test
    public void bindingAParagraphWithANoteAndAPlaceReturnsWithMarks() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        String raw = AssetReader.readText(ctx, "data/sg/chapters/001.txt");
        // With no illustrations, block positions depend on the text alone, and the fixed position
        // 2 bound below relies on that.
        List<ReaderBlock> blocks = ChapterParser.parse(raw, new ArrayList<Illustration>(), ReadingStyle.ZH);
        // These are the notes for book "sg", chapter 1, the same chapter parsed above, so every
        // note can fall inside these blocks.
        List<Note> notes = NoteParser.loadFromAssets(ctx, "sg", 1);
        List<RegionMap> regions = MapCatalog.parseRegions(AssetReader.readText(ctx, "data/sg/maps.json"));
        TextView tv = new TextView(ctx);
        tv.setId(R.id.tvParagraph);
        ReaderAdapter adapter = new ReaderAdapter("sg", blocks, true, null);
        // On its own thread, so that a hang fails the test instead of stalling the run.
        FutureTask<Void> bind = new FutureTask<>(() -> {
            adapter.submitNotes(notes);
            // The one region list is given for both arguments, each time as a fresh copy, so the
            // two arguments never share one list object.
            adapter.submitPlacedMaps(new ArrayList<>(regions), new ArrayList<>(regions));
            // heading, paragraph 1, then the paragraph with 涿郡 and 慨然
            adapter.onBindViewHolder(new ReaderAdapter.TextViewHolder(tv), 2);
            return null;
        });
        // The thread is a daemon, so a bind that never returns cannot keep the JVM alive after the
        // timeout fails the test.
        Thread worker = new Thread(bind);
        worker.setDaemon(true);
        worker.start();
        // After 20 seconds get throws TimeoutException, and an exception thrown inside the bind
        // comes back as ExecutionException; either one fails the test.
        bind.get(20, TimeUnit.SECONDS);

        Spanned text = (Spanned) tv.getText();
        // getSpans with NoteMarkSpan.class counts only note marks, so other spans on the same text
        // do not change the expected 2.
        assertEquals(2, text.getSpans(0, text.length(), NoteMarkSpan.class).length);
        // The range from 0 to size - 1 covers every block, so every loaded note must be reported.
        assertTrue(adapter.getNotesInRange(0, blocks.size() - 1).containsAll(notes));
    }

    /** A mark that ends where its line wraps is hit on its own characters, not left of them. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aMarkEndingAtALineWrapIsHitOnItsLastCharacter() {
        Context ctx = RuntimeEnvironment.getApplication();
        // The string has 25 characters. At 20 px text in a 205 px width, ten fit on a line, which
        // the assertion below confirms.
        SpannableString text = new SpannableString("一二三四五六七八九十一二三四五六七八九十一二三四五");
        Note note = new Note("n1", null, null, "九十", null, null, null, null, null);
        // The span covers offsets 8 to 10, the 9th and 10th characters, so its end offset equals
        // the first wrap offset.
        text.setSpan(new NoteMarkSpan(0xFFC0392B, note), 8, 10, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        TextView tv = new TextView(ctx);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, 20);
        tv.setText(text);
        tv.measure(View.MeasureSpec.makeMeasureSpec(205, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        tv.layout(0, 0, 205, tv.getMeasuredHeight());
        Layout layout = tv.getLayout();
        // ten characters fit on a line, so the mark on the 9th and 10th ends at the wrap
        assertEquals(1, layout.getLineForOffset(10));
        float y = layout.getLineBaseline(0) - 2;
        assertSame(note, NoteMarkSpan.findNoteAt(tv, layout.getLineRight(0) - 3, y));
    }

    /** A style without line or paragraph spacing takes back what the previous style set. */
    @Test
    public void aStyleWithoutSpacingClearsThePreviousStylesSpacing() {
        Context ctx = RuntimeEnvironment.getApplication();
        // The blank line makes two paragraphs, and the EN style is the one that adds spacing.
        List<ReaderBlock> blocks = ChapterParser.parse("First.\n\nSecond.", new ArrayList<Illustration>(), ReadingStyle.EN);
        ReaderAdapter adapter = new ReaderAdapter("sg-en", blocks, true, null);
        TextView tv = new TextView(ctx);
        tv.setId(R.id.tvParagraph);
        ReaderAdapter.TextViewHolder holder = new ReaderAdapter.TextViewHolder(tv);
        adapter.applyReadingStyle(ReadingStyle.EN);
        adapter.onBindViewHolder(holder, 0);
        // This first checks that EN really sets spacing and top padding, so the reset asserted
        // below proves something.
        assertTrue(tv.getLineSpacingExtra() > 0 && tv.getPaddingTop() > 0);
        adapter.applyReadingStyle(ReadingStyle.ZH);
        // Binding the same holder again, as RecyclerView does when it recycles views, must undo
        // EN's values and not leave them behind.
        adapter.onBindViewHolder(holder, 0);
        // Zero extra, a multiplier of 1 and zero top padding are the values a fresh TextView has.
        assertEquals(0f, tv.getLineSpacingExtra(), 0f);
        assertEquals(1f, tv.getLineSpacingMultiplier(), 0f);
        assertEquals(0, tv.getPaddingTop());
    }
}
