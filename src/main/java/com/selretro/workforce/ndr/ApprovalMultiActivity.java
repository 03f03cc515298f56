/*
 * Screen that records who approved a job's evaluation at a given value, with a PO reference, a
 * signature or both. onCreate loads the job, its labour rate and callout charge and builds an
 * Approval from the job's NDR details and the value from the intent. Signing happens in
 * ApprovalSignature, which writes a PNG to private storage under mSignatureUUID; on return the
 * file is read back into mApproval.signature and shown. The same file carries the signature across
 * recreation of the screen and is deleted once the screen finishes. Saving needs a name and either
 * a signature or a PO reference.
 */
package com.selretro.workforce.ndr;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.selretro.workforce.CustomToast;
import com.selretro.workforce.IOUtils;
import com.selretro.workforce.R;
import com.selretro.workforce.StdActivity;
import com.selretro.workforce.entities.job.JobDetails;
import com.selretro.workforce.ndr.domain.Approval;
import com.selretro.workforce.ndr.domain.Evaluation;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.UUID;

public class ApprovalMultiActivity extends StdActivity {

    private final String LOG_TAG = this.getClass().getSimpleName();

    /**
     * Request code for the signature screen, matched in onActivityResult.
     */
    public static final int SIGNATURE = 200;
    /**
     * Bundle key under which the signature file name is kept across recreation.
     */
    private static final String SIGNATURE_FILE = "signatureFile";

    /**
     * No grouping, two decimals: 1234.5 shows as £1234.50.
     */
    private DecimalFormat mDf = new DecimalFormat("£###0.00");
    private Approval mApproval;

    private TextView mTxtValue;
    private TextView mTxtName;
    private TextView mTxtContact;

    private EditText mEdtApprovedBy;
    private EditText mEdtApprovedPO;
    private ImageView mImgApprovedSig;

    private Bitmap mSignature;
    private Integer mJobId;
    private BigDecimal mLabourRate;
    private BigDecimal mCalloutCharge;
    /**
     * A new random file name per approval keeps signature files of separate approvals apart; a
     * recreated screen takes its file name back from the saved state.
     */
    private String mSignatureUUID = UUID.randomUUID().toString();

