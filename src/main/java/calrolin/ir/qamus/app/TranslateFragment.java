/*
 * Splits the entered text into words, looks each word up in the glossaries for the chosen language
 * pair on a background task, and shows every matching term in one flat result list. Each matched
 * word is marked with a clickable WordSpan that stores the index of its first result in that list.
 * That index links the two views: tapping a word scrolls its block of results to the top, and
 * scrolling the list highlights the word whose block holds the top item. After a successful
 * translation, typing is locked by moving the key listener into the view's tag, and the translate
 * button becomes an edit button that puts it back.
 */
package calrolin.ir.qamus.app;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.AppBarLayout;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.Spannable;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextWatcher;
import android.text.method.KeyListener;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.jaldevio.commons.text.ArabicText;
import com.jaldevio.commons.widget.EditTextEx;

import org.apache.commons.lang3.StringUtils;

import java.text.BreakIterator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import calrolin.ir.almonjed.R;
import calrolin.ir.qamus.app.view.SelectLanguageView;
import calrolin.ir.qamus.app.view.TermDescriptionView;
import calrolin.ir.qamus.service.Glossary;
import calrolin.ir.qamus.service.ServiceManager;
import calrolin.ir.qamus.service.Term;
import calrolin.ir.qamus.service.dictionary.Language;
import calrolin.ir.qamus.service.dictionary.Location;
import calrolin.ir.qamus.util.DialogAsyncTask;
import calrolin.ir.qamus.util.DialogUtils;
import calrolin.ir.qamus.util.PersianLocale;
import calrolin.ir.qamus.util.Result;
import calrolin.ir.qamus.util.ResultCallback;
import calrolin.ir.qamus.util.ToastUtils;

public class TranslateFragment extends BaseFragment
{
	private AppBarLayout appBar;
	private EditTextEx inputText;
	private SelectLanguageView languageView;
	private RecyclerView resultsList;
	private Toast toast;
	/**
	 * Holds the running translation, if any; translate() starts a new one only when this is null
	 * or finished, so at most one runs at a time.
	 */
	private TranslateTask translateTask;
	/**
	 * Text of the last successful translation; the text watcher compares against it so that
	 * re-setting the same text to refresh spans does not wipe the results.
	 */
	private String lastText;
	private ResultAdapter adapter;
	/**
	 * Rebuilt by updateLanguages whenever the language pair changes; read both by the background
	 * search and by each result row when it binds.
	 */
	private List<Glossary> glossaries;
	private Button translateButton;

