/*
 * Hosts one tab page. The Page chosen at creation is kept in the fragment's arguments, and when
 * the view is first created the matching child fragment is shown through showFragment. Page ties
 * each tab to a menu item id, and fromTabId looks a page up by that id. openGlossary shows a terms
 * fragment for the given glossary through the same showFragment call.
 */
package calrolin.ir.qamus.app;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;

import calrolin.ir.almonjed.R;
import calrolin.ir.qamus.service.Glossary;
import calrolin.ir.qamus.widget.BaseTabFragment;

public class MainPagerFragment extends BaseTabFragment {
    public enum Page {
        SETTINGS(R.id.action_settings),
        FAVORITES(R.id.action_favorites),
        HOME(R.id.action_home),
        DICTIONARIES(R.id.action_dictionaries),
        TRANSLATE(R.id.action_translate);
        private int tabId;

        Page(int tabId) {
            this.tabId = tabId;
        }

        public int getTabId() {
            return tabId;
        }

        /**
         * Scans the pages in declaration order and returns the first one whose id matches. An
         * unknown id returns null.
         */
        public static Page fromTabId(int tabId) {
            for (Page page : values()) {
                if (page.getTabId() == tabId) {
                    return page;
                }
            }
            return null;
        }
    }

    public static MainPagerFragment newInstance(Page page) {
        MainPagerFragment fragment = new MainPagerFragment();
        Bundle args = new Bundle();
        // An enum is Serializable, and the arguments bundle survives re-creation, so the page is
        // still known after a restore.
        args.putSerializable("page", page);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Page page = (Page) getArguments().getSerializable("page");
        // A new child fragment is shown when the view is first created; after a re-creation the
        // child fragment manager restores the one shown before. A missing page shows nothing.
        if (page != null && savedInstanceState == null) {
            switch (page) {
                case SETTINGS: {
                    showFragment(new SettingsFragment(), null);
                    break;
                }
                case FAVORITES: {
                    showFragment(new FavoritesFragment(), null);
                    break;
                }
                case TRANSLATE: {
                    showFragment(new TranslateFragment(), null);
                    break;
                }
                case HOME: {
                    showFragment(new HomeFragment(), null);
                    break;
                }
                case DICTIONARIES: {
                    showFragment(new DictionariesFragment(), null);
                    break;
                }
            }
        }
    }

    public void openGlossary(Glossary glossary) {
        showFragment(DictionaryTermsFragment.newInstance(glossary), null);
    }
}
