package com.miritro.thailawlibrary.epubreader;

/**
 * Called with the page the reader moved to and a pageSuppressed flag.
 */
public interface OnPageChangeListener {

    public void onPageChange(EpubReaderActivity activity, int page, boolean pageSuppressed);

}
