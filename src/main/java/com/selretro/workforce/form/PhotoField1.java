/*
 * A form field view with Photo and Clear buttons above an image preview. mPhotoUri holds the
 * field's state: while it is null the field has no photo, and both buttons act at once instead of
 * asking for confirmation. takePhoto picks an unused file name in the app's external pictures
 * directory, keeps its file Uri and passes a FileProvider content Uri to the activity's
 * onTakePhoto. Afterwards setPhoto() checks the file size and shows a downsampled preview.
 * getPhoto reports the file path, or a placeholder name when there is no photo.
 */
package com.selretro.workforce.form;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.selretro.workforce.App;
import com.selretro.workforce.CustomDialog;
import com.selretro.workforce.CustomToast;
import com.selretro.workforce.R;
import com.selretro.workforce.entities.SystemCode;

import java.io.File;

public class PhotoField1 extends LinearLayout {
    private FormActivity mActivity;
    private Button mBtnPhoto;
    private Button mBtnClear;
    private ImageView imageView;

    private String mfieldName;

    private Uri mPhotoUri;

    public PhotoField1(FormActivity context, String fieldname) {
        // photo field first has buttons Photo / Clear

        super(context);
        mfieldName = fieldname;

        mActivity = context;
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT);
        this.setLayoutParams(layoutParams);
        this.setOrientation(LinearLayout.VERTICAL);

