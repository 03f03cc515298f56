/*
 * Base for screens listing van stock entries, where subclasses supply the Vanstock through
 * findVanstock and the entries through getSearchResults. refresh reloads entries, shows a counted
 * submit button unless the Sent filter is chosen or the Vanstock is not sendable, and updates the
 * subtitle. A tap opens an unsent entry's editor, and a long press toggles a row actions panel
 * tracked in mActions. Submitting sends one message and stamps unsent entries inside a single
 * database transaction. mEntryFilter, mSearchView, mAdapter and mSubmitView must be set before
 * refresh runs.
 */
package com.selretro.workforce.vanstock;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SlidingDrawer;
import android.widget.Toast;

import com.selretro.workforce.CustomDialog;
import com.selretro.workforce.CustomToast;
import com.selretro.workforce.R;
import com.selretro.workforce.Refresh;
import com.selretro.workforce.SearchView;
import com.selretro.workforce.Searchable;
import com.selretro.workforce.StdActivity;
import com.selretro.workforce.entities.DatabaseHelper;
import com.selretro.workforce.entities.vanstock.Vanstock;
import com.selretro.workforce.entities.vanstock.VanstockEntry;
import com.selretro.workforce.messaging.Message;
import com.selretro.workforce.messaging.ToDestination;
import com.selretro.workforce.messaging.ToUser;
import com.j256.ormlite.misc.TransactionManager;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;

public abstract class AbstractVanstockEntryListActivity extends StdActivity implements Refresh, Searchable {
    public static final int ALL = 0;
    public static final int DAY = 1;
    /**
     * JOB shares the value 1 with DAY, so the two cannot be told apart when compared.
     */
    public static final int JOB = 1;
    public static final int DO_NOTHING = 2;

    protected class ViewBy {
        Integer by;
        String desc;

        public String toString() {
            return desc;
        }
    }

    protected class EntryFilter {
        Integer filter;
        String desc;

        private EntryFilter() {
        }

        public String toString() {
            return desc;
        }

    }

    /**
     * Current filter choice; getFilterList sets it to its first entry, "Un-Sent".
     */
    protected EntryFilter mEntryFilter;
    protected SearchView mSearchView;
    protected ListView mListView;
    protected VanstockEntryListAdapter mAdapter;
    /**
     * The open row actions panel, or null; a tap or back press closes it before doing anything
     * else.
     */
    protected View mActions = null;
    protected View mSubmitView;

    /**
     * A create value of true asks the subclass to make a Vanstock if none exists; addEntry passes
     * true, while setButtons and submit pass false.
     */
    protected abstract Vanstock findVanstock(boolean create);

    protected void checkSize() {
        // Only small screens use the sliding drawer, whose handle's selected state mirrors whether
        // it is open.
        if (isSmall()) {
            SlidingDrawer slidingDrawer = (SlidingDrawer) findViewById(R.id.slidingDrawer);
            slidingDrawer.setOnDrawerCloseListener(new SlidingDrawer.OnDrawerCloseListener() {
                public void onDrawerClosed() {
                    ImageView imageHandle = (ImageView) findViewById(R.id.imageHandle);
                    imageHandle.setSelected(false);
                }
            });
            slidingDrawer.setOnDrawerOpenListener(new SlidingDrawer.OnDrawerOpenListener() {
                public void onDrawerOpened() {
                    ImageView imageHandle = (ImageView) findViewById(R.id.imageHandle);
                    imageHandle.setSelected(true);
                }
            });
        }
    }

    protected void editEntry(VanstockEntry vanstockEntry) {
        // Sent entries are not edited, so tapping one does nothing.
        if (vanstockEntry.isSent()) {
            return;
        }
        Intent i = new Intent(this, VanstockEntryEditActivity.class);
        i.putExtra("com.selretro.workforce.intent.extra.VANSTOCK_ENTRY_ID", vanstockEntry.id);
        i.putExtra("com.selretro.workforce.intent.extra.BACK_LABEL", getString(R.string.vs_entries_short));
        startActivity(i);
    }

    public void filter(CharSequence cs) {
        // The adapter's Filter runs asynchronously, and the subtitle count is not recomputed here.
        mAdapter.getFilter().filter(cs);
    }

    public void setTheTitle() {
        int count = mAdapter.getCount();
        String title = getString(R.string.vs_entries) + " (" + count + ")";
        setSubTitle(title);
    }

    @Override
    public void onBackPressed() {
        // The first back press only closes an open actions panel; the next one leaves the screen.
        if (mActions != null) {
            mActions.setVisibility(View.GONE);
            mActions = null;
        } else {
            finish();
        }
    }

    public void refresh() {
        // The search text is cleared first so the reloaded list shows unfiltered.
        mSearchView.clearSearch();
        List<VanstockEntry> vanstockEntries = getSearchResults();
        mAdapter.setSearchArrayList(vanstockEntries);
        if (mEntryFilter.filter == DO_NOTHING) {
            mSubmitView.setVisibility(View.GONE);
        } else {
            setButtons();
        }
        setTheTitle();
    }

