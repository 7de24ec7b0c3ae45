/*
 * Shows the stored check logs of one job as swipeable pages, one page per log batch. The activity
 * binds to CheckerService; only once the connection delivers the log store does it learn the batch
 * ids, create the pager adapter and jump to the requested or newest batch. Each page's text is
 * rendered on demand by LogServiceConnection.buildLogHtml through the HTML formatter. While
 * rendering, it records redirect and certificate failures per batch. showPageAction then offers a
 * snackbar whose action writes a macro back through the service's macro repository.
 */
package me.weltevo.activity;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.text.Html;
import android.text.Spanned;
import android.text.SpannedString;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.features.CertificateOptions;

import com.google.android.material.snackbar.Snackbar;

import java.text.DateFormat;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import app.match.MacroRepository;
import app.support.AppSettings;
import app.ui.ToolbarActivity;
import app.util.TextUtils2;

import logging.LogFormatter;
import app.logs.LogRecord;
import app.logs.LogStore2;

import me.weltevo.R;
import me.weltevo.android.SelectableLinkMovement;
import me.weltevo.jobs.Job;
import me.weltevo.macros.MacroAction;
import me.weltevo.service.CheckerService;

/**
 * jobId and batchId come from the launching intent, with -1 meaning absent. logIds and logCount
 * stay unset until the service connects, so the adapter is only attached after that point.
 */
public class JobLogActivity extends ToolbarActivity {
    private Snackbar snackbar;
    private int jobId = -1;
    private int batchId = -1;
    /**
     * Keyed by batch id, with at most one record per batch. A later qualifying record in the same
     * batch overwrites an earlier one, so the snackbar reflects the last one rendered.
     */
    private Map<Integer, LogRecord> actionableEntries = new HashMap<>();
    private LogPagerAdapter pagerAdapter;
    private ViewPager pager;
    private List<Integer> logIds;
    private DefaultLogFormatter logFormatter;
    private LogServiceConnection serviceConnection;
    private int logCount;

    /**
     * Called when the pager settles and after a page with an actionable record is rendered. It
     * looks up the batch at the current position. An entry with another message type leaves any
     * snackbar as it is, while a page with no entry dismisses it.
     */
    private void showPageAction() {
        int pos = pager.getCurrentItem();
        int logId = logIds.get(pos);
        LogRecord record = actionableEntries.get(logId);
        if (record != null) {
            if ("redirect_forbidden".equals(record.getMsg())) {
                showRedirectSnackbar(record);
            } else if ("ssl_fail".equals(record.getMsg())) {
                showSslFailSnackbar(record);
            }
        } else {
            dismissSnackbar();
        }
    }

    private void dismissSnackbar() {
        if (snackbar != null) {
            snackbar.dismiss();
            snackbar = null;
        }
    }

