/*
 * Table-of-contents row that pairs a tree icon with a title; both are looked up after inflation
 * and hidden when empty.
 */
package calrolin.ir.qamus.app.book;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import calrolin.ir.almonjed.R;

public class TocItemView extends RelativeLayout {
    private int treeIconGap;
    private ImageView treeIcon;
    private TextView titleView;

    public TocItemView(Context context) {
        this(context, null);
    }

    public TocItemView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TocItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        Resources res = context.getResources();
        this.treeIconGap = res.getDimensionPixelSize(R.dimen.tree_icon_gap);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        treeIcon = (ImageView) findViewById(R.id.img_tree_icon);
        titleView = (TextView) findViewById(R.id.txt_title);
    }

    public ImageView getTreeIcon() {
        return treeIcon;
    }

    public void setTitle(CharSequence title) {
        titleView.setText(title);
        // INVISIBLE rather than GONE keeps the child's layout space, so an empty title or a
        // missing icon does not shift the other child.
        titleView.setVisibility(title != null && title.length() > 0 ? VISIBLE : INVISIBLE);
    }

    public void setTreeIcon(Drawable icon) {
        treeIcon.setImageDrawable(icon);
        treeIcon.setVisibility(icon != null ? VISIBLE : INVISIBLE);
    }
}
