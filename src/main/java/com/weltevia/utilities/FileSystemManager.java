package com.weltevia.utilities;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.content.FileProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * App folders. Shared files and downloaded quotes live in a WelteVia folder on external storage,
 * where DownloadManager can write; images live in the app's files directory. Every path ends with
 * a separator, so a file name can be appended directly.
 */
public class FileSystemManager {

    private static final String ROOT = Environment.getExternalStorageDirectory() + "/WelteVia/";

    /**
     * Must match the provider declared in the manifest.
     */
    private static final String FILE_PROVIDER_AUTHORITY = "com.weltevia.kenko.fileprovider";

    public static String getFilesDirectoryPath() {
        return ROOT + "Files/";
    }

    public static String getQuotesDirectoryPath() {
        return ROOT + "Quotes/";
    }

    public static String getImageDirectoryPath(Context context) {
        return context.getFilesDir() + "/images/";
    }

    /**
     * Creates the folders that do not exist yet.
     */
    public static void setup(Context context) {
        new File(getFilesDirectoryPath()).mkdirs();
        new File(getQuotesDirectoryPath()).mkdirs();
        new File(getImageDirectoryPath(context)).mkdirs();
    }

    /**
     * Deletes every file in the app folders, as on logout. The folders themselves stay.
     */
    public static void clear(Context context) {
        String[] directories = {getFilesDirectoryPath(), getQuotesDirectoryPath(), getImageDirectoryPath(context)};
        for (String directory : directories) {
            File[] files = new File(directory).listFiles();
            if (files != null) {
                for (File file : files) {
                    file.delete();
                }
            }
        }
    }

    /**
     * Writes the stream to the given path, replacing any existing file, and closes it.
     */
    public static void saveDownloadedFile(String path, InputStream in) throws IOException {
        File file = new File(path);
        file.getParentFile().mkdirs();
        try (InputStream input = in; OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = input.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        }
    }

    /**
     * Copies a local image into the image folder under the given name. A failed copy is only
     * printed.
     */
    public static void saveLocalImage(Context context, String name, String path) {
        copy(path, getImageDirectoryPath(context) + name);
    }

    /**
     * Copies a local file into the files folder under the given name, where shared PDFs are looked
     * up. A failed copy is only printed.
     */
    public static void copyLocalFileIntoWelteVia(String name, String path) {
        copy(path, getFilesDirectoryPath() + name);
    }

    private static void copy(String from, String to) {
        try {
            saveDownloadedFile(to, new FileInputStream(from));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens the PDF in a viewer the user picks, granting it read access through the FileProvider.
     * The context must be an Activity.
     */
    public static void openPdfFile(File file, Context context) {
        Uri uri = FileProvider.getUriForFile(context, FILE_PROVIDER_AUTHORITY, file);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, "application/pdf");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        context.startActivity(Intent.createChooser(intent, file.getName()));
    }
}
