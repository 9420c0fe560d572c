/*
 * Renders one dictionary term's definition as a single spannable text inside a scroll view.
 * showTerm can build a prompt to activate the product, and tapping that prompt starts a purchase.
 * Otherwise it joins every description of the term, each followed by its volume-and-page address
 * link, and after the last one adds the related terms as links and a horizontal rule. Tapping a
 * related term posts a DictionaryTermPair on the EventBus. The dictionary and term are kept so
 * refresh can rebuild the same text.
 */
package calrolin.ir.qamus.app.view;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.LeadingMarginSpan;
import android.text.style.RelativeSizeSpan;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

import com.jaldevio.commons.text.ArabicText;
import com.jaldevio.commons.widget.TextViewEx;

import java.util.List;

import calrolin.ir.almonjed.R;
import calrolin.ir.qamus.app.BaseActivity;
import calrolin.ir.qamus.service.ServiceManager;
import calrolin.ir.qamus.service.dictionary.Description;
import calrolin.ir.qamus.service.dictionary.Dictionary;
import calrolin.ir.qamus.service.dictionary.DictionaryUris;
import calrolin.ir.qamus.service.dictionary.Location;
import calrolin.ir.qamus.html.HtmlUtils;
import calrolin.ir.qamus.span.ColoredUrlSpan;
import calrolin.ir.qamus.span.LineSpan;

import org.greenrobot.eventbus.EventBus;

public class TermDescriptionView extends ScrollView {

    private TextViewEx definitionText;
    private Dictionary dictionary;
    private Location term;

    public TermDescriptionView(Context context) {
        super(context);
        initViews();
    }

    private void initViews() {
        View.inflate(getContext(), R.layout.term_description_view, this);
        definitionText = findViewById(R.id.txt_defenition);
    }

