/*
 * Changes the account password using a phone number, the current password and the new password
 * typed twice. Input is checked locally in a fixed order, and each error is shown in the rule line
 * with focus moved to the offending field. Only then is the change sent through `ApiClient` on a
 * background thread, with the result handled on the UI thread. The submit button is disabled for
 * the whole request, and editing either new-password field restores the normal rule text.
 */
package com.example.classicnovelsreader.ui;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.example.classicnovelsreader.R;
import com.example.classicnovelsreader.utils.ApiClient;

/** 修改密码：手机号 + 原密码 + 新密码。 */
public class ChangePasswordActivity extends AppCompatActivity {

    /**
     * Optional phone number to pre-fill. When it is a valid phone, focus starts on the
     * old-password field instead.
     */
    public static final String EXTRA_PHONE = "extra_phone";

    private EditText etPhone;
    private EditText etOldPassword;
    private EditText etNewPassword;
    private EditText etNewPasswordAgain;
    private TextView tvRule;
    private TextView tvTip;
    private Button btnSubmit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        androidx.activity.EdgeToEdge.enable(this);
        setContentView(R.layout.activity_change_password);
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main), (v, insets) -> {
            Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(bars.left, bars.top, bars.right, bars.bottom);
            return insets;
        });

        etPhone = findViewById(R.id.etPhone);
        etOldPassword = findViewById(R.id.etOldPassword);
        etNewPassword = findViewById(R.id.etNewPassword);
        etNewPasswordAgain = findViewById(R.id.etNewPasswordAgain);
        tvRule = findViewById(R.id.tvRule);
        btnSubmit = findViewById(R.id.btnSubmitChange);
        tvTip = findViewById(R.id.tvTip);

        // A missing or empty extra leaves the phone field blank for manual entry.
        String prefillPhone = getIntent() == null ? null : getIntent().getStringExtra(EXTRA_PHONE);
        if (!TextUtils.isEmpty(prefillPhone)) etPhone.setText(prefillPhone);

        findViewById(R.id.tvBack).setOnClickListener(v -> finish());
        btnSubmit.setOnClickListener(v -> submit());
        // `ruleWatcher` is a field initialised when the activity is constructed, so it already
        // exists here even though it is declared further down.
        etNewPassword.addTextChangedListener(ruleWatcher);
        etNewPasswordAgain.addTextChangedListener(ruleWatcher);

        // Posted so focus is requested after the layout is attached, and it reads the field after
        // any pre-fill has been applied.
        etPhone.post(() -> {
            String phone = etPhone.getText().toString().trim();
            if (ApiClient.isValidPhone(phone)) etOldPassword.requestFocus();
            else etPhone.requestFocus();
        });
    }

    /**
     * Any edit to a new-password field replaces a shown error with the password rule in caption
     * colour.
     */
    private final TextWatcher ruleWatcher = new TextWatcher() {
        @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
        @Override public void onTextChanged(CharSequence s, int start, int before, int count) { }
        @Override public void afterTextChanged(Editable s) { showRule(); }
    };

    private void submit() {
        // Every input is trimmed, so leading and trailing spaces in passwords are neither
        // validated nor sent.
        String phone = etPhone.getText().toString().trim();
        if (!ApiClient.isValidPhone(phone)) {
            showError("请先填写 11 位手机号");
            etPhone.requestFocus();
            return;
        }
        String oldPassword = etOldPassword.getText().toString().trim();
        if (oldPassword.isEmpty()) {
            showError("请输入原密码");
            etOldPassword.requestFocus();
            return;
        }
        String newPassword = etNewPassword.getText().toString().trim();
        if (!ApiClient.isValidPassword(newPassword)) {
            showError(getString(R.string.account_password_invalid));
            etNewPassword.requestFocus();
            return;
        }
        String newPasswordAgain = etNewPasswordAgain.getText().toString().trim();
        if (!newPassword.equals(newPasswordAgain)) {
            showError(getString(R.string.account_password_again_mismatch));
            etNewPasswordAgain.requestFocus();
            return;
        }
        // Checked last, so the "same password" message appears only after the new password is
        // valid and both copies match.
        if (newPassword.equals(oldPassword)) {
            showError(getString(R.string.account_password_same));
            etNewPassword.requestFocus();
            return;
        }

        // Disabling the button before the async call stops a second request until `handleResult`
        // runs.
        setSubmitting(true);
        showTip("正在修改密码…");
        ApiClient.runAsync(() -> {
            ApiClient.SignInResult result = ApiClient.changePassword(getApplicationContext(), phone, oldPassword, newPassword);
            runOnUiThread(() -> handleResult(result, phone));
        });
    }

    private void setSubmitting(boolean submitting) {
        btnSubmit.setEnabled(!submitting);
        btnSubmit.setText(submitting ? R.string.account_submitting : R.string.account_change_password_submit);
    }

    private void handleResult(ApiClient.SignInResult result, String submittedPhone) {
        // The request may finish after the user has left, so a closing activity ignores the
        // result.
        if (isFinishing() || isDestroyed()) return;
        setSubmitting(false);
        if (!result.ok) {
            // On failure the server message goes to both the tip line and a dialog, and the dialog
            // falls back to a generic text when the message is empty.
            showTip(result.message);
            String detail = TextUtils.isEmpty(result.message)
                    ? getString(R.string.account_password_save_failed_unknown)
                    : result.message.trim();
            NoticeDialog.ok(this,
                    getString(R.string.account_password_change_failed_title),
                    detail);
            return;
        }
        // Prefers the phone returned by the server, falling back to the number that was submitted.
        String phone = result.phone != null ? result.phone : submittedPhone;
        NoticeDialog.create(this)
                .title(R.string.account_password_changed_title)
                .message(getString(R.string.account_password_changed_body,
                        ApiClient.maskPhone(phone)))
                .positive(R.string.account_ok, () -> {
                    // RESULT_OK is reported only after the user acknowledges the success dialog.
                    setResult(RESULT_OK);
                    finish();
                })
                .show();
    }

    private void showRule() {
        tvRule.setText(R.string.account_password_rule);
        tvRule.setTextColor(ContextCompat.getColor(this, R.color.reader_caption));
    }

    /**
     * Reuses the rule line for errors, and `showRule` restores it on the next new-password edit.
     */
    private void showError(CharSequence text) {
        tvRule.setText(text);
        tvRule.setTextColor(ContextCompat.getColor(this, R.color.form_error_text));
    }

    private void showTip(String text) {
        tvTip.setText(text);
        tvTip.setVisibility(View.VISIBLE);
    }
}
