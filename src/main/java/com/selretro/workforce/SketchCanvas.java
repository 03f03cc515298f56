package com.selretro.workforce;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;

import com.github.gcacace.signaturepad.views.SignaturePad;

/**
 * Freehand sketch for a form's sketch field: starts from the field's stored sketch
 * ("storedPointData", PNG bytes) when there is one and returns the drawing as PNG bytes
 * ("pointData"), with the field's "sigId" it was started with.
 */
public class SketchCanvas extends Activity {
    private SignaturePad mCanvas;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.form_sketch);

        mCanvas = (SignaturePad) findViewById(R.id.signature_pad);
        byte[] stored = getIntent().getByteArrayExtra("storedPointData");
        // No stored sketch, or an empty one, starts a blank pad.
        if (stored != null && stored.length > 0) {
            final Bitmap bitmap = BitmapFactory.decodeByteArray(stored, 0, stored.length);
            // Bytes that do not decode leave the pad blank instead of failing.
            if (bitmap != null) {
                // the pad takes a bitmap only once it has its size
                mCanvas.post(new Runnable() {
                    @Override
                    public void run() {
                        mCanvas.setSignatureBitmap(bitmap);
                    }
                });
            }
        }

        findViewById(R.id.clear_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Also clears a stored sketch that was loaded.
                mCanvas.clear();
            }
        });

        findViewById(R.id.save_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Whatever the pad holds goes back, cleared or not.
                CaptureSignature.returnDrawing(SketchCanvas.this, mCanvas.getSignatureBitmap());
            }
        });
    }
}
