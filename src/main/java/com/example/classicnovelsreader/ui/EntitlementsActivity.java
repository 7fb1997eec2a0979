package com.example.classicnovelsreader.ui;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.example.classicnovelsreader.R;
import com.example.classicnovelsreader.adapter.EntitlementAdapter;
import com.example.classicnovelsreader.model.Book;
import com.example.classicnovelsreader.model.BookCatalog;
import com.example.classicnovelsreader.model.BookManifest;
import com.example.classicnovelsreader.model.Entitlement;
import com.example.classicnovelsreader.utils.ApiClient;
import com.example.classicnovelsreader.utils.AssetReader;
import com.example.classicnovelsreader.utils.ManifestParser;
import com.example.classicnovelsreader.utils.PurchaseManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * "My Purchases": every catalog book, its purchase status, and its expiry time.
 *
 * <p>While signed in, the server entitlement list is authoritative: a book with no
 * entitlement is treated as not purchased and omitted. While signed out (or when the
 * server cannot be reached), local unlock state read from each book's
 * {@code assets/data/<bookId>/manifest.json} is shown instead.
 */
public class EntitlementsActivity extends AppCompatActivity {

    private EntitlementAdapter adapter;
    private TextView tvAccountLine;
    private TextView tvSummary;
    private TextView tvStatusHint;
    private TextView tvGoSignIn;
    private View layoutEmpty;
    private TextView tvEmptyHint;
    /**
     * Filled once in onCreate. A book whose manifest fails to parse is absent here, so on the
     * local path it gets expiry 0 and is omitted as never purchased.
     */
    private final Map<String, BookManifest> manifestById = new HashMap<>();
    /**
     * Bumped on every server load so a callback can tell whether it is still the latest. Only
     * equality is compared, so wrapping past Integer.MAX_VALUE does no harm.
     */
    private int loadToken;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        androidx.activity.EdgeToEdge.enable(this);
        setContentView(R.layout.activity_entitlements);

        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main), (v, insets) -> {
            Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(bars.left, bars.top, bars.right, bars.bottom);
            return insets;
        });

        tvAccountLine = findViewById(R.id.tvAccountLine);
        tvSummary = findViewById(R.id.tvSummary);
        tvStatusHint = findViewById(R.id.tvStatusHint);
        tvGoSignIn = findViewById(R.id.tvGoSignIn);
        layoutEmpty = findViewById(R.id.layoutEmpty);
        tvEmptyHint = findViewById(R.id.tvEmptyHint);

        findViewById(R.id.tvBack).setOnClickListener(v -> finish());
        findViewById(R.id.btnBackBottom).setOnClickListener(v -> finish());
        tvGoSignIn.setOnClickListener(v -> startActivity(new Intent(this, RegisterActivity.class)));
        findViewById(R.id.btnEmptyGo)
                .setOnClickListener(v -> startActivity(new Intent(this, SelectionActivity.class)));

        // Must run before the first renderRows below, which reads manifestById on the local path.
        loadManifests();
        // The adapter has to exist before renderRows, which submits rows to it.
        adapter = new EntitlementAdapter();
        RecyclerView rv = findViewById(R.id.rvEntitlements);
        rv.setLayoutManager(new LinearLayoutManager(this));
        rv.setAdapter(adapter);

        renderAccountCard();
        // The first paint always uses local state, even when signed in. onResume then replaces it
        // with the server list once that arrives.
        renderRows(null);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A sign-in or sign-out made in RegisterActivity only shows up after this re-render.
        renderAccountCard();
        refresh();
    }

    /** Pull the latest entitlements while logged in, and re-evaluate logged-out local unlock. */
    private void refresh() {
        if (ApiClient.signedInPhone(this) == null) {
            // Logged out: we cannot query the server; show local (guest) info.
            showStatus(getString(R.string.entitlements_signed_out_hint), false);
            renderRows(null);
            showEmptyHint(R.string.entitlements_empty_hint_local);
            return;
        }
        showStatus(getString(R.string.entitlements_loading), false);
        // Example: two quick resumes take tokens 1 and 2. When the first reply arrives, loadToken
        // is already 2, so it is dropped.
        final int token = ++loadToken;
        ApiClient.loadEntitlementsAsync(this, entitlements -> {
            if (isFinishing() || isDestroyed() || token != loadToken) {
                return; // page exited, or superseded by a newer load — ignore the stale callback
            }
            // A null list means the load failed. The page falls back to local unlock state, and
            // the status line becomes tappable to retry.
            if (entitlements == null) {
                renderRows(null);
                showStatus(getString(R.string.entitlements_offline), true);
                showEmptyHint(R.string.entitlements_empty_hint_local);
                return;
            }
            // Order matters: renderRows hides the empty layout, and showEmptyHint then re-shows it
            // only when no rows were produced.
            renderRows(entitlements);
            hideStatus();
            showEmptyHint(R.string.entitlements_empty_hint);
        });
    }

    private void renderAccountCard() {
        String phone = ApiClient.signedInPhone(this);
        if (phone == null) {
            tvAccountLine.setText(R.string.entitlements_account_signed_out);
            tvGoSignIn.setVisibility(View.VISIBLE);
        } else {
            tvAccountLine.setText(
                    getString(R.string.entitlements_account_signed_in, ApiClient.maskPhone(phone)));
            tvGoSignIn.setVisibility(View.GONE);
        }
    }

    /**
     * Render the row list.
     *
     * @param entitlements server entitlement list when logged in; {@code null} when
     *                     logged out or offline (use local unlock only)
     */
    private void renderRows(List<Entitlement> entitlements) {
        // Index server entitlements by bookId (authoritative under login).
        Map<String, Entitlement> byBook = new HashMap<>();
        // If the server returns several records for one bookId, the last one wins.
        if (entitlements != null) {
            for (Entitlement e : entitlements) {
                byBook.put(e.getBookId(), e);
            }
        }
        // Read once so every local row in this pass is compared against the same instant.
        long now = System.currentTimeMillis();

        List<EntitlementAdapter.Row> rows = new ArrayList<>();
        int unlockedCount = 0;
        for (Book book : BookCatalog.BOOKS) {
            String bookId = book.getBookId();
            Entitlement e = byBook.get(bookId);

            // A non-null but empty server list yields no rows at all, regardless of local unlock
            // state.
            if (e != null) {
                // Logged in and server has a record: trust server expiry.
                if (e.isActive()) {
                    unlockedCount++;
                    rows.add(new EntitlementAdapter.Row(book.getBookName(), EntitlementAdapter.Status.UNLOCKED,
                            activeDetail(e)));
                } else {
                    rows.add(new EntitlementAdapter.Row(book.getBookName(), EntitlementAdapter.Status.EXPIRED,
                            withOrder(getString(R.string.payment_validity_expired,
                                    PurchaseManager.formatExpiresAt(e.getExpiresAtMs())), e)));
                }
            } else if (entitlements == null) {
                // No server list: use the local unlock state from the manifest.
                BookManifest mf = manifestById.get(bookId);
                // A positive expiry later than now counts as unlocked. A positive expiry at or
                // before now counts as expired. Zero or less (also used for a missing manifest)
                // means no row.
                long expiry = mf == null ? 0 : PurchaseManager.getExpiresAt(this, mf);
                if (expiry > now) {
                    unlockedCount++;
                    rows.add(new EntitlementAdapter.Row(book.getBookName(), EntitlementAdapter.Status.UNLOCKED,
                            localActiveDetail(expiry)));
                } else if (expiry > 0) {
                    rows.add(new EntitlementAdapter.Row(book.getBookName(), EntitlementAdapter.Status.EXPIRED,
                            getString(R.string.payment_validity_expired,
                                    PurchaseManager.formatExpiresAt(expiry))));
                }
                // never purchased -> omitted
            }
            // Logged in with no server record -> not purchased -> omitted
        }

        adapter.submit(rows);
        // Hidden unconditionally here; showEmptyHint decides afterwards whether it comes back.
        layoutEmpty.setVisibility(View.GONE);
        // Expired rows do not count as unlocked. Example: 5 catalog books with 2 active and 1
        // expired gives "5" and "2".
        tvSummary.setText(getString(R.string.entitlements_summary,
                BookCatalog.BOOKS.size(), unlockedCount));
    }

    /**
     * Detail text for a server-confirmed active entitlement.
     *
     * <p>Two parts: who authorized (e.g. "Paid via WeChat" / "Granted by admin",
     * omitted for unknown sources) kept as plain text, and the expiry period
     * ("Permanent" or the active period with days) whose figures are emphasized.
     * Joined with {@link TextUtils#concat} into one styled string, followed by the order number.
     */
    private CharSequence activeDetail(Entitlement e) {
        // Permanent entitlements show no date, but withOrder still appends the order number.
        CharSequence period = e.isPermanent()
                ? getString(R.string.entitlement_detail_permanent)
                : activePeriod(e.getExpiresAtMs());
        String source = sourceLabel(e.getSource());
        // When the source is unknown or null, the detail is the period alone.
        CharSequence detail = (source != null)
                ? TextUtils.concat(getString(R.string.entitlement_detail_source_prefix, source), period)
                : period;
        return withOrder(detail, e);
    }

    /**
     * Active period text built from {@code R.string.payment_validity_active} with two
     * emphases: the expiry date (colored, bold and underlined) and the remaining days
     * number (colored).
     */
    private CharSequence activePeriod(long expiresAtMs) {
        String date = PurchaseManager.formatExpiresAt(expiresAtMs);
        int days = PurchaseManager.remainingDays(expiresAtMs);
        String daysStr = String.valueOf(days);
        String text = getString(R.string.payment_validity_active, date, days);

        SpannableStringBuilder sb = new SpannableStringBuilder(text);
        int gold = ContextCompat.getColor(this, R.color.entitlement_figure);
        int idx = text.indexOf(date); // locate the date by its text so the emphasis never lands on neighboring text
        // If the resource text does not contain the date verbatim, the string is returned with no
        // emphasis at all, including on the days.
        if (idx >= 0) {
            int end = idx + date.length();
            sb.setSpan(new ForegroundColorSpan(gold), idx, end, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            sb.setSpan(new StyleSpan(Typeface.BOLD), idx, end, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            sb.setSpan(new UnderlineSpan(), idx, end, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            // The day count is searched only after the end of the date, so matching digits inside
            // the date are not colored. For example, with 3 days left, a 3 in the date is skipped.
            int d = text.indexOf(daysStr, end);
            if (d >= 0) {
                sb.setSpan(new ForegroundColorSpan(gold), d, d + daysStr.length(),
                        Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            }
        }
        return sb;
    }

    /** Append the order number as an end suffix, if there is one. */
    private CharSequence withOrder(CharSequence detail, Entitlement e) {
        String orderNo = e.getOrderNo();
        // A null or empty order number leaves the detail unchanged.
        if (orderNo == null || orderNo.isEmpty()) {
            return detail;
        }
        return TextUtils.concat(detail,
                getString(R.string.entitlement_detail_order_suffix, orderNo));
    }

    /** Body text for a locally-unlocked book (local path only, no order number). */
    private CharSequence localActiveDetail(long expiresAtMs) {
        return isLocalPermanent(expiresAtMs, System.currentTimeMillis())
                ? getString(R.string.entitlement_detail_permanent)
                : activePeriod(expiresAtMs);
    }

    /** Locally-unlocked permanence: an expiry more than ~50 years away is treated as permanent. */
    private static boolean isLocalPermanent(long expiresAtMs, long now) {
        // 50L × 365 × 24 × 3600 × 1000 = 1,576,800,000,000 ms, which ignores leap days. The
        // leading 50L keeps the product in long; in int arithmetic it would overflow.
        return expiresAtMs - now > 50L * 365 * 24 * 3600 * 1000;
    }

    /** Human label for the authorization source, or {@code null} to omit it. */
    private String sourceLabel(String source) {
        // Needed because a switch on a null String throws NullPointerException.
        if (source == null) return null;
        switch (source) {
            case "wechat": return getString(R.string.entitlement_source_wechat);
            case "alipay": return getString(R.string.entitlement_source_alipay);
            case "apple":  return getString(R.string.entitlement_source_apple);
            case "admin":  return getString(R.string.entitlement_source_admin);
            default:
                // Unknown source -> omitted (never display raw)
                return null;
        }
    }

    private void showStatus(CharSequence text, boolean retryable) {
        tvStatusHint.setText(text);
        tvStatusHint.setVisibility(View.VISIBLE);
        // Passing null when not retryable clears any retry listener left over from an earlier
        // offline status.
        tvStatusHint.setOnClickListener(retryable ? v -> refresh() : null);
    }

    private void hideStatus() {
        tvStatusHint.setVisibility(View.GONE);
        tvStatusHint.setOnClickListener(null);
    }

    /** Empty-state only shows when there are no rows (never overlay the list). */
    private void showEmptyHint(int resId) {
        // The empty state never covers a non-empty list.
        if (adapter.getItemCount() > 0) return;
        tvEmptyHint.setText(resId);
        layoutEmpty.setVisibility(View.VISIBLE);
    }

    private void loadManifests() {
        manifestById.clear();
        for (Book book : BookCatalog.BOOKS) {
            String bookId = book.getBookId();
            BookManifest manifest = ManifestParser.parse(
                    AssetReader.readText(this, "data/" + bookId + "/manifest.json"), bookId);
            if (manifest != null) {
                manifestById.put(bookId, manifest);
            }
        }
    }

}
