/*
 * Lists every glossary known to the service manager in a vertical list and handles taps on a row
 * and its buttons. One click listener reads the Glossary stored as a tag on the tapped view, so
 * `bind` must set that tag before a click can resolve. A row tap opens the glossary, the menu
 * button opens a popup, and the download button shows an under-construction notice. From the
 * popup, two info dialogs load the dictionary or its first creator and render their summary and
 * about texts as HTML after tag cleanup. The other two menu items start the table-of-contents and
 * reader activities with the glossary id.
 */
package calrolin.ir.qamus.app;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableString;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.jaldevio.commons.util.ViewUtils;
import com.jaldevio.commons.widget.TextViewEx;

import java.util.List;

import calrolin.ir.almonjed.R;
import calrolin.ir.qamus.app.book.BookTextActivity;
import calrolin.ir.qamus.app.book.IndexActivity;
import calrolin.ir.qamus.html.HtmlUtils;
import calrolin.ir.qamus.service.Glossary;
import calrolin.ir.qamus.service.ServiceManager;
import calrolin.ir.qamus.service.dictionary.Creator;
import calrolin.ir.qamus.service.dictionary.CreatorRole;
import calrolin.ir.qamus.service.dictionary.Dictionary;
import calrolin.ir.qamus.span.CustomTypefaceSpan;

/**
 * Each row shows a glossary's icon, title, language pair and author, with a menu button and a
 * download button that is shown only for glossaries without a local copy.
 */
public class DictionariesFragment extends BaseFragment {
    private RecyclerView recyclerView;
    private GlossaryAdapter adapter;

