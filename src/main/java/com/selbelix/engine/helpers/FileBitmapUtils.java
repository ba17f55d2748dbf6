package com.selbelix.engine.helpers;

import android.content.Context;

import java.io.File;

/**
 * Files that the app keeps in its internal files directory.
 */
public class FileBitmapUtils {

    public static File getFile(String path, Context context) {
        return new File(context.getFilesDir(), path);
    }
}