    /**
     * refresh reuses the stored pair, so showTerm must have run before it.
     */
    public void showTerm(Dictionary dictionary, Location term) {
        this.dictionary = dictionary;
        this.term = term;

        final int indentWidth = getContext().getResources().getDimensionPixelOffset(R.dimen.definition_indent);
        final SpannableStringBuilder text = new SpannableStringBuilder();
        // Without product activation, only terms whose simplified start letter equals the one
        // fixed character are shown in full. Any other term gets its title and the activation
        // message.
        if (!ServiceManager.getInstance().isProductActivated(ServiceManager.Product.App)
                && !ArabicText.simplify(term.getStartLetter()).equals("\u0627")) {
            text.append(term.getTitle(false) + ":\n");
            text.setSpan(new RelativeSizeSpan(1.5f), 0, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            text.setSpan(new ForegroundColorSpan(ContextCompat.getColor(getContext(), R.color.text_term)), 0, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            // The indent starts after the title, so only the message is inset.
            int lastEndIndex = text.length();
            text.append(Html.fromHtml(getContext().getString(R.string.please_activate_product)));
            text.setSpan(new LeadingMarginSpan.Standard(indentWidth), lastEndIndex, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            definitionText.setText(text);
            definitionText.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Starts the purchase only when the view's context is a BaseActivity;
                    // otherwise the tap does nothing.
                    if (v.getContext() instanceof BaseActivity)
                        ((BaseActivity) v.getContext()).purchase(ServiceManager.Product.App);
                }
            });
        } else {
            // option flags passed to HtmlUtils.fromHtml
            int htmlFlag = (dictionary.getFirstLanguage().isRTL() ? 2 : 0) | 0x10;
            // A favorite term adds 0x20 to the flags. For example, an RTL first language gives 2 |
            // 0x10 = 0x12, and 0x32 if the term is a favorite.
            if (ServiceManager.getInstance().isFavorite(dictionary.getId(), term.getTermName()))
                htmlFlag |= 0x20;
            final List<? extends Description> descriptions = term.getDescriptions();
            int i = 0;
            final int totalCount = descriptions.size();
            for (Description description : descriptions) {
                // The first description gets bit 4. Each later one is preceded by a newline, loses
                // bit 4 and gains 8. Starting from 0x12, the first description gets 0x16 and every
                // later one 0x1A.
                if (i > 0) {
                    text.append("\n");
                    htmlFlag = htmlFlag & ~4 | 8;
                } else
                    htmlFlag |= 4;

                // Each <br> is turned into a self-closed <br/> before parsing.
                try {
                    // Any failure while fetching or parsing a description becomes red error text,
                    // and the other descriptions still render.
                    text.append(HtmlUtils.fromHtml(description.getText(getContext()).replaceAll("<br>", "<br/>"), htmlFlag));
                } catch (Exception e) {
                    int lastEndIndex = text.length();
                    text.append(getContext().getString(R.string.invalid_xml));
                    text.setSpan(new ForegroundColorSpan(Color.RED), lastEndIndex, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }

                // The address comes from the term's volume and page, so every description is
                // followed by the same address line.
                String addressText = DictionaryUris.formatVolumePage(getContext(), dictionary, term.getVolume(), term.getPage());
                if (dictionary.getSecondLanguage().isRTL())
                    addressText = ArabicText.applyDirection(addressText, -1);
                int lastEndIndex = text.length();
                text.append("\n");
                // The newline is enlarged to double size, which adds space before the address
                // line.
                text.setSpan(new RelativeSizeSpan(2f), lastEndIndex, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                lastEndIndex = text.length();
                text.append(getContext().getString(R.string.address) + ": ");
                text.setSpan(new ForegroundColorSpan(ContextCompat.getColor(getContext(), R.color.secondary_text_color_light)), lastEndIndex, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                int start = text.length();
                text.append(addressText);
                text.setSpan(new ColoredUrlSpan(DictionaryUris.getTextUri(dictionary, term)), start, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                // This size span starts at the label, so both the label and the link shrink to 85
                // percent.
                text.setSpan(new RelativeSizeSpan(0.85f), lastEndIndex, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                text.append("\n");

                // Related terms and the closing rule come only after the last description. A term
                // with no descriptions gets neither, and no address line either.
                if (i == totalCount - 1) {
                    final List<? extends Location> relatedTerms = term.findRelated(null);
                    if (!relatedTerms.isEmpty()) {
                        text.append("\n");
                        int lastEnd = text.length();
                        text.append(getContext().getString(R.string.related_terms));
                        text.setSpan(new ForegroundColorSpan(ContextCompat.getColor(getContext(),
                                R.color.secondary_text_color_light)), lastEnd, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                        for (Location relatedTerm : relatedTerms) {
                            lastEnd = text.length();
                            text.append("  " + relatedTerm.getTitle(false));
                            // Each link span covers the two leading spaces as well as the title.
                            text.setSpan(new TermLinkSpan(dictionary, relatedTerm), lastEnd, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        }
                        text.append("\n");
                    }
                    int lastEnd = text.length();
                    // A short placeholder string carries the LineSpan, which draws a thin grey
                    // rule using the definition indent.
                    text.append("\fffc");
                    text.setSpan(new LineSpan(getContext(),
                            ContextCompat.getColor(getContext(), R.color.grey_500),
                            getContext().getResources().getDimensionPixelOffset(R.dimen.border_width_thin),
                            indentWidth), lastEnd, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                ++i;
            }

            // The indent begins where the first CopyableText span returned ends, so that text
            // stays flush while the rest is inset. Without such spans the whole text is indented.
            int start = 0;
            HtmlUtils.CopyableText[] spans = text.getSpans(0, text.length(), HtmlUtils.CopyableText.class);
            if (spans.length > 0)
                start = text.getSpanEnd(spans[0]);

            text.setSpan(new LeadingMarginSpan.Standard(indentWidth), start, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            // The tags record which dictionary and term this text belongs to. Clearing the click
            // listener drops the purchase handler left by an earlier activation prompt.
            definitionText.setText(text, TextView.BufferType.SPANNABLE);
            definitionText.setTag(R.id.dictionary_id, dictionary.getId());
            definitionText.setTag(R.id.term_id, term.getTermName());
            definitionText.setOnClickListener(null);
        }
    }

    public void refresh() {
        showTerm(dictionary, term);
    }

    /**
     * Event object that TermLinkSpan posts on the EventBus.
     */
    public class DictionaryTermPair {
        Dictionary dictionary;
        Location term;

        public DictionaryTermPair(Dictionary dictionary, Location term) {
            this.dictionary = dictionary;
            this.term = term;
        }

        public Dictionary getDictionary() {
            return dictionary;
        }

        public Location getTerm() {
            return term;
        }
    }

    private class TermLinkSpan extends ColoredUrlSpan {

        Dictionary dictionary;
        Location term;

        public TermLinkSpan(Dictionary dictionary, Location term) {
            super(DictionaryUris.getTermUri(dictionary, term));
            this.dictionary = dictionary;
            this.term = term;
        }

        /**
         * Overrides the click without calling the parent, so the parent's click handling does not
         * run and the tap only posts the event; the term URI is still passed to the parent
         * constructor.
         */
        @Override
        public void onClick(View widget) {
            EventBus.getDefault().post(new DictionaryTermPair(dictionary, term));
        }
    }
}
