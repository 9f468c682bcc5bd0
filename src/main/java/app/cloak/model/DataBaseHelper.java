package app.cloak.model;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.IOException;

/**
 * Local cache of the user's interactions (table Activity) in the database "cloak". The screens
 * insert rows by opening the same file with openOrCreateDatabase("cloak", ...), so the name here
 * must stay "cloak".
 */
public class DataBaseHelper extends SQLiteOpenHelper {

    public static final String DB_NAME = "cloak";
    /**
     * Raising this runs onUpgrade, which drops the table and every cached row.
     */
    public static final int DB_VERSION = 1;
    public static final String TABLE_NAME = "Activity";

    /**
     * One TEXT column for each key the insert methods put; date_time holds the server's time of
     * the last fetch (ModelInteraction.last_time).
     */
    public static final String CREATE_ACTIVITY = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " ("
            + "interaction_time_ago TEXT, "
            + "interaction_user_id TEXT, "
            + "interaction_user_name TEXT, "
            + "interaction_user_username TEXT, "
            + "interaction_type TEXT, "
            + "interaction_user_caption TEXT, "
            + "interaction_user_avatar_url TEXT, "
            + "interaction_user_status TEXT, "
            + "interaction_user_is_followed TEXT, "
            + "id TEXT, "
            + "nomineename TEXT, "
            + "time_ago TEXT, "
            + "caption TEXT, "
            + "category TEXT, "
            + "background_color TEXT, "
            + "content TEXT, "
            + "likes TEXT, "
            + "liked TEXT, "
            + "commentcount TEXT, "
            + "spreads TEXT, "
            + "total_spreads TEXT, "
            + "location TEXT, "
            + "user_username TEXT, "
            + "user_name TEXT, "
            + "user_caption TEXT, "
            + "user_avatar_url TEXT, "
            + "user_status TEXT, "
            + "user_is_followed TEXT, "
            + "view_type TEXT, "
            + "date_time TEXT)";

    public DataBaseHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    /**
     * Makes sure the database file and the Activity table exist. The database stays open in the
     * helper; callers close it with close().
     */
    public void createDataBase() throws IOException {
        try {
            // Runs onCreate or onUpgrade first when the file is new or its version differs.
            SQLiteDatabase db = getWritableDatabase();
            // Runs even right after onCreate. IF NOT EXISTS makes the repeat harmless, and it also
            // covers a file whose version is already set but which has no table.
            db.execSQL(CREATE_ACTIVITY);
        } catch (SQLException e) {
            // Only the message of the SQLException is kept, not its cause.
            throw new IOException("Unable to create database: " + e.getMessage());
        }
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(CREATE_ACTIVITY);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // The table is only a cache of server data, so it is rebuilt rather than migrated.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
        onCreate(db);
    }
}
