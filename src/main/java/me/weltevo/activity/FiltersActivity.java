/*
 * Edits an ordered list of text filters for a job and previews their effect on a base text taken
 * from AppState. The list lives in a SequentialFilterList that survives recreation through the
 * saved state. When the screen opens for an existing job and nothing was restored, onResume binds
 * CheckerService to load that job's stored filters. Tapping a row or the new-filter button opens
 * AddFilterActivity with request code 6, whose result adds, replaces or removes a filter, and drag
 * or remove gestures reorder or delete rows. Each change is followed by refreshList. Continuing
 * stores the list in AppState and opens TriggerActivity with request code 5; when that succeeds
 * with a job id, the filters are written to the store for the job before the screen closes.
 */
package me.weltevo.activity;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.mobeta.android.dslv.DragSortListView;

import app.archive.AlertArchive;
import app.archive.AlertExporter;
import org.json.JSONArray;
import org.json.JSONException;

import app.filter.FilterStore;
import filters.SequentialFilterList;
import app.net.FilterTemplate;
import app.ui.ToolbarActivity;
import app.util.Logger2;
import app.util.TextUtils2;

import java.text.MessageFormat;
import java.util.List;

import me.weltevo.R;
import me.weltevo.android.AndroidUtils;
import me.weltevo.filter.StringFilter;
import me.weltevo.jobs.AppState;
import me.weltevo.service.CheckerService;

public class FiltersActivity extends ToolbarActivity {
    /**
     * Source for both the adapter rows and the preview text; saved and restored under the key
     * "sequentialFilter".
     */
    public SequentialFilterList filters;
    public DragSortListView filterList;
    public FilterAdapter adapter;
    public View hintView;
    /**
     * Set once filters came from saved state, from the store, or after a completed trigger step;
     * onResume loads stored filters only while it is false.
     */
    public boolean filtersLoaded;
    /**
     * Unfiltered input text from which every preview starts.
     */
    public FilterTemplate baseFilter;
    /**
     * baseFilter run through all filters, recomputed by refreshList and used as the source text
     * when a new filter is added.
     */
    public FilterTemplate templateFilter;
    /**
     * Row under the open context menu, captured in onCreateContextMenu and used by its delete
     * action.
     */
    public StringFilter selectedFilter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setNavigateUpEnabled(true);
        setContentView(R.layout.activity_filters);
        setTitle(R.string.title_activity_filters);

