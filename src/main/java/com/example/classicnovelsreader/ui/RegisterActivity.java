/*
 * Account screen that shows either a signed-out form or a signed-in panel, chosen by whether
 * ApiClient reports a signed-in phone. Signed out, the user either requests an SMS code and
 * submits phone plus code (optionally with a new password), or submits phone plus password. Each
 * request runs through ApiClient.runAsync and returns to the UI thread in handleSignedIn, which
 * redraws the state and sets RESULT_OK. A main-thread handler drives a resend countdown on the
 * send-code button. Back navigation first closes the keyboard, then leaves password mode, then
 * exits. The unlocked-book count is worked out off the UI thread from each catalog book's
 * manifest.
 */
package com.example.classicnovelsreader.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.core.view.WindowInsetsCompat;

import com.example.classicnovelsreader.R;
import com.example.classicnovelsreader.model.Book;
import com.example.classicnovelsreader.model.BookCatalog;
import com.example.classicnovelsreader.model.BookManifest;
import com.example.classicnovelsreader.utils.ApiClient;
import com.example.classicnovelsreader.utils.AssetReader;
import com.example.classicnovelsreader.utils.ManifestParser;
import com.example.classicnovelsreader.utils.PurchaseManager;

/**
 * 账号中心：验证码登录/注册或密码登录。登录后可设置或修改密码、查看已解锁的书；
 * 换机用同一手机号登录即可。
 */
public class RegisterActivity extends AppCompatActivity {

    private EditText etPhone;
    private EditText etCode;
    private EditText etLoginPassword;
    private EditText etSetPassword;
    private TextView tvSetPasswordRule;
    private Button btnSendCode;
    private Button btnSubmit;
    private Button btnPassword;
    private TextView tvTip;
    private Button btnLoginMode;
    private TextView tvLegal;

    private View rowCode;
    private View groupSignedOut;
    private View groupSignedIn;
    private TextView tvSignedPhone;
    private TextView tvSignedBooks;
    private Button btnChangePassword;
    private androidx.activity.result.ActivityResultLauncher<Intent> changePasswordLauncher;

    /**
     * False means SMS-code mode. Only setPasswordMode writes it, so the visible views always match
     * it; setSubmitting and showSignInFailedDialog read it to pick their texts.
     */
    private boolean passwordMode = false;

    /**
     * Bound to the main looper so that tick can update the button directly.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private static final int RESEND_SECONDS = 60;
    /**
     * Seconds still to show on the send-code button; tick shows it and then decrements it.
     */
    private int cooldownLeft = 0;

    /**
     * Self-rescheduling countdown. With startCooldown(60) the first run shows 60 and disables the
     * button, each later run one second apart shows 59, 58 … 1, and the run after showing 1 sees 0
     * and re-enables the button with its normal text.
     */
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (cooldownLeft <= 0) {
                btnSendCode.setEnabled(true);
                btnSendCode.setText(R.string.account_send_code);
                return;
            }
            btnSendCode.setEnabled(false);
            btnSendCode.setText(getString(R.string.account_resend, cooldownLeft));
            // Decrementing after setText makes the label show the value from before this tick, so
            // the last number shown is 1.
            cooldownLeft--;
            handler.postDelayed(this, 1000);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Drawing goes behind the system bars, which is why the root view pads itself by the bar
        // insets below.
        androidx.activity.EdgeToEdge.enable(this);
        setContentView(R.layout.activity_register);

        // 底部按钮避让系统导航条/刘海，避免被遮挡
        View root = findViewById(R.id.main);
        ViewCompat.setOnApplyWindowInsetsListener(root, (v, insets) -> {
            Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            // This replaces any padding on the root, and the insets are returned unconsumed so
            // child views still receive them.
            v.setPadding(bars.left, bars.top, bars.right, bars.bottom);
            return insets;
        });

