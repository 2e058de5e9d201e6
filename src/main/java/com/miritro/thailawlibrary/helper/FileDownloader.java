/*
 * startDownload starts one thread per call, which runs download. download opens the URL (with
 * Basic credentials when a key and secret are given), posts the total size, and streams into the
 * app's private file, posting progress each time the whole percentage changes. Between chunks it
 * checks whether stopDownload has marked its id. A failed or stopped download has its file
 * deleted, and every run ends with onDownloadingFinish on the main thread.
 */
package com.miritro.thailawlibrary.helper;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Downloads files into the app's private files, one thread a download, and reports to its
 * listener on the main thread.
 */
public class FileDownloader {

    /**
     * All callbacks run on the main thread through mHandler.
     */
    public interface OnFileDownloadListener {
        void onTotalFileSizeChange(FileDownloader downloder, String url, String destination, int id, long totalFileSize);

        void onProgressUpdate(FileDownloader downloder, String url, String destination, int id, int progress);

        void onDownloadingFinish(FileDownloader downloder, int id, boolean isDownloadSuccess);

        void onDownloadingFinishWithError(FileDownloader downloder, int id, int resourceId);
    }

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Synchronized because the caller's thread and the download threads both touch it. An id stays
     * here until startDownload is called for it again.
     */
    private final Set<Integer> mStopped = Collections.synchronizedSet(new HashSet<Integer>());
    private OnFileDownloadListener mListener;

    public void setOnFileDownlodListener(OnFileDownloadListener listener) {
        this.mListener = listener;
    }

    public void startDownload(final Context context, final String url, final String fileName, final int id,
            final String key, final String secret) {
        // Clearing the id first stops an earlier stopDownload from cancelling this new run.
        mStopped.remove(id);
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean success = false;
                try {
                    success = download(context, url, fileName, id, key, secret);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                if (!success) {
                    // Any run that returned false, including a stopped one, loses its partial
                    // file.
                    context.deleteFile(fileName);
                }
                final boolean result = success;
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (mListener != null) {
                            mListener.onDownloadingFinish(FileDownloader.this, id, result);
                        }
                    }
                });
            }
        }).start();
    }

    public void stopDownload(int id) {
        // Takes effect at the next chunk read. The run then returns false, its file is deleted and
        // onDownloadingFinish reports false.
        mStopped.add(id);
    }

    private boolean download(Context context, final String url, final String fileName, final int id, String key,
            String secret) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        if (key != null && secret != null) {
            // The header value is Base64 of "key:secret". NO_WRAP keeps line breaks out of the
            // header. It is sent only when both are non-null.
            String credentials = Base64.encodeToString((key + ":" + secret).getBytes("UTF-8"), Base64.NO_WRAP);
            connection.setRequestProperty("Authorization", "Basic " + credentials);
        }
        // Any status other than 200 returns false before the file is opened.
        if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
            connection.disconnect();
            return false;
        }
        // -1 when the server sends no length; progress then stays 0.
        final long total = connection.getContentLength();
        final String destination = context.getFileStreamPath(fileName).toString();
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mListener != null) {
                    mListener.onTotalFileSizeChange(FileDownloader.this, url, destination, id, total);
                }
            }
        });
        InputStream in = connection.getInputStream();
        // MODE_PRIVATE replaces any earlier file of that name.
        OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
        try {
            byte[] buffer = new byte[8192];
            long done = 0;
            int lastProgress = -1;
            int n;
            while ((n = in.read(buffer)) != -1) {
                // Checked after each read and before the write, so a stop discards the chunk just
                // read.
                if (mStopped.contains(id)) {
                    return false;
                }
                out.write(buffer, 0, n);
                done += n;
                // done is a long, so done * 100 does not overflow. Example with total 20000 and
                // 8192-byte chunks: 40, then 81, then 100, one post each.
                final int progress = total > 0 ? (int) (done * 100 / total) : 0;
                if (progress != lastProgress) {
                    lastProgress = progress;
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (mListener != null) {
                                mListener.onProgressUpdate(FileDownloader.this, url, destination, id, progress);
                            }
                        }
                    });
                }
            }
            // A stop that arrives after the last chunk still counts as a failure.
            return !mStopped.contains(id);
        } finally {
            // Also runs for the early return on stop, so streams and the connection are closed on
            // every path.
            out.close();
            in.close();
            connection.disconnect();
        }
    }
}
