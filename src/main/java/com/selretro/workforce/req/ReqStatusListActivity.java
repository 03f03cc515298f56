/*
 * Lists requisition counts per status, loaded from the database as string-array rows, and opens
 * the requisition list for a status when its row is tapped. onResume registers a data-update
 * receiver and reloads the counts through refresh; onPause unregisters it. The side menu gains a
 * jobs entry, with the job count shown on it, and an upload entry, and each opens its own screen
 * with this screen's short title as the back label.
 */
package com.selretro.workforce.req;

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
import com.selretro.workforce.MenuBuilder;
import com.selretro.workforce.MenuData;
import com.selretro.workforce.R;
import com.selretro.workforce.Refresh;
import com.selretro.workforce.StdActivity;
import com.selretro.workforce.entities.job.JobDetails;
import com.selretro.workforce.entities.req.staticcodes.ReqStatusCode;

import java.util.ArrayList;
import java.util.List;

public class ReqStatusListActivity extends StdActivity implements Refresh {

    private ListView  listView;
    private ReqStatusAdapter mAdapter;

    private final String LOG_TAG = this.getClass().getSimpleName();

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // inflate the layout
        setContentView(R.layout.req_status_list);
        mAdapter = new ReqStatusAdapter(this);
        listView = findViewById(R.id.listView1);
        listView.setAdapter(mAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Each row is a String array: index 0 holds the status id, 1 the label, 2 the
                // count text and 3 the image code; for example, a tapped row {"4", label, "7",
                // "2"} opens the list for status id 4.
                String[] ret = (String[]) listView.getItemAtPosition(position);
                // requisitions with the selected status
                Intent intent = new Intent(ReqStatusListActivity.this, ReqListActivity.class);
                // Index 0 must be numeric, or parseInt throws NumberFormatException.
                intent.putExtra("com.selretro.workforce.intent.extra.REQ_STATUS_ID", Integer.parseInt(ret[0]) );
                // Passes this screen's short title so the next screen can label its back button.
                intent.putExtra("com.selretro.workforce.intent.extra.BACK_LABEL", getString(R.string.rq_req_status_short));
                startActivity(intent);

            }
        });
        setBackButtonAndTitle(R.string.rq_req_status);
    }

    private  List<String[]> getSearchResults() {
        // Counts come precomputed from ReqStatusCode; the adapter only displays them.
        return ReqStatusCode.countStatus(getHelper());
    }

    @Override
    public void refresh() {
        List<String[]> striplist = getSearchResults();
        // Replaces all rows; the adapter keeps the list it is given and redraws.
        mAdapter.setSearchArrayList(striplist);
    }
    static class ViewHolder {
        ImageView imageStatus;
        TextView txtStatus;
        TextView txtStatusCount;
    }
    class ReqStatusAdapter extends BaseAdapter {

        private LayoutInflater mInflater;
        /**
         * Starts empty, so getCount returns 0 until the first refresh.
         */
        private List<String[]> searchArrayList;

        public ReqStatusAdapter(Context context) {
            mInflater = LayoutInflater.from(context);
            searchArrayList = new ArrayList<String[]>();
        }

        public void setSearchArrayList(  List<String[]> arrayList) {
            searchArrayList = arrayList;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return searchArrayList.size();
        }

        @Override
        public Object getItem(int position) {
            return searchArrayList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // A ViewHolder keeps references to children views to avoid unneccessary calls
            // to findViewById() on each row.
            ViewHolder holder;

            // When convertView is not null, we can reuse it directly, there is no need
            // to re-inflate it. We only inflate a new View when the convertView supplied
            // by ListView is null.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.req_status_list_row, null);

                // Creates a ViewHolder and store references to the children views
                // we want to bind data to.
                holder = new ViewHolder();
                holder.imageStatus = convertView.findViewById(R.id.imageStatus);
                holder.txtStatus =  convertView.findViewById(R.id.txtStatus);
                holder.txtStatusCount =  convertView.findViewById(R.id.txtStatusCount);
                convertView.setTag(holder);
            } else {
                // Get the ViewHolder back to get fast access to the views.
                holder = (ViewHolder) convertView.getTag();
            }

            // Bind the data efficiently with the holder.
            holder.txtStatus.setText(searchArrayList.get(position)[1]);
            // The count column shows the text at index 2 as stored.
            holder.txtStatusCount.setText(searchArrayList.get(position)[2]);
            // Index 3 is parsed as an integer and mapped to a drawable resource; a non-numeric
            // value throws.
            int resId = ReqStatusCode.getImageResource(Integer.valueOf(searchArrayList.get(position)[3]));
            holder.imageStatus.setImageResource(resId);
            // Asks the list to redraw the row's newly set image.
            parent.invalidateDrawable(holder.imageStatus.getDrawable());
            return convertView;
        }


    }

    @Override
    public void onResume() {
        super.onResume();

        // Listens for the "Data Update" broadcast only while the screen is in front; onPause
        // unregisters it.
        IntentFilter receiverFilter = new IntentFilter("Data Update");
        mReceiver = new DataUpdateBroadcastReceiver(this);

        // From Android 13, a receiver registered at run time must declare its export state; this
        // one is exported.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(mReceiver, receiverFilter,Context.RECEIVER_EXPORTED);
        } else {
            registerReceiver(mReceiver, receiverFilter);
        }
        // Reloads the counts each time the screen comes back to the front.
        refresh();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Must pair with the registration in onResume, because unregistering a receiver that is
        // not registered throws.
        unregisterReceiver(mReceiver);
        mReceiver = null;
    }

    private DataUpdateBroadcastReceiver mReceiver;



    @Override
    protected void buildMenu() {
        List<MenuData> addItems = MenuBuilder.inflate(this, R.menu.req_status_menu);

        List<MenuData> menuItems  = mMenuAdapter.getCurrentMenuList();
        for (int i = 0; i < addItems.size(); i++) {
            MenuData data = addItems.get(i);
            // Only the jobs entry gets a count, taken from the job table each time the menu is
            // built.
            if (data.id == R.id.itemJobs) {
                data.count = JobDetails.countJobs(this.getHelper());
            }
            menuItems.add(data);
        }
        mMenuAdapter.setCurrentMenuList(menuItems);
        super.buildMenu();

    }

    @Override
    public void onMenuOptionSelected(MenuData data) {
        // Both entries open their screen with a back label; every option, handled or not, then
        // reaches the base class.
        if (data.id == R.id.itemJobs) {
            Intent intent = new Intent(this, ReqJobListActivity.class);
            intent.putExtra("com.selretro.workforce.intent.extra.BACK_LABEL", getString(R.string.rq_req_status_short));
            startActivity(intent);
        } else if (data.id == R.id.itemUpload) {
            Intent intent = new Intent(this, ReqJobUploadActivity.class);
            intent.putExtra("com.selretro.workforce.intent.extra.BACK_LABEL", getString(R.string.rq_req_status_short));
            startActivity(intent);
        }

        super.onMenuOptionSelected(data);
    }
}
