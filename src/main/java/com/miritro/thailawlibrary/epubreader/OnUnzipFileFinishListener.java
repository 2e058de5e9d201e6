/*
 * Callback told which unzip task finished and the path of its file.
 */
package com.miritro.thailawlibrary.epubreader;

public interface OnUnzipFileFinishListener {

    public void onUnzipFileFinish(UnzipFileRunnable runnable, String filePath);

}
