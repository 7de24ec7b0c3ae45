package me.weltevo.activity;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import app.ui.ToolbarActivity;
import app.util.CsvWriter;
import app.util.Logger2;

import filtering.FilterOptions;

import me.weltevo.R;
import me.weltevo.android.DiffMarkup;
import me.weltevo.android.SelectableLinkMovement;
import me.weltevo.filter.FilterFactory;
import me.weltevo.filter.FilterFactory2;
import me.weltevo.filter.FilterResult;
import me.weltevo.filter.StringFilter;
import me.weltevo.filter.StringFilter.FilterType;

/**
 * Screen for creating or editing one StringFilter. It shows a delayed live preview against
 * pendingSourceText and returns the result as the "filter" and "filter_id" extras.
 */
public class AddFilterActivity extends ToolbarActivity {

   public int filterId;
   public EditText patternInput;
   public EditText replacementInput;
   public Spinner filterTypeSpinner;
   public TextView previewView;
   public TextView warningView;

   /**
    * This is replaced on every spinner selection. runPreview reads its filter type, so it must be
    * non-null before any field text changes.
    */
   public FilterFactory<? extends StringFilter> filterFactory;

   // foreground text color for match
   public int matchTextColor;

   // matched text background color for replacement
   public int matchBackgroundColor;

   // animation for preview fade-in/out
   public AlphaAnimation previewFadeAnimation;

   // preview task currently running
   public FilterPreviewTask previewTask;

   // static reference to source text to filter against
   public static String pendingSourceText;

   // current filter object, if we've created it successfully
   public volatile StringFilter currentFilter;

   // preview view panel which holds the preview text
   public View previewPanel;

   // settings applied to the filter
   public FilterOptions filterOptions;

   // cached 'done' menu item
   public MenuItem doneMenuItem;

   /**
    * Indicate if the filter is "ready to be saved".
    * This depends on the filter data and the warning box.
    * @return true if done menu should be active
    */
   public boolean isFilterValid() {
      // An empty warning counts as no warning, which is why showWarning(null) sets the text to "".
      // currentFilter is written on the preview task's background thread, hence volatile.
      return warningView.getText().length() == 0 &&
            currentFilter != null &&
            currentFilter.hasPattern();
   }

   /**
    * Cancel any pending preview calculation run.
    * Does not wait for it to terminate.
    */
   public final void cancelPreview() {
      // cancel(true) interrupts the task's sleep, so doInBackground returns early; AsyncTask skips
      // onPostExecute for a cancelled task.
      if (previewTask != null) {
         previewTask.cancel(true);
         previewTask = null;
      }
   }

   public final void bindViews() {
      patternInput = (EditText)findViewById(R.id.add_filter_pattern);
      replacementInput = (EditText)findViewById(R.id.add_filter_pattern2);
      previewView = (TextView)findViewById(R.id.add_filter_preview);
      warningView = (TextView)findViewById(R.id.add_filter_warning);
      previewPanel = findViewById(R.id.add_filter_preview_panel);

      // set warning text to blank area
      warningView.setText("");

      // Each field gets its own watcher. Any edit, including setText from fillFieldsFromFilter,
      // triggers runPreview.
      patternInput.addTextChangedListener(new FilterTextWatcher());
      replacementInput.addTextChangedListener(new FilterTextWatcher());

      // when link is clicked, this handles it
      previewView.setMovementMethod(new SelectableLinkMovement());

      previewView.setOnLongClickListener(new View.OnLongClickListener() {
         @Override
         public boolean onLongClick(View v) {
            previewView.setCursorVisible(true);
            return false;
         }
      });

      filterTypeSpinner = (Spinner)findViewById(R.id.add_filter_filter_type);
      filterTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
         @Override
         public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            // The spinner position is used as a FilterType ordinal, so the spinner entries must
            // stay in enum order. onCreate also selects by ordinal.
            FilterType filterType = FilterType.values()[position];
            updateReplacementVisibility(filterType);

            // A fresh factory per selection, and the preview reruns with the new type even when
            // the text is unchanged.
            filterFactory = new FilterFactory2(filterType);
            runPreview();
         }

