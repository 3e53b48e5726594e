/*
 * Reads, writes and deletes cached Oembed rows through a DBHelper that all the static methods
 * share. Each operation first calls init, which gets the helper from ORMLite's OpenHelperManager
 * once and then reuses it, so callers need no separate setup call. A SQLException is printed and
 * swallowed: get then returns null, while save and delete just return.
 */
package com.weltevia.storage.controllers;

import android.content.Context;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.weltevia.storage.DBHelper;
import com.weltevia.storage.models.oembed.Oembed;

import java.sql.SQLException;

public class OembedCache {

    /**
     * Null until the first init; after that the same helper serves every later call.
     */
    private static DBHelper dbHelper=null;

    public static void init(Context context) {
        if (dbHelper == null) {
            dbHelper = OpenHelperManager.getHelper(context, DBHelper.class);
        }
    }

    public static Oembed get(Context context, String url) {

        try {
            init(context);

            RuntimeExceptionDao<Oembed, Integer> Dao = dbHelper.getOembedDao();
            // Returns the first row whose url column equals url; null means either no match or a
            // swallowed SQLException, and the caller cannot tell which.
            return Dao.queryBuilder()
                    .where()
                    .eq("url",url)
                    .queryForFirst();
        } catch (SQLException e) {
            e.printStackTrace();
            return null;
        }

    }

    public static void save(Context context, Oembed data) {

        try {
            init(context);

            RuntimeExceptionDao<Oembed, Integer> Dao = dbHelper.getOembedDao();

            Dao.createOrUpdate(data);
        } catch (SQLException e) {
            e.printStackTrace();
        }

    }

    public static void delete(Context context, Oembed data) {

        try {
            init(context);

            RuntimeExceptionDao<Oembed, Integer> Dao = dbHelper.getOembedDao();

            Dao.delete(data);
        } catch (SQLException e) {
            e.printStackTrace();
        }

    }
}