        Button addFilterButton = (Button) findViewById(R.id.filters_newFilterButton);
        addFilterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View look) {
                onNewFilterClick();
            }
        });
        Button nextButton = (Button) findViewById(R.id.filters_nextButton);
        nextButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                saveAndContinue();
            }
        });

        // text
        baseFilter = AppState.getOrCreateInstance().getVersionInfo();
        // Missing version info is logged and replaced by an empty template so previews can still
        // be computed.
        if (baseFilter == null) {
            Logger2.logError(356723528L, "text = null", new NullPointerException("baseText"));
            baseFilter = new FilterTemplate("");
        }

        // list state
        filterList = (DragSortListView) findViewById(R.id.filters_filtersList);
        hintView = findViewById(R.id.filters_filtersList_hint);

        // The saved list is read first; if there is none, a new empty list is used and
        // filtersLoaded stays false.
        if (savedInstanceState != null) {
            filters = (SequentialFilterList) savedInstanceState.getSerializable("sequentialFilter");
        }
        if (filters == null) {
            filters = new SequentialFilterList();
        } else {
            filtersLoaded = true;
        }

        // setup adapter
        adapter = new FilterAdapter(FiltersActivity.this, android.R.layout.simple_list_item_1,
                filters.getFilters());

        filterList.setAdapter(adapter);
        registerForContextMenu(filterList);
        // Computes templateFilter and the hint visibility before any user action.
        refreshList();

        setupListListeners();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Loads from the store only for an existing job (a job extra other than -1), when nothing
        // was restored and the list is empty, so returning to the screen does not add the stored
        // filters twice.
        if (!filtersLoaded && filters.getFilters().isEmpty() && getIntent().getIntExtra("job", -1) != -1) {
            CheckerService.startAndBind(this, new FilterServiceConnection(true));
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        savedInstanceState.putSerializable("sequentialFilter", filters);
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // The long-pressed row's position selects the filter the context menu acts on.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        selectedFilter = adapter.getItem(info.position);

        MenuInflater inflater = new MenuInflater(this);
        inflater.inflate(R.menu.filter_context, menu);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.jobs_ctx_delete:
                // Removes the filter captured when the menu was created, then refreshes the
                // preview and the rows.
                filters.remove(selectedFilter);
                refreshList();
                return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.filters, menu);
        return true;
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        } else if (item.getItemId() == R.id.filters_menu_accept) {
            saveAndContinue();
            return true;
        } else if (item.getItemId() == R.id.menu_help) {
            HelpActivity.startHelp(this, "filters");
            return true;
        } else if (item.getItemId() == R.id.filters_menu_import_clipboard) {
            importFromClipboard();
            return true;
        } else if (item.getItemId() == R.id.filters_menu_export_clipboard) {
            exportToClipboard();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * A null argument means a new filter: no filter or id is put in the intent, and the fully
     * filtered text becomes the editor's source.
     */
    public final void openFilterEditor(StringFilter selectedFilter) {
        Intent intent = new Intent(this, AddFilterActivity.class);

        // preselect filter
        FilterTemplate filter;
        if (selectedFilter != null) {
            intent.putExtra("filter", selectedFilter);
            // applyUntil gets one less than the filter's id, e.g. editing id 3 passes 2.
            int filterId = filters.getFilterId(selectedFilter);
            intent.putExtra("filter_id", filterId);
            filter = filters.applyUntil(baseFilter, filterId - 1);// filter ids start at 1
        } else {
            filter = templateFilter;
        }

        // The source text is handed over through a static field rather than the intent, so it is
        // set before the editor starts.
        AddFilterActivity.pendingSourceText = filter.text;

        // Request code 6 is handled in onActivityResult.
        startActivityForResult(intent, 6);
    }

    public final void exportToClipboard() {

        try {
            // Any failure while building the JSON or copying it leads to the generic failure
            // toast.
            JSONArray filterJson = AlertExporter.filtersToJson(filters.getFilters());
            AndroidUtils.copyToClipboard(this, filterJson.toString());
            Toast.makeText(FiltersActivity.this, "Successfully copied to the Clipboard!", Toast.LENGTH_LONG).show();

        } catch (Exception ex) {
            Logger2.logError(8938095293L, "export filters", ex);
            Toast.makeText(FiltersActivity.this, "Exporting to Clipboard failed!", Toast.LENGTH_LONG).show();
        }
    }

    public final void importFromClipboard() {
        try {
            CharSequence clipboardText = AndroidUtils.getClipboardText(this);
            // A null or blank clipboard stops before any parsing.
            if (clipboardText == null || TextUtils2.isEmpty2(clipboardText.toString())) {
                Toast.makeText(FiltersActivity.this, "Clipboard is empty!", Toast.LENGTH_LONG).show();
                return;
            }

            // Parsing finishes before anything is added, so malformed JSON leaves the list
            // unchanged; parsed filters are appended after the existing ones.
            List<StringFilter> list = AlertArchive.parseFilters(new JSONArray(clipboardText.toString()));
            for (StringFilter filter : list) {
                this.filters.add(filter);
            }
            refreshList();

        } catch (JSONException ex) {
            // JSON errors are caught before the general case so they get a format-specific
            // message.
            Logger2.logError(2342L, "import json filters", ex);
            Toast.makeText(FiltersActivity.this, "Text is not in the valid format!", Toast.LENGTH_LONG).show();
        } catch (Exception ex) {
            Logger2.logError(82406392L, "import filters", ex);
            Toast.makeText(FiltersActivity.this, "Importing from Clipboard failed!", Toast.LENGTH_LONG).show();
        }
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        // On success of the trigger step, the OK result is set for this screen's caller; with a
        // job id the filters are saved first and finish happens in the service callback, otherwise
        // the screen closes at once.
        if (requestCode == 5 && resultCode == Activity.RESULT_OK) {
            filtersLoaded = true;
            int jobId = getIntent().getIntExtra("job", -1);
            setResult(Activity.RESULT_OK);
            if (jobId != -1) {
                saveFiltersAndFinish(jobId);
            } else {
                finish();
            }
        } else if (requestCode == 6 && resultCode == Activity.RESULT_OK) {
            // A filter_id of -1 means a new filter, which is appended if present; otherwise a
            // filter replaces that id and a missing filter deletes it.
            StringFilter filter = (StringFilter) data.getSerializableExtra("filter");
            int filterId = data.getIntExtra("filter_id", -1);
            if (filterId == -1) {
                if (filter != null) {
                    filters.add(filter);
                }
            } else {
                if (filter != null) {
                    filters.replace(filterId, filter);
                } else {
                    // removeAt takes a zero-based index, so filter id 1 removes index 0.
                    filters.removeAt(filterId - 1);
                }
            }

            refreshList();
        }
    }

    public void onNewFilterClick() {
        openFilterEditor(null);
    }


    public void saveAndContinue() {

        // AppState receives the list before TriggerActivity starts; the job id is forwarded as -1
        // when the intent has none.
        AppState.getOrCreateInstance().setTransform(filters);
        Intent intent = new Intent(FiltersActivity.this, TriggerActivity.class);
        intent.putExtra("job", getIntent().getIntExtra("job", -1));
        startActivityForResult(intent, 5);
    }

    public void refreshList() {
        // Called after each change to filters, since templateFilter and each row's effect text
        // depend on the list's current order and contents.
        templateFilter = filters.applyAll(baseFilter);
        ((BaseAdapter) filterList.getAdapter()).notifyDataSetChanged();
        // The hint appears only when the list is empty.
        hintView.setVisibility(filters.getFilters().isEmpty() ? View.VISIBLE
                : View.GONE);
    }

    public final void setupListListeners() {
        filterList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                StringFilter filter = filters.get(position);
                openFilterEditor(filter);
            }
        });
        DragSortListView.DropListener listListener =
                new DragSortListView.DropListener() {
                    @Override
                    public void drop(int from, int to) {
                        // Dropping a row back on its own position changes nothing.
                        if (from != to) {

                            filters.move(from, to);
                            refreshList();
                        }
                    }
                };
        filterList.setDropListener(listListener);
        DragSortListView.RemoveListener removeListener =
                new DragSortListView.RemoveListener() {
                    @Override
                    public void remove(int which) {
                        // which is the zero-based row index of the removed item.
                        filters.removeAt(which);
                        refreshList();
                    }
                };
        filterList.setRemoveListener(removeListener);
    }

    /**
     * The jobId parameter is not used here; the connection reads the job id from the intent
     * itself.
     */
    public final void saveFiltersAndFinish(int jobId) {
        CheckerService.startAndBind(this, new FilterServiceConnection(false));
    }

    public class FilterAdapter extends ArrayAdapter<StringFilter> {
        public FilterAdapter(Context context, int textViewResourceId, List<StringFilter> objects) {
            super(context, textViewResourceId, objects);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            if (view == null) {
                LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = vi.inflate(R.layout.element_filter, null);
            }

            // Rows are read from filters by position, not from the adapter's own item list.
            StringFilter filter = filters.get(position);
            // The type label is picked from add_filter_newtypes by the filter type's ordinal, so
            // that array must follow the same order as the type enum.
            if (filter != null) {
                ((TextView) view.findViewById(R.id.element_filter_type)).setText(getResources().getStringArray(R.array.add_filter_newtypes)[filter.getFilterType().ordinal()]);
                ((TextView) view.findViewById(R.id.element_filter_pattern)).setText(filter.getUncompiledPattern());
                TextView effect = (TextView) view.findViewById(R.id.element_filter_effect);
                // The effect text is formatted with the line count and offset that filters reports
                // for this position.
                int lineCount = filters.getLineCount(position);
                int offset = (int) filters.getOffset(position);
                effect.setText(MessageFormat.format(getString(R.string.element_filter_effect), lineCount, offset));

                // The drag handle is hidden when the list has only one row.
                view.findViewById(R.id.element_filter_mover).setVisibility(getCount() > 1 ? View.VISIBLE : View.GONE);
            }

            return view;
        }
    }

    public class FilterServiceConnection implements ServiceConnection {
        /**
         * True loads the job's stored filters into the screen; false overwrites the stored filters
         * with the current list and then closes the screen.
         */
        public final boolean loadFilters;

        public FilterServiceConnection(boolean loadFilters) {
            super();
            this.loadFilters = loadFilters;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            CheckerService checkerService = ((CheckerService.LocalBinder) service).getService();
            FilterStore filterStore = checkerService.getFilterStore();
            int jobId = getIntent().getIntExtra("job", -1);
            if (loadFilters) {
                List<StringFilter> filterList = filterStore.loadFilters(jobId);
                // A null result adds nothing and leaves filtersLoaded false.
                if (filterList != null) {
                    for (StringFilter element : filterList) {
                        filters.add(element);
                    }
                    filtersLoaded = true;
                    // The list refresh touches views, so it is posted to the UI thread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            refreshList();
                        }
                    });
                }
                // The connection serves a single load and is released right after it.
                unbindService(this);

            } else {
                // Deleting before inserting leaves the store holding exactly the current list for
                // the job.
                filterStore.deleteFilters(jobId);
                filterStore.insertFilters(jobId, filters.getFilters());
                unbindService(FiltersActivity.FilterServiceConnection.this);
                // Closing follows the write; the OK result was already set before the service was
                // bound.
                finish();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    }
}
