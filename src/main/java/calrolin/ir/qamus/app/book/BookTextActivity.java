/*
 * Shows one dictionary as a book, page by page, in a DocumentPageView fed by a
 * DictionaryPageAdapter that setDocument builds from a VIEW link or from intent extras. Taps,
 * flings and edge zones scroll or turn pages, and turning swaps in a bitmap snapshot so the new
 * page can slide in over the old one. The action bar and a bottom page slider are shown and hidden
 * together by toggleActionBar, while text selection opens a copy/share popup. With a query extra,
 * a search bar steps through results held by SearchResultManager. setDocument must run before
 * setupBottomBar, which sizes the slider from the adapter, and an EventBus subscriber registered
 * in onCreate and unregistered in onDestroy reloads the page on product activation.
 */
package calrolin.ir.qamus.app.book;

import android.annotation.SuppressLint;
import android.app.SearchManager;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.text.ClipboardManager;
import android.util.Pair;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import calrolin.ir.almonjed.R;
import calrolin.ir.qamus.app.AppFont;
import calrolin.ir.qamus.app.AppSettings;
import calrolin.ir.qamus.app.BaseActivity;
import calrolin.ir.qamus.app.SearchResultManager;
import calrolin.ir.qamus.service.ServiceManager;
import calrolin.ir.qamus.service.dictionary.Dictionary;
import calrolin.ir.qamus.service.dictionary.DescriptionType;
import calrolin.ir.qamus.service.dictionary.Headword;
import calrolin.ir.qamus.service.dictionary.Node;
import calrolin.ir.qamus.util.ToastUtils;
import calrolin.ir.qamus.util2.ShareHelper;
import calrolin.ir.qamus.widget.TextViewEx;

import com.jaldevio.commons.text.ArabicText;
import com.jaldevio.commons.util.ViewUtils;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Reader screen; it is also the click listener for the bottom bar index button and the search bar
 * next, previous and close buttons, all handled in onClick.
 */
public class BookTextActivity extends BaseActivity implements View.OnClickListener {
    private DocumentPageView pageView;
    private ViewSwitcher switcher;
    private TextView titleView;
    private TextView pageNumberView;
    private View pageLayout;
    private ImageView pageSnapshot;
    private Dictionary document;
    /**
     * Null until setDocument runs; turnPage checks for that, while the other users assume it is
     * set.
     */
    private PageSource pageProvider;
    private ViewGroup bottomBar;
    private SeekBar pageSlider;
    private ViewGroup searchBar;
    private TextView resultIndexView;
    private TooltipPopup tooltip;
    private HighlightPopup highlightPopup;
    private int minTextSize;
    private int maxTextSize;
    private SearchView searchView;
    /**
     * A non-empty value puts the screen in search mode: it keeps the search bar visible whenever
     * the bars are hidden. The close button sets it to null.
     */
    private String query;
    private MenuItem searchItem;

    /**
     * Shows the printed page number of the page now on screen, not its serial index, passed
     * through ArabicText.applyDirection with -1.
     */
    private DocumentPageView.PageChangeListener pageListener = new DocumentPageView.PageChangeListener() {
        @Override
        public void onPageChanged(int pageNo) {
            Headword page = pageProvider.getEntry(pageNo);
            pageNumberView.setText(ArabicText.applyDirection(String.valueOf(page.getPageNo()), -1));
        }
    };

