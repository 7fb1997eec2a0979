/*
 * Collects book ids from the intent, parses each book's bundled manifest, and closes with a toast
 * if any id lacks a readable manifest. Once the views are bound, refresh rebuilds the per-book
 * rows, total, price-notice line, validity text, unlock badge and sign-in hint. It runs on every
 * resume and on each price change while in the foreground. The selected channel lives in a field
 * and only decides which pay-detail activity the pay button launches.
 */
package com.example.classicnovelsreader.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.example.classicnovelsreader.R;
import com.example.classicnovelsreader.model.BookManifest;
import com.example.classicnovelsreader.model.BookSku;
import com.example.classicnovelsreader.utils.ApiClient;
import com.example.classicnovelsreader.utils.AssetReader;
import com.example.classicnovelsreader.utils.ManifestParser;
import com.example.classicnovelsreader.utils.PriceNotices;
import com.example.classicnovelsreader.utils.PurchaseManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Payment summary: the books, their price and validity, and the choice of WeChat or Alipay.
 * Paying itself happens on the chosen channel's pay-detail screen, which gets the same book ids;
 * when it comes back paid this screen closes too, so the caller re-checks the unlock state.
 */
public class PaymentActivity extends AppCompatActivity {

    /**
     * Ids in intent order without duplicates; manifests keeps the same order and, once onCreate
     * passes its check, the same size.
     */
    private final List<String> bookIds = new ArrayList<>();
    private final List<BookManifest> manifests = new ArrayList<>();
    /**
     * WeChat is preselected until a channel row is tapped.
     */
    private String channel = PurchaseManager.CHANNEL_WECHAT;

    private LinearLayout itemList;
    private TextView tvPrice;
    private TextView tvPriceNotice;
    private TextView tvValidity;
    private TextView tvUnlockedBadge;
    private TextView tvBenefitsTitle;
    private TextView tvLoginHint;
    private ImageView ivWechatCheck;
    private ImageView ivAlipayCheck;

    /**
     * Kept in a field so onPause removes the same instance that onResume added.
     */
    private final BookSku.PriceChangeListener priceChangeListener = this::refresh;

