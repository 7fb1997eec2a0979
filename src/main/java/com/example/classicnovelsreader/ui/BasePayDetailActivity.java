/*
 * Runs the confirm-and-pay screen for one or more books and keeps the whole flow in one activity.
 * Book ids come from the intent and each id's asset manifest is loaded, and the page closes if any
 * manifest is missing. Subclasses supply the branding and the channel. A confirm tap checks
 * sign-in, then shelf listing, then a one-off background price check, and only then unlocks every
 * book after a fixed delay. Flags shared between these steps (`paying`, `verifyingPrice`,
 * `needsPriceCheck`, `paid`) stop overlapping runs. The paid or failed outcome is saved with the
 * instance state so the same screen comes back after re-creation.
 */
package com.example.classicnovelsreader.ui;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.ColorRes;
import androidx.annotation.DrawableRes;
import androidx.annotation.StringRes;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.example.classicnovelsreader.R;
import com.example.classicnovelsreader.model.BookManifest;
import com.example.classicnovelsreader.model.BookShelf;
import com.example.classicnovelsreader.model.BookSku;
import com.example.classicnovelsreader.utils.ApiClient;
import com.example.classicnovelsreader.utils.AssetReader;
import com.example.classicnovelsreader.utils.ManifestParser;
import com.example.classicnovelsreader.utils.PurchaseManager;

import java.util.ArrayList;
import java.util.List;

/**
 * 支付详情页基类。
 * <ul>
 *   <li>展示校验有效期文案、按书明细、合计金额</li>
 *   <li>确认支付时校验书架是否已上架且金额是否变更</li>
 * </ul>
 */
public abstract class BasePayDetailActivity extends AppCompatActivity {

    public static final String EXTRA_BOOK_ID = "BOOK_ID";
    public static final String EXTRA_BOOK_IDS = "BOOK_IDS";
    /**
     * Used when the intent carries no usable id, so the page always has at least one book to
     * price.
     */
    private static final String DEFAULT_BOOK_ID = "sg";
    /**
     * These three keys carry the outcome across re-creation, and `onCreate` uses them to rebuild
     * the success receipt or the failure text.
     */
    private static final String KEY_PAID = "KEY_PAID";
    private static final String KEY_PAID_EXPIRES_AT = "KEY_PAID_EXPIRES_AT";
    private static final String KEY_FAILURE_RES = "KEY_FAILURE_RES";

    /**
     * Time in milliseconds between the confirm tap and the unlock, during which the button shows
     * the paying text and stays disabled.
     */
    private static final long MOCK_PAY_DELAY_MS = 900;
    private static final int MOCK_PAY_FAIL_REASON = 0;

    private final List<String> bookIds = new ArrayList<>();
    private final List<BookManifest> manifests = new ArrayList<>();

    private TextView tvAmount;
    private TextView tvPeriodValue;
    private LinearLayout itemList;
    private TextView tvItemsTotal;
    private Button btnConfirm;
    private TextView tvFailureText;

    private ScrollView scrollBody;
    private ScrollView scrollSuccess;
    private LinearLayout successItemList;
    private TextView tvSuccessExpires;
    private TextView tvSuccessTotal;
    private View rowSuccessAccount;
    private TextView tvSuccessAccount;
    private TextView tvSuccessListLabel;
    private TextView tvSuccessCheck;
    private View boxSuccessLogin;

    /**
     * `paying` is true only during the delayed unlock and blocks repeat taps. `paid` turns the
     * confirm button into a back button and makes `finish` report RESULT_OK.
     */
    private boolean paying;
    private boolean paid;

    /**
     * `needsPriceCheck` starts true, so the first payment attempt always verifies prices. It is
     * cleared once a check starts, and set again whenever BookSku reports a price change.
     */
    private boolean verifyingPrice;
    private boolean needsPriceCheck = true;
    private long paidExpiresAt;
    /**
     * String resource of the current failure message. A value of 0 means no failure is showing.
     */
    private int failureRes;

