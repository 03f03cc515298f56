/*
 * Builds one page of the site-information form and binds it to the site-info record of an
 * evaluation. The factory packs the quote id, lock flag and UI component into the arguments.
 * onCreate reads them back, loads the evaluation and either its stored SiteInfo or a new one tied
 * to it, and hands that object to the base class through mObject.
 */
package com.selretro.workforce.ndr;

import android.os.Bundle;

import com.selretro.workforce.ndr.domain.Evaluation;
import com.selretro.workforce.ndr.domain.SiteInfo;
import com.selretro.workforce.ndr.uiconfig.UIConfigFragment;
import com.selretro.workforce.ndr.uiconfig.UIConfigModel;
import com.selretro.workforce.ndr.uiconfig.xml.Component;

public class SiteInfoFragment extends UIConfigFragment {

    private final static String TAG = SiteInfoFragment.class.getSimpleName();

    public SiteInfoFragment() {
        // Required empty public constructor
    }
    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @return A new instance of fragment SiteInfoFragment.
     */
    public static SiteInfoFragment newInstance(Component c, UIConfigModel m) {
        SiteInfoFragment fragment = new SiteInfoFragment();
        Bundle args = new Bundle();
        // The quote id and lock flag are copied from the model's bundle so the fragment can
        // rebuild its state from its arguments alone, for example when the system recreates it.
        args.putInt("com.selretro.workforce.intent.extra.QUOTE_ID",
                m.bundle.getInt("com.selretro.workforce.intent.extra.QUOTE_ID"));
        args.putSerializable("com.selretro.workforce.intent.extra.EXTRA_UICONFIG_COMPONENT", c);
        args.putBoolean("com.selretro.workforce.intent.extra.LOCK_EDITABLE",
                m.bundle.getBoolean("com.selretro.workforce.intent.extra.LOCK_EDITABLE"));
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();

        int quoteId = args.getInt("com.selretro.workforce.intent.extra.QUOTE_ID");
        Evaluation quote = Evaluation.findForId(getHelper(), quoteId);
        mLockEditable = args.getBoolean("com.selretro.workforce.intent.extra.LOCK_EDITABLE", false);
        SiteInfo si;
        // A new SiteInfo is not saved here; it is only written when the activity upserts it on
        // save.
        if (quote.siteInfo != null) {
            si = SiteInfo.findForId(getHelper(),quote.siteInfo.id);
        } else {
            si = new SiteInfo();
            si.evaluation = quote;
        }
        mObject = si;
    }
}
