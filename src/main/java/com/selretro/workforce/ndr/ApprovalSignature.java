/*
 * Signature capture screen: shows the value being approved, lets the user draw on a SignaturePad
 * and, on save, writes the drawing as a PNG to private storage under the file name the caller
 * passed, then returns RESULT_OK. The caller reads the file back by that same name. Save stays
 * disabled until the pad reports a signature and is disabled again when the pad is cleared.
 */
package com.selretro.workforce.ndr;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.selretro.workforce.IOUtils;
import com.selretro.workforce.R;
import com.github.gcacace.signaturepad.views.SignaturePad;

import java.io.ByteArrayOutputStream;

public class ApprovalSignature extends Activity {

    private final String TAG = this.getClass().getSimpleName();
    private String mSignatureUUID;
    private SignaturePad mSignaturePad;
    private Button mSaveButton;
    private Button mClearButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.ndr_signature);

        // Name of the file the signature is written to; ApprovalMultiActivity reads the same name
        // back.
        mSignatureUUID = getIntent().getExtras().getString("com.selretro.workforce.intent.extra.EXTRA_SIGNATURE_UUID");
        String approvedValue = getIntent().getExtras().getString("com.selretro.workforce.intent.extra.EXTRA_EVAL_APPROVAL");

        TextView txtValue = (TextView) findViewById(R.id.txtValue);
        txtValue.setText("Approved Value " + approvedValue);

        mSignaturePad = (SignaturePad) findViewById(R.id.signature_pad);

        // The callbacks use mSaveButton and mClearButton, which are assigned only below, so they
        // must not fire before those lines run.
        mSignaturePad.setOnSignedListener(new SignaturePad.OnSignedListener() {

            @Override
            public void onStartSigning() {
                //Event triggered when the pad is touched
            }

            @Override
            public void onSigned() {
                mSaveButton.setEnabled(true);
                mClearButton.setEnabled(true);
            }

            @Override
            public void onClear() {
                mSaveButton.setEnabled(false);
                mClearButton.setEnabled(false);
            }
        });


        mClearButton = (Button) findViewById(R.id.clear_button);
        mSaveButton = (Button) findViewById(R.id.save_button);

        mSaveButton.setEnabled(false);

        mClearButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                mSignaturePad.clear();
            }
        });

        mSaveButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Write errors are only logged inside, so RESULT_OK is returned however the write
                // ends.
                writeSignatureToPrivateStorage();
                setResult(RESULT_OK);
                finish();
            }
        });
    }

    public void writeSignatureToPrivateStorage() {

        Bitmap signatureBitmap = mSignaturePad.getSignatureBitmap();
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        // PNG is lossless; the quality argument of 100 has no effect on it.
        signatureBitmap.compress(Bitmap.CompressFormat.PNG, 100, bos);

        try {
            IOUtils.writeStream(this, bos.toByteArray(), mSignatureUUID);
        } catch (Exception e) {
            Log.e(TAG, "Problem signature image", e);
        }
    }

    /**
     * Finishing without setResult leaves RESULT_CANCELED, which ApprovalMultiActivity ignores.
     */
    public void cancel(View view) {
        finish();
    }
}
