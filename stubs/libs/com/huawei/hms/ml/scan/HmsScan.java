/*
 * Stand-in for the Huawei HMS Scan Kit's HmsScan, written from the app's calls: ScanActivity gets
 * an array of them from ScanUtil.decodeWithBitmap and from RemoteView's result callback, puts one
 * into a result Intent ("scanResult"), and HomeActivity / NodeConfigActivity read it back with
 * getParcelableExtra and getOriginalValue().
 *
 * What it does: holds the text of one decoded code and travels through Intents as a Parcelable.
 */
package com.huawei.hms.ml.scan;

import android.os.Parcel;
import android.os.Parcelable;

public class HmsScan implements Parcelable {

    /** Format code meaning "any supported format" (what ScanActivity passes to RemoteView). */
    public static final int ALL_SCAN_TYPE = 0;

    private final String originalValue;

    public HmsScan(String originalValue) {
        this.originalValue = originalValue;
    }

    /** The decoded text, exactly as found in the code. */
    public String getOriginalValue() {
        return originalValue;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(originalValue);
    }

    public static final Creator<HmsScan> CREATOR = new Creator<HmsScan>() {
        @Override
        public HmsScan createFromParcel(Parcel in) {
            return new HmsScan(in.readString());
        }

        @Override
        public HmsScan[] newArray(int size) {
            return new HmsScan[size];
        }
    };
}
