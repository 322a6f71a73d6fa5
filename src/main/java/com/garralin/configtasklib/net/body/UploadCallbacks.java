package com.garralin.configtasklib.net.body;

public interface UploadCallbacks {
    /** uploaded of total bytes written, percent the same as a whole number. */
    void onProgressUpdate(long uploaded, long total, int percent);
}
