/*
 * Runs MainActivity, the shelf, as the launcher intent starts it, with a fresh StandIn per test.
 * It checks the shelf rows, the buttons that open other screens, the server-address dialog behind
 * a long press on About, the reader settings screen and the exit button. row lays the shelf out
 * and takes the child at the book's index in BookCatalog.BOOKS, so it relies on the shelf showing
 * every catalogue book in catalogue order. next() reads the started intents Robolectric records,
 * one per call.
 */
package com.example.classicnovelsreader.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.example.classicnovelsreader.BuildConfig;
import com.example.classicnovelsreader.R;
import com.example.classicnovelsreader.model.BookCatalog;
import com.example.classicnovelsreader.model.BookShelf;
import com.example.classicnovelsreader.utils.ApiClient;
import com.example.classicnovelsreader.utils.ReaderSettingsManager;
import com.example.classicnovelsreader.utils.RemoteConfig;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The shelf (MainActivity started from the launcher intent) and the screens it opens, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private StandIn standIn;
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        standIn = new StandIn();
        // Built from the package's launcher intent, so MainActivity starts with the same intent a
        // launcher would send.
        Intent launcher = standIn.ctx.getPackageManager().getLaunchIntentForPackage(BuildConfig.APPLICATION_ID);
        main = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
    }

    @After
    public void tearDown() {
        standIn.stop();
    }

    private View row(String bookId) {
        RecyclerView shelf = main.findViewById(R.id.recyclerViewBooks);
        // An exact 480 × 2000 size and a layout make the list create a child view for each book,
        // so every index exists.
        shelf.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        shelf.layout(0, 0, 480, 2000);
        for (int i = 0; i < BookCatalog.BOOKS.size(); i++) {
            if (BookCatalog.BOOKS.get(i).getBookId().equals(bookId)) return shelf.getChildAt(i);
        }
        throw new AssertionError(bookId);
    }

    private Intent next() {
        return shadowOf(main).getNextStartedActivity();
    }

    @Test
    public void shelfShowsLockBadgesTheUnlistedLookAndTheEmptyHint() {
        // the stand-in's books: only xyj is not sellable; every queued sync has run
        boolean[] synced = {false};
        // A one-element array, because a lambda can only capture effectively final locals.
        ApiClient.runAsync(() -> synced[0] = true);
        StandIn.await(() -> synced[0]);
        // Once the marker runs, the synced listing says sg is sellable.
        assertTrue(BookShelf.isListed("sg"));
        View xyj = row("xyj");
        assertEquals(View.VISIBLE, xyj.findViewById(R.id.tv_unlisted_badge).getVisibility());
        // The lock icon's description marks xyj as still locked.
        assertEquals("未解锁", xyj.findViewById(R.id.iv_lock_state).getContentDescription());
        assertEquals(View.GONE, row("sg").findViewById(R.id.tv_unlisted_badge).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.tvShelfEmpty).getVisibility());

        List<String> all = new ArrayList<>();
        BookCatalog.BOOKS.forEach(b -> all.add(b.getBookId()));
        // Marking every catalogue book unlisted; idling the looper lets the shelf react and show
        // its empty hint.
        BookShelf.setUnlisted(all);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, main.findViewById(R.id.tvShelfEmpty).getVisibility());
    }

    @Test
    public void tappingABookOpensTheReaderAndAnUnlistedLockedOneToastsFirst() {
        row("sg").performClick();
        Intent reader = next();
        assertEquals(ReaderActivity.class.getName(), reader.getComponent().getClassName());
        assertEquals("sg", reader.getStringExtra("BOOK_ID"));
        // A listed book opens with no toast.
        assertNull(ShadowToast.getLatestToast());

        // Waits until the sync has marked xyj unlisted, so the tap below takes the toast path.
        StandIn.await(() -> !BookShelf.isListed("xyj"));
        row("xyj").performClick();
        assertEquals(main.getString(R.string.shelf_book_unlisted_hint), ShadowToast.getTextOfLatestToast());
        // After the toast, the reader still opens for xyj.
        assertEquals("xyj", next().getStringExtra("BOOK_ID"));
    }

    @Test
    public void theAccountRowAndButtonsOpenTheirScreens() {
        main.findViewById(R.id.rowAccount).performClick();
        assertEquals(RegisterActivity.class.getName(), next().getComponent().getClassName());
        main.findViewById(R.id.btnBuy).performClick();
        assertEquals(SelectionActivity.class.getName(), next().getComponent().getClassName());
        main.findViewById(R.id.btnAbout).performClick();
        assertEquals(AboutActivity.class.getName(), next().getComponent().getClassName());
        main.findViewById(R.id.btnSettings).performClick();
        assertEquals(SettingsActivity.class.getName(), next().getComponent().getClassName());
    }

    private AlertDialog openServerDialog() {
        // performLongClick returns true only when a listener handled the press.
        assertTrue(main.findViewById(R.id.btnAbout).performLongClick());
        assertNull(next());   // the long press doesn't open About
        // Lets the dialog show before it is fetched.
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void serverDialogSavesRefusesRestoresAndTests() {
        // The address StandIn stored; the dialog must open with it filled in.
        String saved = RemoteConfig.serverBaseUrl(standIn.ctx);
        AlertDialog dialog = openServerDialog();
        EditText address = dialog.findViewById(R.id.etServerAddress);
        assertEquals(saved, address.getText().toString());

        TextView result = dialog.findViewById(R.id.tvProbeResult);
        dialog.findViewById(R.id.btnProbe).performClick();
        // The probe reports the HTTP status it got, here 200, in the result text.
        StandIn.await(() -> result.getText().toString().equals(main.getString(R.string.server_settings_probe_ok, 200)));

        address.setText("ftp://nowhere");
        // A non-http scheme is refused: toast, dialog left open, saved address unchanged.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(main.getString(R.string.server_settings_invalid), ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());
        assertEquals(saved, RemoteConfig.serverBaseUrl(standIn.ctx));

        address.setText("127.0.0.1:1");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertFalse(dialog.isShowing());
        assertEquals("http://127.0.0.1:1/", RemoteConfig.serverBaseUrl(standIn.ctx));

        dialog = openServerDialog();
        // The neutral button clears the saved address, so serverBaseUrl returns null.
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        assertNull(RemoteConfig.serverBaseUrl(standIn.ctx));
        assertEquals(main.getString(R.string.server_settings_cleared), ShadowToast.getTextOfLatestToast());
    }

    private SettingsActivity openSettings() {
        main.findViewById(R.id.btnSettings).performClick();
        return Robolectric.buildActivity(SettingsActivity.class, next()).setup().get();
    }

    @Test
    public void textSizeAndTypefaceAreSavedAndPreviewed() {
        SettingsActivity settings = openSettings();
        TextView preview = settings.findViewById(R.id.tvPreview);
        // The default size, measured before any option is picked.
        float medium = preview.getTextSize();
        settings.findViewById(R.id.rbSizeXLarge).performClick();
        settings.findViewById(R.id.rbXingkai).performClick();
        // Picking XLARGE both grows the preview and saves the level and typeface.
        assertTrue(preview.getTextSize() > medium);
        assertEquals(ReaderSettingsManager.TextSizeLevel.XLARGE, ReaderSettingsManager.getTextSize(settings));
        assertEquals(ReaderSettingsManager.ReaderTypeface.XINGKAI, ReaderSettingsManager.getTypeface(settings));
        // the font's file is in the assets, so no warning
        assertEquals(View.GONE, settings.findViewById(R.id.tvTypefaceWarning).getVisibility());
        // Choosing a Latin typeface switches the preview to the English sample text and saves it.
        settings.findViewById(R.id.rbSans).performClick();
        assertEquals(main.getString(R.string.settings_preview_text_en), preview.getText().toString());
        assertEquals(ReaderSettingsManager.LatinTypeface.SANS, ReaderSettingsManager.getLatinTypeface(settings));
    }

    @Test
    public void chapterHintSecondsAreSavedOnlyFromTheUser() {
        SettingsActivity settings = openSettings();
        SeekBar bar = settings.findViewById(R.id.sbChapterHint);
        TextView value = settings.findViewById(R.id.tvHintValue);
        // The listener is called directly with fromUser true, as a user drag would; progress 0
        // shows the off text.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 0, true);
        assertEquals(main.getString(R.string.settings_chapter_hint_off), value.getText().toString());
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 7, true);
        assertEquals(main.getString(R.string.settings_chapter_hint_seconds, 7), value.getText().toString());
        // 7 is both shown and saved.
        assertEquals(7, ReaderSettingsManager.getChapterHintSeconds(settings));
    }

    @Test
    public void exitFinishesEveryScreenAndEndsTheProcess() {
        // StandIn.exitStatusOf runs the tap and returns the status the process ends with; 0 is
        // expected, and the shelf must be finishing too.
        assertEquals(0, StandIn.exitStatusOf(() -> main.findViewById(R.id.btnExit).performClick()));
        assertTrue(main.isFinishing());
    }
}
