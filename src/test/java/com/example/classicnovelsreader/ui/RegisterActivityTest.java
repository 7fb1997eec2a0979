/*
 * Robolectric tests of RegisterActivity, the account screen, each run against a StandIn created in
 * setUp and stopped in tearDown; the activity is built from StandIn's ctx. Tests type into fields
 * with setText, press buttons with performClick, then read the tip line, which of the signed-in
 * and signed-out groups is visible, and notices found through StandIn.awaitNotice. Accounts,
 * passwords and purchases are seeded through StandIn or ApiClient before open(), so the screen
 * starts in that state. Server replies arrive asynchronously, so every check that follows a
 * request waits through StandIn.await or awaitNotice.
 */
package com.example.classicnovelsreader.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.example.classicnovelsreader.R;
import com.example.classicnovelsreader.model.BookManifest;
import com.example.classicnovelsreader.utils.ApiClient;
import com.example.classicnovelsreader.utils.ManifestParser;
import com.example.classicnovelsreader.utils.PurchaseManager;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The account centre, as MainActivity's account row opens it. */
@RunWith(RobolectricTestRunner.class)
public class RegisterActivityTest {

    /**
     * Eleven digits; messages mask it as 138****8003, keeping the first three and last four
     * digits.
     */
    private static final String PHONE = "13800138003";
    private StandIn standIn;

    @Before
    public void setUp() throws Exception {
        standIn = new StandIn();
    }

    @After
    public void tearDown() {
        standIn.stop();
    }

    private Activity open() {
        return Robolectric.buildActivity(RegisterActivity.class,
                new Intent(standIn.ctx, RegisterActivity.class)).setup().get();
    }

