/*
 * Base for pages that live inside a MainPagerFragment: attaching it anywhere else throws. When its
 * view is created it applies the font and text size from AppSettings. While the view exists it
 * listens on EventBus for font and size changes and reapplies them.
 */
package calrolin.ir.qamus.app;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.View;

import com.jaldevio.commons.util.ViewUtils;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class BaseFragment extends Fragment {

    protected MainPagerFragment mainFragment;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // After onAttach succeeds, mainFragment is never null.
        if (!(getParentFragment() instanceof MainPagerFragment))
            throw new IllegalStateException("the fragment should only be added to MainFragment");
        mainFragment = (MainPagerFragment) getParentFragment();
    }


    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ViewUtils.applyCustomFont(view, AppSettings.getInstance().getTextFont().getName());
        ViewUtils.scaleTextSize(view, AppSettings.getInstance().getTextSize().getFactor());
        // Registration follows the view's life and is undone in onDestroyView, so a recreated view
        // registers only once.
        EventBus.getDefault().register(eventListener);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        EventBus.getDefault().unregister(eventListener);
    }

    private Object eventListener = new Object() {
        @Subscribe(threadMode = ThreadMode.MAIN)
        public void onMessageEvent(AppSettings.FontChangedEvent event) {
            // A font change also reapplies the current size factor together with the new font.
            ViewUtils.applyCustomFont(BaseFragment.this.getView(), event.getFont().getName());
            ViewUtils.scaleTextSize(BaseFragment.this.getView(), AppSettings.getInstance().getTextSize().getFactor());
        }

        @Subscribe(threadMode = ThreadMode.MAIN)
        public void onMessageEvent(AppSettings.TextSizeChangedEvent event) {
            ViewUtils.scaleTextSize(BaseFragment.this.getView(), event.getSize().getFactor());
        }
    };

    /**
     * By default the fragment handles no back presses itself; subclasses override this to return
     * true when they do.
     */
    public boolean canGoBack() {
        return false;
    }
}