    /**
     * One listener is shared by every row, menu button and download button, and it dispatches on
     * the view id. Any view that is not btn_menu or btn_download, which here means the row itself,
     * falls to the default branch and opens the glossary. A view without a glossary tag is
     * ignored.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Glossary glossary = (Glossary) v.getTag(R.id.item);
            if (glossary != null) {
                switch (v.getId()) {
                    case R.id.btn_menu :
                        showPopupMenu(glossary, v);
                        break;
                    case R.id.btn_download :
                        ProjApp.showUnderConstruction();
                        break;
                    default:
                        mainFragment.openGlossary(glossary);
                        break;
                }
            }

        }
    };

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The last argument is false because the fragment machinery attaches the returned view to
        // the container itself.
        View layout = inflater.inflate(R.layout.fragment_glossaries, container, false);
        recyclerView = layout.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        DividerItemDecoration decoration = new DividerItemDecoration(getContext(), DividerItemDecoration.VERTICAL);
        decoration.setDrawable(ContextCompat.getDrawable(getContext(), R.drawable.divider_light));
        recyclerView.addItemDecoration(decoration);
        // The adapter reads the glossary list once, when it is built, so the list reflects the
        // service state at the time the view was created.
        adapter = new GlossaryAdapter();
        recyclerView.setAdapter(adapter);
        return layout;
    }

    private void showPopupMenu(final Glossary glossary, View view) {
        PopupMenu popupMenu = new PopupMenu(getContext(), view);
        MenuInflater inflater = popupMenu.getMenuInflater();
        // The popup's items come from this menu resource, and the listener below matches them by
        // id.
        inflater.inflate(R.menu.glossary_menu, popupMenu.getMenu());

        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {

                // Returning true marks the click as consumed, and an unmatched id returns false.
                // The table-of-contents activity receives the glossary id under "dictionary_id",
                // and the reader receives the same id under "document_id".
                switch (item.getItemId()){
                    case R.id.action_dictionary_info : {
                        showDictionaryInfo(glossary);
                        return true;
                    }
                    case R.id.action_dictionary_toc: {
                        startActivity(new Intent(getActivity(), IndexActivity.class).putExtra("dictionary_id", glossary.getId()));
                        return true;
                    }
                    case R.id.action_dictionary_read: {
                        startActivity(new Intent(getActivity(), BookTextActivity.class).putExtra("document_id", glossary.getId()));
                        return true;
                    }
                    case R.id.action_author_info: {
                        showAuthorInfo(glossary);
                        return true;
                    }

                }
                return false;
            }
        });
        // After inflation and before show, each title is rewrapped in a SpannableString that
        // carries the app's regular typeface over its whole length, so the popup uses the app font
        // instead of the system one.
        Menu menu = popupMenu.getMenu();
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            SpannableString s = new SpannableString(item.getTitle());
            s.setSpan(new CustomTypefaceSpan(AppFont.REGUlAR.getPath()), 0, s.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            item.setTitle(s);
        }

        popupMenu.show();
    }

    private void showDictionaryInfo(Glossary glossary) {
        MaterialDialog dialog = new MaterialDialog.Builder(getContext())
                .customView(R.layout.bibliography_layout, true)
                .positiveText(R.string.action_close).build();

        // The icon and summary come from openDictionary, while the about text further down is read
        // through getDictionary by id, so the same glossary is looked up through two service
        // calls.
        Dictionary dictionary = ServiceManager.getInstance().openDictionary(glossary);
        View view = dialog.getCustomView();
        ((ImageView) view.findViewById(R.id.img_icon)).setImageBitmap(dictionary.getIcon(getContext()));
        ((TextView) view.findViewById(R.id.txt_title)).setText(glossary.getTitle());

        String summary = dictionary.getSummary();
        if (org.apache.commons.lang3.StringUtils.isNotEmpty(summary)) {

            // Wrapping gives the text a single root element, and the replacements pair every tag:
            // <br> becomes <br/>, and <o:p>...</o:p> becomes <p>...</p>. &nbsp; is dropped rather
            // than turned into a space, so "a&nbsp;b" ends up as "ab".
            summary = "<content_root>" + summary + "</content_root>";
            // replaceAll takes a regular expression, but none of these patterns contains a special
            // character, so each one matches literally and is applied to the whole string in turn.
            summary = summary.replaceAll("<br>", "<br/>").replaceAll("<o:p>", "<p>").replaceAll("</o:p>", "</p>").replaceAll("&nbsp;", "");

            TextViewEx summaryView = view.findViewById(R.id.txt_summary);
            summaryView.setJustify(TextViewEx.Justify.NORMAL);
            summaryView.setText(HtmlUtils.fromHtml(summary, 18));

        }

        String about = ServiceManager.getInstance().getDictionary(glossary.getId()).getAbout();
        if (org.apache.commons.lang3.StringUtils.isNotEmpty(about)) {

            about = "<content_root>" + about + "</content_root>";
            about = about.replaceAll("<br>", "<br/>").replaceAll("<o:p>", "<p>").replaceAll("</o:p>", "</p>").replaceAll("&nbsp;", "");

            TextViewEx aboutView = view.findViewById(R.id.txt_about);
            aboutView.setJustify(TextViewEx.Justify.NORMAL);
            aboutView.setText(HtmlUtils.fromHtml(about, 18));

        }

        // Scaling runs after show(), on the dialog's view, by the factor of the user's text-size
        // setting.
        dialog.show();

        ViewUtils.scaleTextSize(dialog.getView(), AppSettings.getInstance().getTextSize().getFactor());

    }

    private void showAuthorInfo(Glossary glossary) {
        // Casting null to CreatorRole[] makes the varargs parameter itself null rather than an
        // array holding one null element. Only the first creator returned is shown, and an empty
        // list shows no dialog at all.
        List<? extends Creator> creators = ServiceManager.getInstance().getDictionary(glossary.getId()).findCreators((CreatorRole[])null);
        if (creators.size() != 0) {
            Creator creator = creators.get(0);

            MaterialDialog dialog = new MaterialDialog.Builder(getContext())
                    .customView(R.layout.bibliography_layout, true)
                    .positiveText(R.string.action_close).build();

            View view = dialog.getCustomView();
            ((ImageView) view.findViewById(R.id.img_icon)).setImageBitmap(creator.getPhoto(glossary.getId(), getContext()));
            ((TextView) view.findViewById(R.id.txt_title)).setText(creator.getName());

            String summary = creator.getSummary();
            if (org.apache.commons.lang3.StringUtils.isNotEmpty(summary)) {

                summary = "<content_root>" + summary + "</content_root>";
                summary = summary.replaceAll("<br>", "<br/>").replaceAll("<o:p>", "<p>").replaceAll("</o:p>", "</p>").replaceAll("&nbsp;", "");

                TextViewEx summaryView = view.findViewById(R.id.txt_summary);
                summaryView.setJustify(TextViewEx.Justify.NORMAL);
                summaryView.setText(HtmlUtils.fromHtml(summary, 18));

            }

            String about = creator.getAbout();
            if (org.apache.commons.lang3.StringUtils.isNotEmpty(about)) {

                about = "<content_root>" + about + "</content_root>";
                about = about.replaceAll("<br>", "<br/>").replaceAll("<o:p>", "<p>").replaceAll("</o:p>", "</p>").replaceAll("&nbsp;", "");

                TextViewEx aboutView = view.findViewById(R.id.txt_about);
                aboutView.setJustify(TextViewEx.Justify.NORMAL);
                aboutView.setText(HtmlUtils.fromHtml(about, 18));

            }

            dialog.show();

            ViewUtils.scaleTextSize(dialog.getView(), AppSettings.getInstance().getTextSize().getFactor());
        }
    }

    /**
     * Listeners, font and text scaling are applied once when a holder is created, and `bind`
     * changes only content and tags, so a recycled row keeps its styling.
     */
    private class GlossaryViewHolder extends RecyclerView.ViewHolder {
        private ImageView icon;
        private TextView title;
        private TextView language;
        private TextView author;
        private ImageView menuButton;
        private ImageView downloadButton;

