/*
 * Shows job stages as list rows with a label, a count and an image, and opens the job list for the
 * tapped stage. Rows come from JobStageCode.countStages as String arrays. refresh() passes them to
 * the inner adapter. It runs on every resume, and again whenever a "Data Update" broadcast reaches
 * the receiver, which is registered only between onResume and onPause. Each array is read by
 * index: 0 is the stage code id, 1 and 2 are the label and count texts, and 3 is a code mapped to
 * the row's image.
 */
package com.selretro.workforce.job;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.selretro.workforce.DataUpdateBroadcastReceiver;
import com.selretro.workforce.R;
import com.selretro.workforce.Refresh;
import com.selretro.workforce.StdActivity;
import com.selretro.workforce.entities.job.staticcodes.JobPropertyCode;
import com.selretro.workforce.entities.job.staticcodes.JobStageCode;

import java.util.ArrayList;
import java.util.List;

public class JobStageListActivity extends StdActivity implements Refresh {

    private JobStageBaseAdapter mAdapter;
    private ListView mListView;
    private DataUpdateBroadcastReceiver mReceiver;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.job_stage_view);

        // The adapter starts with an empty list so the ListView can be bound at once; the real
        // rows arrive from refresh() in onResume.
        mAdapter = new JobStageBaseAdapter(this, new ArrayList<String[]>());
        mListView = (ListView) findViewById(R.id.listView1);
        mListView.setAdapter(mAdapter);

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {

                String[] data = (String[]) mListView.getItemAtPosition(position);
                // Element 0 must hold a decimal integer, or parseInt throws NumberFormatException
                // inside the click handler.
                int jobStageCodeId = Integer.parseInt(data[0]);

                Intent i = new Intent(JobStageListActivity.this,
                        JobListActivity.class);
                // JobListActivity receives the stage under the "jobStageCodeId" key, plus a back
                // label naming this screen.
                i.putExtra("jobStageCodeId", jobStageCodeId);

                i.putExtra("com.selretro.workforce.intent.extra.BACK_LABEL",
                        getString(R.string.jb_stage_list));
                startActivity(i);

            }
        });

        registerForContextMenu(mListView);

    }

    @Override
    public void onResume() {
        super.onResume();
        final IntentFilter dataUpdateFilter = new IntentFilter("Data Update");
        // A fresh receiver is made on each resume, so broadcasts sent while paused are missed; the
        // refresh() call below reloads the rows to cover that gap.
        mReceiver = new DataUpdateBroadcastReceiver(this);
        // On API 33 and later, registerReceiver takes an explicit export flag; RECEIVER_EXPORTED
        // lets "Data Update" broadcasts arrive from outside this app as well.
        if (Build.VERSION.SDK_INT >= 33)
            registerReceiver(mReceiver, dataUpdateFilter, Context.RECEIVER_EXPORTED);
        else
            registerReceiver(mReceiver, dataUpdateFilter);

        refresh();
    }


    @Override
    public void onPause() {
        super.onPause();
        if (mReceiver != null)
            unregisterReceiver(mReceiver);
        // Clearing the field keeps the null check above from unregistering the same receiver
        // twice.
        mReceiver = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    private List<String[]> getSearchResults() {

        return JobStageCode.countStages(getHelper());
    }

    @Override
    public void refresh() {
        List<String[]> theList = getSearchResults();
        mAdapter.setSearchArrayList(theList);

        // When the activity was started with extras, the BACK_LABEL extra on its own intent is
        // overwritten with the home string.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            String mileageInUse = JobPropertyCode.getProperty(getHelper(),
                    "vixen.jobs.mileage.inuse");
            mileageInUse.equals("true");
            getIntent().putExtra("com.selretro.workforce.intent.extra.BACK_LABEL",
                    getString(R.string.home));
        }
        setBackButtonAndTitle(R.string.jb_stage_list);

    }

    class JobStageBaseAdapter extends BaseAdapter {

        private LayoutInflater mInflater;
        private List<String[]> searchArrayList;

        public JobStageBaseAdapter(Context context, List<String[]> listResults) {
            searchArrayList = listResults;
            mInflater = LayoutInflater.from(context);

        }

        /**
         * Stores the caller's list reference without copying it; notifyDataSetChanged makes the
         * ListView redraw its visible rows from it.
         */
        public void setSearchArrayList(List<String[]> list) {
            searchArrayList = list;
            notifyDataSetChanged();
        }

        public int getCount() {
            return searchArrayList.size();
        }

        public Object getItem(int position) {
            return searchArrayList.get(position);
        }

        public long getItemId(int position) {
            // The item id is just the position, so ids are not stable across refreshes.
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // A newly inflated row caches its three child views in its tag, so recycled rows skip
            // the findViewById lookups.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.job_stage_row_view,
                        null);
                holder = new ViewHolder();
                holder.imageStage = (ImageView) convertView
                        .findViewById(R.id.imageStage);
                holder.txtStage = (TextView) convertView
                        .findViewById(R.id.txtStage);
                holder.txtStageCount = (TextView) convertView
                        .findViewById(R.id.txtStageCount);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            holder.txtStage.setText(searchArrayList.get(position)[1]);
            holder.txtStageCount.setText(searchArrayList.get(position)[2]);

            // Element 3 is parsed to an Integer and mapped to a drawable id; a non-numeric value
            // throws NumberFormatException during drawing.
            int ledId = JobStageCode.getImageResource(Integer
                    .valueOf(searchArrayList.get(position)[3]));

            holder.imageStage.setImageResource(ledId);
            parent.invalidateDrawable(holder.imageStage.getDrawable());

            return convertView;
        }

    }

    static class ViewHolder {
        ImageView imageStage;
        TextView txtStage;
        TextView txtStageCount;
    }
}
