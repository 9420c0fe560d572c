/*
 * Runs the term search screen, where the chosen first language and second languages decide which
 * glossaries are searched. A submitted query is normalized and run through a Filter, and each
 * result row stacks one description view per selected glossary that contains the term. A separate
 * suggestion adapter queries the same glossaries by substring while the user types.
 * selectedGlossaries is shared state: refreshGlossaries writes it, and the filter, the suggestions
 * and row binding read it, which is why onCreateView fills it before any search. Event-bus
 * handlers, registered with the view and unregistered when it is destroyed, refresh rows and
 * redirect searches.
 */
package calrolin.ir.qamus.app;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.AppBarLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.LinearLayout;

import com.lapism.searchview.widget.SearchView;
import com.jaldevio.commons.text.ArabicText;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import calrolin.ir.almonjed.R;
import calrolin.ir.qamus.app.view.SelectLanguageView;
import calrolin.ir.qamus.app.view.TermDescriptionView;
import calrolin.ir.qamus.data.CursorList;
import calrolin.ir.qamus.service.Glossary;
import calrolin.ir.qamus.service.ServiceManager;
import calrolin.ir.qamus.service.Term;
import calrolin.ir.qamus.service.dictionary.Language;
import calrolin.ir.qamus.service.dictionary.Location;
import calrolin.ir.qamus.util.DialogUtils;
import calrolin.ir.qamus.widget.LoadingMaster;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class HomeFragment extends BaseFragment {
    private SearchView searchView;
    private RecyclerView resultsList;
    private LoadingMaster loadingView;

    private SelectLanguageView languageView;
    private List<Glossary> selectedGlossaries;

    private TermAdapter termAdapter;
    private AppBarLayout appBar;

    /**
     * Offers the first languages from the service's language pairs. After a choice,
     * refreshGlossaries(true) revalidates the second languages and may reopen the second-language
     * dialog.
     */
    private SelectLanguageView.LanguageClickListener firstLangListener = new SelectLanguageView.LanguageClickListener() {
        @Override
        public void onClick() {
            Language[] languages = ServiceManager.getInstance().getLanguagePairs().first.toArray(new Language[0]);
            DialogUtils.showSingleChoiceDialog(getContext(), R.string.select_frist_language , languages, languageView.getFirstLang(), new DialogUtils.SelectionCallback() {
                @Override
                public void onItemsSelected(Language... languages) {
                    languageView.setFirstLang(languages[0]);
                    refreshGlossaries(true);
                }
            });

        }
    };

    /**
     * Offers only the second languages valid for the current first language, with the first
     * current second language preselected. The chosen array replaces the second languages.
     */
    private SelectLanguageView.LanguageClickListener secondLangListener = new SelectLanguageView.LanguageClickListener() {
        @Override
        public void onClick() {
            Language[] languages = ServiceManager.getInstance().getSecondLanguages(languageView.getFirstLang());
            DialogUtils.showSingleChoiceDialog(getContext(), R.string.select_second_language , languages, languageView.getSecondLang()[0], new DialogUtils.SelectionCallback() {
                @Override
                public void onItemsSelected(Language... languages) {
                    languageView.setSecondLang(languages);
                    refreshGlossaries(true);
                }
            });
        }
    };

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.fragment_home, container, false);
        appBar = layout.findViewById(R.id.appBarLayout);

        appBar.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
            @Override
            public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
                // The alpha follows how far the bar has collapsed. An offset of 0 gives 0, which
                // is transparent, and an offset of minus the total range gives 255. For example, a
                // range of 200 and an offset of -100 give 127.5, which the cast turns into 127.
                appBarLayout.getBackground().setAlpha((int) Math.abs(((float)verticalOffset)/appBarLayout.getTotalScrollRange()*255));
            }
        });

        searchView = layout.findViewById(R.id.search_view);
        searchView.setLogoIcon(null);

        searchView.setTextGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        searchView.setTextFont(AppFont.REGUlAR.getTypeface());
        // Only a submit starts a search, because text changes are handled by the suggestion
        // adapter.
        searchView.setOnQueryTextListener(new com.lapism.searchview.Search.OnQueryTextListener() {
            @Override
            public void onQueryTextChange(CharSequence query) {

            }

            @Override
            public boolean onQueryTextSubmit(CharSequence query) {
                performSearch(query.toString());
                return true;
            }
        });
        // Gaining focus collapses the app bar. Losing focus expands it again only when there are
        // no results, so a result list stays in view.
        searchView.setOnEditFocusChangeListener(new SearchView.OnEditFocusChangeListener() {
            @Override
            public void onFocusChange(boolean hasFocus) {
                if (hasFocus) {
                    appBar.setExpanded(false);
                } else {
                    if (resultsList.getAdapter() == null || resultsList.getAdapter().getItemCount() == 0) {
                        appBar.setExpanded(true);
                    }
                }
            }
        });

        final com.lapism.searchview.widget.SearchAdapter<Term> suggestionsAdapter = new TermSearchAdapter(getContext(), "search");
        suggestionsAdapter.setTypeface(AppFont.REGUlAR.getTypeface());
        searchView.setAdapter(suggestionsAdapter);
        // Clicking a suggestion filters the suggestions on its title and then sets that title as
        // the query, with the second argument asking the view to submit it.
        suggestionsAdapter.setOnSearchItemClickListener(new com.lapism.searchview.widget.SearchAdapter.OnSearchItemClickListener() {
            @Override
            public void onSearchItemClick(int position, String title) {
                suggestionsAdapter.filter(title);
                searchView.setQuery(title, true);
            }
        });

        loadingView = layout.findViewById(R.id.loading_master);
        resultsList = layout.findViewById(R.id.recycler_view);
        resultsList.setLayoutManager(new LinearLayoutManager(getContext()));
        termAdapter = new TermAdapter();
        resultsList.setAdapter(termAdapter);

        languageView = layout.findViewById(R.id.language_view);
        // The first language starts as Arabic. refreshGlossaries(false) then picks second
        // languages without opening a dialog and sets selectedGlossaries before any search can
        // run.
        languageView.setFirstLang(Language.AR, firstLangListener);
        refreshGlossaries(false);

        // Registration here pairs with unregistration in onDestroyView, so each view creation
        // registers the subscriber exactly once.
        EventBus.getDefault().register(eventSubscriber);
        return layout;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        EventBus.getDefault().unregister(eventSubscriber);
    }

    private void refreshGlossaries(boolean scrollToView) {

        // The current second languages are kept when all of them are still valid for the first
        // language. Otherwise the first valid language that differs from the first language is
        // chosen. For example, with first language A and valid languages [A, B], the result is
        // [B]. If every valid language equals the first language, the whole valid array is kept.
        Language[] secondLangs = ServiceManager.getInstance().getSecondLanguages(languageView.getFirstLang());
        if (languageView.getSecondLang() == null || !Arrays.asList(secondLangs).containsAll(Arrays.asList(languageView.getSecondLang()))) {
            for (Language language : secondLangs) {
                if (!language.equals(languageView.getFirstLang())) {
                    secondLangs = new Language[] {language};
                    break;
                }
            }
            languageView.setSecondLang(secondLangs, secondLangListener);
            selectedGlossaries = ServiceManager.getInstance().getGlossaries(languageView.getFirstLang(), languageView.getSecondLang());

            // When the change came from the user, the second-language dialog is opened so that
            // they can confirm the replacement.
            if (scrollToView) {
                secondLangListener.onClick();
            }
        } else {
            selectedGlossaries = ServiceManager.getInstance().getGlossaries(languageView.getFirstLang(), languageView.getSecondLang());
        }
    }

    /**
     * The suggestion panel is closed, the query has its diacritics stripped and its letters
     * normalized, and a loading hint is shown. Filter.filter then runs performFiltering off the UI
     * thread and publishResults on it.
     */
    private void performSearch(String query) {
        searchView.close();
        query = ArabicText.normalizeArabicLetters(ArabicText.stripDiacritics(query.toString()));
        loadingView.showLoadingWithHint(getString(R.string.searching_terms));
        termAdapter.getFilter().filter(query);
    }

    private class TermAdapter extends RecyclerView.Adapter implements Filterable {
        private List<Term> terms;
        private TermFilter filter;

        public TermAdapter() {
            this.filter = new TermFilter();
        }

        @Override
        public int getItemCount() {
            return terms != null ? terms.size() : 0;
        }

        public Term getTerm(int position) {
            return terms != null ? terms.get(position) : null;
        }

        /**
         * Every position whose term id matches is notified, so a term that appears more than once
         * is refreshed at each position.
         */
        public void notifyTermChanged(int id) {
            if (terms != null) {
                for (int i = 0; i < terms.size(); i++) {
                    if (terms.get(i).getId() == id) {
                        notifyItemChanged(i);
                    }
                }
            }
        }

        @Override
        public Filter getFilter() {
            return filter;
        }

        @Override
        @NonNull
        public TermViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // Rows are built in code as an empty vertical LinearLayout at full width. Their
            // content is added in `bind`.
            LinearLayout itemView = new LinearLayout(getContext());
            itemView.setOrientation(LinearLayout.VERTICAL);
            itemView.setLayoutParams(new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT));
            return new TermViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            ((TermViewHolder)holder).bind(position, getTerm(position));
        }



        private class TermViewHolder extends RecyclerView.ViewHolder {

            public TermViewHolder(View itemView) {
                super(itemView);
            }

            public void bind(int position, Term term) {

                LinearLayout layout = (LinearLayout) itemView;
                // The row is cleared first because the holder is recycled. Then one
                // TermDescriptionView is added for each selected glossary that contains the term,
                // located by the term's common id.
                layout.removeAllViews();
                for (Glossary glossary : selectedGlossaries) {
                    if (term.isInDictionary(glossary.getId())) {
                        Location location = ServiceManager.getInstance().getDictionary(glossary.getId()).findTermByCommonId(term.getId());
                        TermDescriptionView view = new TermDescriptionView(getContext());
                        view.showTerm(ServiceManager.getInstance().getDictionary(glossary.getId()), location);
                        layout.addView(view);
                    }
                }
            }
        }

        private class TermFilter extends Filter {

            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults results = new FilterResults();
                // An empty constraint leaves values null and count 0. publishResults then sets
                // terms to null, and getItemCount returns 0, which empties the list.
                if (org.apache.commons.lang3.StringUtils.isNotEmpty(constraint)) {
                    List<Term> result = ServiceManager.getInstance().searchTerms(constraint.toString(), selectedGlossaries, -1);
                    results.count = result.size();
                    results.values = result;
                }

                return results;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                terms = (ArrayList) results.values;
                notifyDataSetChanged();
                // The loading view gives way to its custom view. Focus moves to the results only
                // when there is at least one row.
                loadingView.showCustomView();
                if (getItemCount() > 0) {
                    resultsList.requestFocus();
                }
            }
        }
    }

    private class TermSearchAdapter extends com.lapism.searchview.widget.SearchAdapter<Term> {

        public TermSearchAdapter(@NonNull Context context, @Nullable String animatorFolder) {
            super(context, animatorFolder);
        }

        @Override
        protected List<Term> findSuggestions(String query) {
            // The query is simplified first, and a query that is blank or shorter than two
            // characters returns an empty list without a search. "%" is added on both sides, the
            // SQL LIKE wildcard, so a term matches when the query appears anywhere in it.
            query = ArabicText.simplify(query);
            List<Term> result = Collections.emptyList();
            if (!org.apache.commons.lang3.StringUtils.isBlank(query) && query.length() >= 2) {
                query = ArabicText.normalizeArabicLetters(ArabicText.stripDiacritics(query));
                result = ServiceManager.getInstance().searchTermsByLength("%" + query + "%", selectedGlossaries, -1);
            }
            return result;
        }

        @Override
        protected void setSuggestions(List<Term> data) {
            // The old list is captured before the base class replaces it, so that it can be closed
            // once it is no longer displayed.
            List<Term> old = suggestions;
            super.setSuggestions(data);
            // release the cursor behind the replaced suggestions
            if (old != null && old instanceof CursorList) {
                ((CursorList) old).close();
            }
        }

    }

    /**
     * Every handler runs on the main thread. A favorite change refreshes the rows whose term id
     * equals the favorite's term unique id. Product activation rebinds all rows.
     */
    private Object eventSubscriber = new Object() {

        @Subscribe(threadMode = ThreadMode.MAIN)
        public void onMessageEvent(ServiceManager.FavoriteChange change) {
            termAdapter.notifyTermChanged(change.getFavorite().getTermUniqueId());
        }

        @Subscribe(threadMode = ThreadMode.MAIN)
        public void onMessageEvent(TermDescriptionView.DictionaryTermPair pair) {
            // The glossaries are refreshed before the query is submitted, so the search for the
            // picked term runs against the dictionary's first language.
            languageView.setFirstLang(pair.getDictionary().getFirstLanguage());
            refreshGlossaries(false);
            searchView.setQuery(pair.getTerm().getTitle(false), true);
        }

        @Subscribe(threadMode = ThreadMode.MAIN)
        public void onMessageEvent(ServiceManager.ProductActivation activation) {
            termAdapter.notifyDataSetChanged();
        }
    };
}