    /**
     * Reacts to a global price change by redrawing totals and forcing a fresh server check before
     * the next payment.
     */
    private final BookSku.PriceChangeListener priceChangeListener = () -> {
        needsPriceCheck = true;
        refreshAmounts();
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        androidx.activity.EdgeToEdge.enable(this);
        setContentView(R.layout.activity_pay_detail);
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main), (v, insets) -> {
            Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(bars.left, bars.top, bars.right, bars.bottom);
            return insets;
        });

        // Ids must be resolved before manifests load, because `loadManifests` iterates `bookIds`.
        readBookIdsFromIntent();
        if (!loadManifests()) {
            Toast.makeText(this,
                    getString(R.string.reader_toast_no_data, bookIds.isEmpty() ? DEFAULT_BOOK_ID : bookIds.get(0)),
                    Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        // Views are bound before the listener is added and before state is restored, because both
        // paths write to those views.
        initViews();
        BookSku.addPriceChangeListener(priceChangeListener);
        if (savedInstanceState != null) {
            // A saved success is replayed with its stored expiry instead of calling unlock again.
            // A saved failure id of 0 means nothing needs restoring.
            if (savedInstanceState.getBoolean(KEY_PAID)) {
                finishSuccess(savedInstanceState.getLong(KEY_PAID_EXPIRES_AT));
            } else {
                int restored = savedInstanceState.getInt(KEY_FAILURE_RES, 0);
                if (restored != 0) finishFailure(restored);
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Undoes the registration made in `onCreate`, so BookSku stops calling into this activity
        // after it is gone.
        BookSku.removePriceChangeListener(priceChangeListener);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(KEY_PAID, paid);
        outState.putLong(KEY_PAID_EXPIRES_AT, paidExpiresAt);
        outState.putInt(KEY_FAILURE_RES, failureRes);
    }

    /**
     * Collects ids from the array extra in order, skipping null and empty entries and dropping
     * duplicates. For example, ["a", "", "a", "b"] becomes [a, b]. The single-id extra and then
     * DEFAULT_BOOK_ID are used only when no valid id remains.
     */
    private void readBookIdsFromIntent() {
        bookIds.clear();
        Intent intent = getIntent();
        String[] extraIds = intent == null ? null : intent.getStringArrayExtra(EXTRA_BOOK_IDS);
        if (extraIds != null) {
            for (String id : extraIds) {
                if (id != null && !id.isEmpty() && !bookIds.contains(id)) bookIds.add(id);
            }
        }
        if (bookIds.isEmpty()) {
            String single = intent == null ? null : intent.getStringExtra(EXTRA_BOOK_ID);
            bookIds.add(single == null || single.isEmpty() ? DEFAULT_BOOK_ID : single);
        }
    }

    /**
     * All-or-nothing: a single unparseable manifest returns false, and `onCreate` then closes the
     * page rather than showing a partial order.
     */
    private boolean loadManifests() {
        manifests.clear();
        for (String bookId : bookIds) {
            BookManifest manifest = loadManifest(bookId);
            if (manifest == null) return false;
            manifests.add(manifest);
        }
        return !manifests.isEmpty();
    }

    private BookManifest loadManifest(String bookId) {
        String json = AssetReader.readText(this, "data/" + bookId + "/manifest.json");
        return ManifestParser.parse(json, bookId);
    }

    private String totalPrice() {
        return BookSku.formatPrice(BookSku.totalCents(manifests));
    }

    /**
     * Shows one shared per-year price when every book costs the same. For example, two books at
     * 1200 cents each show the first book's per-year price, while 1200 and 800 fall back to the
     * fixed per-book label.
     */
    private String unitPriceText() {
        if (manifests.isEmpty()) return BookSku.formatUnitPrice();
        int perYearCents = BookSku.unitPriceCents(manifests.get(0));
        for (BookManifest manifest : manifests) {
            if (BookSku.unitPriceCents(manifest) != perYearCents) {
                return "按书计价";
            }
        }
        return BookSku.formatUnitPricePerYear(manifests.get(0));
    }

    private void refreshAmounts() {
        // The price listener can fire before the views are bound, so the refresh is skipped until
        // `initViews` has run.
        if (tvAmount == null || tvItemsTotal == null) return;
        tvAmount.setText(totalPrice());
        tvItemsTotal.setText(totalPrice());
        tvPeriodValue.setText(getString(R.string.pay_detail_validity_value,
                unitPriceText(),
                PurchaseManager.formatExpiresAt(PurchaseManager.oneYearFromNow())));
        buildItemRows();
    }

    private void initViews() {
        TextView tvBack = findViewById(R.id.tvBack);
        TextView tvBrand = findViewById(R.id.tvBrand);
        ImageView ivBrand = findViewById(R.id.ivBrand);
        tvAmount = findViewById(R.id.tvAmount);
        tvPeriodValue = findViewById(R.id.tvPeriodValue);
        itemList = findViewById(R.id.itemList);
        TextView tvItemsSummary = findViewById(R.id.tvItemsSummary);
        tvItemsTotal = findViewById(R.id.tvItemsTotal);
        scrollBody = findViewById(R.id.scrollBody);
        scrollSuccess = findViewById(R.id.scrollSuccess);
        successItemList = findViewById(R.id.successItemList);
        tvSuccessExpires = findViewById(R.id.tvSuccessExpires);
        tvSuccessTotal = findViewById(R.id.tvSuccessTotal);
        rowSuccessAccount = findViewById(R.id.rowSuccessAccount);
        tvSuccessAccount = findViewById(R.id.tvSuccessAccount);
        tvSuccessListLabel = findViewById(R.id.tvSuccessListLabel);
        tvSuccessCheck = findViewById(R.id.tvSuccessCheck);
        boxSuccessLogin = findViewById(R.id.boxSuccessLogin);
        // Opens registration from the success receipt. `onResume` hides this box once a phone
        // number is signed in.
        boxSuccessLogin.setOnClickListener(v ->
                startActivity(new Intent(this, RegisterActivity.class)));
        tvFailureText = findViewById(R.id.tvFailureText);
        btnConfirm = findViewById(R.id.btnConfirm);

        tvBack.setOnClickListener(v -> finish());

        tvBrand.setText(getBrandTitle());
        ivBrand.setImageResource(getBrandIcon());
        ivBrand.setContentDescription(getString(getBrandTitle()));
        applyBrandColor(findViewById(R.id.brandBar), true);

        tvAmount.setText(totalPrice());
        tvPeriodValue.setText(getString(R.string.pay_detail_validity_value,
                unitPriceText(),
                PurchaseManager.formatExpiresAt(PurchaseManager.oneYearFromNow())));

        buildItemRows();
        tvItemsSummary.setText(getString(R.string.pay_detail_items_summary, manifests.size()));
        tvItemsTotal.setText(totalPrice());

        btnConfirm.setText(getConfirmText());
        applyBrandColor(btnConfirm, false);
        btnConfirm.setOnClickListener(v -> onConfirmClicked());
    }

    private void buildItemRows() {
        itemList.removeAllViews();
        for (BookManifest manifest : manifests) {
            View row = LayoutInflater.from(this).inflate(R.layout.item_pay_detail_book, itemList, false);
            TextView tvItemName = row.findViewById(R.id.tvItemName);
            TextView tvItemPrice = row.findViewById(R.id.tvItemPrice);
            tvItemName.setText(getString(R.string.pay_detail_book_bullet, manifest.getTitle()));
            tvItemPrice.setText(BookSku.formatUnitPricePerYear(manifest));
            itemList.addView(row);
        }
    }

    private void applyBrandColor(View target, boolean asBackground) {
        int color = ContextCompat.getColor(this, getBrandColor());
        if (asBackground) {
            target.setBackgroundColor(color);
        } else {
            // The pressed state gets the brand colour with its alpha capped at 0xCC. For example,
            // 0xFF336699 becomes 0xCC336699 when pressed, while every other state uses the full
            // colour.
            target.setBackgroundTintList(new ColorStateList(
                    new int[][]{new int[]{android.R.attr.state_pressed}, new int[0]},
                    new int[]{(color & 0xCCFFFFFF), color}));
        }
    }

    /**
     * When already paid, the same button acts as "back". The `paying` guard ignores taps during
     * the delayed unlock.
     */
    private void onConfirmClicked() {
        if (paying) return;
        if (paid) {
            finish();
            return;
        }
        if (!ensureSignedInForPurchase()) return;
        startPay();
    }

    /** 支付前必须登录手机号，统一走登录/注册入口。 */
    private boolean ensureSignedInForPurchase() {
        if (ApiClient.signedInPhone(this) != null) return true;
        NoticeDialog.create(this)
                .title(R.string.payment_login_required_title)
                .message(R.string.payment_login_required_message)
                .negative(R.string.payment_login_required_cancel, null)
                .positive(R.string.payment_login_required_go, () ->
                        startActivity(new Intent(this, RegisterActivity.class)))
                .cancelable(true)
                .show();
        return false;
    }

    /**
     * The expected total is captured before the background refresh, so it can be compared with the
     * total after refreshed prices are applied. The button stays disabled until `onPriceVerified`
     * re-enables it or payment continues.
     */
    private void verifyPriceBeforePay() {
        final int expectedCents = BookSku.totalCents(manifests);
        btnConfirm.setEnabled(false);
        btnConfirm.setText(R.string.pay_detail_checking_price);
        ApiClient.runAsync(() -> {
            ApiClient.refreshBookshelfBlocking(getApplicationContext());
            // Listing is checked after the shelf refresh and before the price refresh, and both
            // refreshes block on the background thread.
            boolean listed = allBooksListed();
            boolean fetched = ApiClient.refreshPricesBlocking(getApplicationContext());
            int currentCents = BookSku.totalCents(manifests);
            runOnUiThread(() -> onPriceVerified(listed, fetched, expectedCents, currentCents));
        });
    }

    private void onPriceVerified(boolean listed, boolean fetched, int expectedCents, int currentCents) {
        // Cleared before the lifecycle check, so a later `startPay` is never stuck waiting for a
        // check that already ended.
        verifyingPrice = false;
        if (isFinishing() || isDestroyed()) return;
        if (!listed) {
            paying = false;
            finishFailure(R.string.pay_detail_fail_book_unlisted);
            return;
        }
        // A changed total stops the payment and shows both amounts. Because `needsPriceCheck` is
        // already false, the user's next confirm pays the new total without another check, unless
        // a further price change sets it again.
        if (fetched && currentCents != expectedCents) {
            paying = false;
            btnConfirm.setEnabled(true);
            btnConfirm.setText(getConfirmText());
            NoticeDialog.create(this)
                    .title(R.string.pay_detail_price_changed_title)
                    .message(getString(R.string.pay_detail_price_changed_body,
                            BookSku.formatPrice(expectedCents),
                            BookSku.formatPrice(currentCents)))
                    .positive(R.string.pay_detail_price_changed_ok, () -> needsPriceCheck = false)
                    .cancelable(true)
                    .show();
            return;
        }
        // Re-entering `startPay` now skips verification because `needsPriceCheck` was cleared when
        // the check began.
        startPay();
    }

    private void startPay() {
        if (!allBooksListed()) {
            finishFailure(R.string.pay_detail_fail_book_unlisted);
            return;
        }
        if (needsPriceCheck) {
            // A check already in flight is left to finish and continue the payment itself.
            if (verifyingPrice) return;
            needsPriceCheck = false;
            verifyingPrice = true;
            verifyPriceBeforePay();
            return;
        }
        paying = true;
        btnConfirm.setEnabled(false);
        btnConfirm.setText(getPayingText());
        clearFailure();
        btnConfirm.postDelayed(() -> {
            paying = false;
            long latestExpires = 0;
            // Unlocks every book and keeps the latest returned expiry for the receipt. For
            // example, expiries 100 and 200 give 200. The `== 0` test takes the first value as-is.
            for (BookManifest manifest : manifests) {
                long expires = PurchaseManager.unlock(this, manifest, getChannel());
                if (latestExpires == 0 || expires > latestExpires) {
                    latestExpires = expires;
                }
            }
            finishSuccess(latestExpires);
        }, MOCK_PAY_DELAY_MS);
    }

    private boolean allBooksListed() {
        for (String bookId : bookIds) {
            if (!BookShelf.isListed(bookId)) return false;
        }
        return true;
    }

    /**
     * Sets the state that `onSaveInstanceState` and `finish` read, and clears any stored failure
     * so a restore shows only the receipt.
     */
    private void finishSuccess(long expiresAtMillis) {
        paid = true;
        paidExpiresAt = expiresAtMillis;
        failureRes = 0;
        tvFailureText.setVisibility(View.GONE);
        showSuccessReceipt(expiresAtMillis);
        tvPeriodValue.setText(getString(R.string.pay_detail_validity_value,
                unitPriceText(),
                PurchaseManager.formatExpiresAt(expiresAtMillis)));
        btnConfirm.setEnabled(true);
        btnConfirm.setText(R.string.pay_detail_back);
    }

    private void showSuccessReceipt(long expiresAtMillis) {
        // Skipped when the receipt views were not found in the layout, leaving only the updated
        // main body.
        if (scrollBody == null || scrollSuccess == null || successItemList == null) return;
        scrollBody.setVisibility(View.GONE);
        scrollSuccess.setVisibility(View.VISIBLE);
        tvSuccessCheck.setTextColor(ContextCompat.getColor(this, getBrandColor()));
        tvSuccessExpires.setText(getString(R.string.pay_detail_success_validity,
                PurchaseManager.formatExpiresAt(expiresAtMillis)));
        tvSuccessTotal.setText(totalPrice());
        refreshAccountRow();
        tvSuccessListLabel.setText(getString(R.string.pay_detail_success_list_label, manifests.size()));
        successItemList.removeAllViews();
        for (BookManifest manifest : manifests) {
            View row = LayoutInflater.from(this).inflate(R.layout.item_pay_detail_book, successItemList, false);
            TextView tvItemName = row.findViewById(R.id.tvItemName);
            TextView tvItemPrice = row.findViewById(R.id.tvItemPrice);
            tvItemName.setText(getString(R.string.pay_detail_book_bullet, manifest.getTitle()));
            tvItemPrice.setText(BookSku.formatUnitPricePerYear(manifest));
            successItemList.addView(row);
        }
        refreshLoginCta();
    }

    private void refreshLoginCta() {
        if (boxSuccessLogin == null) return;
        boolean signedIn = ApiClient.signedInPhone(this) != null;
        boxSuccessLogin.setVisibility(signedIn ? View.GONE : View.VISIBLE);
    }

    private void refreshAccountRow() {
        if (rowSuccessAccount == null || tvSuccessAccount == null) return;
        String phone = ApiClient.signedInPhone(this);
        if (phone == null) {
            rowSuccessAccount.setVisibility(View.GONE);
            return;
        }
        tvSuccessAccount.setText(ApiClient.maskPhone(phone));
        rowSuccessAccount.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onResume() {
        super.onResume();
        refreshLoginCta();
        refreshAccountRow();
    }

    /**
     * Brings the order body back into view if the receipt was showing, and turns the button into a
     * retry that runs the confirm flow again.
     */
    private void finishFailure(@StringRes int textRes) {
        paid = false;
        failureRes = textRes;
        if (scrollSuccess != null) scrollSuccess.setVisibility(View.GONE);
        if (scrollBody != null) scrollBody.setVisibility(View.VISIBLE);
        tvFailureText.setText(textRes);
        tvFailureText.setVisibility(View.VISIBLE);
        btnConfirm.setEnabled(true);
        btnConfirm.setText(R.string.pay_detail_retry);
    }

    private void clearFailure() {
        if (failureRes != 0) failureRes = 0;
        if (tvFailureText != null) tvFailureText.setVisibility(View.GONE);
    }

    @Override
    public void finish() {
        // Only a completed payment reports RESULT_OK. Back, failure or closing without paying
        // leaves the default result.
        if (paid) setResult(RESULT_OK);
        super.finish();
    }

    /**
     * Subclass branding: the title is used as both header text and the icon's content description.
     */
    @StringRes
    protected abstract int getBrandTitle();

    @DrawableRes
    protected abstract int getBrandIcon();

    /**
     * Colour resource used for the brand bar, the confirm button tint and the success check mark.
     */
    @ColorRes
    protected abstract int getBrandColor();

    @StringRes
    protected abstract int getConfirmText();

    @StringRes
    protected abstract int getPayingText();

    /**
     * Passed to `PurchaseManager.unlock` for each book when payment completes.
     */
    protected abstract String getChannel();
}
