/*
 * Checks ChangePasswordActivity opened from RegisterActivity's password mode while signed out:
 * local checks on the new password pair, an old password the server refuses, then a successful
 * change that also signs in and closes both screens with RESULT_OK. setUp creates the account
 * through StandIn and signs out, so the only sign-in comes from the change itself.
 */
package com.example.classicnovelsreader.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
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

/** Change the password while signed out, which signs in. */
@RunWith(RobolectricTestRunner.class)
public class ChangePasswordActivityTest {

    private static final String PHONE = "13800138001";
    /**
     * Supplies the context and account helpers; stopped after each test.
     */
    private StandIn standIn;

    @Before
    public void setUp() throws Exception {
        standIn = new StandIn();
        standIn.signUp(PHONE, "abc123");
        ApiClient.signOut(standIn.ctx);
    }

    @After
    public void tearDown() {
        standIn.stop();
    }

    @Test
    public void checksThenChangesAndSignsIn() {
        // the account centre's password mode opens it with the typed phone
        Activity account = Robolectric.buildActivity(RegisterActivity.class,
                new Intent(standIn.ctx, RegisterActivity.class)).setup().get();
        account.findViewById(R.id.btnLoginMode).performClick();
        ((EditText) account.findViewById(R.id.etPhone)).setText(PHONE);
        account.findViewById(R.id.btnChangePassword).performClick();
        // Taken as a for-result start, because the account screen waits for the outcome, handed
        // back below.
        Intent intent = shadowOf(account).getNextStartedActivityForResult().intent;
        Activity a = Robolectric.buildActivity(ChangePasswordActivity.class, intent).setup().get();
        assertEquals(PHONE, ((EditText) a.findViewById(R.id.etPhone)).getText().toString());
        TextView rule = a.findViewById(R.id.tvRule);

        // A mismatched confirmation is caught on screen and shown in the rule text.
        fill(a, "abc123", "xyz789", "xyz780");
        assertEquals(a.getString(R.string.account_password_again_mismatch), rule.getText().toString());
        // A new password equal to the old one is also refused on screen.
        fill(a, "abc123", "abc123", "abc123");
        assertEquals(a.getString(R.string.account_password_same), rule.getText().toString());

        // Passes the local checks, so the server refuses the wrong old password and the account
        // stays signed out.
        fill(a, "wrong1", "xyz789", "xyz789");
        Dialog failed = StandIn.awaitNotice(a, R.string.account_password_change_failed_title);
        assertEquals("手机号或密码不正确", StandIn.message(failed));
        StandIn.ok(failed);
        assertNull(ApiClient.signedInPhone(a));

        fill(a, "abc123", "xyz789", "xyz789");
        Dialog done = StandIn.awaitNotice(a, R.string.account_password_changed_title);
        assertTrue(StandIn.message(done).contains("138****8001"));
        StandIn.ok(done);
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertEquals(PHONE, ApiClient.signedInPhone(a));
        // The result is handed over by hand; on RESULT_OK the account screen closes too.
        shadowOf(account).receiveResult(intent, Activity.RESULT_OK, null);
        assertTrue(account.isFinishing());
    }

    private static void fill(Activity a, String old, String fresh, String again) {
        ((EditText) a.findViewById(R.id.etOldPassword)).setText(old);
        ((EditText) a.findViewById(R.id.etNewPassword)).setText(fresh);
        ((EditText) a.findViewById(R.id.etNewPasswordAgain)).setText(again);
        // All three fields are set before the tap, each replacing earlier text.
        a.findViewById(R.id.btnSubmitChange).performClick();
    }
}
