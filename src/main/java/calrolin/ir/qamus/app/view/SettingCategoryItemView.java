package calrolin.ir.qamus.app.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import calrolin.ir.almonjed.R;

/**
 * SettingCategoryItemView is used for separate the setting into some categories.
 * This view is like setting item view but without menu and value.
 */
public class SettingCategoryItemView extends FrameLayout {

    private TextView titleView;
    private View separatorView;

    public SettingCategoryItemView(Context context) {
        this(context, null);
    }

    public SettingCategoryItemView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SettingCategoryItemView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        inflate(context, R.layout.setting_category_item_view, this);

        titleView = findViewById(R.id.txt_title);
        separatorView = findViewById(R.id.separator);

        // Index 1 is read as the title and index 0 as the separator flag. These indices must
        // follow the attribute order of R.styleable.SettingCategoryItemView.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SettingCategoryItemView);
        titleView.setText(a.getString(R.styleable.SettingCategoryItemView_settingTitle));
        // The separator is shown when the attribute is absent.
        setSeparatorVisibility(a.getBoolean(R.styleable.SettingCategoryItemView_showSeparator, true));
        // A TypedArray must be recycled once it has been read.
        a.recycle();
    }

    public void setSeparatorVisibility(boolean visible) {
        // GONE makes a hidden separator take no space.
        separatorView.setVisibility(visible ? View.VISIBLE : View.GONE);
    }
}