    @Test
    public void signedOutFormAndBackSteps() {
        Activity a = open();
        assertEquals(View.VISIBLE, a.findViewById(R.id.groupSignedOut).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.groupSignedIn).getVisibility());
        // Password mode shows the password field and hides the code row. tvBack first returns to
        // code mode, and only btnBack finishes the screen.
        a.findViewById(R.id.btnLoginMode).performClick();
        assertEquals(View.VISIBLE, a.findViewById(R.id.etLoginPassword).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.rowCode).getVisibility());
        // back first leaves password mode, then the screen
        a.findViewById(R.id.tvBack).performClick();
        assertEquals(View.VISIBLE, a.findViewById(R.id.rowCode).getVisibility());
        assertFalse(a.isFinishing());
        a.findViewById(R.id.btnBack).performClick();
        assertTrue(a.isFinishing());
    }

    @Test
    public void smsCodeFillsTheFieldAndCountsDown() {
        Activity a = open();
        TextView send = a.findViewById(R.id.btnSendCode);
        // Seven digits are rejected on the device with a tip, before any request.
        setText(a, R.id.etPhone, "1380013");
        send.performClick();
        assertEquals("请输入 11 位手机号", text(a, R.id.tvTip));

        setText(a, R.id.etPhone, PHONE);
        send.performClick();
        // On success the six-digit code is filled in and echoed in the tip, and the button shows a
        // 60-second countdown while disabled.
        StandIn.await(() -> text(a, R.id.tvTip).startsWith("开发模式"));
        assertEquals(6, text(a, R.id.etCode).length());
        assertTrue(text(a, R.id.tvTip).contains(text(a, R.id.etCode)));
        assertEquals("60 秒后重发", send.getText().toString());
        assertFalse(send.isEnabled());
        // One second of looper time brings the label to 59; after sixty more, the button is
        // enabled with its normal label.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("59 秒后重发", send.getText().toString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        assertTrue(send.isEnabled());
        assertEquals(a.getString(R.string.account_send_code), send.getText().toString());

        // the stand-in still holds the send back: its message shows and its wait restarts the countdown
        send.performClick();
        StandIn.await(() -> text(a, R.id.tvTip).equals("验证码发送太频繁，请稍后再试"));
        assertFalse(send.isEnabled());
    }

    @Test
    public void signsUpWithTheCodeAndAPassword() {
        Activity a = open();
        setText(a, R.id.etPhone, PHONE);
        a.findViewById(R.id.btnSendCode).performClick();
        StandIn.await(() -> text(a, R.id.etCode).length() == 6);
        String code = text(a, R.id.etCode);

        // Checks run in order: a code that is not six digits is reported first, then a password
        // outside 6-20 letters, digits or underscores.
        setText(a, R.id.etCode, "123");
        a.findViewById(R.id.btnSubmit).performClick();
        assertEquals("请输入 6 位验证码", text(a, R.id.tvTip));
        setText(a, R.id.etCode, code);
        setText(a, R.id.etSetPassword, "ab");
        a.findViewById(R.id.btnSubmit).performClick();
        assertEquals("密码需为 6-20 位字母、数字或下划线", text(a, R.id.tvTip));

        setText(a, R.id.etSetPassword, "abc123");
        // Flips the last digit so the code is surely wrong: for example "482913" becomes "482910",
        // and a code ending in 0 ends in 1 instead.
        setText(a, R.id.etCode, code.substring(0, 5) + (code.charAt(5) == '0' ? '1' : '0'));
        a.findViewById(R.id.btnSubmit).performClick();
        Dialog failed = StandIn.awaitNotice(a, R.string.account_sign_in_failed_title_code);
        assertEquals("验证码不正确", StandIn.message(failed));
        StandIn.ok(failed);

        setText(a, R.id.etCode, code);
        a.findViewById(R.id.btnSubmit).performClick();
        // A correct code signs up: the notice and signed-in phone are masked, the result is
        // RESULT_OK, and the chosen password then works for ApiClient.signInWithPassword.
        Dialog done = StandIn.awaitNotice(a, R.string.account_sign_in_new_title);
        assertTrue(StandIn.message(done).contains("138****8003"));
        assertEquals(View.VISIBLE, a.findViewById(R.id.groupSignedIn).getVisibility());
        assertEquals("138****8003", text(a, R.id.tvSignedPhone));
        assertEquals(a.getString(R.string.account_update_password), text(a, R.id.btnPassword));
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertTrue(ApiClient.signInWithPassword(a, PHONE, "abc123").ok);
    }

    @Test
    public void passwordSignInRestoresPurchasesAndPasswordNotSet() throws Exception {
        // PHONE gets no password, and the second number gets one and owns sg; signing out makes
        // the screen open signed out.
        standIn.signUp(PHONE, null);
        standIn.signUp("13800138004", "abc123");
        standIn.buy("13800138004", "sg", System.currentTimeMillis());
        ApiClient.signOut(standIn.ctx);
        Activity a = open();
        a.findViewById(R.id.btnLoginMode).performClick();
        assertEquals(View.VISIBLE, a.findViewById(R.id.btnChangePassword).getVisibility());
        setText(a, R.id.etPhone, PHONE);
        a.findViewById(R.id.btnSubmit).performClick();
        assertEquals("请输入密码", text(a, R.id.tvTip));

        setText(a, R.id.etLoginPassword, "abc123");
        a.findViewById(R.id.btnSubmit).performClick();
        // Signing in with a password for an account that has none shows a notice and moves the
        // form to code mode.
        StandIn.ok(StandIn.awaitNotice(a, R.string.account_password_not_set_title));
        assertEquals("这个账号没有设置密码，已切换到验证码登录", text(a, R.id.tvTip));
        assertEquals(View.VISIBLE, a.findViewById(R.id.rowCode).getVisibility());

        // Pressing login mode again goes back to password mode after that switch.
        a.findViewById(R.id.btnLoginMode).performClick();
        setText(a, R.id.etPhone, "13800138004");
        setText(a, R.id.etLoginPassword, "wrong1");
        a.findViewById(R.id.btnSubmit).performClick();
        Dialog failed = StandIn.awaitNotice(a, R.string.account_sign_in_failed_title);
        assertEquals("手机号或密码不正确", StandIn.message(failed));
        StandIn.ok(failed);

        setText(a, R.id.etLoginPassword, "abc123");
        a.findViewById(R.id.btnSubmit).performClick();
        // The correct password signs in and reports one restored purchase, which the signed-in
        // books line also shows.
        Dialog done = StandIn.awaitNotice(a, R.string.account_sign_in_ok_title);
        assertEquals("已登录 138****8004，已恢复 1 本已购的书。", StandIn.message(done));
        assertEquals("138****8004", text(a, R.id.tvSignedPhone));
        StandIn.await(() -> text(a, R.id.tvSignedBooks).equals("已解锁 1 本书"));
    }

    @Test
    public void signOutAfterConfirmClearsLocalUnlocks() {
        standIn.signUp(PHONE, null);
        // A one-chapter manifest is enough for PurchaseManager to record an unlock that expires a
        // year ahead.
        BookManifest sg = ManifestParser.parse("{\"chapters\":[{\"no\":1}]}", "sg");
        PurchaseManager.applyFromServer(standIn.ctx, sg, PurchaseManager.oneYearFromNow());
        Activity a = open();
        assertEquals(View.VISIBLE, a.findViewById(R.id.groupSignedIn).getVisibility());

        a.findViewById(R.id.btnSignOut).performClick();
        Dialog confirm = StandIn.awaitNotice(a, R.string.account_sign_out_confirm_title);
        // Cancelling the confirmation keeps the account signed in.
        StandIn.cancel(confirm);
        assertEquals(PHONE, ApiClient.signedInPhone(a));

        a.findViewById(R.id.btnSignOut).performClick();
        // Confirming signs out, zeroes the local unlock's expiry, shows the signed-out form again
        // and empties the phone field.
        StandIn.ok(StandIn.awaitNotice(a, R.string.account_sign_out_confirm_title));
        assertNull(ApiClient.signedInPhone(a));
        assertEquals(0, PurchaseManager.getExpiresAt(a, sg));
        assertEquals(View.VISIBLE, a.findViewById(R.id.groupSignedOut).getVisibility());
        assertEquals("", text(a, R.id.etPhone));
    }

    private static void setText(Activity a, int id, String s) {
        ((EditText) a.findViewById(id)).setText(s);
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }
}
