/*
 * Shows a list of spinner codes so the user can pick one, then returns the choice to the calling
 * activity. onCreate reads a spinner id, a chooser mask and the full SpinnerList from the
 * launching intent. Each time onResume runs, it rebuilds the visible list, keeping only the
 * entries whose eight-character bit mask covers every bit of the chooser mask. A tap returns
 * RESULT_OK with the spinner id and the chosen code, while Back returns RESULT_CANCELED.
 */
package com.selretro.workforce.form;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.selretro.workforce.AbstractListAdapter;
import com.selretro.workforce.R;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;

// -- A class for viewing spinner list items

public class LookupActivity extends Activity
{
    private LookupAdapter mAdapter;
    private ListView      mListView;
    /**
     * Sent back in the result so the caller can tell which spinner the chosen code belongs to.
     */
    private int           mSpinnerId;
    private String        mChoiceMask;
    private SpinnerList   mSpinnerList;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.form_spinner);

        Bundle extras = getIntent().getExtras();

        mSpinnerId = extras.getInt("com.selretro.workforce.intent.extra.FORM_SPINNER_ID");
        mChoiceMask = extras.getString("com.selretro.workforce.intent.extra.FORM_CHOOSER_MASK");
        mSpinnerList = (SpinnerList) extras.getSerializable("com.selretro.workforce.intent.extra.FORM_SPINNER_LIST");
        mAdapter = new LookupAdapter(this);
        mListView = (ListView) findViewById(R.id.listView1);
        mListView.setAdapter(mAdapter);

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                SpinnerData data = (SpinnerData) mListView.getItemAtPosition(position);

                Bundle extras = new Bundle();

                extras.putInt("com.selretro.workforce.intent.extra.FORM_SPINNER_ID", mSpinnerId);
                extras.putString("com.selretro.workforce.intent.extra.FORM_SPINNER_CODE", data.code);

                Intent intent = new Intent();

                intent.putExtras(extras);

                setResult(RESULT_OK, intent);
                finish();
            }
        });
    }

    @Override
    public void onBackPressed()
    {
        setResult(RESULT_CANCELED);
        finish();
    }

    @Override
    public void onResume()
    {
        super.onResume();

        List<SpinnerData> list = new ArrayList<SpinnerData>();

        BitSet chooser = getBitSet(mChoiceMask);

        // An entry is kept if either mask is missing; otherwise the AND of both masks must equal
        // the chooser. For example, chooser 10000000 and entry 11000000 give 10000000, so the
        // entry is kept, while entry 01000000 gives an empty set and is dropped. A chooser of all
        // zeros keeps every entry.
        for (SpinnerData data : mSpinnerList.values)
        {
            BitSet valueMask = getBitSet(data.choiceMask);

            if ((chooser == null) || (valueMask == null))
            {
                list.add(data);
            }
            else
            {
                valueMask.and(chooser);

                if (valueMask.equals(chooser))
                {
                    list.add(data);
                }
            }
        }

        mAdapter.setSearchArrayList(list);
    }

    /**
     * The first eight characters map to bits 7 down to 0, so the string reads like a binary byte.
     * Only "1" sets a bit, and characters after the eighth are ignored. A mask shorter than eight
     * characters makes substring throw.
     */
    private BitSet getBitSet(String mask)
    {
        if (mask == null)
        {
            return null;
        }

        BitSet chooser   = new BitSet();
        int    size      = 8;
        int    chooseBit = 7;

        if (mask != null)
        {
            for (int loop = 0; loop < size; loop++)
            {
                String bitValue = new String(mask.substring(loop, loop + 1));

                if (bitValue.equals("1"))
                {
                    chooser.set(chooseBit);
                }

                chooseBit -= 1;
            }
        }

        return chooser;
    }

    private class LookupAdapter extends AbstractListAdapter<SpinnerData>
    {
        public LookupAdapter(Context context)
        {
            super(context, new ArrayList<SpinnerData>());
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            // Rows are recycled: a newly inflated row stores its two text views in a ViewHolder
            // tag, so later calls skip findViewById.
            ViewHolder holder;

            if (convertView == null)
            {
                convertView = mInflater.inflate(R.layout.code_lookup_list, null);
                holder      = new ViewHolder();

                holder.txtCode = (TextView) convertView.findViewById(R.id.txtCode);
                holder.txtDesc = (TextView) convertView.findViewById(R.id.txtDesc);

                convertView.setTag(holder);
            }
            else
            {
                holder = (ViewHolder) convertView.getTag();
            }

            if (position != ListView.INVALID_POSITION)
            {
                SpinnerData escalation = theList.get(position);

                holder.txtCode.setText(escalation.code);
                // Only the code is shown. The description view is blanked on every bind, so a
                // recycled row keeps no earlier text.
                holder.txtDesc.setText("");
            }

            return convertView;
        }
    }

    private static class ViewHolder
    {
        TextView txtCode;
        TextView txtDesc;
    }
}
