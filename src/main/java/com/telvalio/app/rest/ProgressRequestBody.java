package com.telvalio.app.rest;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okio.BufferedSink;

/**
 * A file upload body that reports to its callbacks how much of the file has been written, in
 * percent.
 */
public class ProgressRequestBody extends RequestBody {

    public interface UploadCallbacks {
        void onProgressUpdate(int percentage);

        void onError();

        void onFinish();
    }

    private final File mFile;
    private final MediaType mMediaType;
    private final UploadCallbacks mListener;

    public ProgressRequestBody(File file, String mediaType, UploadCallbacks listener) {
        mFile = file;
        mMediaType = MediaType.parse(mediaType);
        mListener = listener;
    }

    @Override
    public MediaType contentType() {
        return mMediaType;
    }

    @Override
    public long contentLength() {
        return mFile.length();
    }

    @Override
    public void writeTo(BufferedSink sink) throws IOException {
        long total = mFile.length();
        long written = 0;
        byte[] buffer = new byte[2048];
        try (FileInputStream in = new FileInputStream(mFile)) {
            int read;
            while ((read = in.read(buffer)) != -1) {
                sink.write(buffer, 0, read);
                written += read;
                mListener.onProgressUpdate((int) (100 * written / total));
            }
        } catch (IOException e) {
            mListener.onError();
            throw e;
        }
        mListener.onFinish();
    }
}
