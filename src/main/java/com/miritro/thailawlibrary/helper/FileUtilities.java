package com.miritro.thailawlibrary.helper;

import java.io.File;

public final class FileUtilities {

    /**
     * The folder a book is unzipped into: its path without the extension, e.g. "/files/law.epub"
     * gives "/files/law".
     */
    public static String getUnzipPath(String epubPath) {
        int dot = epubPath.lastIndexOf('.');
        return dot > epubPath.lastIndexOf('/') ? epubPath.substring(0, dot) : epubPath + "_unzipped";
    }

    public static void deleteRecursive(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteRecursive(child);
            }
        }
        file.delete();
    }
}