         @Override
         public void onNothingSelected(AdapterView<?> parent) {
         }
      });

      enableTextSelection();
   }

   /**
    * setTextIsSelectable needs API 11. The annotation only silences the lint check and adds no
    * version guard.
    */
   @TargetApi(11)
   public final void enableTextSelection() {
      previewView.setTextIsSelectable(true);
   }


   /**
    * The filter is returned as a Serializable extra, and filterId comes back unchanged (-1 if none
    * was given). The preview is cancelled before the static source text is cleared.
    */
   public void saveAndFinish() {
      Intent resultData = new Intent();
      resultData.putExtra("filter", currentFilter);
      resultData.putExtra("filter_id", filterId);

      setResult(Activity.RESULT_OK, resultData);

      // clear any runs in progress
      cancelPreview();

      // clear static object
      pendingSourceText = null;

      finish();
   }

   /**
    * Fill the filter text field(s) based on the given filter type.
    * This is used when editing a previous filter.
    */
   public final void fillFieldsFromFilter(FilterType filterType, String pattern) {
      // 0 means no separator, so the whole pattern goes into the first field. These separators
      // must match the ones runPreview joins with, or an edited filter splits into the wrong
      // fields.
      char splitChar = 0;

      switch (filterType) {
         case ONLY_BETWEEN:
         case REMOVE_BETWEEN:
            splitChar = ',';
            break;
         case FIND_REPLACE:
            splitChar = 0x2192;
            break;
      }

      // Only the first two parts are used; if the pattern splits into three parts, the third is
      // dropped.
      String[] split = splitChar == 0 ? new String[] { pattern } : CsvWriter.splitRow(pattern, splitChar);
      if (split.length > 0) {
         patternInput.setText(split[0]);
      }
      if (split.length > 1) {
         replacementInput.setText(split[1]);
      }
   }

   /**
    * Show or hide the warning bar.
    */
   public final void showWarning(String warning) {
      // null clears the warning to "" and hides it, which isFilterValid treats as no warning.
      if (warning == null) {
         warningView.setText("");
         warningView.setVisibility(View.INVISIBLE);
         updateDoneMenuState();
         return;
      }

      warningView.setText(warning);
      warningView.setVisibility(View.VISIBLE);
      updateDoneMenuState();
   }

   /**
    * Set alpha on the "done" icon.
    */
   public final void setDoneIconAlpha(boolean enabled) {
      if (doneMenuItem != null) {
         // 255 is fully opaque; 90 dims the icon to about 35%.
         doneMenuItem.getIcon().setAlpha(enabled ? 255 : 90);
      }
   }

   /**
    * Callback whenever a field is changed to possibly enable the "Done" menu.
    */
   @SuppressLint("NewApi")
   public void updateDoneMenuState() {
      if (doneMenuItem == null) {
         return;
      }
      boolean valid = isFilterValid();
      // The item is only touched when validity flips.
      if (valid != doneMenuItem.isEnabled()) {
         doneMenuItem.setEnabled(valid);
         doneMenuItem.getIcon().setAlpha(valid ? 255 : 90);
      }
   }

   public final void runPreview() {
      String pattern = patternInput.getText().toString();
      FilterType filterType = filterFactory.getFilterType();

      // certain filter types are wrapped to become one pattern:
      switch (filterType) {
         case ONLY_BETWEEN:
         case REMOVE_BETWEEN:
            // Two-field types are stored as one row: first field, separator, second field.
            // fillFieldsFromFilter splits it back with splitRow and the same separators.
            pattern = CsvWriter.joinRow(',', pattern, replacementInput.getText().toString());
            break;
         case FIND_REPLACE:
            pattern = CsvWriter.joinRow('\u2192', pattern, replacementInput.getText().toString());
            break;
      }

      // cancel any pending task
      cancelPreview();

      // start another
      previewTask = new FilterPreviewTask(pattern, pendingSourceText);
      // Each run gets a new task. The pattern and source text are captured now, so later edits
      // only affect the next run.
      previewTask.execute();
   }

   /**
    * Set visibility of replacement field depending on the filter type.
    */
   public final void updateReplacementVisibility(FilterType filterType) {
      boolean show = false;

      switch (filterType) {
         case ONLY_BETWEEN:
         case REMOVE_BETWEEN:
         case FIND_REPLACE:
            show = true;
            break;
      }

      // GONE rather than INVISIBLE, so the hidden field takes no layout space.
      replacementInput.setVisibility(show ? View.VISIBLE : View.GONE);
   }

   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      setMenuHelpEnabled(true);
      setAnimateTransitions(true);
      setContentView(R.layout.activity_add_filter);
      setTitle(R.string.title_activity_add_filter);

      // Set before bindViews and the field setText calls, because the text watchers call
      // runPreview, which reads filterFactory.
      filterFactory = new FilterFactory2(FilterType.ONLY_BETWEEN);

      if (isNightMode()) {
         matchTextColor = 0xff444444;
         matchBackgroundColor = DiffMarkup.DARK_GREEN_BG;
      } else {
         matchTextColor = 0xffcccccc;
         matchBackgroundColor = DiffMarkup.GREEN_BG_ALT;
      }

      bindViews();

      Intent intent = getIntent();

      // set filter id right away
      filterId = intent.getIntExtra("filter_id", -1);

      // was a filter passed to this activity?
      StringFilter filter = (StringFilter)intent.getSerializableExtra("filter");
      // A passed filter puts the screen in edit mode. setSelection fires onItemSelected, which
      // replaces filterFactory with a factory for the filter's type.
      if (filter != null) {
         // select the spinner to the right item
         filterTypeSpinner.setSelection(filter.getFilterType().ordinal());
         updateReplacementVisibility(filter.getFilterType());

         // put pattern into the field(s)
         fillFieldsFromFilter(filter.getFilterType(), filter.getUncompiledPattern());
         // onCreateOptionsMenu reads filterOptions, so both branches must set it.
         filterOptions = filter.getFilterSettings();
      } else {
         // default to ONLY_BETWEEN filter type
         filterTypeSpinner.setSelection(FilterType.ONLY_BETWEEN.ordinal());
         filterOptions = new FilterOptions();
      }
   }

   @Override
   public boolean onCreateOptionsMenu(Menu menu) {
      // Inflate the menu; this adds items to the action bar if it is present.
      getMenuInflater().inflate(R.menu.add_filter, menu);

      // cache the done menu item
      doneMenuItem = menu.findItem(R.id.add_filter_menu_done);

      menu.findItem(R.id.add_filter_menu_case_sensitive).setChecked(filterOptions.isCaseSensitive());
      menu.findItem(R.id.add_filter_menu_include_match).setChecked(filterOptions.isIncludeMatch());
      menu.findItem(R.id.add_filter_menu_regexp).setChecked(filterOptions.isRegex());

      return true;
   }

   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
      int id = item.getItemId();
      if (id == R.id.add_filter_menu_done) {
         saveAndFinish();
         return true;
      } else if (id == R.id.menu_help) {
         HelpActivity.startHelp(this, "filters");
         return true;
      } else if (id == R.id.add_filter_menu_case_sensitive) {
         // Toggles from the current check state, then syncs the check mark from the options.
         filterOptions.setCaseSensitive(!item.isChecked());
         item.setChecked(filterOptions.isCaseSensitive());
         runPreview();
         return true;
      } else if (id == R.id.add_filter_menu_include_match) {
         filterOptions.setIncludeMatch(!item.isChecked());

         //
         // if doing a find-and-replace, just insert the whole-match backreference "$0" in the replacement field.
         //
         if (filterFactory.getFilterType() == FilterType.FIND_REPLACE) {
            // This edit fires the field's text watcher, which runs the preview, so this branch
            // does not call runPreview itself. The menu check mark is not updated here.
            Editable editable = replacementInput.getText();
            // getSelectionStart returns -1 when the field has no selection; clamping makes that 0,
            // so "$0" is inserted at the start. end is at least start, so a reversed selection
            // inserts without replacing.
            int start = Math.max(replacementInput.getSelectionStart(), 0);
            int end = Math.max(start, replacementInput.getSelectionEnd());

            // put backreference $0 for the whole match
            editable.replace(start, end, "$0");
         } else {
            item.setChecked(filterOptions.isIncludeMatch());
            runPreview();
         }
         return true;
      } else if (id == R.id.add_filter_menu_regexp) {
         filterOptions.setRegex(!item.isChecked());
         item.setChecked(filterOptions.isRegex());
         runPreview();
         return true;
      }

      return super.onOptionsItemSelected(item);
   }

   @Override
   public boolean onPrepareOptionsMenu(Menu menu) {
      // Refetched here as well as in onCreateOptionsMenu, so the cached item matches the current
      // menu.
      doneMenuItem = menu.findItem(R.id.add_filter_menu_done);
      setDoneIconAlpha(doneMenuItem.isEnabled());
      return true;
   }

   @Override
   public void onStart() {
      super.onStart();
      // The preview reruns each time the screen becomes visible, because onStop cancels any run in
      // progress.
      runPreview();

      if (doneMenuItem != null) {
         setDoneIconAlpha(doneMenuItem.isEnabled());
      }
   }

   @Override
   public void onStop() {
      cancelPreview();

      // restore the full icon alpha when leaving the screen
      setDoneIconAlpha(true);

      super.onStop();
   }

   /**
    * Watch field changes so we can run a preview text to see what will happen.
    */
   public class FilterTextWatcher implements TextWatcher {
      @Override
      public void afterTextChanged(Editable s) {
         // Fires once per edit. runPreview cancels the previous task, so during fast typing only
         // the last run completes.
         runPreview();
      }

      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {
      }

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
      }
   }


   /**
    * Asynchronously run the filter and return the filtered text.
    * This task simulates a slower process.
    * It also fades out the preview text and re-displays it
    * with the returned string.
    */
   public class FilterPreviewTask extends AsyncTask<Void,Void,Spannable> {

      // filter pattern to test
      public final String pattern;

      // source text to test against
      public final String sourceText;

      // exception from the filter attempt
      public volatile Exception error;

      public FilterPreviewTask(String pattern, String sourceText) {
         this.pattern = pattern;
         this.sourceText = sourceText;
      }

      @Override
      public void onPreExecute() {
         fadeOutPreview();
      }

      @Override
      public Spannable doInBackground(Void... params) {
         // With no source text there is nothing to preview; onPostExecute sets the null source
         // text.
         if (sourceText == null) {
            // no source text to preview
            return null;
         }

         // An empty pattern clears currentFilter, which keeps the done item disabled.
         if (pattern.length() == 0) {
            // don't preview an empty filter
            currentFilter = null;
            return null;
         }

         try {
            currentFilter = (StringFilter) filterFactory.createFilter(pattern, filterOptions);
         } catch (Exception e) {
            error = e;
            return null;
         }

         // if the filter doesn't have a pattern yet, don't show a preview
         if (!currentFilter.hasPattern()) {
            return null;
         }

         // delay longer for larger source texts
         long sleepTime = 1000;

         // The sleep lets a newer edit cancel this run before any filtering starts. For example,
         // 50,000 chars is over 10,240 but not over 102,400, so it waits 1500 ms.
         if (sourceText.length() > 100 * 1024) {
            sleepTime = 3000;
         } else if (sourceText.length() > 10 * 1024) {
            sleepTime = 1500;
         }

         try {
            // An interrupt from cancel(true) lands here, and the run ends without filtering.
            Thread.sleep(sleepTime);
         } catch (InterruptedException e1) {
            return null;
         }

         // Catches a cancel that arrived without interrupting the sleep.
         if (isCancelled()) {
            return null;
         }

         // if there's a match, highlight it.
         FilterResult result;
         try {
            result = currentFilter.apply(sourceText);
         } catch (Exception e) {
            // errors thrown here are noted in the log
            error = e;
            // Errors from apply are logged as well as shown; errors from createFilter above are
            // only shown as the warning.
            Logger2.logError(262329842L, "bad filter: " + pattern, e);
            return null;
         }

         String resultText = sourceText;

         // if the filter does replacements, then build annotated source
         if (result.hasReplacements()) {
            // The annotated text contains the replacements, so span positions below are shifted to
            // match.
            resultText = result.buildAnnotatedText(sourceText);
         }

         Spannable detectedLinkText = new SpannableString(resultText);

         // each iteration offsets the span location by however much we replaced.
         int startOffset = 0;

         // Each included part's replacement sits right after the part's end, so later parts shift
         // by the replacement length added so far. Example: part 10..15 with replacement "abc"
         // gets text 10..15 and background 15..18, and a next part at 20..25 is colored at 23..28.
         for (FilterResult.FilterPart part : result.getParts()) {
            if (isCancelled()) {
               return null;
            }
            // Parts that are not included get no span and keep the default color.
            if (part.isIncluded()) {
               ForegroundColorSpan textSpan = new ForegroundColorSpan(matchTextColor);

               // set span for the included section
               detectedLinkText.setSpan(textSpan,
                     startOffset + part.getStart(),
                     startOffset + part.getEnd(),
                     Spanned.SPAN_INCLUSIVE_INCLUSIVE);

               // set span for the replaced text (if any)
               if (part.getReplacement() != null) {
                  BackgroundColorSpan replText = new BackgroundColorSpan(matchBackgroundColor);
                  detectedLinkText.setSpan(replText,
                        startOffset + part.getEnd(),
                        startOffset + part.getEnd() + part.getReplacement().length(),
                        Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                  startOffset += part.getReplacement().length();
               }
            }
         }

         return detectedLinkText;
      }

      /**
       * Fade out the preview panel, to indicate an async change is happening.
       */
      @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
      public final void fadeOutPreview() {
         // nothing to do if the panel is already transparent!
         if (previewPanel.getAlpha() <= 0.2f) {
            // 0.2 is the fade-out target, so a panel at or below it needs no further fading.
            return;
         }

         // if an animation is already running, do nothing, but cancel if it's not for us
         Animation anim = previewPanel.getAnimation();
         if (anim != null) {
            // The same fade is already running from an earlier run. It is left alone so
            // back-to-back runs do not restart it.
            if (anim == previewFadeAnimation) {
               // let preview fade-out proceed.
               return;
            } else {
               anim.cancel();
            }
         }

         // 0.2 is the reduced alpha level
         previewFadeAnimation = new AlphaAnimation(1.0f, 0.2f);
         previewFadeAnimation.setDuration(500);
         // setFillAfter holds the panel at 0.2 after the animation ends, until fadeInPreview
         // replaces it.
         previewFadeAnimation.setFillAfter(true);
         previewPanel.startAnimation(previewFadeAnimation);
      }

      /**
       * Fade back in the preview panel.
       */
      @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
      public final void fadeInPreview() {
         // if an animation is already running, cancel it.
         Animation anim = previewPanel.getAnimation();
         if (anim != null) {
            anim.cancel();
         }

         AlphaAnimation fadeInAnim = new AlphaAnimation(0.2f, 1.0f);
         fadeInAnim.setDuration(500);
         fadeInAnim.setFillAfter(true);
         previewPanel.startAnimation(fadeInAnim);
      }

      /**
       * With no pattern or no usable filter, the raw source is shown. After an error the previous
       * preview text stays and only the warning changes.
       */
      @Override
      public void onPostExecute(Spannable spannableString) {
         // overwrite the preview with our result
         if (spannableString == null) {
            // if no run yet or no pattern specified, show the source text only
            if (pattern == null || pattern.length() == 0) {
               previewView.setText(sourceText);
            }
            // no usable filter
            else if (currentFilter == null || !currentFilter.hasPattern()) {
               previewView.setText(sourceText);
            }
         } else {
            previewView.setText(spannableString);
         }

         // Every finished run resets the warning; a run without error clears it, and either way
         // the done item is refreshed.
         showWarning(error == null ? null : error.getMessage());

         fadeInPreview();
      }
   }
}
