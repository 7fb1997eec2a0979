/*
 * Exercises EntitlementsActivity, the purchases list, in four states: signed out with a locally
 * applied unlock, signed in with the server unreachable, signed in with no purchases, and signed
 * in with one live and one lapsed purchase on the server. Each test gets a fresh StandIn;
 * fromAccountCentre signs up and returns the intent RegisterActivity starts, so the screen opens
 * as the account centre opens it. Loads run in the background and are awaited through
 * StandIn.await, mostly on the status hint, which is hidden once the server list has come in.
 */
package com.example.classicnovelsreader.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.example.classicnovelsreader.R;
import com.example.classicnovelsreader.model.BookManifest;
import com.example.classicnovelsreader.utils.AssetReader;
import com.example.classicnovelsreader.utils.ManifestParser;
import com.example.classicnovelsreader.utils.PurchaseManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** My purchases, as the account centre's button opens it. */
@RunWith(RobolectricTestRunner.class)
public class EntitlementsActivityTest {

    /**
     * Signs up in fromAccountCentre and owns the purchases bought in
     * activeAndExpiredRowsFromTheServer.
     */
    private static final String PHONE = "13800138005";
    private StandIn standIn;

    @Before
    public void setUp() throws Exception {
        standIn = new StandIn();
    }

    @After
    public void tearDown() {
        standIn.stop();
    }

    /** Signs up, opens the account centre and taps its purchases button: the intent it starts. */
    private Intent fromAccountCentre() {
        standIn.signUp(PHONE, null);
        Activity account = Robolectric.buildActivity(RegisterActivity.class,
                new Intent(standIn.ctx, RegisterActivity.class)).setup().get();
        account.findViewById(R.id.btnEntitlements).performClick();
        // The intent the purchases button starts, fed to open by each signed-in test.
        return shadowOf(account).getNextStartedActivity();
    }

    private static Activity open(Intent intent) {
        return Robolectric.buildActivity(EntitlementsActivity.class, intent).setup().get();
    }

    @Test
    public void signedOutShowsLocalUnlocksAndGoSignIn() {
        BookManifest shz = ManifestParser.parse(
                AssetReader.readText(standIn.ctx, "data/shz/manifest.json"), "shz");
        // An unlock stored only on this device for a year; the signed-out screen still counts it,
        // giving 1 of 5.
        PurchaseManager.applyFromServer(standIn.ctx, shz, PurchaseManager.oneYearFromNow());
        // Opened directly, because no account exists in this test.
        Activity a = open(new Intent(standIn.ctx, EntitlementsActivity.class));
        assertEquals(a.getString(R.string.entitlements_account_signed_out), text(a, R.id.tvAccountLine));
        assertEquals(a.getString(R.string.entitlements_signed_out_hint), text(a, R.id.tvStatusHint));
        assertEquals("共 5 部作品，已解锁 1 部", text(a, R.id.tvSummary));
        assertEquals(View.GONE, a.findViewById(R.id.layoutEmpty).getVisibility());
        a.findViewById(R.id.tvGoSignIn).performClick();
        assertEquals(RegisterActivity.class.getName(),
                shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void offlineFallsBackAndRetries() {
        Intent intent = fromAccountCentre();
        // Stopping the server before the screen opens makes its first load fail.
        standIn.stop();
        Activity a = open(intent);
        TextView status = a.findViewById(R.id.tvStatusHint);
        StandIn.await(() -> a.getString(R.string.entitlements_offline).contentEquals(status.getText()));
        // Tapping the offline text retries: the loading text shows at once, then offline again
        // because the server is still down.
        status.performClick();
        assertEquals(a.getString(R.string.entitlements_loading), status.getText().toString());
        StandIn.await(() -> a.getString(R.string.entitlements_offline).contentEquals(status.getText()));
        // Nothing loaded, so the empty layout shows.
        assertEquals(View.VISIBLE, a.findViewById(R.id.layoutEmpty).getVisibility());
    }

    @Test
    public void emptyAccountOffersToBuy() {
        Activity a = open(fromAccountCentre());
        // A hidden status hint means the server list has arrived.
        StandIn.await(() -> a.findViewById(R.id.tvStatusHint).getVisibility() == View.GONE);
        assertEquals("共 5 部作品，已解锁 0 部", text(a, R.id.tvSummary));
        assertEquals(View.VISIBLE, a.findViewById(R.id.layoutEmpty).getVisibility());
        assertEquals(a.getString(R.string.entitlements_empty_hint), text(a, R.id.tvEmptyHint));
        a.findViewById(R.id.btnEmptyGo).performClick();
        assertEquals(SelectionActivity.class.getName(),
                shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void activeAndExpiredRowsFromTheServer() throws Exception {
        Intent intent = fromAccountCentre();
        // Bought now, so a full 365 days remain.
        standIn.buy(PHONE, "sg", System.currentTimeMillis());
        // paid 400 days ago: its year has run out
        standIn.buy(PHONE, "hlm", System.currentTimeMillis() - 400 * 86_400_000L);

        Activity a = open(intent);
        StandIn.await(() -> a.findViewById(R.id.tvStatusHint).getVisibility() == View.GONE);
        // Only sg counts; hlm's year has run out, so it is listed but not unlocked.
        assertEquals("共 5 部作品，已解锁 1 部", text(a, R.id.tvSummary));
        RecyclerView rv = a.findViewById(R.id.rvEntitlements);
        // measure(0, 0) is an UNSPECIFIED spec of size 0 each way, so the list sizes itself; the
        // layout then creates both rows.
        rv.measure(0, 0);
        rv.layout(0, 0, 1000, 2000);
        // The live purchase comes first, the lapsed one second.
        assertEquals(2, rv.getChildCount());
        View active = rv.getChildAt(0);
        String detail = text(active, R.id.tvDetail);
        assertTrue(detail, detail.startsWith("微信支付 · 有效期至 ") && detail.contains("剩余 365 天"));
        // The detail's second line carries the server's order number, beginning CN.
        assertTrue(detail, detail.contains("\n订单号：CN"));
        assertEquals(View.VISIBLE, active.findViewById(R.id.ivStatusCheck).getVisibility());
        View expired = rv.getChildAt(1);
        assertEquals("红楼梦", text(expired, R.id.tvBookName));
        assertTrue(text(expired, R.id.tvDetail).startsWith("已于 "));
        assertEquals(a.getString(R.string.entitlement_status_expired), text(expired, R.id.tvStatus));
        assertEquals(View.GONE, a.findViewById(R.id.layoutEmpty).getVisibility());
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }
}