	@Nullable
	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.fragment_translate, container, false);

		appBar = view.findViewById(R.id.appBarLayout);

		inputText = view.findViewById(R.id.edt_input);
		inputText.setMovementMethod(LinkMovementMethod.getInstance());
		inputText.addTextChangedListener(new TextWatcher()
		{

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
			}

			@Override
			public void afterTextChanged(Editable s)
			{
				// onSuccess and the highlight refreshes call setText with text equal to lastText,
				// so results survive; any real edit clears the list and restores the normal text
				// colour.
				if (!s.toString().equals(lastText))
				{
					adapter.clearTerms();
					inputText.setTextColor(ContextCompat.getColor(getContext(), R.color.primary_text_color_light));
				}
			}
		});

		translateButton = view.findViewById(R.id.btn_translate);
		translateButton.setOnClickListener(clickListener);
		view.findViewById(R.id.btn_clear).setOnClickListener(clickListener);
		view.findViewById(R.id.btn_paste).setOnClickListener(clickListener);

		resultsList = view.findViewById(R.id.recycler_view);
		resultsList.setLayoutManager(new LinearLayoutManager(getContext()));
		adapter = new ResultAdapter();
		resultsList.setAdapter(adapter);

		resultsList.addOnScrollListener(new RecyclerView.OnScrollListener()
		{
			@Override
			public void onScrollStateChanged(RecyclerView recyclerView, int newState)
			{
				super.onScrollStateChanged(recyclerView, newState);
				// While the adapter has no terms, getTerm returns null and no highlight is
				// changed.
				int position = ((LinearLayoutManager) recyclerView.getLayoutManager()).findFirstVisibleItemPosition();
				Term term = adapter.getTerm(position);
				if (term != null)
				{
					// Highlight the last matching word whose results start at or before the first visible item
					Spannable spannable = inputText.getText();
					// The span whose block of results holds the top visible term gets the
					// highlight, so a word repeated in the text follows the result block being
					// scrolled through.
					WordSpan[] spans = spannable.getSpans(0, spannable.length(), WordSpan.class);
					WordSpan target = null;
					if (spans != null)
						for (WordSpan span : spans)
						{
							span.highlighted = false;
							// A span owns the range [position, position + terms.size()); e.g.
							// spans at 0 with 3 terms and at 3 with 2 terms, top item 4 gives 3 <=
							// 4 < 5, so the second span wins.
							if (span.position <= position && position < span.position + span.terms.size())
								target = span;
						}
					if (target != null)
						target.highlighted = true;
					// Re-setting the same spannable makes the spans redraw with their new
					// highlight state; the text equals lastText, so the watcher keeps the results.
					inputText.setText(spannable, TextView.BufferType.SPANNABLE);
				}
			}
		});

		languageView = view.findViewById(R.id.language_view);
		// Arabic is the starting first language; the false argument picks a valid second language
		// without opening its dialog.
		languageView.setFirstLang(Language.AR, firstLangListener);
		updateLanguages(false);

		return view;
	}

	/**
	 * Keeps the second language consistent with the first. If it is unset or not fully in the
	 * allowed list, it is replaced by the first allowed language that differs from the first
	 * language; if every allowed entry equals the first language, the whole array is kept.
	 * Glossaries are reloaded in both branches.
	 */
	private void updateLanguages(boolean fireSecondLanguageDialog)
	{
		Language[] secondLangs = ServiceManager.getInstance().getSecondLanguages(languageView.getFirstLang());
		if (languageView.getSecondLang() == null || !Arrays.asList(secondLangs).containsAll(Arrays.asList(languageView.getSecondLang())))
		{
			for (Language language : secondLangs)
				if (!language.equals(languageView.getFirstLang()))
				{
					secondLangs = new Language[] { language };
					break;
				}
			languageView.setSecondLang(secondLangs, secondLangListener);

			glossaries = ServiceManager.getInstance().getGlossaries(languageView.getFirstLang(), languageView.getSecondLang());

			// Only after a first-language change from the dialog is the user asked to confirm the
			// newly chosen second language.
			if (fireSecondLanguageDialog)
				secondLangListener.onClick();
		}
		else
		{
			glossaries = ServiceManager.getInstance().getGlossaries(languageView.getFirstLang(), languageView.getSecondLang());
		}
	}

	private SelectLanguageView.LanguageClickListener firstLangListener = new SelectLanguageView.LanguageClickListener()
	{
		@Override
		public void onClick()
		{
			// The choices come from the first element of the language-pair result.
			Language[] languages = ServiceManager.getInstance().getLanguagePairs().first.toArray(new Language[0]);
			DialogUtils.showSingleChoiceDialog(getContext(), R.string.select_frist_language, languages, languageView.getFirstLang(), new DialogUtils.SelectionCallback()
			{
				@Override
				public void onItemsSelected(Language... items)
				{
					languageView.setFirstLang(items[0]);
					updateLanguages(true);
				}
			});
		}
	};

	private SelectLanguageView.LanguageClickListener secondLangListener = new SelectLanguageView.LanguageClickListener()
	{
		@Override
		public void onClick()
		{
			Language[] languages = ServiceManager.getInstance().getSecondLanguages(languageView.getFirstLang());
			// Preselects the first of the current second languages, which updateLanguages has
			// already set before this listener can be reached.
			DialogUtils.showSingleChoiceDialog(getContext(), R.string.select_second_language, languages, languageView.getSecondLang()[0], new DialogUtils.SelectionCallback()
			{
				@Override
				public void onItemsSelected(Language... items)
				{
					languageView.setSecondLang(items);
					updateLanguages(true);
				}
			});
		}
	};

	private void translate()
	{
		if (translateTask == null || translateTask.getStatus() == AsyncTask.Status.FINISHED)
		{
			// Blank input shows a hint instead of starting a task and returns focus to the field.
			if (StringUtils.isBlank(inputText.getText()))
			{
				if (toast != null)
					toast.cancel();
				toast = ToastUtils.makeLongToast(getContext(), R.string.enter_source_text);
				inputText.requestFocus();
			}
			else
			{
				if (toast != null)
					toast.cancel();
				// The text is copied as a plain string when the task is created, so later edits do
				// not affect a running search.
				translateTask = new TranslateTask(inputText.getText().toString());
				translateTask.start(getContext(), R.string.message_translating, new ResultCallback<Spannable>()
				{
					@Override
					public void onSuccess(Spannable value, String message)
					{
						// lastText is set before setText so the watcher sees matching text and
						// keeps the results just produced.
						lastText = value.toString();
						inputText.setTextColor(ContextCompat.getColor(getContext(), R.color.disabled_text_color_light));
						inputText.setText(value, TextView.BufferType.SPANNABLE);
						appBar.setExpanded(false);
						hideKeyboard();
						// Lock editing while results are shown; the listener is restored by the edit button
						inputText.setTag(inputText.getKeyListener());
						inputText.setKeyListener(null);
						translateButton.setText(R.string.action_edit);
					}

					@Override
					public void onError(Throwable e, String message)
					{
						if (StringUtils.isNotBlank(message))
							ToastUtils.makeShortToast(getContext(), message);
						hideKeyboard();
					}
				});
			}
		}
	}

	private class TranslateTask extends DialogAsyncTask<Spannable>
	{
		private String text;
		private List<Term> foundTerms;

		public TranslateTask(String text)
		{
			this.text = text;
			foundTerms = new ArrayList<>();
		}

		@Override
		protected Result<Spannable> runInBackground(Void... nothing)
		{
			Spannable spannable = new Spannable.Factory().newSpannable(text);
			// Word boundaries use the Persian locale; each segment between boundaries, including
			// spaces and punctuation, is visited once.
			BreakIterator wordIterator = BreakIterator.getWordInstance(PersianLocale.PERSIAN);
			wordIterator.setText(text);
			int start = wordIterator.first();
			int end;
			boolean active = true;
			// next() returns DONE (-1) after the last boundary, which is below start and ends the
			// loop.
			while (start < (end = wordIterator.next()))
			{
				String word = text.substring(start, end);
				if (StringUtils.isNotBlank(word))
				{
					// Diacritics are removed before the search so vowel marks in the input do not
					// prevent a match.
					List<Term> terms = ServiceManager.getInstance().searchTerms(ArabicText.stripDiacritics(word), glossaries, 3L);
					if (terms != null && terms.size() > 0)
					{
						// The span remembers the index of its first result in the list
						WordSpan span = new WordSpan(word, terms, foundTerms.size());
						// Only the first matched word starts highlighted, matching the list, which
						// opens at item 0.
						span.highlighted = active;
						active = false;
						spannable.setSpan(span, start, end, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
						for (Term term : terms)
							foundTerms.add(term);
					}
				}
				start = end;
			}
			return Result.success(spannable);
		}

		@Override
		protected void onResult(Result<Spannable> result)
		{
			super.onResult(result);
			// The adapter keeps a reference to this task's list rather than a copy.
			adapter.setTerms(foundTerms);
			resultsList.setVisibility(View.VISIBLE);
		}
	}

	private View.OnClickListener clickListener = new View.OnClickListener()
	{

		@Override
		public void onClick(View v)
		{
			switch (v.getId())
			{
				case R.id.btn_clear:
					// Clearing fires the text watcher, which empties the result list unless
					// lastText is also empty.
					inputText.getText().clear();
					appBar.setExpanded(true);
					break;
				case R.id.btn_paste:
					ClipboardManager clipboard = (ClipboardManager) v.getContext().getSystemService(Activity.CLIPBOARD_SERVICE);
					if (clipboard.hasPrimaryClip())
					{
						ClipDescription description = clipboard.getPrimaryClipDescription();
						ClipData data = clipboard.getPrimaryClip();
						if (data != null && description != null)
							if (description.hasMimeType(ClipDescription.MIMETYPE_TEXT_PLAIN))
							{
								// Only the first clip item is pasted.
								String text = String.valueOf(data.getItemAt(0).getText());

								// A selection index of -1 (no cursor) is clamped to 0, and min/max
								// handle selections made backwards; an empty selection turns
								// replace into an insert at the cursor.
								int start = Math.max(inputText.getSelectionStart(), 0);
								int end = Math.max(inputText.getSelectionEnd(), 0);

								inputText.getText().replace(Math.min(start, end), Math.max(start, end), text, 0, text.length());
							}
					}
					break;
				case R.id.btn_translate:
					if (inputText.getKeyListener() != null)
					{
						translate();
					}
					else
					{
						// Leaving edit-lock mode: results are dropped, setText with a plain String
						// removes every WordSpan, and the stored key listener is restored from the
						// tag.
						adapter.clearTerms();
						inputText.setText(inputText.getText().toString());
						translateButton.setText(R.string.action_translate);
						inputText.setKeyListener((KeyListener) inputText.getTag());
					}
					break;
			}
		}
	};

	public void hideKeyboard()
	{
		InputMethodManager inputMethodManager = (InputMethodManager) getContext().getSystemService(Activity.INPUT_METHOD_SERVICE);
		if (inputMethodManager != null)
			inputMethodManager.hideSoftInputFromWindow(inputText.getWindowToken(), 0);
	}

	/**
	 * Extends URLSpan with an empty URL so LinkMovementMethod, set on the input field, delivers
	 * taps to onClick.
	 */
	private class WordSpan extends URLSpan
	{
		private String word;
		private List<Term> terms;
		private boolean highlighted;
		private int position;

		public WordSpan(String word, List<Term> terms, int position)
		{
			super("");
			this.word = word;
			this.terms = terms;
			this.position = position;
		}

		@Override
		public void updateDrawState(TextPaint textPaint)
		{
			textPaint.setColor(ContextCompat.getColor(getContext(), highlighted ? R.color.link_text_color_light : R.color.primary_text_color_light));
			if (highlighted)
				textPaint.setUnderlineText(true);
			// Apply bold, faking the styles the typeface cannot render itself
			Typeface oldTypeface = textPaint.getTypeface();
			int oldStyle = oldTypeface == null ? Typeface.NORMAL : oldTypeface.getStyle();
			int style = Typeface.BOLD | oldStyle;
			Typeface newTypeface = oldTypeface == null ? Typeface.defaultFromStyle(style) : Typeface.create(oldTypeface, style);
			// need holds the style bits requested but missing from the chosen typeface; e.g. an
			// old style of ITALIC with a font that only has regular gives style 3, typeface style
			// 0 and need 3, so both fake bold and a skew are applied.
			int need = (~newTypeface.getStyle()) & style;
			if ((need & Typeface.BOLD) != 0)
				textPaint.setFakeBoldText(true);
			if ((need & Typeface.ITALIC) != 0)
				textPaint.setTextSkewX(-0.25f);
			textPaint.setTypeface(newTypeface);
		}

		@Override
		public void onClick(View widget)
		{
			super.onClick(widget);
			// Clears every other highlight first so exactly one word is marked, then redraws and
			// scrolls this word's first result to the top of the list.
			Spannable spannable = inputText.getText();
			WordSpan[] spans = spannable.getSpans(0, spannable.length(), WordSpan.class);
			if (spans != null)
				for (WordSpan span : spans)
					span.highlighted = false;
			highlighted = true;
			inputText.setText(spannable, TextView.BufferType.SPANNABLE);
			((LinearLayoutManager) resultsList.getLayoutManager()).scrollToPositionWithOffset(position, 0);
		}
	}

	private class ResultAdapter extends RecyclerView.Adapter<ResultViewHolder>
	{

		private List<Term> terms;

		/**
		 * Notifies only when there were terms, so repeated clears during typing cause no redundant
		 * refreshes.
		 */
		public void clearTerms()
		{
			if (terms != null)
			{
				terms = null;
				notifyDataSetChanged();
			}
		}

		public void setTerms(List<Term> terms)
		{
			this.terms = terms;
			notifyDataSetChanged();
		}

		@Override
		public int getItemCount()
		{
			return terms != null ? terms.size() : 0;
		}

		public Term getTerm(int position)
		{
			return terms != null ? terms.get(position) : null;
		}

		@NonNull
		@Override
		public ResultViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType)
		{
			// Each row is an empty vertical container; bind fills it with one description per
			// glossary.
			LinearLayout layout = new LinearLayout(getContext());
			layout.setOrientation(LinearLayout.VERTICAL);
			layout.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			return new ResultViewHolder(layout);
		}

		@Override
		public void onBindViewHolder(@NonNull ResultViewHolder holder, int position)
		{
			holder.bind(position, getTerm(position));
		}
	}

	private class ResultViewHolder extends RecyclerView.ViewHolder
	{

		public ResultViewHolder(View view)
		{
			super(view);
		}

		public void bind(int position, Term term)
		{
			LinearLayout layout = (LinearLayout) itemView;
			// Holders are recycled, so views from the previous term are removed before adding new
			// ones.
			layout.removeAllViews();
			// Uses the current glossaries field, so rows bound after a language change reflect the
			// new pair; one TermDescriptionView is added for each glossary that contains the term.
			for (Glossary glossary : glossaries)
			{
				if (term.isInDictionary(glossary.getId()))
				{
					Location location = ServiceManager.getInstance().getDictionary(glossary.getId()).findTermByCommonId(term.getId());
					TermDescriptionView descriptionView = new TermDescriptionView(getContext());
					descriptionView.showTerm(ServiceManager.getInstance().getDictionary(glossary.getId()), location);
					layout.addView(descriptionView);
				}
			}
		}
	}
}