    /**
     * -2 is Snackbar.LENGTH_INDEFINITE, so the bar stays until dismissed by a drag or by landing
     * on a page without actions. Param2 holds the redirect target whose main domain is shown.
     */
    public void showRedirectSnackbar(LogRecord record) {
        final View view = findViewById(R.id.job_log_root);
        String domain = TextUtils2.getMainDomain(record.getParam2());
        String text = MessageFormat.format(this.getString(R.string.log_redirect_short), domain);
        snackbar = Snackbar.make(view, text, -2);
        snackbar.setAction(R.string.positive_button, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The connection is created in onCreate, but the macro repository comes from the
                // bound service.
                if (serviceConnection != null) {
                    serviceConnection.addRedirectMacro(record);
                }
            }
        });
        snackbar.show();
    }

    /**
     * Without the pro unlock or the ACCEPT_SSL feature, no snackbar is shown for certificate
     * failures. Param1 is the URL, param2 the failure text and param3 the chain hash handed to
     * trustCertificate.
     */
    public void showSslFailSnackbar(LogRecord record) {
        final AppSettings s = AppSettings.getInstance(JobLogActivity.this);
        if (!s.isProUnlocked() && !s.hasFeature(CertificateOptions.Feature.ACCEPT_SSL)) {
            return;
        }
        final View view = findViewById(R.id.job_log_root);
        final String url = record.getParam1();
        String msg = url + ": " + record.getParam2();
        snackbar = Snackbar.make(view, msg, -2);
        snackbar.setAction(R.string.action_tolerate_problem, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (serviceConnection != null) {
                    serviceConnection.trustCertificate(url, record.getParam3());
                }
            }
        });
        snackbar.show();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setMenuHelpEnabled(true);
        setContentView(R.layout.activity_job_log);

        pager = (ViewPager) findViewById(R.id.job_log_pager);
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int pos) {
            }

            // scroll state: 0 = idle, 1 = dragging
            @Override
            public void onPageScrollStateChanged(int state) {
                // Dismissing on drag and re-evaluating on idle keeps the snackbar's action tied to
                // the batch that is actually visible.
                if (state == 0) {
                    showPageAction();
                } else if (state == 1) {
                    dismissSnackbar();
                }
            }

            @Override
            public void onPageScrolled(int pos, float posOfs, int posOfsP) {
            }
        });

        // The dark variant only changes the colour used for FINE records.
        logFormatter = isNightMode() ? new HtmlLogFormatter(this, true) : new HtmlLogFormatter(this, false);

        Intent intent = getIntent();
        jobId = intent.getIntExtra("jobid", -1);
        // updateCounter is called with the job id before batchId is read from the intent.
        updateCounter(jobId);
        batchId = intent.getIntExtra("batch", -1);

        serviceConnection = new LogServiceConnection();
        // Log content, the title and the pager adapter are all set up later in
        // LogServiceConnection.onServiceConnected.
        CheckerService.startAndBind(this, serviceConnection);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.job_log, menu);
        return true;
    }

    /**
     * Page keys are Integer positions rather than views. viewsByPosition maps a key back to its
     * inflated page for isViewFromObject and destroyItem.
     */
    class LogPagerAdapter extends PagerAdapter {

        private final Map<Integer, View> viewsByPosition = new HashMap<Integer, View>();

        @Override
        public float getPageWidth(int position) {
            return 1f;
        }

        // Return an instance of the page at position
        @SuppressLint("UseSparseArrays")
        @Override
        public Object instantiateItem(ViewGroup container, int position) {

            // Each page's text is rendered synchronously here from the log store. That rendering
            // may also register an actionable record for this batch.
            View page = LayoutInflater.from(JobLogActivity.this).inflate(R.layout.element_log, null);
            TextView textView = (TextView) page.findViewById(R.id.element_log_text);
            textView.setMovementMethod(new SelectableLinkMovement());

            int logId = logIds.get(position);
            Spanned span = serviceConnection.buildLogHtml(logId);
            textView.setText(span);

            container.addView(page);
            viewsByPosition.put(position, page);
            // The position itself is the key object that ViewPager later passes to destroyItem and
            // isViewFromObject.
            return position;

        }

        // Remove the page for the given position from the container.
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {

            View view = viewsByPosition.get(object);
            container.removeView(view);
            view.destroyDrawingCache();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view.equals(viewsByPosition.get(object));
        }

        // Returns the number of views available.
        @Override
        public int getCount() {
            // Fixed when the service connects; the adapter is never told that the count changed.
            return logCount;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the bind in onCreate; the same connection instance must be passed.
        unbindService(serviceConnection);
    }

    public static class DefaultLogFormatter implements LogFormatter {
        protected final Context context;

        private final DateFormat timeFormat;

        public DefaultLogFormatter(Context context) {
            super();
            this.context = context;

            timeFormat = DateFormat.getTimeInstance(DateFormat.MEDIUM);
        }

        /**
         * A message starting with "=" is returned as is, with no timestamp and no parameter
         * substitution. Other messages are looked up as string resource "log_" plus the type. When
         * no such resource exists, a pattern is built from the type and the leading non-null
         * parameters. For example, type "fetch" with param1 "a", param2 "b" and param3 null gives
         * "fetch ({0}, {1})", which formats to "fetch (a, b)".
         */
        @Override
        public String format(LogRecord record) {
            String type = record.getMsg();

            if (type.startsWith("=")) {
                return type;
            }

            String msg = "log_" + type;
            int idRes = context.getResources().getIdentifier(msg, "string", context.getPackageName());
            if (idRes == 0) {
                msg = type;
                // The fallback nests the checks, so a null param1 hides param2 and param3 even
                // when they are set.
                if (record.getParam1() != null) {
                    msg += " ({0}";
                    if (record.getParam2() != null) {
                        msg += ", {1}";
                        if (record.getParam3() != null) {
                            msg += ", {2}";
                        }
                    }
                    msg += ")";
                }
            } else {
                msg = context.getString(idRes);
            }

            // All three arguments are always supplied; null ones become empty strings, so unused
            // or missing placeholders stay harmless.
            Object param1 = resolveArgument(record.getParam1());
            Object param2 = resolveArgument(record.getParam2());
            Object param3 = resolveArgument(record.getParam3());

            msg = MessageFormat.format(msg, param1, param2, param3);

            // Prefixes the record's time in the locale's medium time format, followed by a colon.
            msg = timeFormat.format(new Date(record.getTime())) + ": " + msg;

            return msg;
        }

        /**
         * Arguments prefixed "x_" are themselves message keys. "x_timeout" becomes the text of
         * resource log_timeout if it exists, otherwise the bare "timeout". Other values pass
         * through unchanged.
         */
        private Object resolveArgument(String param) {
            if (param == null) {
                return "";
            }
            String lookup;
            if (param.startsWith("x_")) {
                lookup = param.substring(2);
                String msg = "log_" + lookup;
                int idRes = context.getResources().getIdentifier(msg, "string", context.getPackageName());
                if (idRes == 0) {
                    return lookup;
                } else {
                    return context.getString(idRes);
                }
            } else {
                return param;
            }
        }
    }

    static class HtmlLogFormatter extends DefaultLogFormatter {

        private final boolean darkTheme;

        public HtmlLogFormatter(Context context, boolean darkTheme) {
            super(context);
            this.darkTheme = darkTheme;
        }

        /**
         * Wraps the plain formatted line in a font tag coloured by exact level. Levels other than
         * the five listed, such as WARNING, get an empty colour attribute. INFO and SEVERE lines
         * are also bold. The line ends with a break so each record starts on its own line.
         */
        @Override
        public String format(LogRecord record) {
            StringBuilder buffer = new StringBuilder(300);

            boolean bold = false;

            buffer.append("<font color='");

            if (record.getLevel() == Level.FINEST.intValue()) {
                buffer.append("#B6B6B6");
            } else if (record.getLevel() == Level.FINER.intValue()) {
                buffer.append("#909090");
            } else if (record.getLevel() == Level.FINE.intValue()) {
                buffer.append(darkTheme ? "#8dbaff" : "#07008B");
            } else if (record.getLevel() == Level.INFO.intValue()) {
                buffer.append("#25C35F");
                bold = true;
            } else if (record.getLevel() == Level.SEVERE.intValue()) {
                buffer.append("#AC0000");
                bold = true;
            }
            buffer.append("'>");
            if (bold) {
                buffer.append("<b>");
            }
            buffer.append("&#8226; ");

            // The plain text goes through TextUtils2.textToHtml before it is embedded in the
            // markup.
            String message = TextUtils2.textToHtml(super.format(record));
            buffer.append(message);

            if (bold) {
                buffer.append("</b>");
            }
            buffer.append("</font>");

            buffer.append("\r\n<br>");
            return buffer.toString();
        }

    }

    /**
     * Holds the service-side state used to render pages. checkerService is cleared on disconnect,
     * while logStore and the level flags keep their last values.
     */
    class LogServiceConnection implements ServiceConnection {
        private CheckerService checkerService;
        private LogStore2 logStore;
        private boolean showFineLogs;
        private boolean showFinerLogs;

        protected final DateFormat timeFormat = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT);

        /**
         * The loaded macro list is copied so it can be extended. The contains check relies on
         * MacroAction equality, so repeated taps do not save duplicate trust macros.
         */
        public void trustCertificate(String url, String chainHash) {
            // append new macro via application logic
            MacroRepository macroLogic = checkerService.getMacroRepo();
            try {
                List<MacroAction> macros = new ArrayList<>(macroLogic.loadMacros(jobId));
                MacroAction newAction = new MacroAction(MacroAction.Type.TrustCert, url);
                newAction.setData(chainHash);

                if (!macros.contains(newAction)) {
                    macros.add(newAction);
                    macroLogic.saveMacros(jobId, macros);
                }
            } catch (MacroRepository.MacroException e) {
                // A MacroException only produces a toast using the
                // notification_masterpassword_title string; nothing is saved.
                Toast.makeText(JobLogActivity.this, R.string.notification_masterpassword_title, Toast.LENGTH_LONG)
                .show();
            }
        }

        /**
         * Param3 of a redirect_forbidden record is parsed as the position where the new redirect
         * macro is inserted. Param2 is the redirect target and param1 the origin URL.
         */
        public void addRedirectMacro(LogRecord record) {
            // add new Macro at current position via application logic
            MacroRepository macroLogic = checkerService.getMacroRepo();
            try {
                List<MacroAction> macros = new ArrayList<>(macroLogic.loadMacros(jobId));
                int index = Integer.parseInt(record.getParam3());
                MacroAction newAction = new MacroAction(MacroAction.Type.Redirect, record.getParam2());
                newAction.setOriginUrl(record.getParam1());
                if (!macros.contains(newAction)) {
                    macros.add(index, newAction);
                    macroLogic.saveMacros(jobId, macros);
                }
            } catch (MacroRepository.MacroException e) {
                Toast.makeText(JobLogActivity.this, R.string.notification_masterpassword_title, Toast.LENGTH_LONG)
                .show();
            }
        }

        /**
         * Formats the time with medium date and short time and substitutes it as {0} into the
         * given string resource. The header is bold italic and followed by a blank line.
         */
        private void appendTimestampHeader(StringBuilder buffer, int msgResId, long timeStamp) {
            String begin = timeFormat.format(new Date(timeStamp));
            String text = MessageFormat.format(JobLogActivity.this.getString(msgResId), begin);
            buffer.append("<b><i>");
            buffer.append(text);
            buffer.append("</i></b><br /> <br />");
        }

        /**
         * id is a batch id from logIds. A null result from the store yields a plain "log not
         * found" text instead of HTML.
         */
        public Spanned buildLogHtml(final int id) {
            List<LogRecord> records = logStore.loadEntries(jobId, id);

            if (records == null) {
                return new SpannedString("log not found: " + id);
            }

            StringBuilder htmlLog = new StringBuilder(3 * 1024);
            htmlLog.append("<html><body><ul>");

            // The header and footer times come from the first and last stored records. They
            // therefore span hidden records too.
            appendTimestampHeader(htmlLog, R.string.log_start, records.get(0).getTime());

            for (LogRecord record : records) {
                // Level values are those of java.util.logging: FINE 500, FINER 400, FINEST 300.
                // With showFineLogs off, FINER and FINEST records are dropped. With it on but
                // showFinerLogs off, only FINEST records are dropped. FINE and above always show.
                if (!showFineLogs && record.getLevel() < Level.FINE.intValue()) {
                    continue;
                }

                if (!showFinerLogs && record.getLevel() < Level.FINER.intValue()) {
                    continue;
                }

                // && binds tighter than ||, so a redirect entry only counts when it has a param3
                // for the insertion index. An ssl_fail entry always counts.
                if ("redirect_forbidden".equals(record.getMsg()) && record.getParam3() != null ||
                    "ssl_fail".equals(record.getMsg())) {
                    actionableEntries.put(id, record);
                }

                htmlLog.append(logFormatter.format(record));
                htmlLog.append("\r\n");
            }
            htmlLog.append("</ul> <br />");
            appendTimestampHeader(htmlLog, R.string.log_end, records.get(records.size() - 1).getTime());
            htmlLog.append("</body></html>");

            Spanned spanned = Html.fromHtml(htmlLog.toString());

            if (actionableEntries.containsKey(id)) {
                // Posted to the UI thread because showPageAction reads the pager and changes the
                // snackbar.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showPageAction();
                    }
                });
            }

            return spanned;
        }

        @Override
        public void onServiceConnected(ComponentName cls, IBinder service) {
            checkerService = ((CheckerService.LocalBinder) service).getService();
            logStore = checkerService.getLogStore();

            // Batch ids need not be contiguous, so the adapter works with positions in this list.
            // Without a requested batch, the largest id is opened, provided any batch exists.
            logIds = logStore.listBatches(jobId);
            logCount = logIds.size();
            if (batchId == -1 && logCount > 0) {
                batchId = Collections.max(logIds);
            }
            AppSettings settings = AppSettings.getInstance(JobLogActivity.this);
            // These two settings decide which detail levels buildLogHtml shows; both are read once
            // per connection.
            showFineLogs = settings.isAdvancedEnabled();
            showFinerLogs = settings.isOfflineMode();

            Job job = checkerService.findJobById(jobId);
            setTitle(R.string.title_activity_job_log);
            setSubtitle(job.getName());
            setToolbarIconRes(jobId);

            pagerAdapter = new LogPagerAdapter();
            pager.setAdapter(pagerAdapter);

            // Pages are positions in logIds; batches purged as old logs leave gaps in the numbers.
            int position = logIds.indexOf(batchId);
            if (position != -1) {
                // The page is made primary before the current item is set, so it is marked as the
                // primary item from the start.
                pagerAdapter.setPrimaryItem(pager, position, position);
                pager.setCurrentItem(position);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            checkerService = null;
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the settings item is handled here; other items fall through to the toolbar base
        // class.
        if (item.getItemId() == R.id.action_settings) {
            SettingsActivity.startSettings(this);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
