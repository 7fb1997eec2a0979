/*
 * Lets a signed-in user set a first password or change an existing one, with the mode fixed once
 * in onCreate from ApiClient.hasPassword. save checks input locally, disables the button and calls
 * ApiClient.setPassword on a background task. handleResult then runs on the UI thread, shows
 * failures in a dialog, and on success clears the fields and finishes once the user confirms.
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

/**
 * 设置 / 修改密码。
 * 已有密码 = 修改(需填原密码)；没有 = 首次设置(不填原密码)。
 * 客户端先校验新密码格式，改密时新旧不能相同。
 */
public class SetPasswordActivity extends AppCompatActivity {

    /**
     * True selects change mode, where the old password is shown and required; false selects
     * first-time setup.
     */
    private boolean hasPassword;
    private EditText etOldPassword;
    private EditText etNewPassword;
    private TextView tvRule;
    private TextView tvTip;
    private Button btnSave;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With no signed-in phone the activity finishes before any layout is set, so the view
        // fields stay null.
        String phone = ApiClient.signedInPhone(this);
        if (phone == null) {
            // 未登录:直接退出
            finish();
            return;
        }
        androidx.activity.EdgeToEdge.enable(this);
        setContentView(R.layout.activity_set_password);

        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main), (v, insets) -> {
            Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(bars.left, bars.top, bars.right, bars.bottom);
            return insets;
        });

        TextView tvTitle = findViewById(R.id.tvTitle);
        TextView tvLead = findViewById(R.id.tvLead);
        etOldPassword = findViewById(R.id.etOldPassword);
        etNewPassword = findViewById(R.id.etNewPassword);
        tvRule = findViewById(R.id.tvRule);
        btnSave = findViewById(R.id.btnSavePassword);
        tvTip = findViewById(R.id.tvTip);
        TextView tvAccountLine = findViewById(R.id.tvAccountLine);
        tvAccountLine.setText(getString(R.string.entitlements_account_signed_in,
                ApiClient.maskPhone(phone)));

        hasPassword = ApiClient.hasPassword(this);
        tvTitle.setText(hasPassword
                ? R.string.account_update_password : R.string.account_change_password);
        tvLead.setText(hasPassword
                ? R.string.account_update_password_lead : R.string.account_set_password_lead);
        // The old-password field is hidden in first-time mode, and save then ignores it.
        etOldPassword.setVisibility(hasPassword ? View.VISIBLE : View.GONE);

        findViewById(R.id.tvBack).setOnClickListener(v -> finish());
        btnSave.setOnClickListener(v -> save());
        // 再次输入时恢复默认的规则提示
        TextWatcher dismiss = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                showRule();
            }
        };
        // The same watcher serves both fields, so typing in either one replaces an error with the
        // default rule text.
        etNewPassword.addTextChangedListener(dismiss);
        etOldPassword.addTextChangedListener(dismiss);
        (hasPassword ? etOldPassword : etNewPassword).post(
                () -> (hasPassword ? etOldPassword : etNewPassword).requestFocus());
    }

    /**
     * Both inputs are trimmed before checks, in this order: old password present in change mode,
     * new password valid, new differs from old. Example: in change mode, old "abc123" and new
     * "abc123 " trim to equal values and give the same-password error.
     */
    private void save() {
        String oldPw = etOldPassword.getText().toString().trim();
        String newPw = etNewPassword.getText().toString().trim();
        if (hasPassword && oldPw.isEmpty()) {
            showError("请输入原密码");
            etOldPassword.requestFocus();
            return;
        }
        if (!ApiClient.isValidPassword(newPw)) {
            showError(getString(R.string.account_password_invalid));
            etNewPassword.requestFocus();
            return;
        }
        if (hasPassword && newPw.equals(oldPw)) {
            showError(getString(R.string.account_password_same));
            etNewPassword.requestFocus();
            return;
        }
        // Disabled to block double submits; handleResult enables it again.
        btnSave.setEnabled(false);
        showTip("正在保存…");
        ApiClient.runAsync(() -> {
            ApiClient.PasswordResult r = ApiClient.setPassword(getApplicationContext(),
                    hasPassword ? oldPw : null, newPw);
            runOnUiThread(() -> handleResult(r));
        });
    }

    /**
     * The result can arrive after the user has left, so a finishing or destroyed activity ignores
     * it.
     */
    private void handleResult(ApiClient.PasswordResult r) {
        if (isFinishing() || isDestroyed()) {
            return;
        }
        btnSave.setEnabled(true);
        if (!r.ok) {
            showTip(r.message);
            // An empty server message falls back to the generic failure text; otherwise it is
            // shown trimmed.
            String display = TextUtils.isEmpty(r.message)
                    ? getString(R.string.account_password_save_failed_unknown) : r.message.trim();
            NoticeDialog.ok(this, getString(R.string.account_password_save_failed_title), display);
            return;
        }
        etOldPassword.setText("");
        etNewPassword.setText("");
        showRule();
        showTip("密码已保存。以后可以用手机号 + 密码登录。");
        // RESULT_OK is set before the dialog, and the activity finishes only when the user taps
        // OK.
        setResult(RESULT_OK);
        NoticeDialog.create(this)
                .title(R.string.account_password_saved_title)
                .message(R.string.account_password_saved_body)
                .positive(R.string.account_ok, this::finish)
                .show();
    }

    /** 恢复默认的密码规则提示 */
    private void showRule() {
        tvRule.setText(R.string.account_password_rule);
        tvRule.setTextColor(ContextCompat.getColor(this, R.color.reader_caption));
    }

    /** 在规则提示处显示报错 */
    private void showError(CharSequence msg) {
        tvRule.setText(msg);
        tvRule.setTextColor(ContextCompat.getColor(this, R.color.form_error_text));
    }

    private void showTip(String msg) {
        tvTip.setText(msg);
        tvTip.setVisibility(View.VISIBLE);
    }
}