        etPhone = findViewById(R.id.etPhone);
        etCode = findViewById(R.id.etCode);
        etLoginPassword = findViewById(R.id.etLoginPassword);
        etSetPassword = findViewById(R.id.etSetPassword);
        tvSetPasswordRule = findViewById(R.id.tvSetPasswordRule);
        btnSendCode = findViewById(R.id.btnSendCode);
        btnSubmit = findViewById(R.id.btnSubmit);
        btnPassword = findViewById(R.id.btnPassword);
        tvTip = findViewById(R.id.tvTip);
        btnLoginMode = findViewById(R.id.btnLoginMode);
        tvLegal = findViewById(R.id.tvLegal);
        rowCode = findViewById(R.id.rowCode);
        groupSignedOut = findViewById(R.id.groupSignedOut);
        groupSignedIn = findViewById(R.id.groupSignedIn);
        tvSignedPhone = findViewById(R.id.tvSignedPhone);
        tvSignedBooks = findViewById(R.id.tvSignedBooks);
        btnChangePassword = findViewById(R.id.btnChangePassword);

        // Activity-result launchers have to be registered while the activity is being created; the
        // change-password button launches this one later.
        changePasswordLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    // Any other result, such as the user backing out, leaves this screen open and
                    // unchanged.
                    if (result.getResultCode() == RESULT_OK) {
                        // 密码修改成功后带结果关闭账号中心
                        setResult(RESULT_OK);
                        finish();
                    }
                }
        );

        // 系统返回键分步：键盘 → 密码子模式 → 退出账号中心
        getOnBackPressedDispatcher().addCallback(this, new androidx.activity.OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                // If no step was consumed, this callback disables itself and re-dispatches so the
                // next handler (by default, finishing the activity) runs; without
                // setEnabled(false) the dispatch would reach this same callback again.
                if (backOneStep()) return;
                setEnabled(false);
                RegisterActivity.this.getOnBackPressedDispatcher().onBackPressed();
            }
        });
        View tvBack = findViewById(R.id.tvBack);
        // The on-screen back controls share the same stepwise logic but call finish() directly
        // instead of going through the dispatcher.
        tvBack.setOnClickListener(v -> goBack());
        View btnBack = findViewById(R.id.btnBack);
        btnBack.setOnClickListener(v -> goBack());

        btnSendCode.setOnClickListener(v -> sendCode());
        btnSubmit.setOnClickListener(v -> submit());
        findViewById(R.id.btnSignOut).setOnClickListener(v -> confirmSignOut());
        findViewById(R.id.btnEntitlements).setOnClickListener(v ->
                startActivity(new Intent(this, EntitlementsActivity.class)));

        btnLoginMode.setOnClickListener(v -> setPasswordMode(!passwordMode));
        btnPassword.setOnClickListener(v ->
                startActivity(new Intent(this, SetPasswordActivity.class)));
        btnChangePassword.setOnClickListener(v -> {
            Intent intent = new Intent(this, ChangePasswordActivity.class);
            // Passes the trimmed phone field as typed; it is not validated here and may be empty.
            intent.putExtra(ChangePasswordActivity.EXTRA_PHONE, etPhone.getText().toString().trim());
            changePasswordLauncher.launch(intent);
        });

        // Renders the state first so the right group is visible before focus or refresh work
        // starts.
        renderState();
        if (ApiClient.signedInPhone(this) == null) {
            // Posted so that focus is requested once the view has been laid out.
            etPhone.post(etPhone::requestFocus);
        } else {
            // Signed in: starts an entitlement refresh and, separately, a local count of unlocked
            // books.
            ApiClient.refreshEntitlementsAsync(this);
            refreshUnlockedCount();
        }
    }

    /** 标题返回按钮与系统返回键共用：优先分步退一步，不退即结束 Activity。 */
    private void goBack() {
        if (!backOneStep()) finish();
    }

    /**
     * 分步返回：① 键盘开着先收键盘 ② 密码子模式退回验证码登录。
     *
     * @return {@code true} 表示本次已消耗（步内）；{@code false} 表示不在步内，由调用方退出 Activity。
     */
    private boolean backOneStep() {
        // The keyboard check comes first, so one back press in password mode with the keyboard
        // open only closes the keyboard.
        if (isImeVisible()) {
            hideIme();
            return true;
        }
        if (passwordMode) {
            setPasswordMode(false);
            return true;
        }
        return false;
    }

    @Override
    protected void onDestroy() {
        // Drops any pending tick so the delayed runnable no longer touches this activity's views
        // after destruction.
        handler.removeCallbacks(tick);
        super.onDestroy();
    }

    private boolean isImeVisible() {
        View main = findViewById(R.id.main);
        WindowInsetsCompat insets = ViewCompat.getRootWindowInsets(main);
        // Null insets (view not yet attached) count as keyboard hidden.
        return insets != null && insets.isVisible(WindowInsetsCompat.Type.ime());
    }

    private void hideIme() {
        WindowInsetsControllerCompat controller = androidx.core.view.WindowCompat.getInsetsController(getWindow(), findViewById(R.id.main));
        controller.hide(WindowInsetsCompat.Type.ime());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // 从设置密码页返回后，刷新密码按钮文案
        if (ApiClient.signedInPhone(this) != null) refreshPasswordButton();
    }

    /** 按是否已设密码切换密码按钮文案。 */
    private void refreshPasswordButton() {
        btnPassword.setText(ApiClient.hasPassword(this)
                ? R.string.account_update_password
                : R.string.account_change_password);
    }

    /**
     * Signed out, every input is cleared and the form resets to SMS-code mode, so no phone or
     * password is left over after signing out.
     */
    private void renderState() {
        String phone = ApiClient.signedInPhone(this);
        boolean signedIn = phone != null;
        groupSignedOut.setVisibility(signedIn ? View.GONE : View.VISIBLE);
        groupSignedIn.setVisibility(signedIn ? View.VISIBLE : View.GONE);
        if (signedIn) {
            tvSignedPhone.setText(ApiClient.maskPhone(phone));
            refreshPasswordButton();
        } else {
            etPhone.setText("");
            etCode.setText("");
            etLoginPassword.setText("");
            etSetPassword.setText("");
            setPasswordMode(false);
            hideTip();
        }
    }

    /** 切换「验证码登录 / 密码登录」两种模式，并保持按钮文案一致。 */
    private void setPasswordMode(boolean enable) {
        // The code row, the optional set-password field and its rule show only in code mode, while
        // the login-password field shows only in password mode.
        passwordMode = enable;
        rowCode.setVisibility(enable ? View.GONE : View.VISIBLE);
        etSetPassword.setVisibility(enable ? View.GONE : View.VISIBLE);
        tvSetPasswordRule.setVisibility(enable ? View.GONE : View.VISIBLE);
        etLoginPassword.setVisibility(enable ? View.VISIBLE : View.GONE);
        // 修改密码入口只在密码登录模式展示
        btnChangePassword.setVisibility(enable ? View.VISIBLE : View.GONE);
        btnSubmit.setText(enable
                ? R.string.account_password_submit
                : R.string.account_submit);
        btnLoginMode.setText(enable
                ? R.string.account_mode_to_code
                : R.string.account_mode_to_password);
        tvLegal.setText(enable
                ? R.string.account_legal_hint_password
                : R.string.account_legal_hint);
        // Switching mode clears any tip, so callers that want a tip must show it after calling
        // this method.
        hideTip();
    }

    private void refreshUnlockedCount() {
        // Runs on a background thread because it reads and parses one manifest asset per catalog
        // book. A manifest that parses to null is skipped, and books passing
        // PurchaseManager.isUnlocked are counted. For example, 2 of 3 books unlocked shows the
        // count text with 2, and 0 shows the none text.
        ApiClient.runAsync(() -> {
            android.content.Context app = getApplicationContext();
            int count = 0;
            for (Book b : BookCatalog.BOOKS) {
                String bookId = b.getBookId();
                String json = AssetReader.readText(app, "data/" + bookId + "/manifest.json");
                BookManifest manifest = ManifestParser.parse(json, bookId);
                if (manifest != null && PurchaseManager.isUnlocked(app, manifest)) count++;
            }
            final int finalCount = count;
            runOnUiThread(() -> {
                // The activity may have finished while the background loop ran, so the UI is left
                // alone in that case.
                if (isFinishing() || isDestroyed()) return;
                tvSignedBooks.setText(finalCount > 0
                        ? getString(R.string.account_books_unlocked, finalCount)
                        : getString(R.string.account_books_none));
            });
        });
    }

    private void sendCode() {
        String phone = etPhone.getText().toString().trim();
        if (!ApiClient.isValidPhone(phone)) {
            showTip("请输入 11 位手机号");
            etPhone.requestFocus();
            return;
        }
        // Disabled before the request so repeated taps cannot start parallel requests; the text is
        // reset in case a countdown label was showing.
        btnSendCode.setEnabled(false);
        btnSendCode.setText(R.string.account_send_code);
        ApiClient.runAsync(() -> {
            ApiClient.SmsCodeResult result = ApiClient.requestSmsCode(
                    getApplicationContext(), phone);
            runOnUiThread(() -> {
                if (isFinishing() || isDestroyed()) return;
                if (result.ok) {
                    startCooldown(RESEND_SECONDS);
                    // A non-empty devCode in the result is typed into the code field and shown in
                    // the tip instead of the plain sent message.
                    if (!TextUtils.isEmpty(result.devCode)) {
                        etCode.setText(result.devCode);
                        showTip("开发模式：验证码已自动填入（" + result.devCode + "）");
                    } else {
                        showTip("验证码已发送，请注意查收");
                    }
                    etCode.requestFocus();
                } else {
                    // A failure with a positive retryAfterSec starts the countdown from the
                    // server's value; otherwise the button is re-enabled right away.
                    if (result.retryAfterSec > 0) {
                        startCooldown(result.retryAfterSec);
                    } else {
                        btnSendCode.setEnabled(true);
                    }
                    showTip(result.message);
                }
            });
        });
    }

    private void startCooldown(int seconds) {
        // Negative values are clamped to 0, so tick re-enables the button on its first run.
        cooldownLeft = Math.max(seconds, 0);
        // Removing first ensures only one tick chain runs; two chains would decrement twice per
        // second.
        handler.removeCallbacks(tick);
        handler.post(tick);
    }

    private void submit() {
        String phone = etPhone.getText().toString().trim();
        if (!ApiClient.isValidPhone(phone)) {
            showTip("请输入 11 位手机号");
            etPhone.requestFocus();
            return;
        }
        if (passwordMode) {
            submitWithPassword(phone);
        } else {
            submitWithCode(phone);
        }
    }

    /** 提交中时锁定按钮，避免重复提交并给出进度反馈。 */
    private void setSubmitting(boolean submitting) {
        // When submitting ends, the label is restored from the current passwordMode, which may
        // have changed while the request was in flight.
        btnSubmit.setEnabled(!submitting);
        btnSubmit.setText(submitting
                ? R.string.account_submitting
                : (passwordMode ? R.string.account_password_submit : R.string.account_submit));
    }

    private void submitWithCode(String phone) {
        String code = etCode.getText().toString().trim();
        String setPassword = etSetPassword.getText().toString().trim();
        // Exactly 6 characters after trimming are required; the digits themselves are checked by
        // the server.
        if (code.length() != 6) {
            showTip("请输入 6 位验证码");
            etCode.requestFocus();
            return;
        }
        // The new password is optional: it is validated only when typed, and an empty field is
        // sent as null.
        if (!setPassword.isEmpty() && !ApiClient.isValidPassword(setPassword)) {
            showTip("密码需为 6-20 位字母、数字或下划线");
            etSetPassword.requestFocus();
            return;
        }
        setSubmitting(true);
        showTip("正在验证…");
        ApiClient.runAsync(() -> {
            ApiClient.SignInResult result = ApiClient.registerWithPhone(
                    getApplicationContext(), phone, code,
                    setPassword.isEmpty() ? null : setPassword);
            runOnUiThread(() -> handleSignedIn(result));
        });
    }

    private void submitWithPassword(String phone) {
        String password = etLoginPassword.getText().toString().trim();
        // At login only non-emptiness is checked, not the password format that the set-password
        // path enforces.
        if (password.isEmpty()) {
            showTip("请输入密码");
            etLoginPassword.requestFocus();
            return;
        }
        setSubmitting(true);
        showTip("正在登录…");
        ApiClient.runAsync(() -> {
            ApiClient.SignInResult result = ApiClient.signInWithPassword(
                    getApplicationContext(), phone, password);
            runOnUiThread(() -> handleSignedIn(result));
        });
    }

    /**
     * 登录/注册结果的统一处理：成功进入已登录态，失败停留在当前模式给出提示，
     * 并同步弹窗告知。
     */
    private void handleSignedIn(ApiClient.SignInResult result) {
        // Results can arrive after the activity has finished; nothing is touched then.
        if (isFinishing() || isDestroyed()) return;
        setSubmitting(false);
        if (!result.ok) {
            // The PASSWORD_NOT_SET business code is handled apart from other failures: the typed
            // password is cleared and the form drops back to code mode.
            if ("PASSWORD_NOT_SET".equals(result.bizCode)) {
                // 该手机号尚未设置密码：清空误填密码并切回「验证码登录」
                etLoginPassword.setText("");
                setPasswordMode(false);
                // The tip is set after setPasswordMode because that call hides the tip.
                showTip("这个账号没有设置密码，已切换到验证码登录");
                showPasswordNotSetDialog();
                return;
            }
            showTip(result.message);
            showSignInFailedDialog(result.message);
            return;
        }
        // On success the countdown is stopped and the send button reset, so a later sign-out shows
        // a fresh, enabled button.
        handler.removeCallbacks(tick);
        cooldownLeft = 0;
        btnSendCode.setEnabled(true);
        btnSendCode.setText(R.string.account_send_code);
        renderState();
        // Shows the server's count at once; refreshUnlockedCount later overwrites it with the
        // locally computed count.
        if (result.unlockedBooks > 0) {
            tvSignedBooks.setText(getString(R.string.account_books_unlocked,
                    result.unlockedBooks));
        }
        refreshUnlockedCount();
        // RESULT_OK tells the caller that the account state changed, even if the user then leaves
        // by back.
        setResult(RESULT_OK);
        String ok = result.isNewAccount
                ? "注册成功。换设备时用这个手机号登录即可找回已购的书。"
                : "登录成功。已购的书已恢复到本机。";
        showTip(ok);
        showSignInSuccessDialog(result);
    }

    /** 注册/登录成功后弹出提示，说明换机找书的用法。 */
    private void showSignInSuccessDialog(ApiClient.SignInResult result) {
        // Falls back to the phone field when the result carries no phone.
        String maskedPhone = ApiClient.maskPhone(
                result.phone != null ? result.phone : etPhone.getText().toString().trim());
        String message;
        // New accounts get the registration text; existing accounts get the count text only when
        // unlockedBooks is positive, otherwise the empty-library text.
        if (result.isNewAccount) {
            message = getString(R.string.account_sign_in_new_body, maskedPhone);
        } else if (result.unlockedBooks > 0) {
            message = getString(R.string.account_sign_in_ok_body,
                    maskedPhone, result.unlockedBooks);
        } else {
            message = getString(R.string.account_sign_in_ok_body_empty, maskedPhone);
        }
        NoticeDialog.ok(this,
                getString(result.isNewAccount
                        ? R.string.account_sign_in_new_title
                        : R.string.account_sign_in_ok_title),
                message);
    }

    /** 登录失败弹窗，正文为服务端 message，为空时用通用文案。 */
    private void showSignInFailedDialog(String message) {
        String body = message != null && !message.trim().isEmpty()
                ? message.trim()
                : getString(R.string.account_sign_in_failed_unknown);
        NoticeDialog.ok(this,
                getString(passwordMode
                        ? R.string.account_sign_in_failed_title
                        : R.string.account_sign_in_failed_title_code),
                body);
    }

    /** 该手机号尚未设置密码时的引导弹窗：告知已切到验证码登录。 */
    private void showPasswordNotSetDialog() {
        NoticeDialog.ok(this,
                getString(R.string.account_password_not_set_title),
                getString(R.string.account_password_not_set_body));
    }

    /** 退出登录前先弹窗确认。 */
    private void confirmSignOut() {
        // Signing out happens only on the positive button; the cancel button is given no action.
        NoticeDialog.create(this)
                .title(R.string.account_sign_out_confirm_title)
                .message(R.string.account_sign_out_confirm_body)
                .negative(R.string.account_cancel, null)
                .positive(R.string.account_sign_out_ok, () -> {
                    ApiClient.signOut(getApplicationContext());
                    hideTip();
                    // renderState after signOut shows the signed-out group and clears every field.
                    renderState();
                    setResult(RESULT_OK);
                })
                .show();
    }

    private void showTip(String msg) {
        tvTip.setText(msg);
        tvTip.setVisibility(View.VISIBLE);
    }

    private void hideTip() {
        // Clears the text as well as hiding it, so an old message cannot reappear when the tip is
        // next made visible.
        tvTip.setText("");
        tvTip.setVisibility(View.GONE);
    }
}
