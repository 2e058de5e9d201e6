package com.miritro.thailawlibrary.epubreader;

/**
 * Called with the page the reader moved to and whether the move goes into the navigation history.
 */
public interface OnPageChangeListener {

    public void onPageChange(EpubReaderActivity activity, int page, boolean shouldSaveHistory);

}