        LinearLayout lineLayout = new LinearLayout(mActivity);
        LinearLayout.LayoutParams linePa = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT);
        lineLayout.setLayoutParams(linePa);
        lineLayout.setOrientation(LinearLayout.HORIZONTAL);
        this.addView(lineLayout);

        mBtnPhoto = new Button(mActivity);
        // A zero width with weights 0.7 and 0.3 splits the button row roughly 70/30 between Photo
        // and Clear.
        LinearLayout.LayoutParams subPa = new LinearLayout.LayoutParams(
                0, LayoutParams.WRAP_CONTENT, 0.7f);
        mBtnPhoto.setLayoutParams(subPa);
        mBtnPhoto.setText(R.string.photo);
        mBtnPhoto.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                ask(true);
            }
        });
        lineLayout.addView(mBtnPhoto);

        mBtnClear = new Button(mActivity);
        subPa = new LinearLayout.LayoutParams(0,
                LayoutParams.WRAP_CONTENT, 0.3f);
        mBtnClear.setLayoutParams(subPa);
        mBtnClear.setText(R.string.clear);
        mBtnClear.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                ask(false);
            }
        });
        lineLayout.addView(mBtnClear);

        // now add a second line for the picture to take up full horizontal

        LinearLayout lineLayout2 = new LinearLayout(mActivity);
        LinearLayout.LayoutParams linePa2 = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT);
        lineLayout2.setLayoutParams(linePa2);
        lineLayout2.setOrientation(LinearLayout.HORIZONTAL);
        this.addView(lineLayout2);

        imageView = new ImageView(mActivity);
        LinearLayout.LayoutParams subPa2 = new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1.0f);
        // The margins and the minimum height are raw pixels, not dp.
        subPa2.setMargins(5, 5, 5, 5);
        imageView.setLayoutParams(subPa2);

        imageView.setBackgroundResource(R.color.background_color);
        imageView.setImageResource(R.color.background_color);
        imageView.setMinimumHeight(150);
        lineLayout2.addView(imageView);

    }

    private void execute(boolean photo) {
        if (photo)
            takePhoto();
        else
            clear();
    }

    private void ask(final boolean photo) {
        // With no current photo the action runs at once. Otherwise the user must confirm replacing
        // or removing the photo.
        if (mPhotoUri == null) {
            execute(photo);
        } else {
            CustomDialog alertDialog = new CustomDialog(mActivity);

            alertDialog
                    .setTitle("Please Confirm")
                    .setMessage(
                            "Continuing Will Remove The Current Photo From The Form.\n Continue?")
                    .setPositiveButton("Yes",
                            new DialogInterface.OnClickListener() {
                                public void onClick(
                                        DialogInterface dialog,
                                        int which) {

                                    // Calls the form helper's startTracker with an empty array
                                    // before the photo is replaced or cleared.
                                    mActivity.mFormHelper.startTracker(new String[] {});

                                    execute(photo);

                                }
                            })
                    .setNegativeButton("No",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(
                                        DialogInterface dialog,
                                        int which) {
                                }
                            }).show();
        }
    }

    private void takePhoto() {

        App app = (App) mActivity.getApplicationContext();


        // Pictures go under the app-specific external files directory, and mkdirs creates the
        // nested folders if needed.
        File storageDir = mActivity.getExternalFilesDir("causeway" + File.separator + "pictures");

        if (!storageDir.exists()) {
            storageDir.mkdirs();
        }

        // new file
        String photoName;
        File photo;

        // The name is the user plus the current milliseconds. The loop retries until it finds a
        // name no existing file uses.
        do {
            photoName = String.format("%s_%d.jpg", app.mUser,
                    System.currentTimeMillis());
            photo = new File(storageDir, photoName);
        } while (photo.exists());

        // Two Uris are kept. The file Uri gives the path that setPhoto() and check() read later,
        // and the FileProvider content Uri is the one handed to the activity.
        mPhotoUri = Uri.fromFile(photo);
        Uri photoURI = FileProvider.getUriForFile(mActivity,
                "com.selretro.workforce.provider",
                photo);
        // The view id tells the activity which photo field the picture belongs to.
        mActivity.onTakePhoto(this.getId(), photoURI);
    }

    public void setPhoto() {
        // getPhoto returns the placeholder only when mPhotoUri is null, so this returns when no
        // photo file is pending.
        if (getPhoto().startsWith("no_photo"))
            return;

        if (check()){
            BitmapFactory.Options options = new BitmapFactory.Options();
            // inSampleSize 4 decodes at a quarter of the width and height, so a 4000x3000 photo
            // becomes 1000x750, using about a sixteenth of the memory.
            options.inSampleSize = 4;
            setPhoto(BitmapFactory.decodeFile(mPhotoUri.getPath(), options));

        }
    }

    /** Return true if the photo may be used */
    private boolean check() {
        // The size limit applies only when the backend service API level is below 4. The limit is
        // 512*1000 = 512000 bytes, so a 600000-byte file is rejected. The Uri is then cleared, so
        // getPhoto returns the placeholder and the preview is left unchanged.
        if (SystemCode.getServiceAPI(mActivity.getHelper())<4) {
            File thumb = new File(mPhotoUri.getPath());
            long thumbSize = thumb.length();

            if (thumbSize > 512*1000) {
                String msg = "Photo size " + thumbSize + " bytes\nexceeds maximum 512000 bytes.\n" +
                             "Please adjust camera resolution or ask system administrator to upgrade backend service";

                CustomToast.makeText(mActivity, msg, Toast.LENGTH_LONG).show();
                mPhotoUri = null;
                return false;
            }
        }
        return true;
    }

    public void setPhoto(String photoName) {

        // Sets the photo from a given path with no size check, unlike setPhoto().
        mPhotoUri = Uri.fromFile(new File(photoName));

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 4;
        setPhoto(BitmapFactory.decodeFile(mPhotoUri.getPath(), options));
    }

    public String getPhoto() {
        if (mPhotoUri != null)
            return mPhotoUri.getPath();
        else
            return String.format("no_photo_%d.jpg", System.currentTimeMillis());
    }

    private void setPhoto(Bitmap bitmap) {
        imageView.setImageBitmap(bitmap);
        invalidateDrawable(imageView.getDrawable());
    }

    public void clear() {
        imageView.setImageResource(R.color.background_color);
        invalidateDrawable(imageView.getDrawable());

        // With the Uri cleared, the next Photo or Clear tap acts without asking for confirmation.
        mPhotoUri = null;
    }
}
