/*
 * Hosts the site-information form for one evaluation, reading its screen layout from a stored
 * ScreenConfig row or a bundled asset. The base class receives the layout bytes, the default
 * screen name, the content layout and a pager adapter with one SiteInfoFragment per component.
 * Save collects the field values into the evaluation's SiteInfo, upserts it and links it back to
 * the evaluation; cancel just closes the screen.
 */
package com.selretro.workforce.ndr;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentPagerAdapter;

import com.selretro.workforce.CustomToast;
import com.selretro.workforce.R;
import com.selretro.workforce.entities.screenconfig.staticcodes.ScreenConfig;
import com.selretro.workforce.ndr.domain.Evaluation;
import com.selretro.workforce.ndr.domain.SiteInfo;
import com.selretro.workforce.ndr.uiconfig.MandatoryFieldException;
import com.selretro.workforce.ndr.uiconfig.UIConfigFragmentActivity;
import com.selretro.workforce.ndr.uiconfig.UIConfigModel;
import com.viewpagerindicator.CirclePageIndicator;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class SiteInfoFragmentActivity extends UIConfigFragmentActivity {
    private final String TAG = this.getClass().getSimpleName();
    /**
     * Screen type key; in create mode the same key with a -create suffix is looked up first.
     */
    private final String SCREEN = "site-info";
    private int mEvaluationId;

    @Override
    protected byte[] getScreenXML() {
        ScreenConfig config = null;
        // In create mode a missing site-info-create config sets mOverrideEditable and falls back
        // to the plain site-info config. Outside create mode only the plain key is looked up.
        if (mIsCreate) {
            config = ScreenConfig.findSingleScreenType(getHelper(), String.format("%s-create", SCREEN));
            if (config == null) {
                mOverrideEditable = true;
                config = ScreenConfig.findSingleScreenType(getHelper(), String.format("%s", SCREEN));
            }
        }
        else
            config = ScreenConfig.findSingleScreenType(getHelper(), String.format("%s", SCREEN));
        if (config != null)
            return config.screenXml;
        // No stored screen config, use the bundled asset
        return load();
    }

    /**
     * Reads the site-info-create.xml asset into memory in 2048-byte chunks. Any IOException yields
     * an empty array instead of propagating, and both streams are closed in finally whatever the
     * outcome.
     */
    private byte[] load() {
        InputStream is = null;
        ByteArrayOutputStream bos = null;
        try {
            is = getAssets().open("site-info-create.xml");
            bos = new ByteArrayOutputStream();
            int nRead;
            byte[] data = new byte[2048];
            while ((nRead = is.read(data)) != -1) {
                bos.write(data, 0, nRead);
            }
            return bos.toByteArray();
        } catch (IOException e) {
            return new byte[0];
        } finally {
            if (is != null)
                try {is.close();} catch (IOException e) {};
            if (bos != null)
                try {bos.close();} catch (IOException e) {};
        }
    }

    @Override
    protected String getDefaultXML() {
        return SCREEN;
    }

    @Override
    protected FragmentPagerAdapter getFragmentAdapter(UIConfigModel m) {
        return new SiteInfoFragmentAdapter(getSupportFragmentManager(), m);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle extras = getIntent().getExtras();
        mEvaluationId = extras.getInt("com.selretro.workforce.intent.extra.QUOTE_ID");
        TextView cancel = (TextView) findViewById(R.id.btnCancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        TextView save = (TextView) findViewById(R.id.btnSave);
        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                update();
            }
        });
        // Save is hidden when editing is locked, leaving cancel and back as the only exits.
        save.setVisibility(mLockEditable ? View.GONE : View.VISIBLE);
        CirclePageIndicator tp = (CirclePageIndicator) findViewById(R.id.indicator);
        tp.setVisibility(View.GONE);
        setBackButtonAndTitle("Site Information");
    }

    public void update() {
        // The evaluation and its SiteInfo are reloaded here rather than taken from a fragment's
        // mObject. A new SiteInfo is created and linked when the evaluation has none.
        Evaluation quote = Evaluation.findForId(getHelper(), mEvaluationId);
        SiteInfo si;
        if (quote.siteInfo != null) {
            si = SiteInfo.findForId(getHelper(), quote.siteInfo.id);
        } else {
            si = new SiteInfo();
            si.evaluation = quote;
        }
        try {
            // updateFields copies the form values into si and may throw MandatoryFieldException.
            // In that case upsert is never reached and finish is skipped, so the activity stays
            // open.
            updateFields(si);
            if (si.upsert(getHelper())) {
                // The evaluation is pointed at the record and updated only after a successful
                // upsert, so a new SiteInfo is written before anything references it.
                quote.siteInfo = si;
                quote.update(getHelper());
            } else {
                CustomToast.makeText(SiteInfoFragmentActivity.this, "Unable to update site",
                        Toast.LENGTH_LONG).show();
            }
            // The activity closes after either result of upsert. Any other exception shows its
            // message and keeps the activity open.
            finish();
        } catch (MandatoryFieldException me) {

        } catch (Exception e) {
            CustomToast.makeText(SiteInfoFragmentActivity.this,e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected int getContentResource() {
        return R.layout.pager_layout;
    }
}