    /**
     * Only RESULT_OK closes this screen, with a success toast; any other result leaves the summary
     * open for another try.
     */
    private final ActivityResultLauncher<Intent> payLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(), result -> {
                if (result.getResultCode() == RESULT_OK) {
                    Toast.makeText(this, R.string.payment_success, Toast.LENGTH_SHORT).show();
                    finish();
                }
            });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        androidx.activity.EdgeToEdge.enable(this);
        setContentView(R.layout.activity_payment);
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main), (v, insets) -> {
            Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(bars.left, bars.top, bars.right, bars.bottom);
            return insets;
        });

        String[] ids = getIntent().getStringArrayExtra(BasePayDetailActivity.EXTRA_BOOK_IDS);
        if (ids != null) {
            // Null, empty and repeated ids are dropped: {a, a, "", b} becomes [a, b].
            for (String id : ids) {
                if (id != null && !id.isEmpty() && !bookIds.contains(id)) bookIds.add(id);
            }
        }
        String single = getIntent().getStringExtra(BasePayDetailActivity.EXTRA_BOOK_ID);
        // The single-id extra counts only when the array gave no usable id.
        if (bookIds.isEmpty() && single != null && !single.isEmpty()) bookIds.add(single);
        for (String id : bookIds) {
            BookManifest m = ManifestParser.parse(AssetReader.readText(this, "data/" + id + "/manifest.json"), id);
            // Parsing stops at the first book whose manifest cannot be read, so the size check
            // below catches it.
            if (m == null) break;
            manifests.add(m);
        }
        // Example: ids [a, b, c] with b unreadable leave one manifest, so the toast names
        // bookIds.get(1), which is b; with no ids at all it gets an empty name.
        if (bookIds.isEmpty() || manifests.size() != bookIds.size()) {
            Toast.makeText(this, getString(R.string.reader_toast_no_data,
                    bookIds.isEmpty() ? "" : bookIds.get(manifests.size())), Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        // FROM_READER only changes the back button's label.
        initViews(getIntent().getBooleanExtra("FROM_READER", false));
    }

    private void initViews(boolean fromReader) {
        TextView tvBack = findViewById(R.id.tvBack);
        tvBack.setText(fromReader ? R.string.payment_back_to_reading : R.string.payment_back);
        tvBack.setOnClickListener(v -> finish());
        itemList = findViewById(R.id.itemList);
        tvPrice = findViewById(R.id.tvPrice);
        tvPriceNotice = findViewById(R.id.tvPriceNotice);
        // The literal key matches AboutActivity's EXTRA_FOCUS_PRICE, so the notice tab opens with
        // the price list first.
        tvPriceNotice.setOnClickListener(v -> startActivity(new Intent(this, AboutActivity.class).putExtra("FOCUS_PRICE", true)));
        tvValidity = findViewById(R.id.tvValidity);
        tvUnlockedBadge = findViewById(R.id.tvUnlockedBadge);
        tvBenefitsTitle = findViewById(R.id.tvBenefitsTitle);
        tvLoginHint = findViewById(R.id.tvLoginHint);
        ivWechatCheck = findViewById(R.id.ivWechatCheck);
        ivAlipayCheck = findViewById(R.id.ivAlipayCheck);

        TextView tvDetailTitle = findViewById(R.id.tvDetailTitle);
        // One book shows its title; several show a count.
        tvDetailTitle.setText(manifests.size() == 1
                ? getString(R.string.pay_detail_book_bullet, manifests.get(0).getTitle())
                : getString(R.string.payment_title_multi, manifests.size()));

        TextView tvBenefits = findViewById(R.id.tvBenefits);
        TextView tvBenefitsToggle = findViewById(R.id.tvBenefitsToggle);
        findViewById(R.id.benefitsHeader).setOnClickListener(v -> {
            // The benefits text flips between shown and hidden, and the toggle label follows it.
            boolean show = tvBenefits.getVisibility() != View.VISIBLE;
            tvBenefits.setVisibility(show ? View.VISIBLE : View.GONE);
            tvBenefitsToggle.setText(show ? R.string.payment_benefits_collapse : R.string.payment_benefits_expand);
        });

        findViewById(R.id.rowWechat).setOnClickListener(v -> selectChannel(PurchaseManager.CHANNEL_WECHAT));
        findViewById(R.id.rowAlipay).setOnClickListener(v -> selectChannel(PurchaseManager.CHANNEL_ALIPAY));
        // Sets the check icons to match the default channel before any tap.
        selectChannel(channel);

        Button btnPay = findViewById(R.id.btnPay);
        btnPay.setOnClickListener(v -> {
            // Any channel other than Alipay launches the WeChat detail screen.
            Intent intent = new Intent(this, PurchaseManager.CHANNEL_ALIPAY.equals(channel)
                    ? AlipayPayDetailActivity.class : WechatPayDetailActivity.class);
            // The pay-detail screen gets the deduplicated id list, even if this screen started
            // from the single-id extra.
            intent.putExtra(BasePayDetailActivity.EXTRA_BOOK_IDS, bookIds.toArray(new String[0]));
            payLauncher.launch(intent);
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // itemList is bound only by initViews, which onCreate skips when it bails out.
        if (itemList == null) return;
        BookSku.addPriceChangeListener(priceChangeListener);
        ApiClient.syncProductPrices(this);
        refresh();
    }

    @Override
    protected void onPause() {
        super.onPause();
        BookSku.removePriceChangeListener(priceChangeListener);
    }

    private void selectChannel(String selected) {
        channel = selected;
        boolean wechat = PurchaseManager.CHANNEL_WECHAT.equals(selected);
        ivWechatCheck.setImageResource(wechat ? R.drawable.ic_pay_selected : R.drawable.ic_pay_unselected);
        ivAlipayCheck.setImageResource(wechat ? R.drawable.ic_pay_unselected : R.drawable.ic_pay_selected);
    }

    /** Prices, validity and sign-in state; run on resume and whenever prices change. */
    private void refresh() {
        itemList.removeAllViews();
        boolean allUnlocked = true;
        for (BookManifest m : manifests) {
            View row = LayoutInflater.from(this).inflate(R.layout.item_pay_detail_book, itemList, false);
            ((TextView) row.findViewById(R.id.tvItemName)).setText(getString(R.string.pay_detail_book_bullet, m.getTitle()));
            ((TextView) row.findViewById(R.id.tvItemPrice)).setText(BookSku.formatUnitPricePerYear(m));
            itemList.addView(row);
            // allUnlocked ends true only if every listed book is unlocked; manifests is never
            // empty here.
            allUnlocked &= PurchaseManager.isUnlocked(this, m);
        }
        tvPrice.setText(BookSku.formatPrice(BookSku.totalCents(manifests)));

        PriceNotices.Summary notice = PriceNotices.summarize(this, manifests);
        // A null summary hides the line; the text is cleared as well.
        tvPriceNotice.setText(notice == null ? "" : notice.text);
        tvPriceNotice.setVisibility(notice == null ? View.GONE : View.VISIBLE);

        // One book already bought shows its expiry; buying again adds a year on top.
        long expiresAt = manifests.size() == 1 ? PurchaseManager.getExpiresAt(this, manifests.get(0)) : 0L;
        // Never bought: one-year text. Bought and still unlocked: the expiry date with the days
        // remaining. Bought but no longer unlocked: the past expiry date.
        if (expiresAt <= 0) {
            tvValidity.setText(R.string.payment_validity_one_year);
        } else if (PurchaseManager.isUnlocked(this, manifests.get(0))) {
            tvValidity.setText(getString(R.string.payment_validity_active,
                    PurchaseManager.formatExpiresAt(expiresAt), PurchaseManager.remainingDays(expiresAt)));
        } else {
            tvValidity.setText(getString(R.string.payment_validity_expired, PurchaseManager.formatExpiresAt(expiresAt)));
        }
        tvUnlockedBadge.setVisibility(allUnlocked ? View.VISIBLE : View.GONE);
        tvBenefitsTitle.setText(allUnlocked ? R.string.payment_benefits_title_unlocked : R.string.payment_benefits_title);
        // The hint shows whenever no phone is signed in, and is checked again on every refresh.
        tvLoginHint.setVisibility(ApiClient.signedInPhone(this) == null ? View.VISIBLE : View.GONE);
    }
}
