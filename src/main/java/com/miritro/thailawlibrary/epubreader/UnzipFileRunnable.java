/*
 * run looks for a marker file, unzips the EPUB with unzip only when the marker is missing, and
 * then calls the listener on whatever thread runs it. The listener gets the folder path whether
 * the unzip succeeded, failed or was skipped.
 */
package com.miritro.thailawlibrary.epubreader;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Unzips an EPUB file into a folder, unless the folder already holds the unzipped book, then tells
 * its listener.
 */
public class UnzipFileRunnable implements Runnable {
    private final String mUnzipPath;
    private final String mEpubFilePath;
    private OnUnzipFileFinishListener onUnzipFileFinishListener;

    public UnzipFileRunnable(String unzipPath, String epubFilePath) {
        this.mUnzipPath = unzipPath;
        this.mEpubFilePath = epubFilePath;
    }

    public void setOnUnzipFileFinishListener(OnUnzipFileFinishListener onUnzipFileFinishListener) {
        this.onUnzipFileFinishListener = onUnzipFileFinishListener;
    }

    @Override
    public void run() {
        // META-INF/container.xml inside the folder counts as proof that the book is already
        // unzipped.
        if (!new File(mUnzipPath, "META-INF/container.xml").exists()) {
            try {
                unzip();
            } catch (IOException e) {
                // A failure is only printed; the listener still gets the same path.
                e.printStackTrace();
            }
        }
        // Read into a local so the null check and the call use the same reference.
        OnUnzipFileFinishListener listener = onUnzipFileFinishListener;
        if (listener != null) {
            listener.onUnzipFileFinish(this, mUnzipPath);
        }
    }

    private void unzip() throws IOException {
        ZipInputStream zip = new ZipInputStream(new FileInputStream(mEpubFilePath));
        try {
            byte[] buffer = new byte[8192];
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                // Entry names are resolved relative to the unzip folder.
                File file = new File(mUnzipPath, entry.getName());
                if (entry.isDirectory()) {
                    file.mkdirs();
                    continue;
                }
                // Archives need not hold directory entries, so each file's parent folders are
                // created here.
                file.getParentFile().mkdirs();
                OutputStream out = new FileOutputStream(file);
                int n;
                // zip.read returns -1 at the end of the current entry, not at the end of the
                // archive.
                while ((n = zip.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
                out.close();
            }
        } finally {
            zip.close();
        }
    }
}
