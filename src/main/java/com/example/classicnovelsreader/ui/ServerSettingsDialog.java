/*
 * Shows a dialog for viewing and editing the manual server base URL kept by RemoteConfig, where
 * the user can save it, clear it back to automatic, or test a reachability probe. The button
 * handlers are attached in onShow, replacing the default ones, so saving can keep the dialog open
 * on bad input. The probe runs on its own thread and posts its result to the main looper. A shared
 * one-element flag, set on dismiss, makes late results be dropped.
 */
package com.example.classicnovelsreader.ui;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.example.classicnovelsreader.R;
import com.example.classicnovelsreader.utils.RemoteConfig;

import java.util.List;

/**
 * 服务器地址设置弹窗：手动填写、恢复默认与连通性测试。
 */
public final class ServerSettingsDialog {

    private ServerSettingsDialog() {
    }

    public static void show(Activity activity) {
        // A null or finishing activity cannot host a dialog, so nothing is shown.
        if (activity == null || activity.isFinishing()) {
            return;
        }
        View view = LayoutInflater.from(activity).inflate(R.layout.dialog_server_settings, null);
        TextView tvCurrent = view.findViewById(R.id.tvCurrent);
        EditText etAddress = view.findViewById(R.id.etServerAddress);
        TextView tvProbeResult = view.findViewById(R.id.tvProbeResult);
        Button btnProbe = view.findViewById(R.id.btnProbe);

        // A non-null value means a manual address is set; otherwise the automatic candidate list
        // is described.
        String manual = RemoteConfig.serverBaseUrl(activity);
        if (manual != null) {
            tvCurrent.setText(activity.getString(R.string.server_settings_current_manual, manual));
            etAddress.setText(manual);
            etAddress.setSelection(manual.length());
        } else {
            tvCurrent.setText(activity.getString(R.string.server_settings_current_auto,
                    describeAuto(activity)));
        }

        // Null listeners only create the buttons; their real click handlers are set in onShow.
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle(R.string.server_settings_title)
                .setView(view)
                .setPositiveButton(R.string.server_settings_save, null)
                .setNeutralButton(R.string.server_settings_clear, null)
                .setNegativeButton(R.string.server_settings_cancel, null)
                .create();
        // probe 在工作线程跑，弹窗关闭后迟到的结果直接丢弃;onDismiss 时置位
        boolean[] dismissed = {false};
        // A one-element array gives the lambdas a mutable flag they can share, which a captured
        // local boolean cannot be.
        dialog.setOnDismissListener(d -> {
            dismissed[0] = true;
        });
        dialog.setOnShowListener(d -> {
            // 保存:校验通过才关闭
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
                boolean ok = RemoteConfig.setServerBaseUrl(activity, etAddress.getText().toString());
                if (ok) {
                    toast(activity, activity.getString(R.string.server_settings_saved));
                    dialog.dismiss();
                } else {
                    toast(activity, activity.getString(R.string.server_settings_invalid));
                    etAddress.requestFocus();
                }
            });
            // 恢复默认:清掉手动地址并关闭
            dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(v -> {
                RemoteConfig.clearServerBaseUrl(activity);
                toast(activity, activity.getString(R.string.server_settings_cleared));
                dialog.dismiss();
            });
            btnProbe.setOnClickListener(v -> probeAsync(activity, etAddress, tvProbeResult, btnProbe, dismissed));
        });
        dialog.show();
    }

    /**
     * An address that fails normalisation is reported at once without a network call. Otherwise
     * the button is disabled until the result arrives, so only one probe runs from it at a time.
     */
    private static void probeAsync(Activity activity, EditText etAddress,
                                   TextView tvProbeResult, Button btnProbe, boolean[] dismissed) {
        String url = RemoteConfig.normalizeBaseUrl(etAddress.getText().toString());
        if (url == null) {
            showResult(activity, tvProbeResult, false,
                    activity.getString(R.string.server_settings_invalid));
            return;
        }
        btnProbe.setEnabled(false);
        btnProbe.setText(R.string.server_settings_testing);
        tvProbeResult.setVisibility(View.VISIBLE);
        tvProbeResult.setTextColor(activity.getColor(R.color.reader_caption));
        tvProbeResult.setText(R.string.server_settings_testing);
        // Views may only be touched on the main thread, so the worker posts its result through
        // this handler.
        Handler main = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            int code = RemoteConfig.probe(url);
            main.post(() -> {
                if (dismissed[0]) {
                    return;
                }
                btnProbe.setEnabled(true);
                btnProbe.setText(R.string.server_settings_test);
                boolean ok;
                String text;
                // Any positive status counts as reachable. 200 to 399 gives the success text,
                // while another status such as 404 gets the HTTP text but still the success
                // colour. Zero or below counts as a failure.
                if (code >= 200 && code < 400) {
                    ok = true;
                    text = activity.getString(R.string.server_settings_probe_ok, code);
                } else if (code > 0) {
                    ok = true;
                    text = activity.getString(R.string.server_settings_probe_http, code);
                } else {
                    ok = false;
                    text = activity.getString(R.string.server_settings_probe_fail);
                }
                showResult(activity, tvProbeResult, ok, text);
            });
        }, "server-probe").start();
    }

    private static void showResult(Activity activity, TextView tv, boolean ok, String text) {
        tv.setVisibility(View.VISIBLE);
        tv.setTextColor(ok ? activity.getColor(R.color.note_word) : activity.getColor(R.color.note_char));
        tv.setText(text);
    }

    /**
     * Joins RemoteConfig.baseUrl of each candidate with newlines; an empty candidate list shows
     * the auto-empty string.
     */
    private static String describeAuto(Activity activity) {
        List<String> candidates = RemoteConfig.candidates(activity);
        StringBuilder sb = new StringBuilder();
        for (String url : candidates) {
            if (sb.length() > 0) {
                sb.append('\n');
            }
            sb.append(RemoteConfig.baseUrl(url));
        }
        return sb.length() == 0 ? activity.getString(R.string.server_settings_auto_empty) : sb.toString();
    }

    private static void toast(Activity activity, String text) {
        Toast.makeText(activity, text, Toast.LENGTH_SHORT).show();
    }
}
