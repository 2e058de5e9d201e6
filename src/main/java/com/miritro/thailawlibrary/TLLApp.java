/*
 * Holds the process-wide objects built once in onCreate: three DAOs bound to the provider's book,
 * my-book and note URIs, one key and data fetcher, and one file downloader. Fragments cast the
 * injected Application to this class and use the getters, so every screen shares the same fetcher
 * and downloader and their single listeners.
 */
package com.miritro.thailawlibrary;

import android.app.Application;

import com.miritro.thailawlibrary.helper.FileDownloader;
import com.miritro.thailawlibrary.helper.TLLDataFetcher;
import com.miritro.thailawlibrary.model.Book;
import com.miritro.thailawlibrary.model.Dao;
import com.miritro.thailawlibrary.model.MyBook;
import com.miritro.thailawlibrary.model.Note;
import com.miritro.thailawlibrary.model.TLLProvider;

public class TLLApp extends Application {
    private Dao<Book> bookDao;
    private Dao<MyBook> myBookDao;
    private Dao<Note> noteDao;
    private TLLDataFetcher mDataFetcher;
    private FileDownloader mFileDownloader;

    @Override
    public void onCreate() {
        super.onCreate();
        // The base context is passed into each DAO and the fetcher; every getter returns null
        // until this method has run.
        bookDao = new Dao<Book>(Book.class, getBaseContext(), TLLProvider.BOOK_CONTENT_URI);
        myBookDao = new Dao<MyBook>(MyBook.class, getBaseContext(), TLLProvider.MY_BOOK_CONTENT_URI);
        noteDao = new Dao<Note>(Note.class, getBaseContext(), TLLProvider.NOTE_CONTENT_URI);
        mDataFetcher = new TLLDataFetcher(getBaseContext());
        mFileDownloader = new FileDownloader();
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
    }

    public Dao<Book> getBookDao() {
        return bookDao;
    }

    public Dao<MyBook> getMyBookDao() {
        return myBookDao;
    }

    public Dao<Note> getNoteDao() {
        return noteDao;
    }

    public TLLDataFetcher getDataFetcher() {
        return mDataFetcher;
    }

    public FileDownloader getFileDownloader() {
        return mFileDownloader;
    }
}
