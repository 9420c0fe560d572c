package calrolin.ir.qamus.app.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import calrolin.ir.almonjed.R;

/**
 * SettingItemView presents one value for a setting.
 */
public class SettingItemView extends FrameLayout {

    private TextView titleView;
    private TextView valueView;
    private ImageView menuButton;

    public SettingItemView(Context context) {
        this(context, null);
    }

    public SettingItemView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SettingItemView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        inflate(context, R.layout.setting_item_view, this);

        titleView = findViewById(R.id.txt_title);
        valueView = findViewById(R.id.txt_value);
        menuButton = findViewById(R.id.btn_menu);

        // Index 0 of R.styleable.SettingItemView is read as the title. The array is recycled
        // after reading.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SettingItemView);
        titleView.setText(a.getString(R.styleable.SettingItemView_settingTitle));
        a.recycle();
    }

    /**
     * Sets {@code title} as the title text of the setting item view.
     */
    public void setTitle(CharSequence title) {
        titleView.setText(title);
    }

    /**
     * Sets {@code value} as the value text of the setting item view.
     */
    public void setValue(String value) {
        // The text is always set, even when the view ends up hidden.
        valueView.setText(value);
        valueView.setVisibility(org.apache.commons.lang3.StringUtils.isNoneEmpty(value) ? VISIBLE : GONE);
    }

    /**
     * Shows the menu button with {@code icon} and {@code listener}, or hides it if either is null.
     */
    public void setMenu(Drawable icon, OnClickListener listener) {
        // When hidden, the button keeps whatever listener it had before.
        if (icon == null || listener == null) {
            menuButton.setVisibility(GONE);
        } else {
            menuButton.setImageDrawable(icon);
            menuButton.setVisibility(VISIBLE);
            menuButton.setOnClickListener(listener);
        }
    }
}
