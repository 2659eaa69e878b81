/*
 * Runs the book reading screen: after storage permission it resolves the book, builds
 * ReaderSettings from saved preferences and the pager size, then initialises and opens the
 * document at its saved reading position through EpubViewModel. Pages sit in a snapping
 * RecyclerView whose list is rebuilt around the current page, first with per-file placeholders
 * and, once all page counts are known, as one flat list. Asynchronous steps are MediatorLiveData
 * observers removed once they report a result, and many adapter changes wait until the pager is
 * not computing layout. Setting changes gather in a pending copy that applySettings commits when
 * the view model is idle.
 */
package com.elnoren.reader.epub;

import android.Manifest;
import android.arch.lifecycle.MediatorLiveData;
import android.arch.lifecycle.Observer;
import android.arch.lifecycle.ViewModelProviders;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.PagerSnapHelper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SimpleItemAnimator;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.elnoren.reader.BookFormat;
import com.elnoren.reader.BookmarkSyncManager;
import com.elnoren.reader.CBook;
import com.elnoren.reader.CReader;
import com.elnoren.reader.DialogFactory;
import com.elnoren.reader.NoteSyncManager;
import com.elnoren.reader.R;
import com.elnoren.reader.ReaderDialog;
import com.elnoren.reader.db.Preference;
import com.elnoren.reader.db.ReadingRecord;
import com.elnoren.reader.epub.db.MarkDao;
import com.elnoren.reader.epub.mark.BookMarks;
import com.elnoren.reader.epub.mark.MarkCallback;
import com.elnoren.reader.epub.mark.MarkManager;
import com.elnoren.reader.epub.mark.PageMark;
import com.elnoren.reader.epub.nativeapi.Bookmark;
import com.elnoren.reader.epub.nativeapi.Catalog;
import com.elnoren.reader.epub.nativeapi.EpubDocument;
import com.elnoren.reader.epub.nativeapi.PageInfo;
import com.elnoren.reader.epub.util.BookmarkMatcher;
import com.elnoren.reader.epub.widget.DocumentPager;
import com.elnoren.reader.epub.widget.PageView;
import com.elnoren.reader.epub.widget.PagerLayoutManager;
import com.elnoren.reader.epub.widget.PullDownBookMarksView;
import com.elnoren.reader.util.FontUtil;
import com.elnoren.reader.util.RecordUtil;
import com.elnoren.reader.util.ScreenUtil;
import com.elnoren.reader.util.StringUtil;
import com.elnoren.reader.util.SyncUtil;
import com.elnoren.reader.util.ToastUtil;
import com.elnoren.reader.util.UriUtil;
import com.elnoren.reader.util.UuidUtil;
import com.google.gson.Gson;
import com.tbruyelle.rxpermissions2.Permission;
import com.tbruyelle.rxpermissions2.RxPermissions;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class EpubActivity extends AppCompatActivity {

    public static final String LOG_TAG = "EPUB_READER";

    /**
     * Request code for the font picker started by openFontSetting; onActivityResult matches it to
     * read the returned "fontId" extra and hand it to setFont.
     */
    private static final int FONT_REQUEST_CODE = 6;

    private ToolbarHelper toolbarHelper;
    private EpubViewModel viewModel;
    private View pageContainer;
    private View toolbar;
    private View placeHolderView;
    private ImageButton backButton, menuButton;
    private TextView titleView;
    private DrawerLayout drawerLayout;
    private BottomBar bottomBar;
    private NaviView naviView;
    private DocumentPager documentPager;
    private PageAdapter pageAdapter;
    /**
     * Main-thread handler used to defer adapter work while documentPager.isComputingLayout() is
     * true, because RecyclerView rejects notify calls during a layout pass; finish() drops every
     * callback still queued on it.
     */
    private Handler uiHandler = new Handler();
    /**
     * Created in onCreate, before permission is granted, so native events forwarded by
     * documentEventListener always have a target once the listener is installed.
     */
    private MessageHandler messageHandler;
    private PullDownBookMarksView pullDownBookMarksView;
    private LinearLayout headerContainer;
    private MarkManager markManager;
    /**
     * Notified in registration order by notifySettingsChanged; addSettingsListener skips entries
     * already present, and finish() empties the list.
     */
    private List<SettingsListener> settingsListeners = new ArrayList<>();
    /**
     * The bookmark view and the dash view register here; onPageNumberLoaded and onPageNumberFailed
     * report each resolved or failed bookmark to both.
     */
    private List<PageNumberCallback> calcPageNumberCallbacks = new ArrayList<>();
    private View loadingView;
    private TextView headTipsView;
    private ImageView markIconView;
    private ImageView floatView;
    /**
     * Carries the 150 ms position updates, the delayed adapter refreshes of the bookmark header,
     * and the result messages of the note and bookmark sync managers.
     */
    private ActivityHandler activityHandler;
    private View emptyCover;
    /**
     * Pending navigation target chosen from the catalog; it is kept while its bookmark or page
     * number is still loading and cleared on scrolling, page selection or arrival.
     */
    private Catalog currentCatalog;
    /**
     * Pending navigation target for a bookmark; rebuildPages and buildAllPages prefer it over the
     * reading bookmark when its page number is known and its file is already paginated.
     */
    private Bookmark currentBookmark;
    /**
     * The page at the first visible adapter position, refreshed in onScrolled and in
     * updateCurrentPosition; bookmark lookups and new bookmarks are based on it, and it is null
     * until the first scroll or after a layout change.
     */
    private EpubPage currentPage;
    /**
     * Adapter position of the current page, set by onPageSelected and 150 ms after scrollToPage;
     * updateBookmarkHeader marks this position as bookmarked or not.
     */
    private int currentPosition;
    private Button debugButton;
    private TextView messageView;
    /**
     * Held in a field so the confirm listener of the delete-note dialog can dismiss the dialog it
     * belongs to.
     */
    private ReaderDialog dialog;

    /**
     * Restyles the toolbar, title and page container when settings change; styles 1, 2 and 3 each
     * select their own resources and any other value falls back to the default set. Registered
     * last in initViews, so it runs after the bottom bar and navigation views have been notified.
     */
    private SettingsListener settingsListener = new SettingsListener() {
        @Override
        public void onSettingsChanged(ReaderSettings settings) {
            int style = settings.getStyle();
            Context context = EpubActivity.this.getApplicationContext();
            if (style == 1) {
                titleView.setTextColor(context.getResources().getColor(R.color.lib_reader_toolbar_text));
                toolbar.setBackgroundResource(R.mipmap.lib_reader_toolbar_bg_1);
                pageContainer.setBackgroundColor(context.getResources().getColor(R.color.lib_reader_page_background_1));
            } else if (style == 2) {
                titleView.setTextColor(context.getResources().getColor(R.color.lib_reader_toolbar_text));
                toolbar.setBackgroundResource(R.mipmap.lib_reader_toolbar_bg_2);
                pageContainer.setBackgroundColor(context.getResources().getColor(R.color.lib_reader_page_background_2));
            } else if (style == 3) {
                titleView.setTextColor(context.getResources().getColor(R.color.lib_reader_toolbar_text_night));
                toolbar.setBackgroundResource(R.mipmap.lib_reader_toolbar_bg_night);
                pageContainer.setBackgroundColor(context.getResources().getColor(R.color.lib_reader_page_background_night));
            } else {
                titleView.setTextColor(context.getResources().getColor(R.color.lib_reader_toolbar_text));
                toolbar.setBackgroundResource(R.mipmap.lib_reader_toolbar_bg);
                pageContainer.setBackgroundColor(context.getResources().getColor(R.color.lib_reader_page_background));
            }
            // Style 3 is the only style that takes the resources named night, turns status bar
            // light mode off and swaps the back and menu icons; every other style restores the
            // regular icons.
            if (style == 3) {
                ScreenUtil.setStatusBarLightMode(EpubActivity.this, false);
                backButton.setImageResource(R.mipmap.lib_reader_ic_toolbar_back_left_night);
                menuButton.setImageResource(R.mipmap.lib_reader_ic_toolbar_menu_night);
            } else {
                ScreenUtil.setStatusBarLightMode(EpubActivity.this, true);
                backButton.setImageResource(R.mipmap.lib_reader_ic_toolbar_back_left);
                menuButton.setImageResource(R.mipmap.lib_reader_ic_toolbar_menu);
            }
        }
    };

    /**
     * The order here matters: requestWindowFeature must come before setContentView, and
     * updateWindowStyle runs before viewModel exists, so the window is first set up without the
     * night flag.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        CReader.get().getCallback().statisticalAnalysis();
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        updateWindowStyle();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lib_reader_activity_epub);

        messageHandler = new MessageHandler(this);
        // ViewModelProviders returns the same EpubViewModel across configuration changes, so its
        // state may already hold an opened book when init runs again after recreation.
        viewModel = ViewModelProviders.of(this).get(EpubViewModel.class);

        // All further setup waits for the storage permission; requestEach emits one Permission
        // result for the single permission asked, which goes to onPermissionResult.
        new RxPermissions(this)
                .requestEach(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                .subscribe(permission -> {
                    onPermissionResult(permission);
                });
    }

    /**
     * On a grant, init runs unless the activity is already finishing; on a denial only a toast is
     * shown, and the screen stays open with none of its views or the document initialised.
     */
    private void onPermissionResult(Permission permission) throws Exception {
        if (permission.granted) {
            if (!this.isFinishing()) {
                init();
            }
        } else {
            if (!this.isFinishing())
                Toast.makeText(this, "获取\"存储空间\"权限失败", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The night flag is true only when the view model, its state and its settings all exist and
     * the style is 3; before preferences load it is false. Called again on every window focus
     * change so the window follows the current style.
     */
    private void updateWindowStyle() {
        ScreenUtil.setupWindow(this, false
                , viewModel != null && viewModel.getState() != null && viewModel.getState().getSettings() != null &&
                        viewModel.getState().getSettings().getStyle() == 3);
    }

    /**
     * Two paths: on a first start the book is resolved and the whole load chain starts; when the
     * retained state already holds a book, only the mark observers and the native event listener
     * are attached again to the new activity.
     */
    private void init() {
        initViews();
        viewModel.setCallback(viewModelCallback);
        markManager = new MarkManager(viewModel);
        markManager.setFloatView(floatView);
        markManager.setCallback(markCallback);

        if (viewModel.getState().getBook() == null) {
            CBook book = null;
            // A data URI takes precedence over the CBook extra. The extension is cut at the last
            // dot and includes it, so a path ending in "a.b.epub" gives ".epub" to BookFormat.get.
            Uri uri = getIntent().getData();
            if (uri != null) {
                String path = UriUtil.getPath(this, uri);
                if (path != null) {
                    int index = path.lastIndexOf(".");
                    // When the path has no dot, or UriUtil cannot resolve a path, book stays null
                    // and the null check below finishes the activity.
                    if (index >= 0) {
                        BookFormat format = BookFormat.get(path.substring(index));
                        // Only formats reporting epub, txt or pdzx are accepted; any other
                        // extension, or one BookFormat does not know, shows a toast and finishes.
                        if (format != null && (format.isEpub() || format.isTxt() || format.isPdzx())) {
                            book = new CBook();
                            book.setFormat(format);
                            book.setPath(path);
                            book.setTitle(uri.getLastPathSegment());
                        } else {
                            Toast.makeText(this, "此格式暂不支持", Toast.LENGTH_SHORT).show();
                            finish();
                            return;
                        }
                    }
                }
            } else {
                book = getIntent().getParcelableExtra(CReader.ARGS_CBOOK);
            }
            // The book is stored on the state before validation, so a recreated activity sees a
            // non-null book only after a start that got past this point.
            viewModel.getState().setBook(book);
            if (book == null || book.getPath() == null) {
                Toast.makeText(this, "文件不存在", Toast.LENGTH_SHORT).show();
                finish();
                return;
            }

            // The shared EpubDocument singleton is closed first so no earlier document stays open;
            // if closing throws, closeDocument returns false and the activity finishes.
            if (!closeDocument()) {
                finish();
                return;
            } else {
                // Mark observers and the event listener are attached before the preference chain
                // starts, so events raised while the document initialises already reach
                // messageHandler.
                observeMarks();
                EpubDocument.get().setOnEventListener(documentEventListener);
                loadPreference();
            }
        } else {
            observeMarks();
            EpubDocument.get().setOnEventListener(documentEventListener);
        }
        debugButton = findViewById(R.id.btn_debug);
        debugButton.setVisibility(View.GONE);
        debugButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EpubActivity.this.onDebugClick();
            }
        });
    }

    /**
     * Binds every view to its callback; it must run before anything touches pageAdapter,
     * bottomBar, naviView or activityHandler, which all start out null.
     */
    protected void initViews() {
        activityHandler = new ActivityHandler(this);
        pullDownBookMarksView = findViewById(R.id.dropdown_bookmark_view);
        headerContainer = findViewById(R.id.headerContentContainer);
        headTipsView = findViewById(R.id.headTipsTv);
        markIconView = findViewById(R.id.markIconIv);
        pullDownBookMarksView.setOnScrollChangedListener(pullDownCallback);

        floatView = findViewById(R.id.floatView);

        drawerLayout = findViewById(R.id.drawer_layout);
        // The drawer stays locked closed so it can be opened only through openDrawer, reached from
        // the bottom bar's navigation button.
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        drawerLayout.addDrawerListener(drawerListener);
        // touchListener closes the drawer on any touch down on the layout and does not consume the
        // event.
        drawerLayout.setOnTouchListener(touchListener);

        pageContainer = findViewById(R.id.page_container);
        toolbar = findViewById(R.id.toolbar);
        placeHolderView = findViewById(R.id.place_holder_view);
        backButton = toolbar.findViewById(R.id.ib_left);
        backButton.setOnClickListener(clickListener);
        titleView = toolbar.findViewById(R.id.tv_title);
        titleView.setVisibility(View.GONE);
        menuButton = toolbar.findViewById(R.id.ib_right);
        menuButton.setOnClickListener(clickListener);

        bottomBar = findViewById(R.id.bottom_bar);
        // Each child view exposes its own settings listener; registering them here lets
        // notifySettingsChanged restyle the bottom bar and all three navigation panels together.
        addSettingsListener(bottomBar.getOnSettingsChangedListener());
        bottomBar.setBottomBarCallback(bottomBarCallback);

        naviView = findViewById(R.id.navigation_view);
        naviView.setNavigationViewCallback(naviCallback);
        addSettingsListener(naviView.getOnSettingsChangedListener());
        addSettingsListener(naviView.getCatalogView().getOnSettingsChangedListener());
        addSettingsListener(naviView.getBookmarkView().getOnSettingsChangedListener());
        addSettingsListener(naviView.getDashView().getOnSettingsChangedListener());
        naviView.getCatalogView().setCatalogViewCallback(catalogCallback);
        naviView.getDashView().setOnDashViewCallBack(dashCallback);
        naviView.getBookmarkView().setBookmarkViewCallback(bookmarkCallback);
        // Both panels that show bookmark page numbers listen for page number results so they can
        // update entries once a page number is resolved.
        calcPageNumberCallbacks.add(naviView.getBookmarkView().getCalcPageNumberCallback());
        calcPageNumberCallbacks.add(naviView.getDashView().getCalcPageNumberCallback());

        documentPager = findViewById(R.id.document_pager);
        documentPager.setOnSizeChangedListener(sizeChangedListener);
        // Horizontal paging by default; PagerSnapHelper makes each fling settle on exactly one
        // page, and onConfigurationChanged later switches the orientation.
        documentPager.setLayoutManager(new PagerLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        documentPager.setHasFixedSize(true);
        new PagerSnapHelper().attachToRecyclerView(documentPager);
        // Keeping only one off-screen view cached limits how many page bitmaps stay bound;
        // doRecyclePages frees the rest.
        documentPager.setItemViewCacheSize(1);
        pageAdapter = new PageAdapter(this);
        // The adapter reads the same ReaderState object as the view model, so settings and
        // document info changes are visible to it without copying.
        pageAdapter.setState(viewModel.getState());
        pageAdapter.setCallback(pageViewCallback);
        documentPager.setAdapter(pageAdapter);
        documentPager.addOnScrollListener(scrollListener);
        // Zero durations make notify calls swap pages immediately; with change animations also
        // disabled, notifyItemChanged replaces a page bitmap without a cross-fade.
        documentPager.getItemAnimator().setAddDuration(0);
        documentPager.getItemAnimator().setChangeDuration(0);
        documentPager.getItemAnimator().setMoveDuration(0);
        documentPager.getItemAnimator().setRemoveDuration(0);

        RecyclerView.ItemAnimator itemAnimator = documentPager.getItemAnimator();
        if (itemAnimator instanceof SimpleItemAnimator) {
            ((SimpleItemAnimator) itemAnimator).setSupportsChangeAnimations(false);
        }

        // Visible until the adapter holds pages; tapping it toggles the bars, so the toolbar is
        // reachable while the document is still loading or failed.
        emptyCover = findViewById(R.id.empty_cover);
        emptyCover.setVisibility(View.VISIBLE);
        emptyCover.setOnClickListener(clickListener);

        loadingView = findViewById(R.id.pb_loading);
        loadingView.setVisibility(View.GONE);

        messageView = findViewById(R.id.tv_message);
        messageView.setVisibility(View.GONE);

        // With a translucent status bar the placeholder view is sized to the status bar height so
        // the toolbar sits below it, and the bottom bar is padded by the navigation bar height
        // when one exists.
        if (ScreenUtil.isStatusBarTranslucent()) {
            int height = ScreenUtil.getStatusBarHeight(this);
            ViewGroup.LayoutParams layoutParams = placeHolderView.getLayoutParams();
            if (layoutParams == null) {
                layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height);
            }
            layoutParams.height = height;
            placeHolderView.setLayoutParams(layoutParams);

            if (ScreenUtil.hasNavigationBar(this)) {
                bottomBar.setPlaceHolderViewHeight(ScreenUtil.getNavigationBarHeight(this));
            }
        }

        // Both bars start hidden; ToolbarHelper shows and hides them together.
        toolbar.setVisibility(View.GONE);
        bottomBar.setVisibility(View.GONE);

        toolbarHelper = new ToolbarHelper(this, toolbar, bottomBar);
        toolbarHelper.setCallback(new ToolbarHelper.Callback() {
            @Override
            public boolean isNightMode() {
                // Night mode means style 3; before settings are loaded the helper sees false.
                return viewModel == null || viewModel.getState().getSettings() == null ?
                        false : viewModel.getState().getSettings().getStyle() == 3;
            }
        });

        // The activity's own listener is added last, after the child views' listeners.
        addSettingsListener(settingsListener);
    }

    /**
     * Preferences are keyed by the user id from the CReader callback; the observer removes itself
     * on the first value it receives, including null.
     */
    private void loadPreference() {
        MediatorLiveData<Preference> liveData = viewModel.loadPreference(CReader.get().getCallback().getUserId());
        liveData.observe(this, new Observer<Preference>() {
            @Override
            public void onChanged(@Nullable Preference preference) {
                onResult(preference);
            }

            public void onResult(@Nullable Preference preference) {
                // Removing the observer before posting keeps a later emission of the same LiveData
                // from building settings twice.
                liveData.removeObserver(this);
                // The settings take the pager's size, so they wait until it is laid out.
                documentPager.post(() -> onPreferenceLoaded(preference));
            }
        });
    }

    /**
     * Builds the first ReaderSettings for this session and then starts initDocument; it runs
     * posted on documentPager, so the pager already has its measured size.
     */
    protected void onPreferenceLoaded(Preference preference) {
        ReaderState state = viewModel.getState();
        state.setPreference(preference);

        int textLevel = FontUtil.getDefaultTextLevel();
        int brightness;
        try {
            // The system brightness ranges 0 to 255 and is turned into a percentage, for example
            // 128 gives 128 / 255 * 100 = 50.2, truncated to 50; if the setting cannot be read, 60
            // is used.
            brightness = (int) (Settings.System.getInt(this.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS) / 255.0F * 100);
        } catch (Exception e) {
            e.printStackTrace();
            brightness = 60;
        }

        String fontId_ZH = null;
        String fontId_EN = null;
        int style = 0;
        // Without a saved preference the defaults stay: style 0, the font util's default text
        // level, the system brightness and null font ids.
        if (preference != null) {
            style = preference.getStyle();
            textLevel = preference.getTextLevel();
            brightness = preference.getBrightness();
            fontId_ZH = preference.getFontId_ZH();
            fontId_EN = preference.getFontId_EN();
        }

        ReaderSettings settings = new ReaderSettings();
        settings.setFontIdZh(fontId_ZH);
        settings.setFontIdEn(fontId_EN);
        settings.setStyle(style);
        // Text and background colours are derived from the style, so any later style change must
        // recompute them as onStyleChanged does.
        settings.setTextColor(ReaderSettings.getTextColor(getApplicationContext(), settings.getStyle()));
        settings.setBackgroundColor(ReaderSettings.getBackgroundColor(getApplicationContext(), settings.getStyle()));
        settings.setTextLevel(textLevel);
        settings.setBrightness(brightness);
        settings.setDensity(getResources().getDisplayMetrics().density);
        // The pager size becomes the render size; sizeChangedListener later compares against these
        // values to detect resizes.
        settings.setWidth(documentPager.getWidth());
        settings.setHeight(documentPager.getHeight());

        // Right and bottom are coordinates rather than paddings: for a width of 1080 and a right
        // padding of 48 px, right is 1032, giving the content rectangle the pages are laid out in.
        int left = (int) getResources().getDimension(R.dimen.lib_reader_page_padding_left);
        int top = (int) getResources().getDimension(R.dimen.lib_reader_page_padding_top);
        int right = settings.getWidth() - (int) getResources().getDimension(R.dimen.lib_reader_page_padding_right);
        int bottom = settings.getHeight() - (int) getResources().getDimension(R.dimen.lib_reader_page_padding_bottom);
        Rect bounds = new Rect(left, top, right, bottom);
        settings.setContentRect(bounds);

        // These are the baseline settings, so any pending copy is dropped; later changes start a
        // new pending copy from them.
        state.setSettings(settings);
        state.setPendingSettings(null);

        // Views are restyled before the document initialises so the loading state already uses the
        // chosen style.
        notifySettingsChanged(viewModel.getState().getSettings());

        initDocument();
    }

    /**
     * Loading results are ignored; on success the chain continues to loadReadingRecord, and on
     * error the message is shown and the chain stops with the activity left open.
     */
    private void initDocument() {
        MediatorLiveData<Result<Boolean>> liveData = viewModel.initDocument();
        liveData.observe(this, new Observer<Result<Boolean>>() {
            @Override
            public void onChanged(@Nullable Result<Boolean> result) {
                onResult(result);
            }

            public void onResult(@Nullable Result<Boolean> result) {
                if (result.isSuccess()) {
                    liveData.removeObserver(this);
                    loadReadingRecord();
                } else if (result.isError()) {
                    liveData.removeObserver(this);
                    Log.i(LOG_TAG, "init document failed, message : " + result.getMessage());
                    loadingView.setVisibility(View.GONE);
                    messageView.setText(result.getMessage());
                    messageView.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    /**
     * Looks up the saved reading record by user id and book id; the observer detaches on its first
     * value, and a null record still proceeds to openDocument.
     */
    private void loadReadingRecord() {
        CBook book = viewModel.getState().getBook();
        final MediatorLiveData<ReadingRecord> liveData = viewModel.loadReadingRecord(CReader.get().getCallback().getUserId(), book.getId());
        liveData.observe(this, new Observer<ReadingRecord>() {
            @Override
            public void onChanged(@Nullable ReadingRecord record) {
                onResult(record);
            }

            public void onResult(@Nullable ReadingRecord record) {
                liveData.removeObserver(this);
                openDocument(record);
            }
        });
    }

    /**
     * Duplicate registration is checked with contains, so a listener added twice is notified only
     * once.
     */
    public void addSettingsListener(SettingsListener listener) {
        if (!settingsListeners.contains(listener)) {
            settingsListeners.add(listener);
        }
    }

    /**
     * Null entries are skipped; listeners are called synchronously on the caller's thread in
     * registration order.
     */
    public void notifySettingsChanged(ReaderSettings settings) {
        for (SettingsListener l : settingsListeners) {
            if (l != null) {
                l.onSettingsChanged(settings);
            }
        }
    }

    /**
     * Starts GuideActivity only while RecordUtil reports guide state 0, with the transition
     * animation suppressed; it is called each time page counts finish loading.
     */
    private void showGuideIfNeeded() {
        if (RecordUtil.getGuideState(this) == 0) {
            Intent intent = new Intent(this, GuideActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            overridePendingTransition(0, 0);
        }
    }

    /**
     * Relocking closed after closing keeps swipe gestures from reopening the drawer.
     */
    private void closeDrawer() {
        drawerLayout.closeDrawers();
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
    }

    /**
     * Locked open so swipes cannot close it; it is closed again through closeDrawer on a touch
     * down, on the navigation button, or on catalog and bookmark clicks.
     */
    private void openDrawer() {
        drawerLayout.openDrawer(Gravity.START);
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_OPEN);
    }

    /**
     * Any Throwable from the native close, not only exceptions, is caught and reported as false;
     * init finishes on false, while finish() ignores the result.
     */
    private boolean closeDocument() {
        try {
            Log.i(LOG_TAG, "close document");
            EpubDocument.get().closeDocument();
            return true;
        } catch (Throwable e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Binds the four mark and sync LiveData streams to this activity's lifecycle; each result is
     * routed to the matching observer field below.
     */
    private void observeMarks() {
        viewModel.getBookMarksData().observe(this, bookmarkObserver);
        viewModel.getPageMarksData().observe(this, pageMarkObserver);
        viewModel.getNoteSyncData().observe(this, noteSyncObserver);
        viewModel.getBookmarkSyncData().observe(this, bookmarkSyncObserver);
    }

    /**
     * The saved record's mark is JSON for a Bookmark and is stored as the reading bookmark before
     * viewModel.openDocument is called; on success the bookmark returned by the open replaces it.
     */
    private void openDocument(ReadingRecord record) {
        ReaderState state = viewModel.getState();
        if (record != null) {
            String mark = record.getMark();
            if (!StringUtil.isEmpty(mark)) {
                Bookmark bm = new Gson().fromJson(mark, Bookmark.class);
                state.setReadingBookmark(bm);
            }
        }

        final MediatorLiveData<Result<Object[]>> liveData = viewModel.openDocument();
        liveData.observe(this, new Observer<Result<Object[]>>() {
            @Override
            public void onChanged(@Nullable Result<Object[]> result) {
                onResult(result);
            }

            public void onResult(@Nullable Result<Object[]> result) {
                // Loading may be reported repeatedly; each one shows the spinner and hides any
                // earlier message while the observer stays attached.
                if (result.isLoading()) {
                    Log.i(LOG_TAG, "open document, path : " + viewModel.getState().getBook().getPath());
                    loadingView.setVisibility(View.VISIBLE);
                    messageView.setVisibility(View.GONE);
                } else if (result.isSuccess()) {
                    liveData.removeObserver(this);
                    state.setOpenFinished(true);
                    Log.i(LOG_TAG, "open document success");
                    loadingView.setVisibility(View.GONE);
                    // The success payload is a two-element array, DocumentInfo first and the
                    // reading Bookmark second.
                    DocumentInfo info = (DocumentInfo) result.getData()[0];
                    Bookmark bookmark = (Bookmark) result.getData()[1];
                    ReaderState state = viewModel.getState();
                    CBook book = state.getBook();
                    state.setDocumentInfo(info);
                    state.setReadingBookmark(bookmark);
                    titleView.setText(book.getTitle());
                    // The bottom bar shows 0 of 0 until page counts are loaded, when buildAllPages
                    // sets the real position and total.
                    bottomBar.setPosition(0, 0);
                    bottomBar.refreshSettings();
                    refreshVisiblePages();
                    naviView.getCatalogView().refresh();
                    // Settings changed while the document was opening were only stored as pending;
                    // they are applied now, otherwise the placeholder list is built around the
                    // reading bookmark.
                    if (viewModel.getState().hasPendingSettings()) {
                        applySettings();
                    } else {
                        rebuildPages();
                    }

                    // Sync of notes and bookmarks is requested before marks are loaded from the
                    // local store; the sync observers upload or download through the sync
                    // managers.
                    if (SyncUtil.isSyncEnabled()) {
                        viewModel.syncNotes();
                        viewModel.syncBookmarks();
                    }
                    viewModel.loadPageMarks();
                    viewModel.loadBookMarks();

                    // The page-count event can arrive before the open completes; onDocumentEvent
                    // then only sets pageCountPending, and this replays the page count load once.
                    if (state.isPageCountPending()) {
                        state.setPageCountPending(false);
                        loadPageCount();
                    }
                } else if (result.isError()) {
                    // openFinished is set on failure too, so back press and onNewIntent act at
                    // once instead of waiting for the open.
                    liveData.removeObserver(this);
                    state.setOpenFinished(true);
                    Log.i(LOG_TAG, "open document failed, message : " + result.getMessage());
                    loadingView.setVisibility(View.GONE);
                    messageView.setText(result.getMessage());
                    messageView.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    /**
     * Also shown when the adapter is null, so the cover stays up until pages exist.
     */
    private void updateEmptyCover() {
        if (pageAdapter == null || pageAdapter.getItemCount() == 0) {
            emptyCover.setVisibility(View.VISIBLE);
        } else {
            emptyCover.setVisibility(View.GONE);
        }
    }

    /**
     * Full refresh of the page list, deferred to the next main-loop turn when called during a
     * layout pass.
     */
    private void notifyPagesChanged() {
        if (documentPager.isComputingLayout()) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    pageAdapter.notifyDataSetChanged();
                }
            });
        } else {
            pageAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Out-of-range positions do not scroll, and the current position stays as it is.
     */
    private void scrollToPage(final int position, boolean smooth) {
        // The bound is checked against the current item count, so nextPage on the last page asks
        // for count and nothing happens.
        if (position >= 0 && position < pageAdapter.getItemCount()) {
            if (smooth) {
                documentPager.smoothScrollToPosition(position);
            } else {
                documentPager.scrollToPosition(position);
            }

            // Scrolling and position tracking are separate: the position and current page update
            // only after the delay in updateCurrentPosition.
            updateCurrentPosition(position);
        }
    }

    /**
     * Runs 150 ms later on activityHandler, then records the position and its page and shows
     * whether that page carries a bookmark. Calls in quick succession each post their own update,
     * so the last one posted determines the final values.
     */
    private void updateCurrentPosition(final int position) {
        activityHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                currentPosition = position;
                currentPage = pageAdapter.getItem(currentPosition).getData();

                BookMarks bookMarks = BookmarkMatcher.getInstance().findBookMarks(currentPage, naviView.getBookmarkView().getMarkList());
                showBookMarks(bookMarks);
            }
        }, 150);
    }

    /**
     * One popup toggles the bookmark of the current page: if BookmarkMatcher finds a saved
     * bookmark for currentPage the action deletes it, otherwise it adds one.
     */
    private void showBookmarkPopup() {
        final BookmarkMatcher matcher = BookmarkMatcher.getInstance();
        View popupView = LayoutInflater.from(this).inflate(R.layout.lib_reader_epub_bookmark_popupwindow, null);
        final PopupWindow popupWindow = new PopupWindow(popupView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // The background drawable together with setOutsideTouchable lets a tap outside the popup
        // dismiss it, while setFocusable(false) keeps the reading screen responsive.
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        popupWindow.setOutsideTouchable(true);
        popupWindow.setFocusable(false);
        TextView markTv = popupView.findViewById(R.id.markTv);
        final BookMarks existing = matcher.findBookMarks(currentPage, naviView.getBookmarkView().getMarkList());
        if (existing != null) {
            // The found bookmark gets the current book id before it is written back, so the delete
            // record always carries it.
            existing.setBookId(viewModel.getState().getBook().getId());
            markTv.setText(getResources().getString(R.string.lib_reader_menu_del_bookmark));
        } else {
            markTv.setText(getResources().getString(R.string.lib_reader_menu_add_bookmark));
        }
        markTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (existing != null) {
                    // Deletion only marks the row with the DELETE operation through
                    // updateBookMarks; the marked record is then uploaded when SyncUtil allows
                    // syncing.
                    existing.setOperation(BookMarks.OPERATION.DELETE.ordinal());
                    MarkDao.getInstance(EpubActivity.this).updateBookMarks(existing);
                    ToastUtil.show(EpubActivity.this,
                            getResources().getString(R.string.lib_reader_delete_success));

                    if (SyncUtil.canSync(viewModel)) {
                        BookmarkSyncManager.getInstance(EpubActivity.this).uploadBookmark(existing, activityHandler);
                    }
                } else {
                    // Adding needs the native bookmark of the current page; without it the click
                    // returns early and the popup stays open.
                    if (currentPage == null || currentPage.getPageInfo() == null
                            || currentPage.getPageInfo().bookmark == null) {
                        return;
                    }
                    // The new bookmark takes file id, content id and offset from the page's native
                    // bookmark, plus a random uuid, the user puid, the creation time and a text
                    // excerpt of the page.
                    BookMarks bookmark = new BookMarks();
                    bookmark.setUuid(UuidUtil.randomUuid());
                    bookmark.setFileId(currentPage.getPageInfo().bookmark.fileId);
                    bookmark.setBookId(viewModel.getState().getBook().getId());
                    bookmark.setContent(matcher.getPageContent(currentPage));
                    bookmark.setContentId(currentPage.getPageInfo().bookmark.contentId);
                    bookmark.setUserId(CReader.get().getUserPuid());
                    bookmark.setCreateTime(System.currentTimeMillis());
                    bookmark.setOffset(currentPage.getPageInfo().bookmark.offset);
                    MarkDao.getInstance(EpubActivity.this).saveBookMarks(bookmark);
                    ToastUtil.show(EpubActivity.this,
                            getResources().getString(R.string.lib_reader_add_success));

                    if (SyncUtil.canSync(viewModel)) {
                        BookmarkSyncManager.getInstance(EpubActivity.this).uploadBookmark(bookmark, activityHandler);
                    }
                }
                // Reloading bookmarks feeds bookmarkObserver, which updates the navigation list,
                // the adapter and the pull-down header.
                viewModel.loadBookMarks();
                popupWindow.dismiss();
            }
        });
        // Anchored to the top-right corner of the window, 70 dp below the top edge.
        popupWindow.showAtLocation(menuButton, Gravity.RIGHT | Gravity.TOP, 0,
                ScreenUtil.dp2px(EpubActivity.this, 70));
    }

    /**
     * With no pending settings, a pending copy is created only when either font differs from the
     * applied settings; with a pending copy, its fonts are overwritten and applySettings runs
     * again even when nothing changed. Before the open finishes the change is only stored, and
     * openDocument applies it.
     */
    public void setFont(String fontId_ZH, String fontId_EN) {
        ReaderState state = viewModel.getState();
        ReaderSettings old = state.getSettings();
        ReaderSettings current = state.getPendingSettings();
        if (current == null) {
            if (!StringUtil.isEqual(old.getFontIdZh(), fontId_ZH) || !StringUtil.isEqual(old.getFontIdEn(), fontId_EN)) {
                ReaderSettings settings = old.copy();
                settings.setFontIdZh(fontId_ZH);
                settings.setFontIdEn(fontId_EN);
                state.setPendingSettings(settings);
                if (state.isOpenFinished()) {
                    applySettings();
                }
            }
        } else {
            if (!StringUtil.isEqual(current.getFontIdZh(), fontId_ZH) || !StringUtil.isEqual(current.getFontIdEn(), fontId_EN)) {
                current.setFontIdZh(fontId_ZH);
                current.setFontIdEn(fontId_EN);
            }
            if (state.isOpenFinished()) {
                applySettings();
            }
        }
    }

    /**
     * The object id is passed through as the "font_object_id" extra; the chosen font comes back in
     * onActivityResult.
     */
    private void openFontSetting(String objectId) {
        Intent intent = new Intent(this, FontSettingActivity.class);
        intent.putExtra("font_object_id", objectId);
        startActivityForResult(intent, FONT_REQUEST_CODE);
    }

    /**
     * Commits the pending settings. It runs only with no view-model task running and no update in
     * flight, and it re-invokes itself from the update result until the pending copy equals the
     * settings just applied.
     */
    private void applySettings() {
        final ReaderState state = viewModel.getState();
        if (!state.hasPendingSettings()) {
            return;
        } else {
            Log.i(LOG_TAG, "notify settings changed");
            // The drawer is closed on every call, even when the update is postponed.
            closeDrawer();
            // With tasks still running it returns; viewModelCallback.onIdle and the page, file and
            // page-count handlers call it again later.
            if (viewModel.getRunningTaskCount() == 0) {
                Log.i(LOG_TAG, "notify settings changed execute");
                // settingsPending blocks a second update while one is in flight; the completion
                // handler clears it on success or error.
                if (settingsPending) {
                    return;
                }
                settingsPending = true;

                final ReaderSettings old = state.getSettings();
                final ReaderSettings current = state.getPendingSettings();
                // The applied settings become a copy of the pending ones right away, while the
                // pending copy itself stays set until the result confirms it was applied.
                state.setSettings(current.copy());
                // A layout change discards pagination entirely; otherwise only the rendered
                // bitmaps are thrown away and pages are redrawn.
                boolean layoutChanged = ReaderSettings.isLayoutChanged(old, current);
                if (layoutChanged) {
                    // The pagination is no longer valid, start over with an empty page list
                    state.setPageCountLoaded(false);
                    state.setPageCountLoading(false);
                    state.setDocumentEvent(DocumentEvent.createDefault());
                    state.getDocumentInfo().clear();
                    Bookmark bookmark = state.getReadingBookmark();
                    if (bookmark != null) {
                        // Page numbers depend on the layout, so the reading bookmark's number is
                        // reset to 0, which goToBookmark and rebuildPages treat as not yet known.
                        bookmark.pageNumber = 0;
                    }
                    currentPage = null;
                    currentCatalog = null;
                    currentBookmark = null;
                    // currentPage and the navigation targets are dropped because they refer to
                    // pages of the old layout.
                    state.clearCache();
                    bottomBar.reset();

                    // During a layout pass the empty list is set later with a full notify;
                    // otherwise the old count is removed as a range, for example
                    // notifyItemRangeRemoved(0, 120) for 120 pages.
                    if (documentPager.isComputingLayout()) {
                        uiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                pageAdapter.setPages(new ArrayList<Result<EpubPage>>());
                                pageAdapter.notifyDataSetChanged();
                            }
                        });
                    } else {
                        int count = pageAdapter.getItemCount();
                        pageAdapter.setPages(new ArrayList<Result<EpubPage>>());
                        pageAdapter.notifyItemRangeRemoved(0, count);
                    }
                    updateEmptyCover();
                } else {
                    // Every page loses its bitmap and the bitmap is recycled, so each page must be
                    // loaded again after notifyPagesChanged rebinds it.
                    for (int i = 0; i < pageAdapter.getItemCount(); i++) {
                        EpubPage page = pageAdapter.getItem(i).getData();
                        Bitmap bitmap = page.getBitmap();
                        page.setBitmap(null);
                        if (bitmap != null && !bitmap.isRecycled()) {
                            bitmap.recycle();
                        }
                    }
                    notifyPagesChanged();
                }

                // Snapshots are passed so later edits to the pending copy do not change what the
                // view model is applying.
                final MediatorLiveData<Result<Object[]>> liveData = viewModel.updateSettings(old.copy(), current.copy());
                liveData.observe(this, new Observer<Result<Object[]>>() {
                    @Override
                    public void onChanged(@Nullable Result<Object[]> result) {
                        onResult(result);
                    }

                    public void onResult(@Nullable Result<Object[]> result) {
                        if (result.isSuccess()) {
                            Log.i(LOG_TAG, "update settings complete");
                            settingsPending = false;
                            liveData.removeObserver(this);
                            ReaderState state = viewModel.getState();
                            // The result array holds old settings, applied settings, an optional
                            // FilePages and an optional Bookmark, in that order.
                            ReaderSettings old = (ReaderSettings) result.getData()[0];
                            ReaderSettings current = (ReaderSettings) result.getData()[1];

                            FilePages filePages = (FilePages) result.getData()[2];
                            Bookmark bookmark = (Bookmark) result.getData()[3];

                            updateHeaderStyle(state.getSettings().getStyle());

                            DocumentInfo info = state.getDocumentInfo();
                            // The returned FilePages replaces the entry at its file id only when
                            // that index exists, for example file id 3 needs at least 4 files.
                            if (filePages != null && info != null && info.getFiles() != null && info.getFiles().size() > filePages.getFileId()) {
                                state.getDocumentInfo().getFiles().set(filePages.getFileId(), filePages);
                            }

                            if (bookmark != null) {
                                viewModel.updateReadingPosition(bookmark);
                            }

                            ReaderSettings latest = state.getPendingSettings();
                            // When the pending copy still equals what was applied, the update is
                            // final: pending is cleared, listeners are notified and settings are
                            // saved; otherwise more changes arrived meanwhile and applySettings
                            // runs again.
                            if (current.equals(latest)) {
                                state.setPendingSettings(null);
                                notifySettingsChanged(latest);
                                viewModel.saveSettings();

                                // After a layout change pages are counted again; with unchanged
                                // layout and known counts the pages are only refreshed; without
                                // counts but with a completed document event counting starts; in
                                // any other case the next document event does it.
                                if (ReaderSettings.isLayoutChanged(old, current)) {
                                    Log.i(LOG_TAG, "update settings success 1");
                                    loadPageCount();
                                } else if (state.isPageCountLoaded()) {
                                    Log.i(LOG_TAG, "update settings success 2");
                                    notifyPagesChanged();
                                } else if (viewModel.getState().getDocumentEvent().isCompleted()) {
                                    Log.i(LOG_TAG, "update settings success 3");
                                    loadPageCount();
                                }
                            } else {
                                Log.i(LOG_TAG, "update settings continue");
                                applySettings();
                            }
                        } else if (result.isError()) {
                            Log.i(LOG_TAG, "update settings failed");
                            // On error the pending copy stays set, so the next applySettings call,
                            // for example from onIdle, retries the update.
                            settingsPending = false;
                            liveData.removeObserver(this);
                        }
                    }
                });
            }
        }
    }

    /**
     * Page counting for one file is skipped while settings are pending; a null LiveData from the
     * view model means no task was started and nothing is observed.
     */
    private void loadFilePages(FilePages filePages) {
        if (!viewModel.getState().hasPendingSettings()) {
            final MediatorLiveData<Result<FilePages>> liveData = viewModel.loadFilePages(filePages);
            if (liveData != null) {
                liveData.observe(this, new Observer<Result<FilePages>>() {
                    @Override
                    public void onChanged(@Nullable Result<FilePages> result) {
                        onResult(result);
                    }

                    public void onResult(@Nullable Result<FilePages> result) {
                        FilePages fp = result.getData();
                        if (result.isSuccess()) {
                            liveData.removeObserver(this);
                            Log.i(LOG_TAG, "load page count by file success, file id = " + fp.getFileId() + " page count = " + fp.getPageCount());
                            onFilePagesLoaded(result);
                        } else if (result.isError()) {
                            liveData.removeObserver(this);
                            Log.i(LOG_TAG, "load page count by file failed, file id = " + fp.getFileId());
                            onFilePagesFailed(result);
                        }
                    }
                });
            }
        }
    }

    /**
     * Defers the failure handling past an active layout pass, since it ends in notifyItemChanged.
     */
    private void onFilePagesFailed(final Result<FilePages> result) {
        if (documentPager.isComputingLayout()) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    handleFilePagesFailed(result);
                }
            });
        } else {
            handleFilePagesFailed(result);
        }
    }

    /**
     * The file task is finished first; if the document event is complete a full page count is
     * started, and the first FILE placeholder of that file is turned into an error item.
     */
    private void handleFilePagesFailed(Result<FilePages> result) {
        FilePages fp = result.getData();
        viewModel.finishFileTask(fp.getFileId());
        if (viewModel.getState().getDocumentEvent().isCompleted()) {
            loadPageCount();
        }
        for (int i = 0; i < pageAdapter.getItemCount(); i++) {
            EpubPage page = pageAdapter.getItem(i).getData();
            if (page.getPageType() == EpubPage.PageType.FILE && page.getFilePages().getFileId() == fp.getFileId()) {
                Result<EpubPage> r = Result.error(result.getMessage(), page);
                pageAdapter.setItem(i, r);
                pageAdapter.notifyItemChanged(i);
                break;
            }
        }
    }

    /**
     * Defers success handling while the pager's layout is frozen, because it ends in a full
     * adapter rebuild.
     */
    private void onFilePagesLoaded(final Result<FilePages> result) {
        if (documentPager.isLayoutFrozen()) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    handleFilePagesLoaded(result);
                }
            });
        } else {
            handleFilePagesLoaded(result);
        }
    }

    /**
     * The file's page count is recorded in the document info; with all counts known the flat list
     * is rebuilt, otherwise the partial list is rebuilt so this file's real pages replace its
     * placeholder.
     */
    private void handleFilePagesLoaded(Result<FilePages> result) {
        FilePages fp = result.getData();
        viewModel.finishFileTask(fp.getFileId());
        if (viewModel.getState().getDocumentEvent().isCompleted()) {
            loadPageCount();
        }

        ReaderState state = viewModel.getState();
        state.getDocumentInfo().setPageCount(fp.getFileId(), fp.getPageCount());

        if (viewModel.getState().isPageCountLoaded()) {
            buildAllPages();
        } else {
            rebuildPages();
        }
    }

    /**
     * Rendering is skipped while settings are pending; each success triggers loadVisiblePages so
     * the neighbouring pages are loaded one after another.
     */
    private void loadPage(EpubPage page) {
        if (!viewModel.getState().hasPendingSettings()) {
            final MediatorLiveData<Result<EpubPage>> liveData = viewModel.loadPage(page);
            if (liveData != null) {
                liveData.observe(this, new Observer<Result<EpubPage>>() {
                    @Override
                    public void onChanged(@Nullable Result<EpubPage> result) {
                        onResult(result);
                    }

                    public void onResult(@Nullable Result<EpubPage> result) {
                        EpubPage p = result.getData();
                        if (result.isSuccess()) {
                            liveData.removeObserver(this);
                            Log.i(LOG_TAG, String.format("load page success, file id = %d page number = %d",
                                    p.getFilePages().getFileId(), p.getPageNumber()));
                            onPageLoaded(result);
                            loadVisiblePages();
                        } else if (result.isError()) {
                            liveData.removeObserver(this);
                            Log.i(LOG_TAG, String.format("load page failed, file id = %d page number = %d",
                                    p.getFilePages().getFileId(), p.getPageNumber()));
                            onPageFailed(result);
                        }
                    }
                });
            }
        }
    }

    /**
     * Deferred past an active layout pass, since the handler calls notifyItemChanged.
     */
    private void onPageFailed(final Result<EpubPage> result) {
        if (documentPager.isComputingLayout()) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    handlePageFailed(result);
                }
            });
        } else {
            handlePageFailed(result);
        }
    }

    /**
     * The page task is always finished; pending settings take precedence, otherwise the first
     * adapter item with the same file id and page number becomes an error result.
     */
    private void handlePageFailed(Result<EpubPage> result) {
        EpubPage p = result.getData();
        viewModel.finishPageTask(new PageKey(p.getFilePages().getFileId(), p.getPageNumber()));
        if (viewModel.getState().hasPendingSettings()) {
            applySettings();
        } else {
            for (int i = 0; i < pageAdapter.getItemCount(); i++) {
                EpubPage page = pageAdapter.getItem(i).getData();
                if (page.getFilePages().getFileId() == p.getFilePages().getFileId() &&
                        page.getPageNumber() == p.getPageNumber()) {
                    Result<EpubPage> r = Result.error(result.getMessage(), page);
                    pageAdapter.setItem(i, r);
                    pageAdapter.notifyItemChanged(i);
                    break;
                }
            }
        }
    }

    private void onPageLoaded(final Result<EpubPage> result) {
        if (documentPager.isComputingLayout()) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    handlePageLoaded(result);
                }
            });
        } else {
            handlePageLoaded(result);
        }
    }

    /**
     * Finishes the page task and, when the loaded page is the current page, saves its native
     * bookmark as the reading position.
     */
    private void handlePageLoaded(Result<EpubPage> result) {
        EpubPage p = result.getData();
        viewModel.finishPageTask(new PageKey(p.getFilePages().getFileId(), p.getPageNumber()));

        ReaderState state = viewModel.getState();
        if (currentPage != null && currentPage.getFilePages().getFileId() == p.getFilePages().getFileId()
                && currentPage.getPageNumber() == p.getPageNumber()) {
            if (p.getPageInfo().bookmark != null) {
                viewModel.updateReadingPosition(p.getPageInfo().bookmark);
            }
        }

        // With pending settings the bitmap is not placed, because applySettings is about to drop
        // or recycle all bitmaps.
        if (state.hasPendingSettings()) {
            applySettings();
        } else {
            for (int i = 0; i < pageAdapter.getItemCount(); i++) {
                EpubPage page = pageAdapter.getItem(i).getData();
                // The adapter holds its own page objects, so info and bitmap are copied into the
                // matching one before notifyItemChanged refreshes that position.
                if (page.getFilePages().getFileId() == p.getFilePages().getFileId() && page.getPageNumber() == p.getPageNumber()) {
                    page.setPageInfo(p.getPageInfo());
                    page.setBitmap(p.getBitmap());
                    Result<EpubPage> r = Result.success(page);
                    pageAdapter.setItem(i, r);
                    pageAdapter.notifyItemChanged(i);
                    break;
                }
            }
        }
    }

    /**
     * Posted so it reads positions after the current layout; it checks the first visible page,
     * then the next, then the previous, and stops at the first that needs loading. With first
     * visible 10 it checks 10, 11 and 9.
     */
    private void loadVisiblePages() {
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                LinearLayoutManager layoutManager = (LinearLayoutManager) documentPager.getLayoutManager();
                int position = layoutManager.findFirstVisibleItemPosition();
                if (position != -1 && position < pageAdapter.getItemCount()) {
                    Result<EpubPage> result = pageAdapter.getItem(position);
                    EpubPage p = result.getData();
                    if (loadPageIfNeeded(p)) {
                        return;
                    }
                    position++;
                    if (position < pageAdapter.getItemCount()) {
                        result = pageAdapter.getItem(position);
                        p = result.getData();
                        if (loadPageIfNeeded(p)) {
                            return;
                        }
                    }
                    // position was advanced by one, so subtracting two gives the page before the
                    // first visible one.
                    position -= 2;
                    if (position >= 0 && position < pageAdapter.getItemCount()) {
                        result = pageAdapter.getItem(position);
                        p = result.getData();
                        loadPageIfNeeded(p);
                    }
                }
            }
        });
    }

    /**
     * Returns true when a load was requested: a FILE placeholder asks for the file's page count,
     * and a page without a live bitmap is rendered; a page with a live bitmap returns false.
     */
    private boolean loadPageIfNeeded(EpubPage p) {
        if (p.getPageType() == EpubPage.PageType.FILE) {
            loadFilePages(p.getFilePages());
            return true;
        } else if (p.getBitmap() == null || p.getBitmap().isRecycled()) {
            loadPage(p);
            return true;
        } else {
            return false;
        }
    }

    private void postRebuildPages() {
        if (documentPager.isComputingLayout()) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    rebuildPages();
                }
            });
        } else {
            rebuildPages();
        }
    }

    /**
     * Builds the partial page list used before all page counts are known: the current file plus
     * neighbouring files until a file not yet counted, then scrolls to the current page without
     * animation.
     */
    private void rebuildPages() {
        // Any exception is only printed; when it is thrown before setPages the previous list stays
        // displayed.
        try {
            List<Result<EpubPage>> pages = new ArrayList<>();
            ReaderState state = viewModel.getState();
            DocumentInfo info = state.getDocumentInfo();
            Bookmark bookmark = null;

            // The navigation target wins when its page number is known, its file's first entry is
            // a real page rather than a placeholder, and the number lies within that file's pages;
            // using it clears both targets.
            if (currentBookmark != null && currentBookmark.pageNumber > 0 &&
                    info.getFiles().get(currentBookmark.fileId).getPages().get(0).getPageType() == EpubPage.PageType.PAGE &&
                    currentBookmark.pageNumber <= info.getFiles().get(currentBookmark.fileId).getPages().size()) {
                bookmark = currentBookmark;
                currentCatalog = null;
                currentBookmark = null;
            }
            if (bookmark == null) {
                bookmark = state.getReadingBookmark();
            }

            EpubPage current = null;
            int position = -1;
            // The current page is first looked up among the adapter's real pages by file id and
            // page number.
            for (int i = 0; i < pageAdapter.getItemCount(); i++) {
                EpubPage page = pageAdapter.getItem(i).getData();
                if (page.getFilePages().getFileId() == bookmark.fileId && page.getPageType() == EpubPage.PageType.PAGE
                        && page.getPageNumber() == bookmark.pageNumber) {
                    current = page;
                    position = i;
                    break;
                }
            }

            if (!info.getFiles().isEmpty()) {
                if (current == null) {
                    // Not in the adapter, so the page is taken from the document info by index,
                    // page number 1 being index 0.
                    current = info.getFiles().get(bookmark.fileId).getPages().get(bookmark.pageNumber - 1);
                } else {
                    List<FilePages> files = info.getFiles();
                    FilePages filePages = files.get(current.getFilePages().getFileId());
                    List<EpubPage> list = filePages.getPages();
                    if (current.getPageType() == EpubPage.PageType.FILE) {
                        EpubPage next = null;
                        if ((position + 1) < pageAdapter.getItemCount()) {
                            next = pageAdapter.getItem(position + 1).getData();
                        }
                        if (next == null || next.getPageType() != EpubPage.PageType.PAGE) {
                            current = list.get(0);
                        } else {
                            current = list.get(list.size() - 1);
                        }
                    } else {
                        boolean exists = false;
                        // The file's entries may have changed since the adapter was built: if the
                        // file is now a placeholder the placeholder becomes current, otherwise the
                        // page with the same number, or the first page when none matches.
                        if (list.get(0).getPageType() == EpubPage.PageType.FILE) {
                            current = list.get(0);
                        } else {
                            for (EpubPage page : list) {
                                if (page.getPageNumber() == current.getPageNumber()) {
                                    current = page;
                                    exists = true;
                                    break;
                                }
                            }
                            if (!exists) {
                                current = list.get(0);
                            }
                        }
                    }
                }
            }

            int currentPosition = 0;
            if (current != null) {
                // Prepend previous files until one whose pages are not yet counted
                List<Result<EpubPage>> list = new ArrayList<>();
                // For a real current page, previous files are prepended whole until the one just
                // added starts with a FILE placeholder or file 0 is reached. With current in file
                // 3, counted file 2 and placeholder file 1, the list begins with file 1's
                // placeholder, then file 2's pages.
                if (current.getPageType() != EpubPage.PageType.FILE) {
                    EpubPage last = current;
                    do {
                        if ((last.getFilePages().getFileId() - 1) >= 0) {
                            list.clear();
                            List<EpubPage> previousPages = info.getFiles().get(last.getFilePages().getFileId() - 1).getPages();
                            for (EpubPage page : previousPages) {
                                list.add(Result.loading(page));
                            }
                            pages.addAll(0, list);

                            // The last entry of the prepended file becomes the starting point for
                            // the next step back.
                            last = previousPages.get(previousPages.size() - 1);
                        } else {
                            last = null;
                        }
                    } while (last != null && !pages.isEmpty() && pages.get(0).getData().getPageType() != EpubPage.PageType.FILE);
                } else {
                    EpubPage last = current;
                    while (last != null && last.getPageType() != EpubPage.PageType.FILE) {
                        list.clear();
                        if ((last.getFilePages().getFileId() - 1) >= 0) {
                            List<EpubPage> previousPages = info.getFiles().get(last.getFilePages().getFileId() - 1).getPages();
                            for (EpubPage page : previousPages) {
                                list.add(Result.loading(page));
                            }
                            pages.addAll(0, list);

                            last = previousPages.get(previousPages.size() - 1);
                        } else {
                            last = null;
                        }
                    }
                }

                // The current file's own entries follow the prepended ones.
                for (EpubPage page : current.getFilePages().getPages()) {
                    pages.add(Result.loading(page));
                }

                // The position counts from the end of the list built so far: with 8 prepended
                // entries and a current file of 10 pages on page 4, the size is 18 and the
                // position is 18 - (10 - 4) - 1 = 11, which is 8 + 4 - 1.
                if (pages.size() <= 1) {
                    currentPosition = 0;
                } else if (current.getPageType() == EpubPage.PageType.FILE) {
                    currentPosition = pages.size() - 1;
                } else {
                    currentPosition = pages.size() - (current.getFilePages().getPageCount() - current.getPageNumber()) - 1;
                }

                // Append following files until one whose pages are not yet counted
                if (current.getPageType() != EpubPage.PageType.FILE) {
                    // Mirrors the prepend step on the right: whole following files are appended
                    // while the last added entry is a real page, so it ends after a placeholder or
                    // at the last file.
                    EpubPage last = current;
                    do {
                        if ((last.getFilePages().getFileId() + 1) < info.getFiles().size()) {
                            List<EpubPage> nextPages = info.getFiles().get(last.getFilePages().getFileId() + 1).getPages();
                            for (EpubPage page : nextPages) {
                                pages.add(Result.loading(page));
                            }
                            last = nextPages.get(nextPages.size() - 1);
                        } else {
                            last = null;
                        }
                    } while (last != null && !pages.isEmpty() && pages.get(pages.size() - 1).getData().getPageType() != EpubPage.PageType.FILE);
                } else {
                    EpubPage last = current;
                    while (last != null && last.getPageType() != EpubPage.PageType.FILE) {
                        if ((last.getFilePages().getFileId() + 1) < info.getFiles().size()) {
                            List<EpubPage> nextPages = info.getFiles().get(last.getFilePages().getFileId() + 1).getPages();
                            for (EpubPage page : nextPages) {
                                pages.add(Result.loading(page));
                            }
                            last = nextPages.get(nextPages.size() - 1);
                        } else {
                            last = null;
                        }
                    }
                }
            }

            // The whole list is replaced and notified at once; the earlier bitmaps stay with the
            // page objects that are reused.
            pageAdapter.setPages(pages);
            pageAdapter.notifyDataSetChanged();
            // An out-of-range position falls back to 0; a non-zero bad position in a non-empty
            // list is also logged and shown as a long toast with the file id, page number and
            // counts.
            if (currentPosition < 0 || currentPosition >= pageAdapter.getItemCount()) {
                if (currentPosition != 0 && pageAdapter.getItemCount() != 0) {
                    String message = "position error : 1 current page : file id = " + current.getFilePages().getFileId()
                            + " page number = "
                            + current.getPageNumber() + " position = " + currentPosition + " adapter count = "
                            + pages.size();
                    Log.e(LOG_TAG, message);
                    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                }
                currentPosition = 0;
            }
            if (pageAdapter.getItemCount() > 0) {
                // scrollToPosition is used directly, so currentPosition is not updated here;
                // onScrolled refreshes currentPage after the scroll.
                documentPager.scrollToPosition(currentPosition);
            }
            updateEmptyCover();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Resizes are ignored until the document is open, because onPreferenceLoaded reads the size
     * itself; afterwards a new width or height goes into the pending settings and is applied.
     */
    private DocumentPager.SizeChangedListener sizeChangedListener = new DocumentPager.SizeChangedListener() {
        @Override
        public void onSizeChanged(View view) {
            if (view == documentPager) {
                int width = view.getWidth();
                int height = view.getHeight();

                Log.i(LOG_TAG, String.format("onSizeChanged : width  %d height = %d", width, height));

                if (viewModel.getState().isOpenFinished()) {
                    ReaderState state = viewModel.getState();
                    ReaderSettings old = state.getSettings();
                    ReaderSettings current = state.getPendingSettings();
                    if (current == null) {
                        if (old.getWidth() != width || old.getHeight() != height) {
                            ReaderSettings latest = old.copy();
                            latest.setWidth(width);
                            latest.setHeight(height);
                            state.setPendingSettings(latest);

                            applySettings();
                        }
                    } else {
                        // With a pending copy the size is written into it and applySettings runs
                        // even when the size is unchanged, which also retries an earlier postponed
                        // update.
                        if (current.getWidth() != width || current.getHeight() != height) {
                            current.setWidth(width);
                            current.setHeight(height);
                        }
                        applySettings();
                    }
                }
            }
        }
    };

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The back arrow behaves like the back key, the menu button opens the bookmark popup,
            // and the empty cover toggles the bars.
            int id = v.getId();
            if (id == R.id.ib_left) {
                onBackPressed();
            } else if (id == R.id.ib_right) {
                showBookmarkPopup();
            } else if (id == R.id.empty_cover) {
                toolbarHelper.toggle();
            }
        }
    };

    /**
     * Holds the activity weakly, so queued or delayed messages do not keep a finished activity
     * reachable; messages after it is collected are dropped.
     */
    private static class ActivityHandler extends Handler {

        private WeakReference<EpubActivity> activityRef;

        ActivityHandler(EpubActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            EpubActivity activity = activityRef.get();
            if (activity != null) {
                // Sync results carry the mark as obj: with arg1 0 the mark is written back with
                // the MODIFY operation, with arg1 3 the marks are reloaded; other arg1 values are
                // ignored.
                if (msg.obj instanceof PageMark) {
                    if (msg.arg1 == 0) {
                        PageMark mark = (PageMark) msg.obj;
                        mark.setOperation(PageMark.OPERATION.MODIFY.ordinal());
                        MarkDao.getInstance(activity).updatePageMark(mark);
                    } else if (msg.arg1 == 3) {
                        activity.viewModel.loadPageMarks();
                    }
                } else if (msg.obj instanceof BookMarks) {
                    if (msg.arg1 == 0) {
                        BookMarks bookmark = (BookMarks) msg.obj;
                        bookmark.setOperation(BookMarks.OPERATION.MODIFY.ordinal());
                        MarkDao.getInstance(activity).updateBookMarks(bookmark);
                    } else if (msg.arg1 == 3) {
                        activity.viewModel.loadBookMarks();
                    }
                }
            }
        }
    }

    /**
     * Turns each forwarded native message into a DocumentEvent from what and obj, read as a
     * String; messages arriving while the activity is finishing are dropped.
     */
    static class MessageHandler extends Handler {
        WeakReference<EpubActivity> activityRef;

        MessageHandler(EpubActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            EpubActivity activity = activityRef.get();
            if (activity != null && !activity.isFinishing()) {
                DocumentEvent event = new DocumentEvent(msg.what, (String) msg.obj);
                activity.onDocumentEvent(event);
            }
        }
    }

    /**
     * Dragging or settling hides the bars and drops any navigation target; if the pull-down mark
     * icon is shown, the header is reset and the adapter is told to show page bookmarks again.
     */
    private RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);
            Log.i(LOG_TAG, "onScrollStateChanged : position = " + currentPosition);

            if (newState == RecyclerView.SCROLL_STATE_DRAGGING || newState == RecyclerView.SCROLL_STATE_IDLE) {
                toolbarHelper.hide();
                currentCatalog = null;
                currentBookmark = null;
                if (markIconView.getVisibility() == View.VISIBLE) {
                    pullDownBookMarksView.reset();
                    markIconView.setVisibility(View.INVISIBLE);
                    pageAdapter.setBookmarkState(true);
                    pageAdapter.notifyDataSetChanged();

                }
            }
        }

        // Tracks the first visible page on every scroll step: the bottom bar position and
        // currentPage follow it, and its native bookmark becomes the reading position only when it
        // has a positive page number.
        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
            LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
            int position = layoutManager.findFirstVisibleItemPosition();
            if (position == RecyclerView.NO_POSITION || position >= pageAdapter.getItemCount()) {
                return;
            }
            Log.i(LOG_TAG, "onScrolled : position = " + position);
            bottomBar.setPagePosition(position);
            currentPage = pageAdapter.getItem(position).getData();
            PageInfo pageInfo = currentPage.getPageInfo();
            if (pageInfo != null && pageInfo.bookmark != null && pageInfo.bookmark.pageNumber > 0) {
                viewModel.updateReadingPosition(currentPage.getPageInfo().bookmark);
            }
        }
    };

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        LinearLayoutManager layoutManager = null;
        if (documentPager != null) {
            layoutManager = (LinearLayoutManager) documentPager.getLayoutManager();
        }
        // Portrait pages scroll horizontally and landscape pages vertically; other orientations
        // leave the layout manager as it is.
        if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            if (layoutManager != null) {
                layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
            }
        } else if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            if (layoutManager != null) {
                layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
            }
        }
    }

    /**
     * Once the document is open, a new intent restarts the screen with a clone of that intent;
     * while opening, the new intent is ignored.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (viewModel.getState().isOpenFinished()) {
            finish();
            startActivity((Intent) intent.clone());
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        updateWindowStyle();
    }

    /**
     * While the document is still opening, finishing is postponed by one second, and skipped if
     * the activity is already finishing then.
     */
    @Override
    public void onBackPressed() {
        if (viewModel.getState().isOpenFinished()) {
            setResult(RESULT_CANCELED);
            finish();
        } else {
            uiHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!isFinishing()) {
                        setResult(RESULT_CANCELED);
                        finish();
                    }
                }
            }, 1000);
        }
    }

    /**
     * Every exit path goes through here: queued work and settings listeners are dropped and the
     * native document is closed before the activity finishes.
     */
    @Override
    public void finish() {
        Log.i(LOG_TAG, "finish");
        uiHandler.removeCallbacksAndMessages(null);
        settingsListeners.clear();
        closeDocument();
        super.finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only RESULT_OK results are handled; share results are ignored.
        if (resultCode == RESULT_OK) {
            if (requestCode == CReader.TAKE_NOTE_REQUEST_CODE && data != null) {
                String noteId = data.getStringExtra(CReader.ARGS_NOTE_ID);
                // A new note returns its id and page mark: the mark gets the note id, the note
                // screen is opened, and the mark is stored with the DEFAULT operation, reloaded
                // and uploaded when syncing is allowed.
                PageMark mark = data.getParcelableExtra(CReader.ARGS_PAGE_MARK);
                CBook cBook = data.getParcelableExtra(CReader.ARGS_CBOOK);
                if (mark != null) {
                    mark.setNoteId(noteId);
                    CReader.get().openNote(this, cBook, mark, CReader.OPEN_NOTE_CODE);

                    mark.setCreateTime(System.currentTimeMillis());
                    mark.setOperation(PageMark.OPERATION.DEFAULT.ordinal());
                    MarkDao.getInstance(this).insertPageMark(mark);
                    viewModel.loadPageMarks();

                    if (SyncUtil.canSync(viewModel)) {
                        NoteSyncManager.getInstance(this).uploadNote(mark, activityHandler);
                    }
                }
            } else if (requestCode != CReader.SHARE_REQUEST_CODE) {
                if (requestCode == CReader.OPEN_NOTE_CODE) {
                    viewModel.loadPageMarks();
                } else if (requestCode == FONT_REQUEST_CODE) {
                    // The font picker returns a single id, used as the Chinese font while the
                    // English font is cleared to null.
                    String fontId = data.getStringExtra("fontId");
                    setFont(fontId, null);
                    bottomBar.refreshSettings();
                }
            }
        }
    }

    /**
     * A successful bookmark load updates the navigation list, the adapter and the pull-down header
     * from the same list.
     */
    private Observer<Result<MarkData>> bookmarkObserver = new Observer<Result<MarkData>>() {
        @Override
        public void onChanged(@Nullable Result<MarkData> result) {
            onResult(result);
        }

        public void onResult(@Nullable Result<MarkData> result) {
            if (result.isSuccess()) {
                MarkData markData = result.getData();
                if (markData != null) {
                    List<BookMarks> bookMarks = markData.getBookMarks();
                    naviView.getBookmarkView().setMarkList(bookMarks);
                    pageAdapter.setBookMarks(bookMarks);
                    refreshBookmarkHeader();
                }
            }
        }
    };

    /**
     * A successful page-mark load refreshes all pages, so highlights redraw, and updates the dash
     * view's list.
     */
    private Observer<Result<MarkData>> pageMarkObserver = new Observer<Result<MarkData>>() {
        @Override
        public void onChanged(@Nullable Result<MarkData> result) {
            onResult(result);
        }

        public void onResult(@Nullable Result<MarkData> result) {
            if (result.isSuccess()) {
                MarkData markData = result.getData();
                if (markData != null) {
                    List<PageMark> marks = markData.getPageMarks();
                    if (pageAdapter != null) {
                        pageAdapter.setPageMarks(marks);
                        pageAdapter.notifyDataSetChanged();
                    }
                    naviView.getDashView().setPageMarkList(marks);
                }
            }
        }
    };

    /**
     * After the note sync trigger, syncs this book's notes from the stored sync time; a time of 0
     * is sent as an empty string, any other value as its decimal text.
     */
    private Observer<Result<MarkData>> noteSyncObserver = new Observer<Result<MarkData>>() {
        @Override
        public void onChanged(@Nullable Result<MarkData> result) {
            onResult(result);
        }

        public void onResult(@Nullable Result<MarkData> result) {
            if (result.isSuccess()) {
                MarkData markData = result.getData();
                if (markData != null && SyncUtil.canSync(viewModel)) {
                    long syncTime = RecordUtil.getNoteSyncTime(EpubActivity.this,
                            viewModel.getState().getBook().getId());
                    NoteSyncManager.getInstance(EpubActivity.this).syncNotes(EpubActivity.this, syncTime == 0 ?
                                    "" : String.valueOf(syncTime), viewModel.getState().getBook().getId(),
                            activityHandler);
                }
            }
        }
    };

    /**
     * Same pattern for bookmarks, with the bookmark sync time and BookmarkSyncManager.
     */
    private Observer<Result<MarkData>> bookmarkSyncObserver = new Observer<Result<MarkData>>() {
        @Override
        public void onChanged(@Nullable Result<MarkData> result) {
            onResult(result);
        }

        public void onResult(@Nullable Result<MarkData> result) {
            if (result.isSuccess()) {
                MarkData markData = result.getData();
                if (markData != null && SyncUtil.canSync(viewModel)) {
                    long syncTime = RecordUtil.getBookmarkSyncTime(EpubActivity.this,
                            viewModel.getState().getBook().getId());
                    BookmarkSyncManager.getInstance(EpubActivity.this).syncBookmarks(EpubActivity.this,
                            syncTime == 0 ? "" : String.valueOf(syncTime),
                            viewModel.getState().getBook().getId(), activityHandler);
                }
            }
        }
    };

    @Override
    protected void onDestroy() {
        // The native document outlives the activity as a singleton, so its event listener is
        // removed here.
        EpubDocument.get().setOnEventListener(null);
        super.onDestroy();
    }

    private View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Returning false lets the touch continue to the views below after closing the drawer.
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                closeDrawer();
            }
            return false;
        }
    };

    private DrawerLayout.SimpleDrawerListener drawerListener = new DrawerLayout.SimpleDrawerListener() {
        @Override
        public void onDrawerOpened(View drawerView) {
            // Opening the drawer scrolls the catalog to the current chapter and lets the bottom
            // bar react.
            naviView.getCatalogView().scrollToCurrent();
            bottomBar.onDrawerOpened();
        }

        @Override
        public void onDrawerClosed(View drawerView) {
            bottomBar.onDrawerClosed();
        }

        @Override
        public void onDrawerStateChanged(int newState) {
            // Any drag or settle of the drawer hides the bars.
            if (newState == DrawerLayout.STATE_SETTLING ||
                    newState == DrawerLayout.STATE_DRAGGING) {
                toolbarHelper.hide();
            }
        }
    };

    /**
     * The bottom bar reads state through this callback and routes paging, brightness, style, text
     * size and font actions back to the activity.
     */
    private BottomBar.Callback bottomBarCallback = new BottomBar.Callback() {

        @Override
        public ReaderState getState() {
            return viewModel.getState();
        }

        @Override
        public void onNavigationClick() {
            // The navigation drawer cannot be opened while settings are pending, because page
            // positions are about to change.
            if (viewModel.getState().hasPendingSettings()) {
                return;
            }
            if (drawerLayout.isDrawerOpen(Gravity.START)) {
                closeDrawer();
            } else {
                openDrawer();
            }
        }

        @Override
        public void onPageSelected(int position) {
            currentCatalog = null;
            currentBookmark = null;
            // The position is set immediately and set again 150 ms after scrollToPage.
            currentPosition = position;
            scrollToPage(position, false);
        }

        @Override
        public void onPreviousPage() {
            currentCatalog = null;
            currentBookmark = null;
            EpubActivity.this.previousPage(true);
        }

        @Override
        public void onNextPage() {
            currentCatalog = null;
            currentBookmark = null;
            nextPage(true);
        }

        @Override
        public float getProgress() {
            return viewModel.getState().getDocumentEvent().getProgress();
        }

        @Override
        public void onBrightnessChanged(int level) {
            WindowManager.LayoutParams lp = getWindow().getAttributes();
            // The percentage becomes a window brightness fraction, for example 60 gives 0.6; it is
            // stored in the settings but saved only when onSaveSettings runs.
            lp.screenBrightness = level * 0.01F;
            getWindow().setAttributes(lp);

            viewModel.getState().getSettings().setBrightness(level);
        }

        @Override
        public void onSaveSettings() {
            viewModel.saveSettings();
        }

        // Text and background colours are recomputed with the style; a pending copy is created or
        // changed only when the style differs from the one it would replace.
        @Override
        public void onStyleChanged(int style) {
            Log.i(LOG_TAG, "set background style : " + style);

            ReaderState state = viewModel.getState();
            ReaderSettings old = state.getSettings();
            ReaderSettings current = state.getPendingSettings();
            if (current == null) {
                if (old.getStyle() != style) {
                    ReaderSettings latest = old.copy();
                    latest.setStyle(style);
                    latest.setTextColor(ReaderSettings.getTextColor(getApplicationContext(), latest.getStyle()));
                    latest.setBackgroundColor(ReaderSettings.getBackgroundColor(getApplicationContext(), latest.getStyle()));
                    state.setPendingSettings(latest);

                    if (state.isOpenFinished()) {
                        applySettings();
                    }
                }
            } else if (current.getStyle() != style) {
                current.setStyle(style);
                current.setTextColor(ReaderSettings.getTextColor(getApplicationContext(), current.getStyle()));
                current.setBackgroundColor(ReaderSettings.getBackgroundColor(getApplicationContext(), current.getStyle()));
                if (state.isOpenFinished()) {
                    applySettings();
                }
            }
        }

        // Same pending pattern as setFont: with an existing pending copy applySettings runs even
        // for an unchanged level.
        @Override
        public void onTextLevelChanged(int level) {
            Log.i(LOG_TAG, "set text level : " + level);

            ReaderState state = viewModel.getState();
            ReaderSettings old = state.getSettings();
            ReaderSettings current = state.getPendingSettings();
            if (current == null) {
                if (old.getTextLevel() != level) {
                    ReaderSettings latest = old.copy();
                    latest.setTextLevel(level);
                    state.setPendingSettings(latest);

                    if (state.isOpenFinished()) {
                        applySettings();
                    }
                }
            } else {
                if (current.getTextLevel() != level) {
                    current.setTextLevel(level);
                }
                if (state.isOpenFinished()) {
                    applySettings();
                }
            }
        }

        // Returns null outside the adapter's range.
        @Override
        public EpubPage getPage(int position) {
            if (position >= 0 && position < pageAdapter.getItemCount()) {
                return pageAdapter.getItem(position).getData();
            } else {
                return null;
            }
        }

        @Override
        public void onFontSetting(String objectId) {
            openFontSetting(objectId);
        }
    };

    private void onDebugClick() {
    }

    private NaviView.Callback naviCallback = new NaviView.Callback() {

        @Override
        public ReaderState getState() {
            return viewModel.getState();
        }

        @Override
        public DrawerLayout getDrawerLayout() {
            return drawerLayout;
        }
    };

    /**
     * Called by the view model when its tasks have drained; this is where settings postponed by
     * running tasks get applied.
     */
    private EpubViewModel.Callback viewModelCallback = new EpubViewModel.Callback() {
        @Override
        public void onIdle() {
            if (viewModel.getState().hasPendingSettings()) {
                applySettings();
            }
        }
    };

    /**
     * True from the start of a view-model settings update until its success or error.
     */
    private boolean settingsPending = false;

    /**
     * Catalog navigation is refused while settings are pending; clicking the catalog that is
     * already the target is ignored, and a catalog without a bookmark first resolves one.
     */
    private CatalogView.Callback catalogCallback = new CatalogView.Callback() {

        @Override
        public ReaderState getState() {
            return viewModel.getState();
        }

        @Override
        public void onCatalogClick(Catalog catalog) {
            closeDrawer();
            if (viewModel.getState().hasPendingSettings()) {
                return;
            }
            if (currentCatalog != null && currentCatalog.index == catalog.index) {
                return;
            } else {
                currentCatalog = catalog;
                currentBookmark = null;
                if (catalog.bookmark == null) {
                    loadCatalogBookmark(catalog);
                } else {
                    goToBookmark(catalog.bookmark);
                }
            }
        }
    };

    private DashView.Callback dashCallback = new DashView.Callback() {

        @Override
        public ReaderState getState() {
            return viewModel.getState();
        }

        // Returns the page position of the cached copy of the bookmark, or 0 when the bookmark has
        // not been cached yet.
        @Override
        public int getPagePosition(Bookmark b) {
            ReaderState state = viewModel.getState();
            Bookmark bookmark = state.findCachedBookmark(b);
            if (bookmark != null) {
                return state.getPagePosition(bookmark);
            }
            return 0;
        }

        @Override
        public void loadPageNumber(Bookmark b) {
            EpubActivity.this.loadPageNumber(b);
        }

        @Override
        public void onBookmarkClick(Bookmark b) {
            closeDrawer();
            if (viewModel.getState().hasPendingSettings()) {
                return;
            }
            // A click on the bookmark already being navigated to, compared with location, is
            // ignored.
            if (currentBookmark != null && currentBookmark.location(b)) {
                return;
            } else {
                currentBookmark = b;
                currentCatalog = null;
                goToBookmark(b);
            }
        }

        // Marks with a note ask for confirmation, and only the confirm button deletes; marks
        // without a note are deleted at once. The return value is always 0.
        @Override
        public int onDeletePageMark(PageMark mark) {
            if (!TextUtils.isEmpty(mark.getNoteId())) {
                dialog = DialogFactory.getInstance().showDeleteNoteDialog(EpubActivity.this, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        if (v.getId() == R.id.tv_confirm) {
                            deletePageMark(mark);
                        }
                    }
                });
            } else {
                deletePageMark(mark);
            }
            return 0;
        }

        // The note is deleted first when present; the mark is then updated with the DELETE
        // operation and a modify time, uploaded when syncing is allowed, and reloaded.
        private void deletePageMark(PageMark mark) {
            if (!TextUtils.isEmpty(mark.getNoteId())) {
                CReader.get().deleteNote(EpubActivity.this, viewModel.getState().getBook(), mark);
            }
            mark.setOperation(PageMark.OPERATION.DELETE.ordinal());
            mark.setModifyTime(System.currentTimeMillis());
            MarkDao.getInstance(EpubActivity.this).updatePageMark(mark);

            if (SyncUtil.canSync(viewModel)) {
                NoteSyncManager.getInstance(EpubActivity.this).uploadNote(mark, activityHandler);
            }
            viewModel.loadPageMarks();
        }

        @Override
        public void onOpenNote(PageMark mark) {
            CReader.get().openNote(EpubActivity.this, viewModel.getState().getBook(), mark, CReader.OPEN_NOTE_CODE);
        }
    };

    private BookmarkView.Callback bookmarkCallback = new BookmarkView.Callback() {

        @Override
        public ReaderState getState() {
            return viewModel.getState();
        }

        @Override
        public int getPagePosition(Bookmark b) {
            ReaderState state = viewModel.getState();
            Bookmark bookmark = state.findCachedBookmark(b);
            if (bookmark != null) {
                return state.getPagePosition(bookmark);
            }
            return 0;
        }

        @Override
        public void loadPageNumber(Bookmark b) {
            EpubActivity.this.loadPageNumber(b);
        }

        @Override
        public void onBookmarkClick(Bookmark b) {
            closeDrawer();
            if (viewModel.getState().hasPendingSettings()) {
                return;
            }
            if (currentBookmark != null && currentBookmark.location(b)) {
                return;
            } else {
                currentBookmark = b;
                currentCatalog = null;
                goToBookmark(b);
            }
        }

        @Override
        public int onDeleteBookMarks(BookMarks bookMarks) {
            deleteBookMarks(bookMarks);
            return 0;
        }
    };

    /**
     * Touch events go to the mark manager first; only touches it does not take turn pages or
     * toggle the bars.
     */
    private PageViewCallback pageViewCallback = new PageViewCallback() {

        @Override
        public boolean isComputingLayout() {
            return documentPager.isComputingLayout();
        }

        @Override
        public void onTouchDown(PageView pageView, MotionEvent e) {
            if (markManager != null) {
                markManager.onTouchDown(pageView, e);
            }
        }

        @Override
        public void onSingleTap(PageView pageView, MotionEvent e) {
            // The left fifth of the width turns back and the right fifth forward, for example 0 to
            // 216 and 864 to 1080 at width 1080; pages turn only while the bottom bar is hidden,
            // and the middle toggles the bars.
            if (markManager.onSingleTap(pageView, e)) {
                toolbarHelper.hide();
            } else if (getLeftTapRect().contains((int) e.getX(), (int) e.getY())) {
                if (bottomBar.getVisibility() != View.VISIBLE) {
                    previousPage(false);
                }
                toolbarHelper.hide();
            } else if (getRightTapRect().contains((int) e.getX(), (int) e.getY())) {
                if (bottomBar.getVisibility() != View.VISIBLE) {
                    nextPage(false);
                }
                toolbarHelper.hide();
            } else {
                toolbarHelper.toggle();
            }
        }

        @Override
        public void onDoubleTap(PageView pageView, MotionEvent e) {
            if (markManager.onDoubleTap(pageView, e)) {
                toolbarHelper.hide();
            } else if (getLeftTapRect().contains((int) e.getX(), (int) e.getY())) {
                if (bottomBar.getVisibility() != View.VISIBLE) {
                    previousPage(false);
                }
                toolbarHelper.hide();
            } else if (getRightTapRect().contains((int) e.getX(), (int) e.getY())) {
                if (bottomBar.getVisibility() != View.VISIBLE) {
                    nextPage(false);
                }
                toolbarHelper.hide();
            } else {
                toolbarHelper.toggle();
            }
        }

        @Override
        public void onTouchMove(PageView pageView, MotionEvent e) {
            if (markManager.onTouchMove(pageView, e)) {
                toolbarHelper.hide();
            }
        }

        @Override
        public boolean onLongPress(PageView pageView, MotionEvent e) {
            // The mark manager's answer is returned, so a handled long press stays with the page
            // view.
            boolean result = markManager.onLongPress(pageView, e);
            if (result) {
                toolbarHelper.hide();
            }
            return result;
        }

        @Override
        public void onTouchUp(PageView pageView, MotionEvent e) {
            markManager.onTouchUp(pageView, e);
            toolbarHelper.hide();
        }

        @Override
        public boolean onFling(PageView pageView, MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            // Flings are left to the pager and snap helper.
            return false;
        }

        @Override
        public String getPageTitle(EpubPage page) {
            // The title is the chapter found for the page, or the book title when no catalog entry
            // matches or it has no title.
            String title = null;
            ReaderState state = viewModel.getState();
            Catalog catalog = state.findCatalog(page);
            if (catalog != null) {
                title = catalog.title;
            }
            return title == null ? state.getBook().getTitle() : title;
        }

        @Override
        public void onLoadPage(EpubPage page) {
            // The adapter requests loads through here: placeholders count their file's pages, real
            // pages are rendered.
            if (page.getPageType() == EpubPage.PageType.FILE) {
                loadFilePages(page.getFilePages());
            } else {
                loadPage(page);
            }
        }

        @Override
        public void onRecyclePages(EpubPage page) {
            // Recycling is deferred past an active layout pass in recyclePages.
            EpubActivity.this.recyclePages(page);
        }

        @Override
        public float getProgress() {
            return viewModel.getState().getDocumentEvent().getProgress();
        }

        @Override
        public boolean isPageCountLoaded() {
            return viewModel.getState().isPageCountLoaded();
        }
    };

    private PullDownBookMarksView.Callback pullDownCallback = new PullDownBookMarksView.Callback() {

        @Override
        public void onStateChanged(boolean isMark, String text, boolean enableClickMarkIcon, boolean bookmark, boolean enableDrag) {
            toolbarHelper.hide();
            // The icon mapping flips with enableClickMarkIcon: when the icon is clickable, a
            // bookmarked page shows the unadd icon, otherwise the add icon.
            if (enableClickMarkIcon) {
                markIconView.setImageResource(bookmark ? R.mipmap.lib_reader_header_bookmark_unadd_icon :
                        R.mipmap.lib_reader_header_bookmark_add_icon);
            } else {
                markIconView.setImageResource(bookmark ? R.mipmap.lib_reader_header_bookmark_add_icon :
                        R.mipmap.lib_reader_header_bookmark_unadd_icon);
            }
            if (enableClickMarkIcon) {
                headerContainer.setVisibility(View.VISIBLE);
            } else {
                // A non-clickable header is visible only while isMark is true, and the tip text
                // shows only while dragging is enabled.
                headerContainer.setVisibility(isMark ? View.VISIBLE : View.INVISIBLE);
                markIconView.setVisibility(isMark ? View.VISIBLE : View.INVISIBLE);
            }
            headTipsView.setVisibility(enableDrag ? View.VISIBLE : View.GONE);
            headTipsView.setText(text);
        }

        @Override
        public void onRefresh(boolean isMark) {
            // The header and the page flags update immediately when the page has a bookmark or the
            // pull-down asks for one.
            BookMarks bookMarks = BookmarkMatcher.getInstance().findBookMarks(currentPage, naviView.getBookmarkView().getMarkList());
            if (isMark || bookMarks != null) {
                pullDownBookMarksView.setBookMarks(bookMarks);
                updateBookmarkHeaderNow(bookMarks != null, 0);
            }
        }

        @Override
        public void onAddBookmark() {
            // Same fields as the popup's add path, but stored through insertBookMarks; nothing
            // happens when the page has no native bookmark.
            if (currentPage != null && currentPage.getPageInfo() != null && currentPage.getPageInfo().bookmark != null) {
                BookMarks bookmark = new BookMarks();
                bookmark.setUuid(UuidUtil.randomUuid());
                bookmark.setFileId(currentPage.getPageInfo().bookmark.fileId);
                bookmark.setBookId(viewModel.getState().getBook().getId());
                String pageContent = BookmarkMatcher.getInstance().getPageContent(currentPage);
                bookmark.setContent(pageContent);
                bookmark.setContentId(currentPage.getPageInfo().bookmark.contentId);
                bookmark.setUserId(CReader.get().getUserPuid());
                bookmark.setCreateTime(System.currentTimeMillis());
                bookmark.setOffset(currentPage.getPageInfo().bookmark.offset);
                MarkDao.getInstance(EpubActivity.this).insertBookMarks(bookmark);

                if (SyncUtil.canSync(viewModel)) {
                    BookmarkSyncManager.getInstance(EpubActivity.this).uploadBookmark(bookmark, activityHandler);
                }
                viewModel.loadBookMarks();
            }
        }

        @Override
        public void onDeleteBookmark() {
            // Deletes the bookmark matched to the current page with the DELETE operation; the
            // reload runs even when no bookmark matched.
            if (currentPage != null && currentPage.getPageInfo() != null && currentPage.getPageInfo().bookmark != null) {
                BookMarks bookMarks = BookmarkMatcher.getInstance().findBookMarks(currentPage, naviView.getBookmarkView().getMarkList());
                if (bookMarks != null) {
                    bookMarks.setBookId(viewModel.getState().getBook().getId());
                    bookMarks.setOperation(BookMarks.OPERATION.DELETE.ordinal());
                    MarkDao.getInstance(EpubActivity.this).updateBookMarks(bookMarks);

                    if (SyncUtil.canSync(viewModel)) {
                        BookmarkSyncManager.getInstance(EpubActivity.this).uploadBookmark(bookMarks, activityHandler);
                    }
                }
                viewModel.loadBookMarks();
            }
        }
    };

    private MarkCallback markCallback = new MarkCallback() {
        @Override
        public void onMarkStart() {
            ((PagerLayoutManager) documentPager.getLayoutManager()).setScrollEnabled(false);
            closeDrawer();
        }

        @Override
        public void onMarkEnd() {
            ((PagerLayoutManager) documentPager.getLayoutManager()).setScrollEnabled(true);
        }
    };

    // Forwards native document events to the main thread
    private DocumentEventListener documentEventListener = new DocumentEventListener() {
        // Native events may arrive off the main thread, so they are only packed into a pooled
        // Message; nothing is sent before messageHandler exists.
        @Override
        public void onEvent(int what, String obj) {
            if (messageHandler != null) {
                Message message = Message.obtain();
                message.what = what;
                message.obj = obj;
                messageHandler.sendMessage(message);
            }
        }
    };

    /**
     * The header refresh waits 150 ms before the adapter is notified.
     */
    private void refreshBookmarkHeader() {
        BookMarks bookMarks = BookmarkMatcher.getInstance().findBookMarks(currentPage, naviView.getBookmarkView().getMarkList());
        pullDownBookMarksView.setBookMarks(bookMarks);
        updateBookmarkHeader(bookMarks != null, 150);
    }

    /**
     * Used after a position change, with a 20 ms delay before the adapter refresh.
     */
    private void showBookMarks(BookMarks bm) {
        pullDownBookMarksView.setBookMarks(bm);
        updateBookmarkHeader(bm != null, 20);
    }

    /**
     * Builds the flat list of every page of every file once all page counts are known and scrolls
     * to the current page, choosing the bookmark as rebuildPages does.
     */
    private void buildAllPages() {
        List<Result<EpubPage>> pages = new ArrayList<>();
        ReaderState state = viewModel.getState();
        DocumentInfo info = state.getDocumentInfo();
        Bookmark bookmark = null;

        if (currentBookmark != null && currentBookmark.pageNumber > 0 &&
                info.getFiles().get(currentBookmark.fileId).getPages().get(0).getPageType() == EpubPage.PageType.PAGE &&
                currentBookmark.pageNumber <= info.getFiles().get(currentBookmark.fileId).getPages().size()) {
            bookmark = currentBookmark;
            currentCatalog = null;
            currentBookmark = null;
        }
        if (bookmark == null) {
            bookmark = state.getReadingBookmark();
        }

        FilePages filePages = info.getFiles().get(bookmark.fileId);
        // Page numbers start at 1, so the page is taken at index pageNumber - 1 of its file.
        EpubPage current = filePages.getPages().get(bookmark.pageNumber - 1);
        int position = 0;
        boolean found = false;
        for (FilePages file : info.getFiles()) {
            for (EpubPage page : file.getPages()) {
                pages.add(Result.loading(page));
                // position counts the entries before the current page; with files of 5 and 7 pages
                // and the current page at file 1, page 3, it becomes 5 + 2 = 7.
                if (!found) {
                    if (file.getFileId() == current.getFilePages().getFileId() &&
                            page.getPageNumber() == current.getPageNumber()) {
                        found = true;
                        continue;
                    }
                    if (!found) {
                        position++;
                    }
                }
            }
        }

        pageAdapter.setPages(pages);
        pageAdapter.notifyDataSetChanged();
        if (position < 0 || position >= pageAdapter.getItemCount()) {
            if (position != 0 && pageAdapter.getItemCount() != 0) {
                String message = "position error : 2 current page : file id = " + current.getFilePages().getFileId()
                        + " page number = "
                        + current.getPageNumber() + " position = " + position + " adapter count = "
                        + pages.size();
                Log.e(LOG_TAG, message);
                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            }
            position = 0;
        }
        if (pageAdapter.getItemCount() > 0) {
            // scrollToPage is used here, so currentPosition and currentPage are updated after the
            // delay.
            scrollToPage(position, false);
        }
        // The bottom bar gets the real position and total, replacing the 0 of 0 set while counts
        // were unknown.
        bottomBar.setPosition(position, pageAdapter.getItemCount());
        bottomBar.updateProgress();
        updateEmptyCover();
    }

    /**
     * Shows or hides the mark icon, flags the current position in the adapter and refreshes all
     * pages after the given delay.
     */
    private void updateBookmarkHeader(boolean isClicked, int delayDuration) {
        if (isClicked) {
            headerContainer.setVisibility(View.VISIBLE);
            headTipsView.setVisibility(View.GONE);
            markIconView.setVisibility(View.VISIBLE);
            markIconView.setImageResource(R.mipmap.lib_reader_header_bookmark_add_icon);
        } else {
            headerContainer.setVisibility(View.INVISIBLE);
            markIconView.setVisibility(View.INVISIBLE);
        }
        pageAdapter.setPageBookmarked(currentPosition, isClicked);
        activityHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                pageAdapter.notifyDataSetChanged();

            }
        }, delayDuration);

    }

    /**
     * Same header update, but the adapter's bookmark state is switched off and all pages refresh
     * immediately.
     */
    private void updateBookmarkHeaderNow(boolean isClicked, int delayDuration) {
        if (isClicked) {
            headerContainer.setVisibility(View.VISIBLE);
            headTipsView.setVisibility(View.GONE);
            markIconView.setVisibility(View.VISIBLE);
            markIconView.setImageResource(R.mipmap.lib_reader_header_bookmark_add_icon);
        } else {
            headerContainer.setVisibility(View.INVISIBLE);
            markIconView.setVisibility(View.INVISIBLE);
        }
        pageAdapter.setBookmarkState(false);
        pageAdapter.notifyDataSetChanged();
    }

    /**
     * Three cases: with all counts known it scrolls in the flat list; with an unknown page number
     * it resolves the number first; otherwise it counts the bookmark's file or rebuilds the
     * partial list around the bookmark.
     */
    private void goToBookmark(Bookmark bookmark) {
        if (viewModel.getState().hasPendingSettings()) {
            return;
        }
        if (bookmark.pageNumber > 0) {
            ReaderState state = viewModel.getState();
            if (state.isPageCountLoaded()) {
                // A linear search by file id and page number; when nothing matches no scroll
                // happens, but the targets are still cleared.
                for (int i = 0; i < pageAdapter.getItemCount(); i++) {
                    EpubPage page = pageAdapter.getItem(i).getData();
                    if (page.getFilePages().getFileId() == bookmark.fileId &&
                            page.getPageNumber() == bookmark.pageNumber) {
                        scrollToPage(i, false);
                        break;
                    }
                }
                currentCatalog = null;
                currentBookmark = null;
            } else {
                FilePages filePages = state.getDocumentInfo().getFiles().get(bookmark.fileId);
                EpubPage page = filePages.getPages().get(0);
                // The file is still a placeholder, so the bookmark stays the target and the file's
                // pages are counted; rebuildPages then picks the target up in
                // handleFilePagesLoaded.
                if (page.getPageType() == EpubPage.PageType.FILE) {
                    currentBookmark = bookmark;
                    loadFilePages(filePages);
                } else {
                    if (documentPager.isComputingLayout()) {
                        uiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                rebuildPages();
                                currentCatalog = null;
                                currentBookmark = null;
                            }
                        });
                    } else {
                        rebuildPages();
                        currentCatalog = null;
                        currentBookmark = null;
                    }
                }
            }
        } else {
            // A page number of 0 or less is unknown, so the bookmark stays the target while
            // loadPageNumber resolves it and calls back into goToBookmark.
            currentBookmark = bookmark;
            loadPageNumber(bookmark);
        }
    }

    /**
     * Marks the bookmark as DELETE, uploads it when syncing is allowed, clears the pull-down
     * header and reloads the list.
     */
    private void deleteBookMarks(BookMarks bookMarks) {
        bookMarks.setOperation(BookMarks.OPERATION.DELETE.ordinal());
        MarkDao.getInstance(EpubActivity.this).updateBookMarks(bookMarks);

        if (SyncUtil.canSync(viewModel)) {
            BookmarkSyncManager.getInstance(EpubActivity.this).uploadBookmark(bookMarks, activityHandler);
        }
        pullDownBookMarksView.setBookMarks(null);
        viewModel.loadBookMarks();
    }

    /**
     * Resolves a catalog entry's bookmark; the payload is the catalog and the bookmark, and
     * navigation continues only when that catalog is still the current target.
     */
    private void loadCatalogBookmark(Catalog catalog) {
        final MediatorLiveData<Result<Object[]>> liveData = viewModel.loadCatalogBookmark(catalog);
        liveData.observe(this, new Observer<Result<Object[]>>() {
            @Override
            public void onChanged(@Nullable Result<Object[]> result) {
                onResult(result);
            }

            public void onResult(@Nullable Result<Object[]> result) {
                if (result.isSuccess()) {
                    liveData.removeObserver(this);
                    ReaderState state = viewModel.getState();
                    if (state.hasPendingSettings()) {
                        applySettings();
                    } else {
                        Catalog src = (Catalog) result.getData()[0];
                        Bookmark bm = (Bookmark) result.getData()[1];
                        // The bookmark is stored on the catalog only when its file id is in range
                        // and the catalog has no bookmark yet, so a concurrent result does not
                        // overwrite an earlier one.
                        if (bm.fileId >= 0 && bm.fileId < state.getDocumentInfo().getFiles().size() && src.bookmark == null) {
                            src.bookmark = bm;
                            if (currentCatalog != null && src.index == currentCatalog.index) {
                                currentBookmark = bm;
                                loadPageNumber(src.bookmark);
                            }
                        }
                    }
                } else if (result.isError()) {
                    liveData.removeObserver(this);
                    Catalog src = (Catalog) result.getData()[0];
                    // On failure the target is cleared only when it is the same catalog by index.
                    if (currentCatalog != null && currentCatalog.index == src.index) {
                        currentCatalog = null;
                    }
                }
            }
        });
    }

    /**
     * A cached bookmark answers at once with its page number; otherwise a lookup starts unless
     * settings are pending, and a null LiveData starts nothing.
     */
    private void loadPageNumber(Bookmark bookmark) {
        ReaderState state = viewModel.getState();
        Bookmark bm = state.findCachedBookmark(bookmark);
        if (bm != null) {
            onPageNumberLoaded(Result.success(new Object[]{bookmark, bm.pageNumber}));
        } else {
            if (!state.hasPendingSettings()) {
                final MediatorLiveData<Result<Object[]>> liveData = viewModel.loadPageNumber(bookmark);
                if (liveData != null) {
                    liveData.observe(this, new Observer<Result<Object[]>>() {
                        @Override
                        public void onChanged(@Nullable Result<Object[]> result) {
                            onResult(result);
                        }

                        public void onResult(@Nullable Result<Object[]> result) {
                            if (result.isSuccess()) {
                                liveData.removeObserver(this);
                                onPageNumberLoaded(result);
                            } else if (result.isError()) {
                                liveData.removeObserver(this);
                                onPageNumberFailed(result);
                            }
                        }
                    });
                }
            }
        }
    }

    /**
     * The result holds the requested bookmark and its page number; a page number already known on
     * it is kept, and the bookmark is cached before navigation resumes.
     */
    private void onPageNumberLoaded(Result<Object[]> result) {
        Bookmark src = (Bookmark) result.getData()[0];
        viewModel.finishPageNumberTask(src);
        int pageNumber = (Integer) result.getData()[1];
        if (src.pageNumber <= 0) {
            src.pageNumber = pageNumber;
        }
        viewModel.getState().cacheBookmark(src);
        // Navigation resumes only when the resolved bookmark matches the current target's
        // location; both panels are told in every case.
        if (currentBookmark != null && currentBookmark.location(src)) {
            goToBookmark(currentBookmark);
        }
        for (PageNumberCallback callback : calcPageNumberCallbacks) {
            if (callback != null) {
                callback.onPageNumberLoaded(src);
            }
        }
    }

    /**
     * The task is finished, and matching targets are dropped so a later click can retry.
     */
    private void onPageNumberFailed(Result<Object[]> result) {
        Bookmark src = (Bookmark) result.getData()[0];
        viewModel.finishPageNumberTask(src);
        if (currentBookmark != null && currentBookmark.location(src)) {
            currentBookmark = null;
            currentCatalog = null;
        }
        for (PageNumberCallback callback : calcPageNumberCallbacks) {
            if (callback != null) {
                callback.onPageNumberFailed(src);
            }
        }
    }

    /**
     * Counts the pages of the whole document; the observer detaches on success or error, and
     * errors are dropped silently.
     */
    private void loadPageCount() {
        final MediatorLiveData<Result<DocumentInfo>> liveData = viewModel.loadPageCount();
        if (liveData != null) {
            liveData.observe(this, new Observer<Result<DocumentInfo>>() {
                @Override
                public void onChanged(@Nullable Result<DocumentInfo> result) {
                    onResult(result);
                }

                public void onResult(@Nullable Result<DocumentInfo> result) {
                    if (result.isSuccess()) {
                        liveData.removeObserver(this);
                        onPageCountLoaded(result.getData());
                    } else if (result.isError()) {
                        liveData.removeObserver(this);
                    }
                }
            });
        }
    }

    /**
     * Deferred past an active layout pass, since it rebuilds the whole adapter.
     */
    private void onPageCountLoaded(final DocumentInfo info) {
        if (documentPager.isComputingLayout()) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    handlePageCountLoaded(info);
                }
            });
        } else {
            handlePageCountLoaded(info);
        }
    }

    /**
     * Pending settings win over the new counts; otherwise files and catalogs are replaced, the
     * target catalog is remapped to its new object so its bookmark is used, and the flat list is
     * built.
     */
    private void handlePageCountLoaded(DocumentInfo info) {
        viewModel.finishPageCountTask();
        if (viewModel.getState().hasPendingSettings()) {
            applySettings();
        } else {
            ReaderState state = viewModel.getState();
            DocumentInfo current = state.getDocumentInfo();
            current.setFiles(info.getFiles());
            current.setCatalogs(info.getCatalogs());

            naviView.getCatalogView().refresh();
            if (currentCatalog != null) {
                currentCatalog = current.findCatalog(currentCatalog);
                currentBookmark = currentCatalog.bookmark;
            }

            state.setPageCountLoaded(true);

            // The reading position is saved with the second argument true right before the flat
            // list is built.
            viewModel.saveReadingPosition(state.getReadingBookmark(), true);
            buildAllPages();
            naviView.getCatalogView().scrollToCurrent();
            refreshBookmarkHeader();
            showGuideIfNeeded();
        }
    }

    private void updateHeaderStyle(int style) {
        pullDownBookMarksView.setStyle(style);
        // The pull-down header follows the style, with night text colour only for style 3.
        if (style == 3) {
            headTipsView.setTextColor(getResources().getColor(R.color.lib_reader_pull_down_bookmark_text_color_night));
        } else {
            headTipsView.setTextColor(getResources().getColor(R.color.lib_reader_pull_down_bookmark_text_color));
        }
    }

    /**
     * Integer division of the settings width; at width 1080 the zone is 216 px wide and spans the
     * full height.
     */
    private Rect getLeftTapRect() {
        int w = viewModel.getState().getSettings().getWidth();
        int h = viewModel.getState().getSettings().getHeight();
        return new Rect(0, 0, w / 5, h);
    }

    private Rect getRightTapRect() {
        int w = viewModel.getState().getSettings().getWidth();
        int h = viewModel.getState().getSettings().getHeight();
        // Dividing first means 1083 still gives 216 * 4 = 864 as the left edge of the right zone.
        return new Rect(w / 5 * 4, 0, w, h);
    }

    /**
     * Steps back from the last visible position, which equals the first after snapping; at
     * position 0 the target is -1 and scrollToPage ignores it.
     */
    private void previousPage(boolean isSmooth) {
        if (!documentPager.isComputingLayout()) {
            LinearLayoutManager layoutManager = (LinearLayoutManager) documentPager.getLayoutManager();
            int position = layoutManager.findLastVisibleItemPosition();
            if (position != RecyclerView.NO_POSITION) {
                position--;
                scrollToPage(position, isSmooth);
            }
        }
    }

    /**
     * Steps forward from the last visible position; past the last page scrollToPage ignores it.
     */
    private void nextPage(boolean isSmooth) {
        if (!documentPager.isComputingLayout()) {
            LinearLayoutManager layoutManager = (LinearLayoutManager) documentPager.getLayoutManager();
            int position = layoutManager.findLastVisibleItemPosition();
            if (position != RecyclerView.NO_POSITION) {
                position++;
                scrollToPage(position, isSmooth);
            }
        }
    }

    /**
     * Runs the recycling right away unless the pager is in a layout pass.
     */
    private void recyclePages(final EpubPage page) {
        if (!documentPager.isComputingLayout()) {
            doRecyclePages(page);
        } else {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    doRecyclePages(page);
                }
            });
        }
    }

    // Frees bitmaps of pages outside the visible range and its direct neighbours
    private void doRecyclePages(EpubPage page) {
        // A trigger page without a live bitmap ends the pass. The kept range is start - 1 to end +
        // 1, widened to 2 when end is 0: visible page 5 keeps 4 to 6, visible page 0 keeps 0 to 2,
        // and with nothing visible only position 0 is kept.
        Bitmap bitmap = page.getBitmap();
        if (bitmap == null || bitmap.isRecycled()) {
            return;
        }

        Log.i(LOG_TAG, String.format("recycle page : trigger item : %d/%d", page.getFilePages().getFileId(),
                page.getPageNumber()));

        long startTime = System.currentTimeMillis();
        LinearLayoutManager layoutManager = (LinearLayoutManager) documentPager.getLayoutManager();
        int start = layoutManager.findFirstVisibleItemPosition();
        int end = layoutManager.findLastVisibleItemPosition();
        if (start != -1 && start < pageAdapter.getItemCount() &&
                end != -1 && end < pageAdapter.getItemCount()) {
            EpubPage first = pageAdapter.getItem(start).getData();
            EpubPage last = pageAdapter.getItem(end).getData();
            Log.i(LOG_TAG, String.format("recycle page : visible position : %d ~ %d [%d/%d ~ %d/%d]",
                    start, end, first.getFilePages().getFileId(), first.getPageNumber(),
                    last.getFilePages().getFileId(), last.getPageNumber()));
        }
        for (int i = 0; i < pageAdapter.getItemCount(); i++) {
            if (i < (start - 1) || i > (end == 0 ? end + 2 : end + 1)) {
                EpubPage p = pageAdapter.getItem(i).getData();
                bitmap = p.getBitmap();
                p.setBitmap(null);
                if (bitmap != null && !bitmap.isRecycled()) {
                    bitmap.recycle();
                    Log.i(LOG_TAG, String.format("recycle page : recycle page : position = %d [%d/%d]",
                            i, p.getFilePages().getFileId(), p.getPageNumber()));
                }
            } else {
                EpubPage p = pageAdapter.getItem(i).getData();
                bitmap = p.getBitmap();
                if (bitmap != null && !bitmap.isRecycled()) {
                    Log.i(LOG_TAG, String.format("recycle page : not recycle page : position = %d [%d/%d]",
                            i, p.getFilePages().getFileId(), p.getPageNumber()));
                }
            }
        }

        long endTime = System.currentTimeMillis();
        Log.i(LOG_TAG, "recycle page time : " + (endTime - startTime));
    }

    /**
     * Time of the last progress refresh; starting at 0 means the first progress event always
     * refreshes.
     */
    private long lastUpdateTime;

    /**
     * Only event types 0, 3, 4 and 5 are handled; any other type is ignored.
     */
    private void onDocumentEvent(DocumentEvent event) {
        ReaderState state = viewModel.getState();
        // Type 0 replaces the stored event, marks page counts as neither loaded nor loading,
        // resets the bottom bar and refreshes the visible pages.
        if (event.getType() == 0) {
            Log.i(LOG_TAG, event.toString());
            state.setDocumentEvent(event);
            state.setPageCountLoaded(false);
            state.setPageCountLoading(false);
            bottomBar.setPosition(0, 0);
            refreshVisiblePages();
        } else if (event.getType() == 3) {
            Log.i(LOG_TAG, event.toString());
            // Type 3 forces progress to 100; page counting starts when the open has finished and
            // no settings are pending, and before the open finishes it is only flagged for
            // openDocument to replay.
            event.setProgress(100.0F);
            state.setDocumentEvent(event);
            refreshVisiblePages();
            if (state.isOpenFinished()) {
                if (!state.hasPendingSettings()) {
                    loadPageCount();
                }
            } else {
                state.setPageCountPending(true);
            }
        } else if (event.getType() == 5) {
            try {
                // Type 5 carries progress as text; it is clamped to 0 to 100 and written to the
                // stored event, and text that does not parse is printed and ignored.
                float progress = Float.parseFloat(event.getData());
                if (progress < 0) {
                    progress = 0.0F;
                } else if (progress > 100) {
                    progress = 100.0F;
                }
                state.getDocumentEvent().setProgress(progress);

                // Throttle progress refreshes
                long currentTime = System.currentTimeMillis();
                // Events at 0, 150 and 250 ms refresh at 0 and 250 ms only, because 150 ms is not
                // more than 200 ms after the last refresh.
                if (currentTime - lastUpdateTime > 200) {
                    lastUpdateTime = currentTime;
                    refreshVisiblePages();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (event.getType() == 4) {
            // Type 4 only replaces the stored event.
            state.setDocumentEvent(event);
        }
    }

    /**
     * Deferred past an active layout pass because it notifies a range change.
     */
    private void refreshVisiblePages() {
        if (documentPager.isComputingLayout()) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    doRefreshVisiblePages();
                }
            });
        } else {
            doRefreshVisiblePages();
        }
    }

    /**
     * The range is the first visible item and one on each side, clamped to the list; first visible
     * 0 in a 5-page list refreshes items 0 and 1, and an empty list refreshes nothing.
     */
    private void doRefreshVisiblePages() {
        bottomBar.updateProgress();
        LinearLayoutManager layoutManager = (LinearLayoutManager) documentPager.getLayoutManager();
        int start = layoutManager.findFirstVisibleItemPosition();
        int end = layoutManager.findFirstVisibleItemPosition();
        if (start != -1) {
            start = start - 1;
            if (start < 0) {
                start = 0;
            }
            end = end + 1;
            if (end >= pageAdapter.getItemCount()) {
                end = pageAdapter.getItemCount() - 1;
            }
            pageAdapter.notifyItemRangeChanged(start, end - start + 1);
        }
    }

}
