/*
 * Hosts child fragments in a FrameLayout built in code and swaps them with replace transactions
 * through the child fragment manager. showFragment adds the first fragment with no back stack
 * entry and records every later one on the back stack. handleBackPressed can therefore pop back
 * through earlier fragments. At the first fragment it returns false, so the caller handles back
 * itself.
 */
package calrolin.ir.qamus.widget;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import calrolin.ir.almonjed.R;
import calrolin.ir.qamus.app.BaseFragment;

/**
 * A tab page that shows one child fragment at a time in its own container. A fragment shown over
 * another goes on the child back stack, so back returns to the one before it.
 */
public class BaseTabFragment extends Fragment {

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        FrameLayout layout = new FrameLayout(getContext());
        // The container gets the fixed id R.id.fragment_container because both the replace in
        // showFragment and the findFragmentById lookups address it by that id.
        layout.setId(R.id.fragment_container);
        return layout;
    }

    public void showFragment(Fragment fragment, String tag) {
        FragmentManager manager = getChildFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction()
                .replace(R.id.fragment_container, fragment, tag);
        // A step is recorded only when a fragment already shows. The first fragment has no entry,
        // so popping can never leave the container empty.
        if (manager.findFragmentById(R.id.fragment_container) != null)
            transaction.addToBackStack(tag);
        transaction.commit();
    }

    /**
     * The shown fragment handles back first; otherwise the previous fragment is shown again.
     * Returns false when there is nothing to go back to in this tab.
     */
    public boolean handleBackPressed() {
        FragmentManager manager = getChildFragmentManager();
        Fragment current = manager.findFragmentById(R.id.fragment_container);
        // A BaseFragment whose canGoBack returns true has consumed back itself, so the back stack
        // is left untouched.
        if (current instanceof BaseFragment && ((BaseFragment) current).canGoBack())
            return true;
        if (manager.getBackStackEntryCount() > 0) {
            // popBackStack is asynchronous: true is returned at once, and the previous fragment
            // shows when the pending transaction runs.
            manager.popBackStack();
            return true;
        }
        return false;
    }
}
