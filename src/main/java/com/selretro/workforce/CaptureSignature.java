/*
 * Signature capture screen: the pad allows saving only while something is drawn. Saving hands the
 * pad's bitmap to returnDrawing, which ends the screen with the result the caller asked for.
 */
package com.selretro.workforce;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.github.gcacace.signaturepad.views.SignaturePad;

import java.io.ByteArrayOutputStream;

/**
 * Captures a signature for a form's drawing field and returns it as PNG bytes ("pointData"),
 * with the field's "sigId" it was started with.
 */
public class CaptureSignature extends Activity {
    private SignaturePad mSignaturePad;
    private Button mSaveButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.form_signature);

        mSignaturePad = (SignaturePad) findViewById(R.id.signature_pad);
        mSaveButton = (Button) findViewById(R.id.save_button);
        // Nothing is signed yet, so there is nothing to save until onSigned fires.
        mSaveButton.setEnabled(false);

        mSignaturePad.setOnSignedListener(new SignaturePad.OnSignedListener() {
            @Override
            public void onStartSigning() {
            }

            @Override
            public void onSigned() {
                mSaveButton.setEnabled(true);
            }

            @Override
            public void onClear() {
                // Clearing, by the button or on the pad, disables saving again so an empty
                // signature cannot be returned.
                mSaveButton.setEnabled(false);
            }
        });

        findViewById(R.id.clear_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mSignaturePad.clear();
            }
        });

        mSaveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                returnDrawing(CaptureSignature.this, mSignaturePad.getSignatureBitmap());
            }
        });
    }

    /**
     * Ends a drawing screen: the drawing as PNG bytes ("pointData") with the field's "sigId" it was
     * started with.
     */
    static void returnDrawing(Activity activity, Bitmap bitmap) {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        // PNG is lossless, so the quality value 100 has no effect; the whole image is built in
        // memory before it goes into the result.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, bos);

        Intent data = new Intent();
        // Sends the field id back so the caller knows which field the drawing belongs to; it is -1
        // when the starting intent had none.
        data.putExtra("sigId", activity.getIntent().getIntExtra("sigId", -1));
        data.putExtra("pointData", bos.toByteArray());
        // The result is set before finish so that it reaches the caller's onActivityResult.
        activity.setResult(RESULT_OK, data);
        activity.finish();
    }
}