    @Override
    public void onCreate(Bundle bundle) {

        super.onCreate(bundle);
        setContentView(R.layout.ndr_approval);
        // Takes back the file name used before recreation so the earlier signature file can be
        // found; without the key the new random name stays.
        if (bundle != null) mSignatureUUID = bundle.getString(SIGNATURE_FILE, mSignatureUUID);

        Intent i = getIntent();
        Bundle b = i.getExtras();
        // getInt gives 0 when the extra is missing.
        mJobId = b.getInt("com.selretro.workforce.intent.extra.JOB_DETAILS_ID");
        String value = b.getString("com.selretro.workforce.intent.extra.EXTRA_EVAL_APPROVAL");

        JobDetails job = JobDetails.findForId(getHelper(), mJobId);
        job.refresh(getHelper());

        mLabourRate = job.shortCode.getLabourRate(getHelper());
        mCalloutCharge = job.getNDRDetails().calloutCharge;

        mApproval = new Approval();
        mApproval.name = job.getNDRDetails().approverName;
        mApproval.contact = job.getNDRDetails().approverContact;
        // The value arrives as text; a non-numeric string throws NumberFormatException here.
        mApproval.value = new BigDecimal(value);

        mTxtValue = (TextView) findViewById(R.id.txtValue);
        mTxtName = (TextView) findViewById(R.id.txtName);
        mTxtContact = (TextView) findViewById(R.id.txtContact);
        mEdtApprovedBy = (EditText) findViewById(R.id.edtApprovedBy);
        mEdtApprovedPO = (EditText) findViewById(R.id.edtPORef);
        mImgApprovedSig = (ImageView) findViewById(R.id.imgSignature);

        mTxtValue.setText(mDf.format(mApproval.value));
        mTxtName.setText(mApproval.name);
        mTxtContact.setText(mApproval.contact);
        mEdtApprovedBy.setText(mApproval.approvedBy);

        Button btnCancel = (Button) findViewById(R.id.btnCancel);

        btnCancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });

        Button btnSave = (Button) findViewById(R.id.btnSave);

        btnSave.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                allowUpdate();
            }
        });

        setTitle("Approval");
    }

    @Override
    protected void onDestroy() {

        // Removes the temporary signature file once the screen is left; a screen destroyed to be
        // recreated keeps it for onRestoreInstanceState.
        if (isFinishing()) deleteFile(mSignatureUUID);
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

        // The bitmap goes to the file before its name is saved, so a recreated screen can read it
        // back; nothing is written if no signature has been decoded yet.
        writeSignatureToPrivateStorage(mSignature);
        outState.putString(SIGNATURE_FILE, mSignatureUUID);
        super.onSaveInstanceState(outState);
    }

    @Override
    @SuppressWarnings("all")
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Runs only when there is saved state; a missing file is only logged and the image stays
        // empty.
        readSignatureFromPrivateStorage();
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Passes the file name the signature screen must write to, plus the formatted value it shows.
     */
    public void sign(View view) {

        Intent intent = new Intent(this, ApprovalSignature.class);
        intent.putExtra("com.selretro.workforce.intent.extra.EXTRA_SIGNATURE_UUID", mSignatureUUID);
        intent.putExtra("com.selretro.workforce.intent.extra.EXTRA_EVAL_APPROVAL", mDf.format(mApproval.value));
        startActivityForResult(intent, SIGNATURE);
    }

    public void remove(View view) {
        // After this, saving needs a PO reference instead.
        mApproval.signature = null;
        mImgApprovedSig.setImageBitmap(null);
        mImgApprovedSig.invalidateDrawable(mImgApprovedSig.getDrawable());
    }

    private void allowUpdate() {

        // The name is checked before trimming and stored trimmed.
        if (mEdtApprovedBy.getText().toString().isEmpty()) {

            CustomToast.makeText(this, "The approvers name is required", Toast.LENGTH_SHORT).show();
            return;
        }

        // Either a signature or a PO reference is enough; with both, both are kept.
        if ((mApproval.signature == null) && (mEdtApprovedPO.getText().toString().isEmpty())) {

            CustomToast.makeText(this, "Please enter a PO reference or signature", Toast.LENGTH_SHORT).show();
            return;
        }

        mApproval.approvedBy = mEdtApprovedBy.getText().toString().trim();
        mApproval.poRef = mEdtApprovedPO.getText().toString().trim();

        save();
    }

    private void save() {

        // On success the caller gets RESULT_OK; on failure the screen stays open so the user can
        // try again.
        if (Evaluation.createApprovalsInTransaction(getHelper(), mJobId, mApproval, mLabourRate, mCalloutCharge)) {
            setResult(RESULT_OK);
            finish();
        } else {
            CustomToast.makeText(this, "Unable to update approval", Toast.LENGTH_LONG).show();
        }
    }

    private void setSignature() {

        // mApproval.signature holds the PNG bytes read from the file; the decoded bitmap is kept
        // in mSignature for the next save of state.
        mSignature = BitmapFactory.decodeByteArray(mApproval.signature, 0, mApproval.signature.length);
        mImgApprovedSig.setImageBitmap(mSignature);
        mImgApprovedSig.invalidateDrawable(mImgApprovedSig.getDrawable());
    }

    private void writeSignatureToPrivateStorage(Bitmap imageBitmap) {

        // The only caller passes mSignature itself, so this null check covers the parameter too.
        if (mSignature == null) return;

        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        // PNG is lossless, so the quality argument of 100 has no effect.
        imageBitmap.compress(Bitmap.CompressFormat.PNG, 100, bos);

        try {
            IOUtils.writeStream(this, bos.toByteArray(), mSignatureUUID);
        } catch (Exception e) {
            // Write errors are only logged; a recreated screen then shows no signature.
            Log.e("StdActivity", "Problem storing signature image", e);
        }
    }

    private void readSignatureFromPrivateStorage() {

        try {
            mApproval.signature = IOUtils.readStream(this, mSignatureUUID);
            setSignature();

        } catch (FileNotFoundException e) {
            Log.e("StdActivity", "Cannot find signature file");
        } catch (IOException e) {
            Log.e("StdActivity", "Problem reading signature file");
        }
    }

    @Override
    @SuppressWarnings("all")
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        switch (requestCode) {

            case SIGNATURE:

                // A cancelled signature screen leaves the current signature as it was.
                if (resultCode != RESULT_OK) return;
                readSignatureFromPrivateStorage();
                break;

            default:
                // Other request codes go to StdActivity.
                super.onActivityResult(requestCode, resultCode, data);
        }
    }
}