        public GlossaryViewHolder(View itemView) {
            super(itemView);
            icon = itemView.findViewById(R.id.img_icon);
            title = itemView.findViewById(R.id.txt_title);
            language = itemView.findViewById(R.id.txt_language);
            author = itemView.findViewById(R.id.txt_author);
            menuButton = itemView.findViewById(R.id.btn_menu);
            menuButton.setColorFilter(ContextCompat.getColor(getContext(), R.color.grey_600));
            menuButton.setOnClickListener(clickListener);
            downloadButton = itemView.findViewById(R.id.btn_download);

            downloadButton.setColorFilter(ContextCompat.getColor(getContext(), R.color.colorPrimary));
            downloadButton.setOnClickListener(clickListener);

            ViewUtils.applyCustomFont(itemView, AppSettings.getInstance().getTextFont().getName());
            ViewUtils.scaleTextSize(itemView, AppSettings.getInstance().getTextSize().getFactor());
            itemView.setOnClickListener(clickListener);
        }

        public void bind(int position, Glossary glossary) {
            Dictionary dictionary = ServiceManager.getInstance().openDictionary(glossary);
            icon.setImageBitmap(dictionary.getIcon(getContext()));

            title.setText(glossary.getTitle());
            // The language line joins the first language's name, the language_to string and the
            // second language's name, separated by single spaces.
            language.setText(glossary.getFirstLanguage().getName(getContext()) + " " + itemView.getContext().getString(R.string.language_to) + " " + glossary.getSecondLanguage().getName(getContext()));
            author.setText(glossary.getAuthor());

            // The tags are overwritten on every bind, so a click on a recycled row or one of its
            // buttons resolves to the glossary it currently shows.
            itemView.setTag(R.id.item_pos, position);
            itemView.setTag(R.id.item, glossary);
            menuButton.setTag(R.id.item, glossary);
            downloadButton.setTag(R.id.item, glossary);
            // The download button is hidden once the local version is greater than zero. A zero or
            // negative version shows it.
            downloadButton.setVisibility(glossary.getLocalVersion() > 0 ? View.GONE : View.VISIBLE);
        }
    }

    class GlossaryAdapter extends RecyclerView.Adapter {
        /**
         * The list is filled when the adapter is constructed. If the service returns null,
         * getItemCount reports 0, so no row is bound.
         */
        List<Glossary> glossaries = ServiceManager.getInstance().getAllGlossaries();

        public GlossaryAdapter() {
        }

        public Glossary getGlossary(int position) {
            return glossaries.get(position);
        }

        @Override
        public int getItemCount() {
            return glossaries != null ? glossaries.size() : 0;
        }

        @Override
        @NonNull
        public GlossaryViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(getContext()).inflate(R.layout.glossary_item_layout, parent, false);
            return new GlossaryViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            ((GlossaryViewHolder)holder).bind(position, getGlossary(position));
        }
    }
}
