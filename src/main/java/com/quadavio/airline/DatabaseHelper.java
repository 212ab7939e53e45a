/*
 * Creates and opens the SQLite database through ORMLite. When the database is first created, it
 * makes the airline table and loads one row for each line of a tab-separated raw resource. Empty
 * fields become null before the array goes to the Identvalue constructor, and each row is stored
 * through a DAO that is built once and cached. A SQL or read failure during that load is rethrown
 * unchecked.
 */
package com.quadavio.airline;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.sql.SQLException;

/*
 * Opens the airline database. On first open it creates the Identvalue table and fills it from
 * res/raw/airlines, one airline a line, its fields separated by tabs.
 */
public class DatabaseHelper extends OrmLiteSqliteOpenHelper {

    private static final String DATABASE_NAME = "airline.db";
    /**
     * Raising this makes the open helper call onUpgrade instead of onCreate on devices that
     * already hold the database.
     */
    private static final int DATABASE_VERSION = 1;

    /**
     * Kept for onCreate, which runs only when the database is first opened, well after the
     * constructor, and needs it to reach the raw resource.
     */
    private final Context context;
    private RuntimeExceptionDao<Identvalue, Integer> identvalueDao;

    public DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.context = context;
    }

    @Override
    public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
        try {
            TableUtils.createTable(connectionSource, Identvalue.class);
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                    context.getResources().openRawResource(R.raw.airlines), "UTF-8"))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    // The limit -1 keeps trailing empty fields: "a\tb\t\t" gives ["a","b","",""]
                    // rather than ["a","b"], so the constructor's fixed indexes still find a field
                    // there.
                    String[] fields = line.split("\t", -1);
                    for (int i = 0; i < fields.length; i++) {
                        // Null marks a missing value; for the position fields it also keeps
                        // Double.valueOf from being handed "".
                        if (fields[i].isEmpty()) {
                            fields[i] = null;
                        }
                    }
                    getIdentvalueDao().create(new Identvalue(fields));
                }
            }
        } catch (SQLException | IOException e) {
            // onCreate is an override that declares no checked exceptions, so the failure leaves
            // it unchecked.
            throw new RuntimeException(e);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion) {
        // there is only the first version so far
    }

    /**
     * Built on the first call and cached, so onCreate's loop and KeypadActivity's queries share
     * one DAO.
     */
    public RuntimeExceptionDao<Identvalue, Integer> getIdentvalueDao() {
        if (identvalueDao == null) {
            identvalueDao = getRuntimeExceptionDao(Identvalue.class);
        }
        return identvalueDao;
    }
}
