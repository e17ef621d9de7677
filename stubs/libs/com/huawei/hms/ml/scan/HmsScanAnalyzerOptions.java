/*
 * Stand-in for the Huawei HMS Scan Kit's HmsScanAnalyzerOptions, written from the app's calls
 * (ScanActivity: new HmsScanAnalyzerOptions.Creator().setPhotoMode(true).create()).
 *
 * What it does: carries the decode settings to ScanUtil.decodeWithBitmap. Photo mode means the
 * bitmap is a still picture (e.g. from the gallery), which the decoder searches harder.
 */
package com.huawei.hms.ml.scan;

public class HmsScanAnalyzerOptions {

    /** True when the bitmap is a still photo rather than a camera preview frame. */
    public final boolean photoMode;

    private HmsScanAnalyzerOptions(boolean photoMode) {
        this.photoMode = photoMode;
    }

    public static class Creator {
        private boolean photoMode;

        public Creator setPhotoMode(boolean photoMode) {
            this.photoMode = photoMode;
            return this;
        }

        public HmsScanAnalyzerOptions create() {
            return new HmsScanAnalyzerOptions(photoMode);
        }
    }
}