    /**
     * Turns pages on horizontal flings and maps single taps to scroll, page-turn or bar-toggle
     * zones.
     */
    private GestureDetector.SimpleOnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener() {
        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
        {
            // Mostly horizontal scrolls are claimed here without reaching the default handler, so
            // only vertical scrolls go on.
            if (Math.abs(distanceX) > Math.abs(distanceY))
               return true;

            return super.onScroll(e1, e2, distanceX, distanceY);
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
        {
            // Direction comes from the start and end points, not the velocity. For example, dx =
            // +120 and dy = 30 is horizontal and positive, so turnPage(true) shows the next page.
            // If turnPage returns false at either end of the book, the fling goes to the default
            // handler.
            float dx = e2.getX() - e1.getX();
            float dy = e2.getY() - e1.getY();

            if (Math.abs(dx) > Math.abs(dy))
            {
                if (turnPage(dx > 0))
                    return true;
            }

            return super.onFling(e1, e2, velocityX, velocityY);
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e)
        {
            // While a selection exists or the highlight popup is up, taps do nothing here, so
            // adjusting or dismissing a selection never turns a page.
            if (pageView.hasSelection() || highlightPopup.isShowing())
                return false;

            boolean consumed = true;
            int x = (int) e.getX();
            int y = (int) e.getY();

            // Zones are fifths of the switcher. With height 1000, y < 200 scrolls up and y > 800
            // scrolls down. With width 500, x < 100 turns to the next page and x > 400 to the
            // previous one. Vertical zones are tested before horizontal ones, so corners scroll.
            int width = switcher.getWidth();
            int height = switcher.getHeight();

            // Past the free pages a tap on the text offers the purchase; otherwise
            // taps near the edges scroll or turn the page and a tap in the middle toggles the bars.
            if (pageView.getCurrentPage() >= pageProvider.getVisibleCount()
                    && y < pageView.getTextView(DescriptionType.TEXT).getBottom())
            {
                purchase(ServiceManager.Product.App);
            }
            else if (y < height/5) {
                consumed = pageView.pageScroll(View.FOCUS_UP);
            }
            else if (y > height*4/5) {
                consumed = pageView.pageScroll(View.FOCUS_DOWN);
            }
            else if (x < width/5)
                consumed = turnPage(true);
            else if (x > width*4/5)
                consumed = turnPage(false);
            else {
                // The requested state is always the opposite of the current one, so the bars flip
                // between shown and hidden.
                boolean showBars = !getSupportActionBar().isShowing();
                if (!toggleActionBar(showBars))
                    consumed = super.onSingleTapConfirmed(e);
            }

            return consumed;
        }
    };

    private TextViewEx.SelectionListener selectionListener = new TextViewEx.SelectionListener() {
        @Override
        public boolean onSelectionTap(TextViewEx view, int x, int y) {
            return false;
        }

        @Override
        public void onHandleDrag(TextViewEx textView, boolean start) {

        }

        // Places the highlight popup at the handle just released: selection start for the start
        // handle, selection end otherwise.
        @Override
        public void onHandleRelease(TextViewEx view, boolean start) {
            int offset = start ? view.getSelectionStart() : view.getSelectionEnd();
            highlightPopup.showAt(view, offset, start);
        }
    };

    /**
     * Hands a submitted search to BookSearchActivity for this document. Blank input is ignored but
     * still reported as handled, so the SearchView does nothing more with it.
     */
    private SearchView.OnQueryTextListener queryListener = new SearchView.OnQueryTextListener() {
        @Override
        public boolean onQueryTextSubmit(String s)
        {
            if (org.apache.commons.lang3.StringUtils.isNoneBlank(s))
            {
                // CLEAR_TOP reuses an existing BookSearchActivity in the task instead of stacking
                // another one.
                Intent searchIntent = new Intent(BookTextActivity.this, BookSearchActivity.class)
                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                        .putExtra("document_id", document.getId())
                        .putExtra("query", s);
                startActivity(searchIntent);
                // searchItem is set in onCreateOptionsMenu, which must have run before a query can
                // be submitted.
                searchItem.collapseActionView();
            }

            return true;
        }

        @Override
        public boolean onQueryTextChange(String s)
        {
            return false;
        }
    };

    /**
     * A product activation reloads the current page, so pages the adapter gated before can render
     * with the new state.
     */
    private Object eventSubscriber = new Object() {
        @Subscribe(threadMode = ThreadMode.MAIN)
        public void onMessageEvent(ServiceManager.ProductActivation event) {
            pageView.reloadPage();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The action bar overlays the content, so showing and hiding it does not resize the page.
        // Window features must be requested before setContentView.
        supportRequestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
        setContentView(R.layout.activity_book_text);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        minTextSize = getResources().getDimensionPixelSize(R.dimen.min_text_size);
        maxTextSize = getResources().getDimensionPixelSize(R.dimen.max_text_size);

        pageSnapshot = (ImageView) findViewById(R.id.page_snapshot);

        pageLayout = findViewById(R.id.page_layout);
        switcher = (ViewSwitcher) findViewById(R.id.switcher);
        titleView = (TextView) findViewById(R.id.title);
        pageNumberView = (TextView) findViewById(R.id.page_no);
        pageView = (DocumentPageView) findViewById(R.id.page_view);
        bindPageView(pageView);

        pageView.setOnPageChangeListener(pageListener);
        pageView.setGestureListener(gestureListener);
        pageView.setOnSelectionListener(selectionListener);
        applyTheme(AppSettings.getInstance().getTextTheme());
        pageView.setTypeface(AppFont.REGUlAR.getTypeface());

        if (getIntent() != null) {
            // VIEW links need host "calrolin.ir.almonjed", the dictionary id as the second path
            // segment, and numeric "volume" and "page" query parameters. parseInt throws if any of
            // them is missing or not a number.
            if (getIntent().getAction() != null && getIntent().getAction().equals(Intent.ACTION_VIEW))
            {
                Uri uri = getIntent().getData();
                if (uri.getHost().equals("calrolin.ir.almonjed"))
                {
                    int dictionaryId = Integer.parseInt(uri.getPathSegments().get(1));
                    Dictionary dictionary = ServiceManager.getInstance().getDictionary(dictionaryId);
                    setDocument(dictionary);

                    int volumeNo = Integer.parseInt(uri.getQueryParameter("volume"));
                    int pageNo = Integer.parseInt(uri.getQueryParameter("page"));
                    Headword page = dictionary.findPage(volumeNo, pageNo);
                    // A page the dictionary does not hold falls back to serial 0.
                    pageView.showPage(page != null ? page.getSerialNo() : 0);
                }
            }
            else {
                // Extras path: a document_id above 0 is required. page_serial_no, when present and
                // not negative, wins. Otherwise volume_no (default 1) and page_no (default the
                // adapter's first entry count) are looked up, and an unknown page falls back to
                // serial 0.
                int documentId = getIntent().getIntExtra("document_id", 0);
                if (documentId > 0)
                {
                    Dictionary dictionary = ServiceManager.getInstance().getDictionary(documentId);
                    query = getIntent().getStringExtra("query");

                    setDocument(dictionary);

                    int pageSerialNo = getIntent().getIntExtra("page_serial_no", -1);
                    if (pageSerialNo < 0)
                    {
                        int volumeNo = getIntent().getIntExtra("volume_no", 1);
                        // pageProvider is available here only because setDocument ran just above.
                        int pageNo = getIntent().getIntExtra("page_no", pageProvider.getFirstEntryCount());
                        Headword page = dictionary.findPage(volumeNo, pageNo);
                        if (page != null)
                            pageSerialNo = page.getSerialNo();
                        else
                            pageSerialNo = 0;
                    }

                    // page_offset is passed to showPageAtLine as a line number within the page.
                    int lineNo = getIntent().getIntExtra("page_offset", 0);
                    pageView.showPageAtLine(pageSerialNo, lineNo);
                }
            }
        }

        // Makes sure the live page layout, not the snapshot image, is the switcher's visible
        // child.
        if (switcher.getCurrentView() != pageLayout)
            switcher.showPrevious();

        // setupBottomBar reads the adapter's page count and the current page, so it must follow
        // setDocument. The bars then start hidden.
        setupBottomBar();
        toggleActionBar(false);

        // Created after the first page is shown; the tap and selection listeners dereference it.
        highlightPopup = new HighlightPopup(this);

        setupSearchBar();

        // Search mode: the shared highlighter is set as the adapter's text processor, the page is
        // reloaded so the marks render, then the view scrolls to the first mark. The counter gets
        // the 1-based index, so result_index 0 out of 12 results passes 1 and 12 to the format
        // string.
        if (org.apache.commons.lang3.StringUtils.isNotEmpty(query))
        {
            pageProvider.setTextProcessor(SearchResultManager.getInstance().getHighlighter());
            searchBar.setVisibility(View.VISIBLE);
            int resultIndex = getIntent().getIntExtra("result_index", 0);
            resultIndexView.setText(getString(R.string.current_from_count, resultIndex + 1,
                    SearchResultManager.getInstance().getResultCount()));
            pageView.reloadPage();
            pageView.scrollToHighlight();
        }

        // Scales every text size in the window's view tree by the user's text-size factor.
        ViewUtils.scaleTextSize(getWindow().getDecorView(), AppSettings.getInstance().getTextSize().getFactor());

        EventBus.getDefault().register(eventSubscriber);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // pageProvider is null when no document was opened, hence the check before release.
        if (pageProvider != null)
            pageProvider.release();

        // Stops EventBus from delivering activation events to this destroyed activity.
        EventBus.getDefault().unregister(eventSubscriber);
    }

    /**
     * Sets the window background and the page text colour as a pair for each theme; BLACK takes
     * the dark-theme text colour, WHITE and BEIGE the light one.
     */
    private void applyTheme(AppSettings.TextTheme theme)
    {
        switch (theme)
        {
            case WHITE:
                getWindow().setBackgroundDrawableResource(R.color.white);
                pageView.setTextColor(ContextCompat.getColor(this, R.color.primary_text_color_light));
                break;

            case BLACK:
                getWindow().setBackgroundDrawableResource(R.color.black);
                pageView.setTextColor(ContextCompat.getColor(this, R.color.primary_text_color_dark));
                break;

            case BEIGE:
                getWindow().setBackgroundDrawableResource(R.color.beige);
                pageView.setTextColor(ContextCompat.getColor(this, R.color.primary_text_color_light));
                break;
        }
    }

    @Override
    protected void onStart()
    {
        super.onStart();
    }

    @Override
    protected void onStop()
    {
        super.onStop();
    }

    private void bindPageView(DocumentPageView pageView)
    {

    }

    /**
     * Wires the page slider, hidden at first, whose progress is the page serial index.
     */
    private void setupBottomBar()
    {
        bottomBar = (ViewGroup) findViewById(R.id.bottom_bar);
        bottomBar.setVisibility(View.INVISIBLE);
        bottomBar.findViewById(R.id.btn_index).setOnClickListener(this);
        pageSlider = (SeekBar) bottomBar.findViewById(R.id.page_slider);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            pageSlider.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        // Max is count - 1, so progress values 0 to count - 1 map one to one onto serial page
        // indexes.
        pageSlider.setMax(pageProvider.getCount() - 1);
        pageSlider.setProgress(pageView.getCurrentPage());
        pageSlider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar view) {
                // The page is only loaded when the thumb is released; while dragging, only the
                // tooltip updates.
                pageView.showPage(view.getProgress());
                if (tooltip != null && tooltip.isShowing())
                    tooltip.dismiss();
            }

            @Override
            public void onStartTrackingTouch(SeekBar view) {

            }

            @Override
            public void onProgressChanged(SeekBar view, int progress, boolean fromUser)
            {
                // Ignores programmatic progress changes so only user drags show the tooltip.
                if (!fromUser)
                    return;

                if (tooltip == null) {
                    tooltip = new TooltipPopup(view.getContext());
                }

                Headword page = pageProvider.getEntry(progress);
                if (page == null && tooltip.isShowing())
                {
                    tooltip.dismiss();
                    return;
                }

                // Finds the table-of-contents node for the page and climbs to its top-level
                // ancestor.
                Node pageNode = document.findTocEntry(page.getVolumeNo(), page.getPageNo());
                Node root = pageNode;
                while (root != null && root.getParent() != null)
                    root = root.getParent();

                String title = "";
                // The title joins the root's text, the comma_fa string and the node's text. If the
                // node is itself the root, only its text is used. A newline, the page string and
                // the printed number follow, and the title part is left out when empty.
                if (root != null && !root.equals(pageNode))
                    title = root.getText();
                title = title + (title.length() > 0 ? getString(R.string.comma_fa) : "") + (pageNode != null ? pageNode.getText() : "");
                String msg = title
                        + (title.length() > 0 ? "\n" : "") + getResources().getString(R.string.page) + " " + page.getPageNo();
                tooltip.showText(msg);
                if (!tooltip.isShowing()) {
                    // Shown once, above the bottom bar plus a small-icon height; later drags only
                    // replace the text.
                    tooltip.showAtLocation(pageView, Gravity.BOTTOM, 0, getResources().getDimensionPixelSize(R.dimen.icon_size_small) + bottomBar.getHeight());
                }
            }
        });
    }

    /**
     * Hooks up the search bar, which starts hidden; onCreate makes it visible when a query was
     * passed.
     */
    private void setupSearchBar()
    {
        searchBar = (ViewGroup) findViewById(R.id.search_bar);
        searchBar.setVisibility(View.INVISIBLE);
        searchBar.findViewById(R.id.btn_next).setOnClickListener(this);
        searchBar.findViewById(R.id.btn_prev).setOnClickListener(this);
        searchBar.findViewById(R.id.btn_close).setOnClickListener(this);
        resultIndexView = (TextView) searchBar.findViewById(R.id.txt_result_index);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Saves the serial page and the text offset at the view's top-right corner;
        // onRestoreInstanceState feeds both to showPageAtLine.
        outState.putInt("page_serial_no", pageView.getCurrentPage());
        outState.putInt("page_offset", pageView.getOffsetAtPoint(pageView.getWidth(), 0));
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedState)
    {
        super.onRestoreInstanceState(savedState);
        pageView.showPageAtLine(savedState.getInt("page_serial_no"), savedState.getInt("page_offset"));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.book_text_menu, menu);
        // Kept so queryListener can collapse the search action view after a submit.
        searchItem = menu.findItem(R.id.action_search);
        searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
        searchView.setOnQueryTextListener(queryListener);

        searchView.setQueryHint(getString(R.string.search_in_text));

        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));

        ViewUtils.setViewTypeface(searchView, AppFont.REGUlAR.getTypeface());

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean consumed = true;
        switch (item.getItemId())
        {
            case android.R.id.home:
                // Goes through onBackPressed, so the first press on Up only hides the bars.
                onBackPressed();
                break;

            case R.id.action_search:
                searchView.setIconified(false);
                break;

            case R.id.action_share:
                // Hides the bars before sharing the whole text of the current page.
                toggleActionBar(false);
                ShareHelper.launcher(this)
                    .builder()
                    .setText(pageView.getText().toString())
                    .share();
                break;

            default:
                consumed = super.onOptionsItemSelected(item);
        }

        return consumed;
    }

    @Override
    public void onBackPressed()
    {
        // Back first hides the bars; the activity closes only when they are already hidden and
        // toggleActionBar reports no change.
        if (!toggleActionBar(false))
            super.onBackPressed();
    }

    /**
     * Replaces the adapter with a new one for the document and shows its title in both the layout
     * title and the window title.
     */
    public void setDocument(Dictionary document)
    {
        this.document = document;
        pageProvider = new DictionaryPageAdapter(this, document);
        pageView.setAdapter(pageProvider);

        titleView.setText(this.document.getTitle());
        setTitle(this.document.getTitle());
    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.btn_index:
                toggleActionBar(false);

                // NO_HISTORY keeps the index screen out of the back stack once the user leaves it.
                Intent indexIntent = new Intent(this, IndexActivity.class)
                        .setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY)
                        .putExtra("dictionary_id", document.getId());
                startActivity(indexIntent);

                break;

            case R.id.btn_close:
                searchBar.setVisibility(View.GONE);
                // Clearing the query stops toggleActionBar from showing the search bar again.
                // Removing the text processor and reloading drops the highlights.
                query = null;
                pageProvider.setTextProcessor(null);
                pageView.reloadPage();
                break;

            case R.id.btn_next:
            {
                // The search is relative to the page now shown; a negative index means no further
                // result, and nothing changes.
                Headword page = pageProvider.getEntry(pageView.getCurrentPage());
                int resultIndex = SearchResultManager.getInstance().findNextResult(page);
                if (resultIndex >= 0) {
                    resultIndexView.setText(getString(R.string.current_from_count, resultIndex + 1,
                            SearchResultManager.getInstance().getResultCount()));
                    SearchResultManager.SearchResult result = SearchResultManager.getInstance().getResult(resultIndex);
                    // result.page is the printed page number within result.volume, so the page's
                    // serial index is looked up. The highlight scroll runs after showPage
                    // so it targets the new page.
                    pageView.showPage(document.findPage(result.volume, result.page).getSerialNo());
                    pageView.scrollToHighlight();
                }
                break;
            }

            case R.id.btn_prev:
            {
                Headword page = pageProvider.getEntry(pageView.getCurrentPage());
                int resultIndex = SearchResultManager.getInstance().findPreviousResult(page);
                if (resultIndex >= 0) {
                    resultIndexView.setText(getString(R.string.current_from_count, resultIndex + 1,
                            SearchResultManager.getInstance().getResultCount()));
                    SearchResultManager.SearchResult result = SearchResultManager.getInstance().getResult(resultIndex);
                    pageView.showPage(document.findPage(result.volume, result.page).getSerialNo());
                    pageView.scrollToHighlight();
                }
                break;
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        boolean consumed = true;
        switch (keyCode)
        {
            // If the bars are already showing, toggleActionBar returns false and the case falls
            // through to the default handler with no break.
            case KeyEvent.KEYCODE_MENU:
                if (toggleActionBar(true))
                    break;

            default:
                consumed = super.onKeyDown(keyCode, event);
        }

        return consumed;
    }

    /**
     * Returns false and does nothing when the bars are already in the requested state. Otherwise
     * it moves the action bar and slides the page slider vertically by its own height, using the
     * nineoldandroids animator.
     */
    private boolean toggleActionBar(boolean show)
    {
        if (show == getSupportActionBar().isShowing())
            return false;

        if (show)
        {
            getSupportActionBar().show();
            com.nineoldandroids.animation.Animator anim = com.nineoldandroids.animation.ObjectAnimator.ofFloat(pageSlider, "translationY", pageSlider.getHeight(), 0.0F);
            anim.addListener(new com.nineoldandroids.animation.AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(com.nineoldandroids.animation.Animator animation)
                {
                    super.onAnimationStart(animation);
                    // On show, the search bar is hidden and the bottom bar made visible as the
                    // slide begins.
                    searchBar.setVisibility(View.GONE);
                    bottomBar.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationEnd(com.nineoldandroids.animation.Animator animation)
                {
                    super.onAnimationEnd(animation);
                }
            });
            anim.start();
        }
        else {
            getSupportActionBar().hide();
            com.nineoldandroids.animation.Animator anim = com.nineoldandroids.animation.ObjectAnimator.ofFloat(pageSlider, "translationY", 0.0F, pageSlider.getHeight());
            anim.addListener(new com.nineoldandroids.animation.AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(com.nineoldandroids.animation.Animator animation)
                {
                    super.onAnimationStart(animation);
                }

                @Override
                public void onAnimationEnd(com.nineoldandroids.animation.Animator animation)
                {
                    super.onAnimationEnd(animation);
                    // On hide, the bottom bar goes invisible only after the slide ends, and the
                    // search bar returns in search mode.
                    bottomBar.setVisibility(View.INVISIBLE);

                    if (org.apache.commons.lang3.StringUtils.isNotEmpty(query))
                        searchBar.setVisibility(View.VISIBLE);
                }
            });
            anim.start();
        }

        return true;
    }

    /**
     * Draws the page layout at its current size into a fresh ARGB bitmap, cleared to transparent
     * first. The layout must already have a size, because Bitmap.createBitmap rejects a zero width
     * or height.
     */
    private Bitmap captureSnapshot()
    {
        Bitmap bitmap = Bitmap.createBitmap(pageLayout.getWidth(), pageLayout.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        pageLayout.draw(canvas);

        return bitmap;
    }

    /**
     * Animates a page turn: the snapshot of the current page is swapped in without animation, the
     * real page changes behind it, then showPrevious slides the live page back in. Returns false
     * at either end of the book, or when no document is set, so callers fall back to default
     * handling.
     */
    public boolean turnPage(boolean next)
    {
        if (pageProvider == null)
            return false;

        if (next)
        {
            // Forward turns stop at the last serial index, count - 1; backward turns stop at 0.
            if (pageView.getCurrentPage() < pageProvider.getCount() - 1)
            {
                if (switcher.getCurrentView() != pageSnapshot) {
                    pageSnapshot.setImageBitmap(captureSnapshot());
                    // The snapshot view is laid out to the page layout's bounds so the image lines
                    // up with the page it replaces.
                    pageSnapshot.layout(pageLayout.getLeft(), pageLayout.getTop(), pageLayout.getRight(), pageLayout.getBottom());
                    switcher.clearAnimation();
                    switcher.showNext();
                }

                pageView.showPage(pageView.getCurrentPage() + 1);
                switcher.setInAnimation(AnimationUtils.loadAnimation(this, R.anim.slide_in_left));
                switcher.setOutAnimation(AnimationUtils.loadAnimation(this, android.R.anim.slide_out_right));
                // The next page slides in from the left while the old image slides out to the
                // right, the reverse of the backward turn.
                switcher.showPrevious();

                resetPagerState();
                return true;
            }
        }
        else {
            if (pageView.getCurrentPage() > 0)
            {
                if (switcher.getCurrentView() != pageSnapshot) {
                    pageSnapshot.setImageBitmap(captureSnapshot());
                    switcher.clearAnimation();
                    switcher.showNext();
                }

                pageView.showPage(pageView.getCurrentPage() - 1);
                switcher.setInAnimation(AnimationUtils.loadAnimation(this, R.anim.slide_in_right));
                switcher.setOutAnimation(AnimationUtils.loadAnimation(this, R.anim.slide_out_left));
                switcher.showPrevious();

                resetPagerState();
                return true;
            }
        }

        return false;
    }

    /**
     * After a page change, drops any selection, closes the highlight popup and hides the bars.
     */
    private void resetPagerState()
    {
        pageView.clearSelection();
        pageView.clearSelection();
        highlightPopup.dismiss();

        toggleActionBar(false);
    }

    /**
     * Copy/share popup for the current selection; touches outside it dismiss it.
     */
    private class HighlightPopup extends PopupWindow implements View.OnClickListener {

        public HighlightPopup(Context context)
        {
            super(context);
            View v;
            LayoutInflater inflater = LayoutInflater.from(context);
            v = inflater.inflate(R.layout.text_highlight_popup, null);

            setContentView(v);
            setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
            setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
            setOutsideTouchable(true);
            setBackgroundDrawable(ContextCompat.getDrawable(context, R.drawable.abc_popup_background_mtrl_mult));

            v.findViewById(R.id.copy).setOnClickListener(this);
            v.findViewById(R.id.share).setOnClickListener(this);
            v.findViewById(R.id.search).setOnClickListener(this);
            setTouchInterceptor(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (MotionEvent.ACTION_OUTSIDE == event.getAction()) {
                        // If outside of popup dismiss and request that the event is not passed further
                        dismiss();

                        return true;
                    }

                    return false;
                }
            });
        }

        /**
         * Measures the content unconstrained so its height is known before the popup is shown.
         */
        private int getContentHeight()
        {
            getContentView().measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
            return getContentView().getMeasuredHeight();
        }

        /**
         * Converts the handle's text offset to screen coordinates and places the popup above or
         * below it within the page bounds.
         */
        public void showAt(TextViewEx view, int offset, boolean start)
        {
            int[] pageOffset = new int[2];
            pageView.getLocationOnScreen(pageOffset);

            int top = pageOffset[1];
            int bottom = top + pageView.getHeight();

            int[] location = new int[2];
            view.getLocationOnScreen(location);

            Pair<Integer,Integer> anchor = view.getOffsetCoordinates(offset, start ?
                    TextViewEx.VerticalAnchor.TOP : TextViewEx.VerticalAnchor.BOTTOM);
            int x = anchor.first;
            int y = anchor.second;
            x += location[0];
            y += location[1];

            // Dismissed first so a popup already showing is re-shown at the new spot.
            dismiss();

            int height = getContentHeight();
            if (start)
            {
                // Start handle: the popup goes above the anchor if it fits below the page top,
                // otherwise one line below. With top 100 and height 80, y 300 becomes 220, while y
                // 150 becomes 150 plus the line height.
                if (y > top + height)
                    y -= height;
                else
                    y += view.getLineHeight();

                showAtLocation(getWindow().getDecorView(), Gravity.TOP | Gravity.LEFT, x, y);
            }
            else {
                // End handle: if the popup would pass the page bottom, it moves up by one line
                // plus its own height to clear the selected line.
                if (y > bottom - height) {
                    y -= (view.getLineHeight() + height);
                }
                showAtLocation(getWindow().getDecorView(), Gravity.TOP | Gravity.LEFT, x, y);
            }
        }

        @Override
        public void onClick(View v)
        {
            // Copy and share both act on the selection of the TEXT view.
            TextViewEx textView = pageView.getTextView(DescriptionType.TEXT);
            switch (v.getId())
            {
                case R.id.copy:
                    dismiss();
                    copyToClipboard(BookTextActivity.this, textView.getSelectedText().toString());
                    ToastUtils.makeToast(BookTextActivity.this, R.string.message_text_copied, Toast.LENGTH_SHORT);
                    break;

                case R.id.share:
                    dismiss();
                    ShareHelper.launcher(BookTextActivity.this)
                            .builder()
                            .setText(textView.getSelectedText().toString())
                            .share();
                    break;
            }
        }
    }

    /**
     * Bare popup with no background showing the page slider's tooltip text.
     */
    private class TooltipPopup extends PopupWindow
    {
        TextView textView;

        public TooltipPopup(Context context)
        {
            super(context);
            View v;
            setBackgroundDrawable(null);

            LayoutInflater inflater = LayoutInflater.from(context);
            v = inflater.inflate(R.layout.tooltip_layout, null);

            setContentView(v);
            setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
            setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);

            textView = (TextView) v.findViewById(R.id.tooltip);
        }

        public void showText(CharSequence text)
        {
            if (!textView.equals(text))
                textView.setText(text);
        }
    }

    /**
     * Below Honeycomb, uses the older android.text.ClipboardManager. Otherwise it sets a
     * plain-text ClipData with an empty label. Any exception is caught and reported as false.
     */
    @SuppressLint("NewApi")
    public boolean copyToClipboard(Context context, String text) {
        try {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                ClipboardManager clipboard = (ClipboardManager)
                        context.getSystemService(Context.CLIPBOARD_SERVICE);
                clipboard.setText(text);
            } else {
                android.content.ClipboardManager clipboard = (android.content.ClipboardManager)
                        context.getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clip = ClipData
                        .newPlainText("", text);
                clipboard.setPrimaryClip(clip);
            }
            return true;
        } catch (Exception e) {

            return false;
        }
    }
}
