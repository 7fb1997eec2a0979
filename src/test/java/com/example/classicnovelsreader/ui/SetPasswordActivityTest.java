package com.example.classicnovelsreader.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.example.classicnovelsreader.R;
import com.example.classicnovelsreader.utils.ApiClient;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Set, then change, the password while signed in. */
@RunWith(RobolectricTestRunner.class)
public class SetPasswordActivityTest {

    private static final String PHONE = "13800138002";
    private StandIn standIn;
    private ActivityController<RegisterActivity> account;

    @Before
    public void setUp() throws Exception {
        standIn = new StandIn();
    }

    @After
    public void tearDown() {
        standIn.stop();
    }

    @Test
    public void signedOutLeavesAtOnce() {
        assertTrue(open().isFinishing());
    }

    @Test
    public void setsThenChangesThePassword() {
        standIn.signUp(PHONE, null);
        Activity a = open();
        assertEquals(a.getString(R.string.account_change_password), text(a, R.id.tvTitle));
        assertEquals(View.GONE, a.findViewById(R.id.etOldPassword).getVisibility());
        save(a, "", "abc");
        assertEquals(a.getString(R.string.account_password_invalid), text(a, R.id.tvRule));
        save(a, "", "abc123");
        StandIn.ok(StandIn.awaitNotice(a, R.string.account_password_saved_title));
        assertTrue(a.isFinishing());
        assertTrue(ApiClient.hasPassword(a));
        account.pause().resume();
        assertEquals(a.getString(R.string.account_update_password),
                text(account.get(), R.id.btnPassword));

        a = open();
        assertEquals(a.getString(R.string.account_update_password), text(a, R.id.tvTitle));
        save(a, "abc123", "abc123");
        assertEquals(a.getString(R.string.account_password_same), text(a, R.id.tvRule));
        save(a, "wrong1", "xyz789");
        Dialog failed = StandIn.awaitNotice(a, R.string.account_password_save_failed_title);
        assertEquals("手机号或密码不正确", StandIn.message(failed));
        StandIn.ok(failed);
        save(a, "abc123", "xyz789");
        StandIn.ok(StandIn.awaitNotice(a, R.string.account_password_saved_title));
        assertTrue(a.isFinishing());
        ApiClient.signOut(a);
        assertTrue(ApiClient.signInWithPassword(a, PHONE, "xyz789").ok);
    }

    /** Signed in: from the account centre's password button. Signed out: the same intent, started directly. */
    private Activity open() {
        Intent intent = new Intent(standIn.ctx, SetPasswordActivity.class);
        if (ApiClient.signedInPhone(standIn.ctx) != null) {
            account = Robolectric.buildActivity(RegisterActivity.class,
                    new Intent(standIn.ctx, RegisterActivity.class)).setup();
            account.get().findViewById(R.id.btnPassword).performClick();
            intent = shadowOf(account.get()).getNextStartedActivity();
        }
        return Robolectric.buildActivity(SetPasswordActivity.class, intent).setup().get();
    }

    private static void save(Activity a, String old, String fresh) {
        ((EditText) a.findViewById(R.id.etOldPassword)).setText(old);
        ((EditText) a.findViewById(R.id.etNewPassword)).setText(fresh);
        a.findViewById(R.id.btnSavePassword).performClick();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }
}
