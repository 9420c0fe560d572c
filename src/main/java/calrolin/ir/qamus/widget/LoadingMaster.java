/*
 * Overlays a loading panel and a failure panel, both inflated from one layout, on a content view
 * and switches which one is visible. The content view comes from setContentView, inflateContent or
 * replaceContent, each of which replaces any earlier content. It can also come from a child whose
 * id is given by the contentViewId attribute, looked up lazily. showLoading and showCustomView
 * both hide the failure panel first, then show either the loading panel or the content. Content is
 * made INVISIBLE rather than GONE, so it keeps its place in the layout.
 */
package calrolin.ir.qamus.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
import android.support.annotation.IdRes;
import android.support.annotation.LayoutRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import calrolin.ir.almonjed.R;

public class LoadingMaster extends FrameLayout {

    private View loadingLayout;
    private View failureLayout;
    private TextView loadingHint;
    private TextView failureMessage;
    /**
     * Null until content is set or resolved by id; once found it is cached, so the id is not
     * looked up again.
     */
    private View customView;
    /**
     * Zero means the attribute was absent; resolveCustomView looks up only positive ids.
     */
    @IdRes
    private int customViewId;

    public LoadingMaster(@NonNull Context context) {
        super(context);
        initViews(context, null);
    }

    public LoadingMaster(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initViews(context, attrs);
    }

    public LoadingMaster(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context, attrs);
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public LoadingMaster(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initViews(context, attrs);
    }

    /**
     * Shared by every constructor. The inflated layout must provide loading_layout and
     * failure_layout with their text views. With null attrs, as from the one-argument constructor,
     * the content id falls back to 0.
     */
    private void initViews(@NonNull Context context, @Nullable AttributeSet attrs) {
        inflate(context, R.layout.loading_master, this);
        loadingLayout = findViewById(R.id.loading_layout);
        failureLayout = findViewById(R.id.failure_layout);
        loadingHint = loadingLayout.findViewById(R.id.txt_loading_hint);
        failureMessage = failureLayout.findViewById(R.id.txt_failure_message);
        // id of the content view that is hidden while loading
        TypedArray typedArray = context.obtainStyledAttributes(attrs, calrolin.ir.qamus.R.styleable.LoadingMaster);
        customViewId = typedArray.getResourceId(calrolin.ir.qamus.R.styleable.LoadingMaster_contentViewId, 0);
        // TypedArray instances are pooled by the framework, so this one is handed back as soon as
        // the id has been read.
        typedArray.recycle();
    }

    public void setContentView(@LayoutRes int layoutResId) {
        // Wraps the content in both directions; inflateContent takes other layout params.
        inflateContent(layoutResId, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    public void setContentView(View view) {
        replaceContent(view, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }


    public void inflateContent(@LayoutRes int layoutResId, LayoutParams lp) {
        // attachToRoot is false, so this view only serves as parent for parsing the layout's
        // attributes; the params in lp are the ones applied when replaceContent adds the view.
        View view = LayoutInflater.from(getContext()).inflate(layoutResId, this, false);
        replaceContent(view, lp);
    }

    public void replaceContent(View view, LayoutParams layoutParams) {
        // Removing the old content first keeps a single content child. The new one is appended
        // after the panels, so it draws above them in FrameLayout order.
        if (customView != null)
            removeView(customView);
        addView(view, layoutParams);
        customView = view;
    }

    /**
     * Deferred to the show methods because children declared in XML are added only after the
     * constructor has run, so the id cannot be found during initViews.
     */
    private void resolveCustomView() {
        if (customView == null) {
            if (customViewId > 0) {
                customView = findViewById(customViewId);
            }
        }
    }


    public void showLoading() {
        failureLayout.setVisibility(INVISIBLE);
        loadingLayout.setVisibility(VISIBLE);
        resolveCustomView();
        if (customView != null)
            customView.setVisibility(INVISIBLE);
    }

    /**
     * The hint is not reset, so it also shows on later plain showLoading calls.
     */
    public void showLoadingWithHint(String hint) {
        loadingHint.setText(hint);
        showLoading();
    }

    public void showCustomView() {
        failureLayout.setVisibility(INVISIBLE);
        loadingLayout.setVisibility(INVISIBLE);
        resolveCustomView();
        if (customView != null)
            customView.setVisibility(VISIBLE);
    }
}