    private void setButtons() {
        Vanstock vs = findVanstock(false);

        // Needs both a Vanstock and isSendable; the label is the submit string plus
        // countEntries(true) in brackets.
        if (vs != null && vs.isSendable()) {
            mSubmitView.setVisibility(View.VISIBLE);
            int count = vs.countEntries(true);
            String btn = getString(R.string.submit);
            Button btnSubmit = (Button) findViewById(R.id.btnSubmit);
            btnSubmit.setText(btn + " (" + count + ")");
        } else {
            mSubmitView.setVisibility(View.GONE);
        }
    }

    protected void addEntry() {
        // Passing true gives the code lookup a Vanstock id to attach entries to; a null result
        // opens nothing.
        final Vanstock VANSTOCK = findVanstock(true);
        if (VANSTOCK == null) {
            return;
        }
        Intent i = new Intent(this, VanstockCodeLookupActivity.class);
        i.putExtra("com.selretro.workforce.intent.extra.VANSTOCK_ID", VANSTOCK.id);
        i.putExtra("com.selretro.workforce.intent.extra.BACK_LABEL", getString(R.string.vs_entries_short));
        startActivity(i);
    }

    protected void ask() {
        new CustomDialog(this)
                .setTitle("Please Confirm")
                .setMessage("Submit Van Stock?")
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface arg0, int arg1) {
                        submit();
                    }
                })
                .setNegativeButton("No", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .show();
    }

    protected void submit() {
        final Vanstock VANSTOCK = findVanstock(false);
        // Counted before the transaction stamps entries as sent, so the toast reports the number
        // taken here.
        int entryCount = VANSTOCK.countEntries(true);
        final DatabaseHelper HELPER = getHelper();
        try {
            // Building and sending the message and updating the entries run in one ORMLite
            // transaction; a SQLException from it is rethrown unchecked below.
            boolean result = TransactionManager.callInTransaction(
                    HELPER.getConnectionSource(), new Callable<Boolean>() {
                public Boolean call() throws Exception {
                    Message m = createMessage(ToUser.SERVER, ToDestination.JOBS_SERVICE);
                    VANSTOCK.populateMessage(HELPER, m);
                    sendMessage(m);
                    // mark every unsent entry as sent now
                    Date date = new Date();
                    // Every entry gets the same timestamp, and every entry is written back,
                    // including already-sent ones whose sentDate stays unchanged.
                    for (VanstockEntry e : VANSTOCK.getVanstockEntryList()) {
                        if (!e.isSent()) {
                            e.sentDate = date;
                        }
                        e.update(HELPER);
                    }
                    return true;
                }
            });
            if (result) {
                // One entry gives "Submitted 1 van stock entry" and three give "Submitted 3 van
                // stock entries"; zero also takes the singular.
                String s = String.format("Submitted %s van stock entr%s", entryCount, entryCount > 1 ? "ies" : "y");
                CustomToast.makeText(this, s, Toast.LENGTH_LONG).show();
                refresh();
            }
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    protected void itemClick(AdapterView<?> a, View v, int position, long id) {
        // A tap while a panel is open hides it first; tapping the row owning it, matched by equal
        // panel tags, only closes it and opens no editor.
        if (mActions != null) {
            mActions.setVisibility(View.GONE);
            View m = v.findViewById(R.id.rlActions);
            if (m != null && mActions.getTag().equals(m.getTag())) {
                mActions = null;
                return;
            }
            mActions = null;
        }
        final VanstockEntry VANSTOCK_ENTRY = (VanstockEntry) mListView.getItemAtPosition(position);
        if (VANSTOCK_ENTRY != null) {
            editEntry(VANSTOCK_ENTRY);
        }
    }

    protected boolean itemLongClick(AdapterView<?> a, View v, int position, long id) {
        View view = v.findViewById(R.id.rlActions);
        if (view == null) {
            return true;
        }
        // Toggles this row's panel and hides a different row's open one, so at most one stays
        // visible; this panel becomes mActions even when just hidden.
        int visibilty = view.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE;
        view.setVisibility(visibilty);
        if (mActions != null) {
            if (!mActions.getTag().equals(view.getTag())) {
                mActions.setVisibility(View.GONE);
            }
        }
        mActions = view;
        // Returning true consumes the long press, so no click follows it.
        return true;
    }

    protected abstract List<VanstockEntry> getSearchResults();

    /**
     * The first entry becomes the default mEntryFilter, so the screen starts on Un-Sent, whose
     * value is DAY (1).
     */
    protected List<EntryFilter> getFilterList() {
        List<EntryFilter> filterList = new ArrayList<EntryFilter>();

        EntryFilter filter = new EntryFilter();
        filter.filter = AbstractVanstockEntryListActivity.DAY;
        filter.desc = "Un-Sent";
        filterList.add(filter);

        filter = new EntryFilter();
        filter.filter = AbstractVanstockEntryListActivity.DO_NOTHING;
        filter.desc = "Sent";
        filterList.add(filter);

        filter = new EntryFilter();
        filter.filter = AbstractVanstockEntryListActivity.ALL;
        filter.desc = "All";
        filterList.add(filter);

        mEntryFilter = filterList.get(0);
        return filterList;
    }
}
