/*
 * Lists every catalog book that is not yet unlocked, lets the user tick some of them, shows the
 * running total and sends the chosen ids to PaymentActivity. loadLockedBooks fills manifestById
 * from bundled asset manifests. The adapter's price provider, the selection summary and the price
 * notice all read prices from that map. A BookSku price listener is registered in onResume and
 * removed in onPause, and each price change re-renders through refreshPrices. Ticked ids survive
 * recreation through the saved-state bundle and are applied once, after the first list submit.
 */
package com.example.classicnovelsreader.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.example.classicnovelsreader.R;
import com.example.classicnovelsreader.adapter.SelectableBookAdapter;
import com.example.classicnovelsreader.model.Book;
import com.example.classicnovelsreader.model.BookCatalog;
import com.example.classicnovelsreader.model.BookManifest;
import com.example.classicnovelsreader.model.BookShelf;
import com.example.classicnovelsreader.model.BookSku;
import com.example.classicnovelsreader.utils.ApiClient;
import com.example.classicnovelsreader.utils.AssetReader;
import com.example.classicnovelsreader.utils.ManifestParser;
import com.example.classicnovelsreader.utils.PriceNotices;
import com.example.classicnovelsreader.utils.PurchaseManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SelectionActivity extends AppCompatActivity {

    private static final String STATE_SELECTED_IDS = "selection_selected_book_ids";

    private RecyclerView rvBooks;
    private View rowSelectAll;
    private ImageView ivSelectAllCheck;
    private TextView tvSummary;
    private TextView tvAllUnlocked;
    private TextView tvHint;
    private TextView tvPriceNotice;
    private Button btnPay;
    private TextView tvUnitPrice;

    private SelectableBookAdapter adapter;

    /**
     * Ids restored from saved state, held until loadLockedBooks has submitted the rows, then set
     * back to null so later reloads do not re-apply an old selection.
     */
    private Set<String> pendingSelectedIds;

    /**
     * Holds only books whose manifest parsed, so a lookup for any other id yields null, and that
     * null is passed as is to BookSku.unitPriceCents.
     */
    private final Map<String, BookManifest> manifestById = new HashMap<>();

    /**
     * Kept in a field so the same listener object is handed to both addPriceChangeListener and
     * removePriceChangeListener; each evaluation of a method reference makes a new object.
     */
    private final BookSku.PriceChangeListener priceChangeListener = this::refreshPrices;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        androidx.activity.EdgeToEdge.enable(this);
        setContentView(R.layout.activity_selection);

        // An empty restored list is ignored, leaving pendingSelectedIds null just like a fresh
        // start.
        if (savedInstanceState != null) {
            ArrayList<String> restored = savedInstanceState.getStringArrayList(STATE_SELECTED_IDS);
            if (restored != null && !restored.isEmpty()) {
                pendingSelectedIds = new LinkedHashSet<>(restored);
            }
        }

        View root = findViewById(R.id.main);
        // Edge-to-edge drawing puts content under the system bars, so the root is padded by their
        // insets.
        ViewCompat.setOnApplyWindowInsetsListener(root, (v, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(
                    systemBars.left,
                    systemBars.top,
                    systemBars.right,
                    systemBars.bottom
            );
            return insets;
        });

        // initViews must run first, because loadLockedBooks uses the adapter and the views it
        // looks up.
        initViews();
        loadLockedBooks();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (adapter != null) {
            outState.putStringArrayList(STATE_SELECTED_IDS, new ArrayList<>(adapter.getSelectedBookIds()));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        BookSku.addPriceChangeListener(priceChangeListener);
        ApiClient.syncProductPrices(this);
        // The adapter is already set after onCreate, so the first resume loads a second time; each
        // reload re-checks PurchaseManager, so a book unlocked since the last load drops out of
        // the list.
        if (adapter != null) {
            loadLockedBooks();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        BookSku.removePriceChangeListener(priceChangeListener);
    }

    private void initViews() {
        TextView tvBack = findViewById(R.id.tvBack);
        rvBooks = findViewById(R.id.rvBooks);
        rowSelectAll = findViewById(R.id.rowSelectAll);
        ivSelectAllCheck = findViewById(R.id.ivSelectAllCheck);
        tvSummary = findViewById(R.id.tvSummary);
        tvAllUnlocked = findViewById(R.id.tvAllUnlocked);
        tvHint = findViewById(R.id.tvHint);
        tvPriceNotice = findViewById(R.id.tvPriceNotice);
        btnPay = findViewById(R.id.btnPay);
        tvUnitPrice = findViewById(R.id.tvUnitPrice);
        tvUnitPrice.setText(R.string.selection_price_hint);

        tvBack.setOnClickListener(v -> finish());

        adapter = new SelectableBookAdapter();
        adapter.setOnSelectionChangedListener(this::onSelectionChanged);
        adapter.setPriceProvider(bookId ->
                getString(R.string.selection_unit_price,
                        BookSku.formatPrice(BookSku.unitPriceCents(manifestById.get(bookId)))));
        adapter.setListedProvider(BookShelf::isListed);
        rvBooks.setLayoutManager(new LinearLayoutManager(this));
        rvBooks.setAdapter(adapter);

        rowSelectAll.setOnClickListener(v -> toggleSelectAll());
        tvPriceNotice.setOnClickListener(v -> {
            Intent intent = new Intent(this, AboutActivity.class);
            intent.putExtra("FOCUS_PRICE", true);
            startActivity(intent);
        });
        btnPay.setOnClickListener(v -> onPayClicked());
    }

    /**
     * A book counts as locked when its manifest failed to load or is not unlocked, and listedCount
     * counts the locked books BookShelf lists. Example: of five books, two unlocked and three
     * locked with none listed, the list stays visible but select-all, hint and unit price are
     * hidden and the "nothing on sale" text shows.
     */
    private void loadLockedBooks() {
        List<Book> lockedBooks = new ArrayList<>();
        // Cleared so manifests from an earlier load cannot price a book that is no longer listed.
        manifestById.clear();
        int listedCount = 0;

        for (Book book : BookCatalog.BOOKS) {
            String bookId = book.getBookId();
            BookManifest manifest = loadManifest(bookId);
            if (manifest != null) {
                manifestById.put(bookId, manifest);
            }
            if (manifest == null || !PurchaseManager.isUnlocked(this, manifest)) {
                lockedBooks.add(book);
                if (BookShelf.isListed(bookId)) {
                    listedCount++;
                }
            }
        }

        boolean nothingLocked = lockedBooks.isEmpty();
        boolean noneListed = listedCount == 0;

        adapter.submit(lockedBooks, true);

        // The selection is restored after submit so it applies to rows the adapter now holds.
        if (pendingSelectedIds != null) {
            adapter.restoreSelection(pendingSelectedIds);
            pendingSelectedIds = null;
        }

        tvAllUnlocked.setText(nothingLocked
                ? getString(R.string.selection_all_unlocked_count, BookCatalog.BOOKS.size())
                : getString(R.string.selection_nothing_on_sale));
        // The message shows in two cases: nothing is locked, giving the all-unlocked count, or no
        // locked book is listed.
        tvAllUnlocked.setVisibility(nothingLocked || noneListed ? View.VISIBLE : View.GONE);

        rvBooks.setVisibility(nothingLocked ? View.GONE : View.VISIBLE);
        rowSelectAll.setVisibility(noneListed ? View.GONE : View.VISIBLE);
        tvHint.setVisibility(noneListed ? View.GONE : View.VISIBLE);
        tvUnitPrice.setVisibility(noneListed ? View.GONE : View.VISIBLE);
        btnPay.setEnabled(!noneListed);

        refreshPriceNotice();
        // Runs the current selection through the summary path so the select-all row, total and pay
        // button match the new list.
        onSelectionChanged(adapter.getSelectedBookIds());
    }

    /**
     * Sums up notices only for books that have a manifest, are still locked and are listed; a null
     * summary hides the notice.
     */
    private void refreshPriceNotice() {
        if (tvPriceNotice == null) {
            return;
        }
        List<BookManifest> manifests = new ArrayList<>();
        for (Book book : BookCatalog.BOOKS) {
            BookManifest manifest = manifestById.get(book.getBookId());
            if (manifest != null
                    && !PurchaseManager.isUnlocked(this, manifest)
                    && BookShelf.isListed(book.getBookId())) {
                manifests.add(manifest);
            }
        }
        PriceNotices.Summary summary = PriceNotices.summarize(this, manifests);
        if (summary == null) {
            tvPriceNotice.setVisibility(View.GONE);
            return;
        }
        tvPriceNotice.setText(summary.text);
        tvPriceNotice.setVisibility(View.VISIBLE);
    }

    /**
     * Reads data/<bookId>/manifest.json from assets; a null parse result makes the book count as
     * locked and unpriced.
     */
    private BookManifest loadManifest(String bookId) {
        String assetPath = "data/" + bookId + "/manifest.json";
        String json = AssetReader.readText(this, assetPath);
        return ManifestParser.parse(json, bookId);
    }

    /**
     * Syncs the select-all check, then either disables pay when nothing is ticked or totals unit
     * prices in cents. Example: two books at 300 and 500 cents give 800, which is formatted for
     * the summary, and the button shows the count 2.
     */
    private void onSelectionChanged(Set<String> selectedIds) {
        int selectedCount = selectedIds.size();
        boolean allSelected = adapter.isAllSelected();

        rowSelectAll.setSelected(allSelected);
        ivSelectAllCheck.setImageResource(allSelected
                ? R.drawable.ic_pay_selected
                : R.drawable.ic_pay_unselected);

        if (selectedCount == 0) {
            tvSummary.setText(R.string.selection_summary_none);
            btnPay.setText(R.string.selection_pay);
            btnPay.setEnabled(false);
            return;
        }

        int totalCents = 0;
        for (String bookId : selectedIds) {
            totalCents += BookSku.unitPriceCents(manifestById.get(bookId));
        }

        tvSummary.setText(getString(R.string.selection_summary,
                selectedCount, BookSku.formatPrice(totalCents)));
        btnPay.setText(getString(R.string.selection_pay_with_count, selectedCount));
        btnPay.setEnabled(true);
    }

    /**
     * Called by the BookSku listener; the adapter check covers a callback that arrives before
     * initViews has run.
     */
    private void refreshPrices() {
        if (adapter == null) {
            return;
        }
        adapter.notifyPricesChanged();
        refreshPriceNotice();
        onSelectionChanged(adapter.getSelectedBookIds());
    }

    private void toggleSelectAll() {
        if (adapter.isAllSelected()) {
            adapter.clearSelection();
        } else {
            adapter.selectAll();
        }
    }

    /**
     * The ids are sent as a String array in the Set's iteration order; FROM_READER false marks a
     * launch from this screen and not from the reader.
     */
    private void onPayClicked() {
        Set<String> selectedIds = adapter.getSelectedBookIds();
        if (selectedIds.isEmpty()) {
            Toast.makeText(this, R.string.selection_none_selected, Toast.LENGTH_SHORT).show();
            return;
        }
        Intent intent = new Intent(this, PaymentActivity.class);
        intent.putExtra(BasePayDetailActivity.EXTRA_BOOK_IDS, selectedIds.toArray(new String[0]));
        intent.putExtra("FROM_READER", false);
        startActivity(intent);
    }
}
