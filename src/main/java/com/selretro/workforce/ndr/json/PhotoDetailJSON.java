/*
 * Copies one photo's metadata into JSON form and Base64-encodes its thumbnail bytes, which must
 * not be null.
 */
package com.selretro.workforce.ndr.json;

import android.util.Base64;

import com.selretro.workforce.ndr.domain.PhotoDetail;

public class PhotoDetailJSON {

    public String comments;

    public Long takenDatetime;

    public String latitude;

    public String longitude;

    public String serverURI;

    public byte[] thumbNailBase64;

    public PhotoDetailJSON(PhotoDetail photoDetail) {

        this.comments = photoDetail.comments;
        this.takenDatetime = photoDetail.datetime;
        this.latitude = photoDetail.latitude;
        this.longitude = photoDetail.longitude;
        this.serverURI = photoDetail.serverURI;
        this.thumbNailBase64 = Base64.encode(photoDetail.thumbNail,
            Base64.DEFAULT);
    }
}
