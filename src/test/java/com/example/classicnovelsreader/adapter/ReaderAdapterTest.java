package com.example.classicnovelsreader.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.text.Spanned;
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
        List<ReaderBlock> blocks = ChapterParser.parse(raw, new ArrayList<Illustration>(), ReadingStyle.ZH);
        List<Note> notes = NoteParser.loadFromAssets(ctx, "sg", 1);
        List<RegionMap> regions = MapCatalog.parseRegions(AssetReader.readText(ctx, "data/sg/maps.json"));
        TextView tv = new TextView(ctx);
        tv.setId(R.id.tvParagraph);
        ReaderAdapter adapter = new ReaderAdapter("sg", blocks, true, null);
        // On its own thread, so that a hang fails the test instead of stalling the run.
        FutureTask<Void> bind = new FutureTask<>(() -> {
            adapter.submitNotes(notes);
            adapter.submitPlacedMaps(new ArrayList<>(regions), new ArrayList<>(regions));
            // heading, paragraph 1, then the paragraph with 涿郡 and 慨然
            adapter.onBindViewHolder(new ReaderAdapter.TextViewHolder(tv), 2);
            return null;
        });
        Thread worker = new Thread(bind);
        worker.setDaemon(true);
        worker.start();
        bind.get(20, TimeUnit.SECONDS);

        Spanned text = (Spanned) tv.getText();
        assertEquals(2, text.getSpans(0, text.length(), NoteMarkSpan.class).length);
        assertTrue(adapter.getNotesInRange(0, blocks.size() - 1).containsAll(notes));
    }
}
