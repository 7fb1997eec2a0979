package com.example.classicnovelsreader.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.os.Looper;

import com.example.classicnovelsreader.model.Book;
import com.example.classicnovelsreader.model.BookCatalog;
import com.example.classicnovelsreader.model.BookManifest;
import com.example.classicnovelsreader.model.Illustration;
import com.example.classicnovelsreader.model.MapOverview;
import com.example.classicnovelsreader.model.Note;
import com.example.classicnovelsreader.model.RegionMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

// A plain Application: App.onCreate would sync with the default (remote) server.
@RunWith(RobolectricTestRunner.class)
public class BookAssetsTest {

    private final Context ctx = RuntimeEnvironment.getApplication();

    @Test
    public void everyBookHasAManifestWithAFreeFirstChapterAndLockedOthers() {
        for (Book book : BookCatalog.BOOKS) {
            String id = book.getBookId();
            BookManifest m = ManifestParser.parse(AssetReader.readText(ctx, "data/" + id + "/manifest.json"), id);
            assertEquals(id, m.getBookId());
            assertEquals(1, m.getFreeCount());
            assertTrue(m.getChapters().size() >= 2);
            assertEquals("sg-en".equals(id), m.isEnglish());
            for (int no = 1; no <= 2; no++) {
                assertNotNull(id + " " + no, AssetReader.readText(ctx, m.getChapterByNo(no).getAssetPath(id)));
            }
        }
        assertNull(AssetReader.readText(ctx, "data/none/manifest.json"));
    }

    @Test
    public void sgNotesAndIllustrationsMatchTheirChapters() {
        Set<String> types = new HashSet<>();
        for (int no = 1; no <= 2; no++) {
            String text = AssetReader.readText(ctx, "data/sg/chapters/00" + no + ".txt");
            List<Note> notes = NoteParser.loadFromAssets(ctx, "sg", no);
            assertEquals(2, notes.size());
            for (Note n : notes) {
                assertTrue(n.getSurface(), text.contains(n.getSurface()));
                types.add(n.getType());
            }
        }
        assertTrue(types.size() >= 2);
        List<Illustration> all = IllustrationParser.parse(AssetReader.readFirstExisting(ctx,
                "data/sg/imgs.json", "data/sg/images.json", "data/sg/illustrations.json"));
        for (int no = 1; no <= 2; no++) {
            List<Illustration> ills = IllustrationParser.filterByChapter(all, no);
            assertEquals(1, ills.size());
            assertNotNull(AssetImageLoader.decode(ctx, ills.get(0).getAssetPath("sg"), 0));
        }
    }

    @Test
    public void sgMapsComeFromTheAssetsWhenNoServerAnswers() throws Exception {
        RemoteConfig.setServerBaseUrl(ctx, "http://127.0.0.1:1/");
        AtomicReference<List<RegionMap>> regions = new AtomicReference<>();
        AtomicReference<MapOverview> overview = new AtomicReference<>();
        MapCatalog.loadAsync(ctx, "sg", (r, o) -> {
            overview.set(o);
            regions.set(r);
        });
        for (int i = 0; i < 400 && regions.get() == null; i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertNotNull(overview.get());
        RegionMap region = regions.get().get(0);
        String keyword = region.getKeywords().get(0);
        assertTrue(AssetReader.readText(ctx, "data/sg/chapters/001.txt").contains(keyword));
        assertNotNull(region.getPoint(keyword));
        assertNotNull(AssetImageLoader.decode(ctx, "data/sg/images/" + region.getFile(), 0));
    }
}
