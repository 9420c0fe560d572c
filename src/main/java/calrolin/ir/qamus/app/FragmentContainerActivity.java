/*
 * Hosts fragments in a FrameLayout that is given the id fragment_container, and tracks the current
 * fragment. The current fragment is set when a fragment attaches and is read again from the
 * container on each back stack change. onFragmentChanged is a hook for subclasses and does nothing
 * here.
 */
package calrolin.ir.qamus.app;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.widget.FrameLayout;

import calrolin.ir.almonjed.R;

public class FragmentContainerActivity extends BaseActivity {

  protected FragmentManager fragmentManager;
  private Fragment currentFragment;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    fragmentManager = getSupportFragmentManager();
    fragmentManager.addOnBackStackChangedListener(backStackListener);

    FrameLayout frameLayout = new FrameLayout(this);
    setContentView(frameLayout);
    // The id lets fragment transactions and findFragmentById target this container.
    frameLayout.setId(R.id.fragment_container);
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    // Exceptions from removing the listener are ignored.
    try {
      fragmentManager.removeOnBackStackChangedListener(backStackListener);
    } catch (Exception e) {
    }
  }

  @Override
  public void onAttachFragment(Fragment fragment) {
    super.onAttachFragment(fragment);
    currentFragment = fragment;
    onFragmentChanged(fragment);
  }

  protected void onFragmentChanged(Fragment newFragment) {
  }

  private FragmentManager.OnBackStackChangedListener backStackListener = new FragmentManager.OnBackStackChangedListener() {
    @Override
    public void onBackStackChanged() {
      // After a pop, the container holds the visible fragment, which may not be the one that
      // attached most recently.
      currentFragment = fragmentManager.findFragmentById(R.id.fragment_container);
      onFragmentChanged(currentFragment);
    }
  };

  public Fragment getCurrentFragment() {
    return currentFragment;
  }
}
