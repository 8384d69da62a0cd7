/*
 * Stores TrackRecord rows in the SQLite table tracks of tracks.db through SQLiteOpenHelper, which
 * runs onCreate to make the table the first time the database is opened. addTrack writes a record
 * without an id and the AUTOINCREMENT key assigns one. getTracks reads the rows back in id order
 * and sets each record's id, which deleteTrack then uses as the row key.
 */
package unnamed;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * The saved tracks, one row each, in the order they were added.
 */
public class TrackDatabase extends SQLiteOpenHelper
{
    private static final String TABLE = "tracks";

    public TrackDatabase(Context context)
    {
        // Schema version 1; raising it runs onUpgrade, which changes nothing, so the existing
        // table stays as it is.
        super(context, "tracks.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db)
    {
        db.execSQL("CREATE TABLE " + TABLE + " (id INTEGER PRIMARY KEY AUTOINCREMENT, date TEXT, "
                + "avg_speed REAL, max_speed REAL, distance REAL)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
    }

    public void addTrack(TrackRecord record)
    {
        ContentValues values = new ContentValues();
        values.put("date", record.getDate());
        values.put("avg_speed", record.getAvgSpeed());
        values.put("max_speed", record.getMaxSpeed());
        values.put("distance", record.getDistance());
        getWritableDatabase().insert(TABLE, null, values);
    }

    public void deleteTrack(TrackRecord record)
    {
        // A record never read back keeps id 0; AUTOINCREMENT ids start at 1, so no row matches and
        // nothing is deleted.
        getWritableDatabase().delete(TABLE, "id = ?", new String[]{String.valueOf(record.getId())});
    }

    public List<TrackRecord> getTracks()
    {
        List<TrackRecord> tracks = new ArrayList<>();
        Cursor cursor = getReadableDatabase().query(TABLE,
                new String[]{"id", "date", "avg_speed", "max_speed", "distance"}, null, null, null, null, "id");

        try
        {
            while (cursor.moveToNext())
            {
                // Column indexes follow the projection above: 0 is id, 1 is date, and 2 to 4 are
                // the REAL figures, read back as float.
                TrackRecord record = new TrackRecord(cursor.getString(1), cursor.getFloat(2),
                        cursor.getFloat(3), cursor.getFloat(4));
                record.setId(cursor.getLong(0));
                tracks.add(record);
            }
        }
        finally
        {
            // Closed in finally, so a failing row read does not leave the cursor open.
            cursor.close();
        }

        return tracks;
    }
}
