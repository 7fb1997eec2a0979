/*
 * Runs the bookshelf home screen. At creation it reads each catalog book's manifest from assets
 * into manifestById, then builds a list or grid adapter that gets unlock state from
 * isUnlockedLocally and listing state from BookShelf.isListed. Shelf-listener events, onResume and
 * the entitlement-sync callback all go through onShelfChanged, which tells the adapter to rebind
 * and recomputes the empty-shelf hint. The global shelf listener is registered in onCreate and
 * removed in onDestroy. The account row follows ApiClient's signed-in phone and is refreshed on
 * every resume. Other buttons open purchase, about, server settings and settings, or end the
 * process.
 */
package com.example.classicnovelsreader.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.example.classicnovelsreader.R;
import com.example.classicnovelsreader.adapter.BookAdapter;
import com.example.classicnovelsreader.model.Book;
import com.example.classicnovelsreader.model.BookCatalog;
import com.example.classicnovelsreader.model.BookManifest;
import com.example.classicnovelsreader.model.BookShelf;
import com.example.classicnovelsreader.utils.ApiClient;
import com.example.classicnovelsreader.utils.AssetReader;
import com.example.classicnovelsreader.utils.ManifestParser;
import com.example.classicnovelsreader.utils.PurchaseManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MainActivity extends AppCompatActivity {
    // Bottom padding (dp) of the main content area, smaller than the 16dp used on the other sides.
    private static final int BOTTOM_INSET_DP = 4;

    // 书架 UI：依 R.integer.book_grid_span 选布局（1 = 单列列表，>1 = 网格）
    private RecyclerView recyclerViewBooks;
    /**
     * Stays null until initViews runs; onResume and onShelfChanged check for that before touching
     * it.
     */
    private BookAdapter bookAdapter;
    /**
     * A separate copy of the catalog that is handed to the adapter.
     */
    private List<Book> bookList;
    private TextView tvShelfEmpty;

    /** 各作品的 manifest：运行期从 assets/data/<bookId>/manifest.json 读取，按 bookId 索引。 */
    private final Map<String, BookManifest> manifestById = new HashMap<>();

    // 账户入口（书架顶部一行）：tvAccount/tvAccountAction 由 refreshAccountBar 刷新文案，onResume 复刷。
    private TextView tvAccount;
    /**
     * Both account views are null until initViews binds them, which is why refreshAccountBar
     * checks them first.
     */
    private TextView tvAccountAction;

    /** 书架变化监听：书架状态改变时刷新列表与占位提示。 */
    private final BookShelf.ShelfChangeListener shelfChangeListener = this::onShelfChanged;
    /**
     * 初始化：隐藏标题栏，由 initData 构建数据、initViews 绑定控件，并注册书架监听。
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();   // No top-left title bar.
        }
        setContentView(R.layout.activity_main);
        // For example, at density 2.0 the sides and top get 32px of padding and the bottom gets
        // 8px.
        applyContentPadding();
        // initData must run first, because initViews hands bookList to the adapter and the unlock
        // check reads manifestById.
        initData();
        initViews();
        // Unregistered in onDestroy.
        BookShelf.addShelfChangeListener(shelfChangeListener);
    }

    /**
     * 清理：先取消书架监听器再调用父类清理逻辑，避免页面销毁后仍被共享书架状态回调访问。
     */
    @Override
    protected void onDestroy() {
        // Unregister the global listener so the destroyed page is no longer called back.
        BookShelf.removeShelfChangeListener(shelfChangeListener);
        super.onDestroy();
    }

    /**
     * 回到前台：刷新账户栏与书架显示，并发起书架与权益的远程同步。
     */
    @Override
    protected void onResume() {
        super.onResume();
        refreshAccountBar();   // Subpage may log in/off, refresh the account bar.
        if (bookAdapter != null) {
            // 返回书架时按最新状态刷新列表。
            onShelfChanged();
        }
        // The shelf sync is started without a callback here, and only the entitlement refresh
        // below triggers a redraw.
        ApiClient.syncBookshelf(this);
        // 权益同步完成后刷新已解锁的购买状态
        ApiClient.refreshEntitlementsAsync(this, () -> {
            // The page may have closed before the sync finished, so the redraw is skipped once it
            // is finishing.
            if (bookAdapter != null && !isFinishing()) {
                onShelfChanged();
            }
        });
    }

    /**
     * 刷新账户入口行的“已登录/未登录”文案和操作入口；控件尚未绑定时不做处理。
     */
    private void refreshAccountBar() {
        if (tvAccount == null || tvAccountAction == null) {
            return;
        }
        String phone = ApiClient.signedInPhone(this);
        if (phone == null) {
            tvAccount.setText(R.string.account_bar_signed_out);
            tvAccountAction.setText(R.string.account_bar_action_sign_in);
        } else {
            tvAccount.setText(getString(R.string.account_bar_signed_in, ApiClient.maskPhone(phone)));
            tvAccountAction.setText(R.string.account_bar_action_manage);
        }
    }

    /** 给内容区加左、上、右 16dp 边距，底部缩为 4dp。 */
    private void applyContentPadding() {
        float density = getResources().getDisplayMetrics().density;
        int sidePadding = Math.round(16 * density);
        int bottomPadding = Math.round(BOTTOM_INSET_DP * density);
        findViewById(R.id.main).setPadding(sidePadding, sidePadding, sidePadding, bottomPadding);
    }

    /**
     * Build initial book info from the catalog and load each book's manifest from assets
     * (books without a manifest are simply not indexed).
     */
    private void initData() {
        manifestById.clear();
        for (Book book : BookCatalog.BOOKS) {
            BookManifest manifest = loadManifest(book.getBookId());
            if (manifest != null) {
                manifestById.put(book.getBookId(), manifest);
            }
        }
        bookList = new ArrayList<>(BookCatalog.BOOKS);
    }

    /** 本地解锁判定：有 manifest 且 PurchaseManager 判定已解锁；无 manifest → 未解锁 */
    private boolean isUnlockedLocally(String bookId) {
        BookManifest manifest = manifestById.get(bookId);
        // A book with no manifest counts as locked without asking PurchaseManager. The adapter,
        // the click handler and the empty hint all use this same check.
        return manifest != null && PurchaseManager.isUnlocked(this, manifest);
    }

    /** 书架状态变化（书架监听/onResume/权益同步回调）：通知 Adapter 刷新，并更新占位提示 */
    private void onShelfChanged() {
        if (bookAdapter != null && !isFinishing()) {
            bookAdapter.notifyBookStateChanged();
            updateShelfHint();
        }
    }

    /** 书架占位提示：没有任何已上架或本地解锁的作品时显示；列表本身始终可见。 */
    private void updateShelfHint() {
        if (tvShelfEmpty == null) {
            return;
        }
        // The loop stops at the first book that is listed or locally unlocked. The hint is shown
        // only when no catalog book is either.
        boolean hasVisible = false;
        for (Book book : BookCatalog.BOOKS) {
            String bookId = book.getBookId();
            if (BookShelf.isListed(bookId) || isUnlockedLocally(bookId)) {
                hasVisible = true;
                break;
            }
        }
        tvShelfEmpty.setVisibility(hasVisible ? View.GONE : View.VISIBLE);
        // The list stays visible even when the hint is shown, so books that are unlisted and
        // locked still appear.
        recyclerViewBooks.setVisibility(View.VISIBLE);
    }

    /** 读取单本作品的 manifest；读取或解析失败时由 ManifestParser 决定返回值 */
    private BookManifest loadManifest(String bookId) {
        // Whatever ManifestParser returns is passed straight back; initData leaves out any book
        // whose result is null.
        return ManifestParser.parse(
                AssetReader.readText(this, "data/" + bookId + "/manifest.json"), bookId);
    }

    private void initViews() {
        // 绑定书籍清单列表控件
        recyclerViewBooks = findViewById(R.id.recyclerViewBooks);
        // 列数由整数资源 book_grid_span 决定
        int spanCount = getResources().getInteger(R.integer.book_grid_span);
        // With a span of 1 or less the shelf is a single-column list; with a span of 3, for
        // example, it is a three-column grid.
        if (spanCount > 1) {
            recyclerViewBooks.setLayoutManager(new GridLayoutManager(this, spanCount));
        } else {
            recyclerViewBooks.setLayoutManager(new LinearLayoutManager(this));
        }
        bookAdapter = new BookAdapter(
                bookList,
                book -> {
                    // 点击作品进入阅读：未上架且未本地解锁的作品先弹提示。
                    if (!BookShelf.isListed(book.getBookId()) && !isUnlockedLocally(book.getBookId())) {
                        Toast.makeText(this, R.string.shelf_book_unlisted_hint, Toast.LENGTH_LONG).show();
                    }
                    Intent readerIntent = new Intent(this, ReaderActivity.class);
                    readerIntent.putExtra(ReaderActivity.EXTRA_BOOK_ID, book.getBookId());
                    startActivity(readerIntent);
                });
        // These are method references, so unlock and listing state are read from manifestById and
        // BookShelf each time they are called, not copied here.
        bookAdapter.setUnlockProvider(this::isUnlockedLocally);
        bookAdapter.setListedProvider(BookShelf::isListed);
        recyclerViewBooks.setAdapter(bookAdapter);
        tvShelfEmpty = findViewById(R.id.tvShelfEmpty);
        // This must come after tvShelfEmpty is bound; otherwise updateShelfHint would return
        // early.
        updateShelfHint();
        // 账户入口：点击进入 RegisterActivity
        tvAccount = findViewById(R.id.tvAccount);
        tvAccountAction = findViewById(R.id.tvAccountAction);
        findViewById(R.id.rowAccount).setOnClickListener(v -> startActivity(new Intent(this, RegisterActivity.class)));
        // Called only after both account views are bound, so the row shows the current sign-in
        // state from the start.
        refreshAccountBar();
        // 购买入口（SelectionActivity 选作品页）
        findViewById(R.id.btnBuy).setOnClickListener(v -> startActivity(new Intent(this, SelectionActivity.class)));

        // 关于入口；长按打开服务器设置对话框
        Button btnAbout = findViewById(R.id.btnAbout);
        btnAbout.setOnClickListener(v -> startActivity(new Intent(this, AboutActivity.class)));
        // Returning true consumes the long press, so the normal click does not also open the About
        // page.
        btnAbout.setOnLongClickListener(v -> {
            ServerSettingsDialog.show(this);
            return true;
        });
        // 设置入口
        findViewById(R.id.btnSettings).setOnClickListener(v -> startActivity(new Intent(this, SettingsActivity.class)));
        // 退出：finishAffinity 关闭所有页面，System.exit(0) 结束进程。
        findViewById(R.id.btnExit).setOnClickListener(v -> { finishAffinity(); System.exit(0); });
    }
}
