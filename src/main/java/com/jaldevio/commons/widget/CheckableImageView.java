/*
 * An image view that keeps a checked flag and publishes it as the state_checked drawable state, so
 * state-list drawables follow it. A click toggles the flag.
 */
package com.jaldevio.commons.widget;

import android.content.Context;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.widget.Checkable;

public class CheckableImageView extends AppCompatImageView implements Checkable {

    private static final int[] CHECKED_STATE = { android.R.attr.state_checked };
    private boolean checked = false;

    public CheckableImageView(Context context) {
        super(context);
    }

    public CheckableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean check) {
        // Only refresh the drawable state if the check has changed
        if (check != checked) {
            checked = check;
            refreshDrawableState();
        }
    }

    @Override
    public void toggle() {
        setChecked(!checked);
    }

    @Override
    public boolean performClick() {
        toggle();
        return super.performClick();
    }

    @Override
    public int[] onCreateDrawableState(final int extraSpace) {
        // Add the state for checked
        final int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
        // One slot is reserved through extraSpace + 1 because mergeDrawableStates writes into the
        // array's free space and needs room for CHECKED_STATE.
        if(isChecked()) mergeDrawableStates(drawableState, CHECKED_STATE);
        return drawableState;
    }

    @Override
    protected void drawableStateChanged() {
        // Invalidating redraws the view once its drawables have taken the new state.
        super.drawableStateChanged();
        invalidate();
    }
}
