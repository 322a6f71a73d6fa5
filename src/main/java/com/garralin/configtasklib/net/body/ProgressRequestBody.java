/*
 * Streams a file as an OkHttp request body in 8192-byte chunks and reports to the callbacks after
 * each chunk the bytes written so far, the total and a whole percentage. contentLength is the file
 * size, so the declared length matches what writeTo writes as long as the file does not change
 * meanwhile.
 */
package com.garralin.configtasklib.net.body;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okio.BufferedSink;

/** A file as a request body that tells the callbacks how much of it is written. */
public class ProgressRequestBody extends RequestBody {
    private static final int BUFFER_SIZE = 8192;
    private final File file;
    private final String mediaType;
    private final UploadCallbacks callbacks;

    public ProgressRequestBody(File file, String mediaType, UploadCallbacks callbacks) {
        this.file = file;
        this.mediaType = mediaType;
        this.callbacks = callbacks;
    }

    @Override
    public MediaType contentType() {
        return MediaType.parse(mediaType);
    }

    @Override
    public long contentLength() {
        return file.length();
    }

    @Override
    public void writeTo(BufferedSink sink) throws IOException {
        // The percentage uses integer division. For a 20000-byte file the chunks end at 8192,
        // 16384 and 20000 bytes, giving 40, 81 and 100. An empty file never enters the loop, so no
        // division by zero occurs.
        long total = file.length();
        long uploaded = 0;
        byte[] buffer = new byte[BUFFER_SIZE];
        // try-with-resources closes the file even when writing to the sink throws.
        try (InputStream in = new FileInputStream(file)) {
            int read;
            while ((read = in.read(buffer)) != -1) {
                sink.write(buffer, 0, read);
                uploaded += read;
                callbacks.onProgressUpdate(uploaded, total, (int) (100 * uploaded / total));
            }
        }
    }
}
