/*
 * Stores diary entries in one SQLite table and hands them, page by page, to an EntryAdapter as
 * entries grouped under month headers. readEntries, searchEntries and readByTags share four
 * fields: offset, lastYear, lastMonth and headerCount. They emit a MonthHeader whenever the year
 * or month changes and tag each Entry with the index of the current header, so reset must run
 * before a fresh listing. Every write sets an "item_change" value in LApplication. Deleting keeps
 * a snapshot of the row and delays removing its image files, so that the entry can be inserted
 * again. Rows are read by column position, which follows the column order in onCreate.
 */
package in.fenridex.diarybook.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import in.fenridex.diarybook.adapter.EntryAdapter;
import in.fenridex.diarybook.model.DiaryEntry;
import in.fenridex.diarybook.model.Entry;
import in.fenridex.diarybook.model.EntrySummary;
import in.fenridex.diarybook.model.MonthHeader;
import in.fenridex.diarybook.ui.main.ActivityMain;
import in.fenridex.diarybook.ui.viewentry.FragmentViewEntry;
import in.fenridex.diarybook.util.DebugLog;
import in.fenridex.diarybook.util.AppUtils;
import in.fenridex.diarybook.util.LApplication;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

/**
 * The instance is stateful: one object has to serve a whole listing session, because paging and
 * header grouping carry over from call to call.
 */
public class DiaryDatabase extends SQLiteOpenHelper  {

    /**
     * Opening a file created at version 1 runs onUpgrade once before any query.
     */
    private static final int DATABASE_VERSION = 2;
    private static final String DATABASE_NAME = "PDDatabase";

    /**
     * Every query and update in this class targets this single table.
     */
    private static final String TABLE_NAME = "DairyTable_personal_fenridex";
    private static final String KEY_ID = "entry_id";
    private static final String KEY_YEAR = "year";
    private static final String KEY_MONTH = "month";
    private static final String KEY_DAY = "day";
    private static final String KEY_DATE = "date";
    private static final String KEY_HOUR = "hour";
    private static final String KEY_MIN = "min";
    private static final String KEY_MONTHNAME = "monthName";
    private static final String KEY_DATE_TIME = "date_time";
    private static final String KEY_SHORT_DESC  = "short_description";
    private static final String KEY_DESC = "description";
    private static final String KEY_STARRED = "starred";
    private static final String KEY_SYNCED = "synced";
    private static final String KEY_TITLE = "title";
    private static final String KEY_PLAIN_DESC = "plain_description";
    private static final String KEY_FONT_STYLE = "font_style";
    private static final String KEY_TAGS = "tags";
    private static final String KEY_IMAGES = "images";
    private static final String KEY_DB_VERSION = "db_version";
    private static final String KEY_MOOD = "mood";
    private static final String KEY_RATING = "rating";
    private static final String KEY_LOCATION = "location";
    private static final String KEY_EXTRA_2 = "extra_col_2";
    private static final String KEY_EXTRA_3 = "extra_col_3";
    private static final String KEY_EXTRA_4 = "extra_col_4";

    private static final String TAG = "DiaryDatabase";
    /**
     * This is null when the single-argument constructor is used. insertEntry and reset check it,
     * but readEntries, searchEntries, readByTags and restoreDeletedEntry call it directly.
     */
    private final EntryAdapter listener;

    /**
     * These are the comma-separated image names of the last deleted entry, waiting for removal.
     * The value is null when nothing is pending.
     */
    private String imagePaths;
    /**
     * lastYear and lastMonth hold the year and month of the last row passed to the adapter. They
     * are compared against each new row to decide whether a new header starts.
     */
    private int lastYear;
    private int lastMonth;
    /**
     * This is the index of the most recent header added. It starts at -1 after reset, so the first
     * header gets index 0.
     */
    private int headerCount;
    /**
     * This is the number of rows the next readEntries or searchEntries page skips. It rises by 50
     * per page and moves by one on delete and restore.
     */
    private int offset;
    /**
     * This snapshot of the most recently deleted row is what restoreDeletedEntry and
     * reinsertDeletedEntry insert.
     */
    private DiaryEntry deletedEntry;

    /**
     * This constructor is for plain reads and writes without an adapter. It skips reset, so the
     * paging fields keep their Java defaults of 0 rather than -1.
     */
    public DiaryDatabase(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        listener = null;
    }

    /**
     * reset clears the adapter and sets offset to 0, and lastYear, lastMonth and headerCount to
     * -1. This makes the first row read open a header.
     */
    public DiaryDatabase(Context context, EntryAdapter listener) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.listener = listener;
        reset();
    }
    
    /**
     * This selects only the id column of every row, so the result is a count of all entries,
     * starred or not.
     */
    public int getEntryCount() {
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT " + KEY_ID + " FROM " + TABLE_NAME, null);
        cursor.moveToFirst();
        cursor.close();
        return cursor.getCount();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The column positions are 0 entry_id, 1 year, 2 month, 3 date, 4 hour, 5 min, 6
        // monthName, 7 day, 8 date_time, 9 short_description, 10 description, 11 starred, 12
        // synced, 13 title, 14 plain_description, 15 font_style, 16 tags, 17 images, 18 db_version
        // and 19 mood. The cursor reads elsewhere use these numbers.
        String CREATE_ENTRY_TABLE = "CREATE TABLE " + TABLE_NAME + "("
                + KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + KEY_YEAR + " INTEGER, " + KEY_MONTH + " INTEGER, "
                + KEY_DATE + " INTEGER, " + KEY_HOUR + " INTEGER, "
                + KEY_MIN + " INTEGER, " + KEY_MONTHNAME + " TEXT, "
                + KEY_DAY + " TEXT, " + KEY_DATE_TIME + " INTEGER, "
                + KEY_SHORT_DESC + " TEXT, " + KEY_DESC + " TEXT,"  + KEY_STARRED + " INTEGER," + KEY_SYNCED + " INTEGER,"
                + KEY_TITLE + " TEXT," + KEY_PLAIN_DESC + " TEXT," + KEY_FONT_STYLE + " INTEGER," + KEY_TAGS + " TEXT,"
                + KEY_IMAGES + " TEXT, " + KEY_DB_VERSION + " INTEGER, " + KEY_MOOD + " TEXT, " + KEY_RATING + " INTEGER, "
                + KEY_LOCATION + " TEXT, " + KEY_EXTRA_2 + " TEXT, " + KEY_EXTRA_3 + " TEXT, " + KEY_EXTRA_4 + " TEXT )";
        db.execSQL(CREATE_ENTRY_TABLE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // A version-1 file gets the twelve columns from title to extra_col_4, in the same order
        // onCreate lists them after synced. This keeps positional reads aligned. Existing rows get
        // NULL in each of them, and a NULL db_version is what search and getEntryText treat as an
        // older row that is read by description.
        if (oldVersion < 2) {
                db.execSQL("ALTER TABLE " + TABLE_NAME
                        + " ADD COLUMN " + KEY_TITLE + " TEXT");

                db.execSQL("ALTER TABLE " + TABLE_NAME
                        + " ADD COLUMN " + KEY_PLAIN_DESC + " TEXT");

                db.execSQL("ALTER TABLE " + TABLE_NAME
                        + " ADD COLUMN " + KEY_FONT_STYLE + " INTEGER");

                db.execSQL("ALTER TABLE " + TABLE_NAME
                        + " ADD COLUMN " + KEY_TAGS + " TEXT");

                db.execSQL("ALTER TABLE " + TABLE_NAME
                        + " ADD COLUMN " + KEY_IMAGES + " TEXT");

                db.execSQL("ALTER TABLE " + TABLE_NAME
                        + " ADD COLUMN " + KEY_DB_VERSION + " INTEGER");

                db.execSQL("ALTER TABLE " + TABLE_NAME
                        + " ADD COLUMN " + KEY_MOOD + " TEXT");

                db.execSQL("ALTER TABLE " + TABLE_NAME
                        + " ADD COLUMN " + KEY_RATING + " INTEGER");

                db.execSQL("ALTER TABLE " + TABLE_NAME
                        + " ADD COLUMN " + KEY_LOCATION + " TEXT");

                db.execSQL("ALTER TABLE " + TABLE_NAME
                        + " ADD COLUMN " + KEY_EXTRA_2 + " TEXT");

                db.execSQL("ALTER TABLE " + TABLE_NAME
                        + " ADD COLUMN " + KEY_EXTRA_3 + " TEXT");

                db.execSQL("ALTER TABLE " + TABLE_NAME
                        + " ADD COLUMN " + KEY_EXTRA_4 + " TEXT");
        }
    }



    // Inserts a new entry and returns its row id
    public long insertEntry(DiaryEntry entry) {

        // rating, location and the three extra columns are never put here, so new rows leave them
        // NULL.
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put(KEY_YEAR, entry.year);
        values.put(KEY_MONTH, entry.month);
        values.put(KEY_DATE, entry.date);
        values.put(KEY_HOUR, entry.hour);
        values.put(KEY_MIN, entry.min);
        values.put(KEY_MONTHNAME, entry.monthName);
        values.put(KEY_DAY, entry.day);
        values.put(KEY_DATE_TIME, entry.dateTime);
        values.put(KEY_SHORT_DESC, entry.shortDescription);
        values.put(KEY_DESC, entry.description);
        values.put(KEY_STARRED, entry.starred);
        values.put(KEY_SYNCED, entry.synced);
        values.put(KEY_TITLE, entry.title);
        values.put(KEY_PLAIN_DESC, entry.plainDescription);
        values.put(KEY_FONT_STYLE, entry.fontStyle);
        values.put(KEY_TAGS, entry.tags);
        values.put(KEY_IMAGES, entry.images);
        values.put(KEY_DB_VERSION, entry.dbVersion);
        values.put(KEY_MOOD, entry.mood);


        // Inserting Row
        long id = db.insert(TABLE_NAME, null, values);

        // The adapter is only told about the insert. The new row does not appear in the list until
        // the caller reads again.
        if (listener != null) {
            listener.onEntryInserted();
        }

        // The value 1 marks an insert, while update, star and image changes write 2.
        LApplication.putInt("item_change", 1);

        return id;
    }

    /**
     * This returns null when no row has the id. Callers such as getEntryText and
     * loadAdjacentEntries use the result without checking.
     */
    public DiaryEntry getEntry(int id) {

        DiaryEntry entry;

        SQLiteDatabase db = this.getReadableDatabase();

        // The id is an int, so building it straight into the SQL keeps the query numeric.
        Cursor cursor = db.rawQuery("SELECT * FROM " + TABLE_NAME + " WHERE " + KEY_ID + " = " + id, null);

        if(cursor.getCount() == 0) {
            cursor.close();
            return null;
        } else {
            cursor.moveToFirst();
            // Columns 0 to 19 are passed in table order, and the columns from rating onward are
            // not loaded.
            entry = new DiaryEntry(
                    cursor.getInt(0), cursor.getInt(1), cursor.getInt(2),
                    cursor.getInt(3), cursor.getInt(4), cursor.getInt(5),
                    cursor.getString(6), cursor.getString(7), cursor.getLong(8),
                    cursor.getString(9), cursor.getString(10), cursor.getInt(11),
                    cursor.getInt(12), cursor.getString(13), cursor.getString(14),
                    cursor.getInt(15), cursor.getString(16), cursor.getString(17),
                    cursor.getInt(18), cursor.getString(19));


            cursor.close();
            return entry;
        }

    }

    /**
     * This builds list items for every entry on the calendar day of date, newest first, without
     * touching the paging or header state.
     */
    public ArrayList<Entry> getEntriesForDate(Date date) {

        ArrayList<Entry> recentEntries = new ArrayList<>();
        SQLiteDatabase db = this.getReadableDatabase();

        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(date.getTime());

        // Calendar.MONTH counts from 0 for January, so rows match only when the month column is
        // stored the same way.
        String query = "SELECT * FROM " + TABLE_NAME + " WHERE " + KEY_YEAR + " = " + calendar.get(Calendar.YEAR) +
                " AND " + KEY_MONTH + " = " + calendar.get(Calendar.MONTH) + " AND " + KEY_DATE + " = " + calendar.get(Calendar.DATE) +
                " ORDER BY DATE_TIME DESC";

        Cursor cursor = db.rawQuery(query, null);

         if(cursor.moveToFirst()) {
             do {
                 boolean imageExists = false;
                 String preview = "";
                 // images holds comma-separated file names under imagesPath, and only the
                 // first becomes the preview. If the split yields no element, the catch leaves
                 // preview empty while imageExists is still set.
                 if(AppUtils.isNotEmpty(cursor.getString(17))) {
                     try {
                         preview = FragmentViewEntry.imagesPath + cursor.getString(17).split(",")[0];
                     } catch(Exception e) {
                         e.printStackTrace();
                     }
                     imageExists = true;
                 }

                 String text = cursor.getString(9);


                 // isNewMonth is always false here, and headerCount is passed as it stands from
                 // whatever listing ran last.
                 Entry entry = new Entry(cursor.getInt(0), headerCount,
                         cursor.getString(7), cursor.getInt(3), cursor.getInt(4),
                         cursor.getInt(5), text,
                         false, cursor.getInt(11),
                         cursor.getString(13), cursor.getInt(15), imageExists, preview, cursor.getInt(18), cursor.getString(19));

                 entry.setDateTime(cursor.getLong(8));

                 recentEntries.add(entry);
             } while(cursor.moveToNext());
         }

        cursor.close();
        return recentEntries;
    }

    /**
     * This writes any integer level, whereas getStarredCount and the starred filter in readEntries
     * only count rows whose level is exactly 1.
     */
    public void setStarredLevel(int entryId, int starredLevel) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.execSQL("UPDATE " + TABLE_NAME + " SET " + KEY_STARRED + " = " + starredLevel + " WHERE " + KEY_ID + " = " + entryId);
        LApplication.putInt("item_change", 2);
    }

    /**
     * This replaces the whole comma-separated list in one update and deletes no files.
     */
    public void setImages(int entryId, String imagePaths) {
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put(KEY_IMAGES, imagePaths);

        db.update(TABLE_NAME, values, KEY_ID + " = " + entryId, null);

        LApplication.putInt("item_change", 2);
    }

    /**
     * A row with the id must exist, because the snapshot is read from the first cursor row without
     * a check.
     */
    public void deleteEntry(int entryId, boolean deleteImages) {
        SQLiteDatabase db = this.getWritableDatabase();

        String query = "SELECT * FROM " + TABLE_NAME + " WHERE " + KEY_ID + " = " + entryId;

        Cursor cursor = db.rawQuery(query, null);

        cursor.moveToFirst();


        // Kept so the deleted entry can be inserted again
        deletedEntry  = new DiaryEntry(
                cursor.getInt(0), cursor.getInt(1), cursor.getInt(2),
                cursor.getInt(3), cursor.getInt(4), cursor.getInt(5),
                cursor.getString(6), cursor.getString(7), cursor.getLong(8),
                cursor.getString(9), cursor.getString(10), cursor.getInt(11),
                cursor.getInt(12), cursor.getString(13), cursor.getString(14),
                cursor.getInt(15), cursor.getString(16), cursor.getString(17),
                cursor.getInt(18), cursor.getString(19));

        // This logs the year, month and date columns of the row being removed.
        DebugLog.log(TAG, cursor.getLong(1) + " " + cursor.getString(2) + " " + cursor.getInt(3));
        db.delete(TABLE_NAME, KEY_ID + " = '" + entryId + "'", null);
        // The row came from the pages read so far, so the next page starts one row earlier.
        offset = offset - 1;
        // imagePaths still holds the images of the previously deleted entry. Their files go now,
        // before the field is overwritten, because deletedEntry is replaced and only the latest
        // deletion can be restored.
        if(imagePaths != null) {
            deleteImageFiles();
        }
        imagePaths = deletedEntry.images;

        // Without deleteImages the files stay on disk, so a restore through restoreDeletedEntry or
        // reinsertDeletedEntry still finds them. Unless the entry is restored first, they are removed
        // at the next deletion or by a direct deleteImageFiles call.
        if(deleteImages) {
            deleteImageFiles();
        }

        cursor.close();
    }

    /**
     * This overwrites the same nineteen columns as insertEntry, including starred and images. The
     * caller must pass the full current state, not only the changed fields. rating, location and
     * the extra columns are left untouched.
     */
    public void updateEntry(DiaryEntry entry, int entryId) {
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put(KEY_YEAR, entry.year);
        values.put(KEY_MONTH, entry.month);
        values.put(KEY_DATE, entry.date);
        values.put(KEY_HOUR, entry.hour);
        values.put(KEY_MIN, entry.min);
        values.put(KEY_MONTHNAME, entry.monthName);
        values.put(KEY_DAY, entry.day);
        values.put(KEY_DATE_TIME, entry.dateTime);
        values.put(KEY_SHORT_DESC, entry.shortDescription);
        values.put(KEY_DESC, entry.description);
        values.put(KEY_STARRED, entry.starred);
        values.put(KEY_SYNCED, entry.synced);
        values.put(KEY_TITLE, entry.title);
        values.put(KEY_PLAIN_DESC, entry.plainDescription);
        values.put(KEY_FONT_STYLE, entry.fontStyle);
        values.put(KEY_TAGS, entry.tags);
        values.put(KEY_IMAGES, entry.images);
        values.put(KEY_DB_VERSION, entry.dbVersion);
        values.put(KEY_MOOD, entry.mood);

        // Zero rows change when entryId matches nothing, and no error is raised.
        db.update(TABLE_NAME, values, KEY_ID + " = " + entryId, null);
        LApplication.putInt("item_change", 2);
    }

    /**
     * order is appended right after ORDER BY DATE_TIME, so it must be a sort direction such as ASC
     * or DESC. Any nonzero starred value restricts the page to rows whose starred column equals 1.
     */
    public void readEntries(String order, int starred) {
        SQLiteDatabase db = this.getReadableDatabase();

        String query;
        if(starred == 0) {
            query = "SELECT * FROM " + TABLE_NAME + " ORDER BY DATE_TIME ";

        } else {
            query = "SELECT * FROM " + TABLE_NAME + " WHERE " + KEY_STARRED + " = " + 1 + " ORDER BY DATE_TIME ";
        }

        // In SQLite, LIMIT a,b skips a rows and returns up to b. With offset 0 the first call
        // returns rows 0–49, and offset then becomes 50 for rows 50–99.
        Cursor cursor = db.rawQuery(query + order +  " LIMIT " + offset + "," + 50, null);
        // The offset advances even when the page comes back short or empty, so a call past the end
        // reads nothing.
        offset = offset + 50;

        if(cursor.moveToFirst()) {
            do {
                boolean isNewMonth;
                // lastYear and lastMonth survive between pages. A month split across two pages
                // therefore gets one header, and the rows on the second page carry isNewMonth
                // false.
                if(lastYear != cursor.getInt(1) || lastMonth != cursor.getInt(2)) {
                    lastYear = cursor.getInt(1);
                    lastMonth = cursor.getInt(2);

                    String monthQuery = "SELECT * FROM " + TABLE_NAME + " WHERE " + KEY_MONTH + " = " +
                            lastMonth + " AND " + KEY_YEAR + " = " + lastYear;
                    Cursor monthCursor = db.rawQuery(monthQuery, null);

                    // The header takes its month name from column 6 of the first row of that
                    // month.
                    MonthHeader monthHeader = new MonthHeader(lastYear, cursor.getInt(2),
                            cursor.getString(6));

                    listener.addHeader(monthHeader);
                    // The header is added before its entries, and incrementing here makes each
                    // following Entry carry the index of this header.
                    headerCount = headerCount + 1;
                    isNewMonth = true;
                    monthCursor.close();
                } else {
                    isNewMonth = false;
                }
                Log.d(TAG, "readEntries: " + cursor.getString(7));
                boolean imageExists = false;
                String preview = "";
                if(AppUtils.isNotEmpty(cursor.getString(17))) {
                    try {
                        preview = FragmentViewEntry.imagesPath + cursor.getString(17).split(",")[0];
                    } catch(Exception e) {
                        e.printStackTrace();
                    }
                    imageExists = true;
                }
                // Column 9, the short description, is the text shown in the list, and column 18
                // tells the adapter whether the row is an older or a version-2 entry.
                Entry entry = new Entry(cursor.getInt(0), headerCount,
                        cursor.getString(7), cursor.getInt(3), cursor.getInt(4),
                        cursor.getInt(5), cursor.getString(9),
                        isNewMonth, cursor.getInt(11),
                        cursor.getString(13), cursor.getInt(15), imageExists, preview, cursor.getInt(18), cursor.getString(19));

                listener.addEntry(entry);

            } while(cursor.moveToNext());
        }

        cursor.close();
    }

    /**
     * This pages search results through the same offset and header fields as readEntries, so reset
     * must run before a new term is searched.
     */
    public void searchEntries(String term, String order) {
        SQLiteDatabase db = this.getReadableDatabase();

        // An empty term returns before the offset is touched, so the next search still starts from
        // the same page.
        if(term.equals("")) {
            return;
        }

        // The term is bound as a parameter, not built into the SQL. A term of rain becomes %rain%
        // and matches anywhere in the text.
        String pattern = "%" + term + "%";
        // Rows with a NULL db_version match on description, rows with db_version 2 match on
        // plain_description, and any row matches on title. A version-2 row is never matched
        // through its description column.
        String query = "SELECT * FROM " + TABLE_NAME + " WHERE (" + KEY_DESC +" LIKE ? AND " + KEY_DB_VERSION + " IS NULL) " +
               " OR (" + KEY_PLAIN_DESC + " LIKE ? AND " + KEY_DB_VERSION + " = 2) OR (" + KEY_TITLE + " LIKE ?) ORDER BY " + KEY_DATE_TIME + " " + order + " LIMIT " + offset + ",50";

        Cursor cursor = db.rawQuery(query, new String[]{pattern, pattern, pattern});

        offset = offset + 50;

        if(cursor.moveToFirst()) {
            do {
                boolean isNewMonth;
                if(lastYear != cursor.getInt(1) || lastMonth != cursor.getInt(2)) {
                    lastYear = cursor.getInt(1);
                    lastMonth = cursor.getInt(2);

                    StringBuilder builder = new StringBuilder();
                    String monthQuery;
                    // The choice of text column follows the db_version of the row that opened the
                    // month, not of the other rows in that month.
                    if(2 == cursor.getInt(18)) {
                        builder.append("SELECT * FROM ");
                        builder.append(TABLE_NAME);
                        builder.append(" WHERE (");
                        builder.append(KEY_PLAIN_DESC);

                        monthQuery = builder.append(" LIKE ? OR ")
                                .append(KEY_TITLE).append(" LIKE ?) AND ")
                                .append(KEY_MONTH).append(" = ")
                                .append(lastMonth).append(" AND ")
                                .append(KEY_YEAR).append(" = ")
                                .append(lastYear).toString();
                    } else {
                        builder.append("SELECT * FROM ");
                        builder.append(TABLE_NAME);
                        builder.append(" WHERE (");
                        builder.append(KEY_DESC);

                        monthQuery = builder.append(" LIKE ? OR ")
                                .append(KEY_TITLE).append(" LIKE ?) AND ")
                                .append(KEY_MONTH).append(" = ")
                                .append(lastMonth).append(" AND ")
                                .append(KEY_YEAR).append(" = ")
                                .append(lastYear).toString();
                    }

                    Cursor monthCursor = db.rawQuery(monthQuery, new String[]{pattern, pattern});

                    MonthHeader monthHeader = new MonthHeader(lastYear, cursor.getInt(2),
                            cursor.getString(6));

                    listener.addHeader(monthHeader);
                    headerCount = headerCount + 1;
                    isNewMonth = true;
                    monthCursor.close();
                } else {
                    isNewMonth = false;
                }

                boolean imageExists = false;
                String preview = "";
                if(AppUtils.isNotEmpty(cursor.getString(17))) {
                    try {
                        preview = FragmentViewEntry.imagesPath + cursor.getString(17).split(",")[0];
                    } catch(Exception e) {
                        e.printStackTrace();
                    }
                    imageExists = true;
                }
                String text = cursor.getString(9);


                // Entries are built exactly as in readEntries, so search results and the normal
                // list render alike.
                Entry entry = new Entry(cursor.getInt(0), headerCount,
                        cursor.getString(7), cursor.getInt(3), cursor.getInt(4),
                        cursor.getInt(5), text,
                        isNewMonth, cursor.getInt(11),
                        cursor.getString(13), cursor.getInt(15), imageExists, preview, cursor.getInt(18), cursor.getString(19));

                listener.addEntry(entry);
            } while(cursor.moveToNext());
        }
        cursor.close();
    }

    /**
     * This extends a newest-first list of ids in place. next adds older entries after the last id,
     * otherwise newer entries are added before the first. entryIds must not be empty. When
     * searching, the same three-way match as searchEntries applies to term.
     */
    public void loadAdjacentEntries(ArrayList<Integer> entryIds, boolean next,
                                         boolean searching, String term) {
        int startId = entryIds.get(0);
        int lastId = entryIds.get(entryIds.size() - 1);
        SQLiteDatabase db = this.getReadableDatabase();

        String query;
        String[] args = null;
        // Up to 80 older rows are fetched when moving forward and up to 100 newer rows when moving
        // back. The comparisons are strict, so rows sharing the boundary timestamp are left out.
        if(next) {
            DiaryEntry lastEntry = getEntry(lastId);
            query = "SELECT * FROM " + TABLE_NAME + " WHERE " + KEY_DATE_TIME + " < " + lastEntry.dateTime + " ORDER BY DATE_TIME DESC LIMIT " + 80;
            if(searching) {
                query = "SELECT * FROM " + TABLE_NAME + " WHERE ((" + KEY_DESC +" LIKE ? AND " + KEY_DB_VERSION + " IS NULL) " +
                        " OR (" + KEY_PLAIN_DESC + " LIKE ? AND " + KEY_DB_VERSION + " = 2) OR (" + KEY_TITLE + " LIKE ?)) AND " + KEY_DATE_TIME + " < " + lastEntry.dateTime + " ORDER BY DATE_TIME DESC LIMIT " + 80;
            }
        } else {
            DiaryEntry firstEntry = getEntry(startId);
            // Newer rows come back oldest first, and each one is put at index 0.
            query = "SELECT * FROM " + TABLE_NAME + " WHERE " + KEY_DATE_TIME + " > " + firstEntry.dateTime + " ORDER BY DATE_TIME ASC LIMIT " + 100;
            if(searching) {
                query = "SELECT * FROM " + TABLE_NAME + " WHERE ((" + KEY_DESC +" LIKE ? AND " + KEY_DB_VERSION + " IS NULL) " +
                        " OR (" + KEY_PLAIN_DESC + " LIKE ? AND " + KEY_DB_VERSION + " = 2) OR (" + KEY_TITLE + " LIKE ?)) AND " + KEY_DATE_TIME + " > " + firstEntry.dateTime + " ORDER BY DATE_TIME ASC LIMIT " + 100;
            }
        }
        if(searching) {
            String pattern = "%" + term + "%";
            args = new String[]{pattern, pattern, pattern};
        }

        Cursor cursor = db.rawQuery(query, args);

        if(cursor.moveToFirst()) {
            do {
                if(next) {
                    entryIds.add(cursor.getInt(0));
                } else {
                    // Prepending keeps the list newest-first. With [7,5] and newer ids 9 then 11
                    // read in ascending order, the list becomes [9,7,5] and then [11,9,7,5].
                    entryIds.add(0, cursor.getInt(0));
                }
            } while(cursor.moveToNext());
        }

        cursor.close();

    }

    public void setStarredFlag(boolean starred, int entryId) {
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        // ContentValues stores a boolean as 1 or 0, which is the value getStarredCount and the
        // starred filter in readEntries compare against. db_version stays as it is, so an older
        // row is still searched and read by its description.
        values.put(KEY_STARRED, starred);

        db.update(TABLE_NAME, values, KEY_ID + " = " + entryId, null);
        LApplication.putInt("item_change", 2);
    }

    /**
     * Only rows whose starred value is exactly 1 are counted.
     */
    public int getStarredCount() {
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT " + KEY_ID + " FROM " + TABLE_NAME
                + " WHERE " + KEY_STARRED + " = " + 1, null);
        cursor.moveToFirst();
        cursor.close();
        return cursor.getCount();
    }

    /**
     * Version-2 entries return the title, a blank line and then the plain text, so a title Trip
     * and text Sunny give "Trip\n\nSunny". Without a title only the plain text is returned. Any
     * other db_version returns the description column.
     */
    public String getEntryText(int id) {
        DiaryEntry entry = getEntry(id);
        if(2 == entry.dbVersion) {
            String desc = "";
            if(AppUtils.isNotEmpty(entry.title)) {
                desc = desc + entry.title + "\n\n";
            }
            desc = desc + entry.plainDescription;
            return desc;
        } else {
            return entry.description;
        }
    }

    /**
     * Only the month is filtered, so the same month in every year is included, newest first.
     */
    public ArrayList<Long> getTimestampsForMonth(int month) {
        ArrayList<Long> timestamps = new ArrayList<>();

        SQLiteDatabase db = this.getReadableDatabase();

        // Column 8 of each row is date_time, which is all this method collects.
        String query = "SELECT * FROM " + TABLE_NAME + " WHERE " + KEY_MONTH + " = " + month + " ORDER BY DATE_TIME DESC";

        Cursor cursor = db.rawQuery(query, null);

        if(cursor.moveToFirst()) {
            do {
                timestamps.add(cursor.getLong(8));
            } while(cursor.moveToNext());
        }

        cursor.close();
        return timestamps;
    }

    /**
     * This must run before any fresh readEntries, searchEntries or readByTags listing. Otherwise
     * the offset skips rows and the header state continues from the previous list.
     */
    public void reset() {
        if(listener != null) {
            listener.clear();
        }
        offset = 0;
        // The value -1 sits below the first header index, and as a year and month it differs from
        // any stored value other than -1. This forces a header on the first row read.
        headerCount = -1;
        lastMonth = -1;
        lastYear = -1;
    }

    // Inserts the last deleted entry again and reports its new id
    public void restoreDeletedEntry() {
        // Needs an earlier deleteEntry and an instance built with an EntryAdapter. The restored
        // row gets a new id, not the one it had. It uses the kept images again, so the next
        // deletion must not remove them. The row returns among the pages read so far.
        imagePaths = null;
        offset = offset + 1;
        listener.onEntryRestored((int) insertEntry(deletedEntry));
    }

    // Inserts the last deleted entry again and returns its new id
    public int reinsertDeletedEntry() {
        // Every call inserts another copy of the same snapshot, since deletedEntry is never
        // cleared. The restored row uses the kept images again, so the next deletion must not
        // remove them.
        imagePaths = null;
        return (int) insertEntry(deletedEntry);
    }

    /**
     * This builds one summary per entry, newest first, carrying the description, title, plain
     * text, images and db_version so the reader can choose the text by version.
     */
    public ArrayList<EntrySummary> getAllSummaries() {

        ArrayList<EntrySummary> pdEntries = new ArrayList<EntrySummary>(0);

        SQLiteDatabase db = this.getReadableDatabase();

        Cursor c = db.rawQuery("SELECT " + KEY_DESC + " , " + KEY_MIN + " , "
                + KEY_HOUR + " , " + KEY_DATE + " , " + KEY_MONTH + " , "
                + KEY_YEAR + " , " + KEY_TITLE + " , " + KEY_PLAIN_DESC + " , "
                + KEY_IMAGES + " , " + KEY_DB_VERSION + " FROM " + TABLE_NAME  + " ORDER BY " + KEY_DATE_TIME + " DESC", null);

        EntrySummary entrySummary;

        while (c.moveToNext()) {
            String desc = "";
            // The columns follow the SELECT list: 0 description, 1 min, 2 hour, 3 date, 4 month
            // and 5 year. The line reads as the formatted time, then the day number, the month
            // name and the year.
            desc +=  AppUtils.formatTime(c.getInt(2), c.getInt(1));
            desc +=  ", " + c.getInt(3) + " " + AppUtils.getMonthName(LApplication
                    .getAppContext(), c.getInt(4)) + " " + c.getInt(5);
            // Columns 6 to 9 are title, plain_description, images and db_version.
            entrySummary = new EntrySummary(c.getString(0), desc,
                    c.getString(6), c.getString(7), c.getString(8), c.getInt(9));
            pdEntries.add(entrySummary);
        }

        c.close();
        return pdEntries;

    }

    /**
     * Only the description and the time fields are selected. Every summary is built with empty
     * title, text and images and a version of 1, whatever the row holds.
     */
    public ArrayList<EntrySummary> getSummaries() {

        ArrayList<EntrySummary> pdEntries = new ArrayList<>(0);

        SQLiteDatabase db = this.getReadableDatabase();

        Cursor cursor = db.rawQuery("SELECT " + KEY_DESC + " , " + KEY_MIN + " , "
                + KEY_HOUR + " , " + KEY_DATE + " , " + KEY_MONTH + " , "
                + KEY_YEAR + " FROM " + TABLE_NAME + " ORDER BY " + KEY_DATE_TIME + " DESC", null);

        EntrySummary summary;

        while (cursor.moveToNext()) {
            String preview = cursor.getString(0);
            String desc;

            desc =  AppUtils.formatTime(cursor.getInt(2), cursor.getInt(1));
            desc +=  ", " + cursor.getInt(3) + " " + AppUtils.getMonthName(LApplication.getAppContext(),
                    cursor.getInt(4)) + " " + cursor.getInt(5);

            // The fixed version 1 sends every summary down the description path, even for
            // version-2 rows.
            summary = new EntrySummary(preview, desc, "", "", "", 1);

            pdEntries.add(summary);
        }

        cursor.close();
        return pdEntries;
    }

    public void deleteImageFiles() {
        // Paths are comma-separated and relative to imagesPath, and files that no longer exist
        // are skipped. imagePaths is cleared even when nothing was deleted, so a second call does
        // nothing.
        if(AppUtils.isNotEmpty(imagePaths)) {
            String[] paths = imagePaths.split(",");
            for(String path : paths) {
                File imageFile = new File(FragmentViewEntry.imagesPath + path);
                if(imageFile.exists()) {
                    imageFile.delete();
                }
            }
        }
        imagePaths = null;

    }

    /**
     * The distinct tag strings are joined with nothing between them, and NULLs are skipped. The
     * values "a;b;" and "c;" give "a;b;c;".
     */
    public String getAllTags() {
        String tags = "";
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT DISTINCT " + KEY_TAGS + " FROM " + TABLE_NAME, null);

        if(cursor.moveToFirst()) {
            do {
                // The same tag can appear more than once in the result when it is part of
                // different distinct strings.
                tags += cursor.isNull(0) ? "" : cursor.getString(0);
            } while(cursor.moveToNext());
        }

        cursor.close();
        return tags;
    }

    /**
     * This lists every entry holding all of the tags in ActivityMain.selectedTags, newest first,
     * in a single unpaged query. It neither reads nor changes offset, but it continues from the
     * header fields, so reset should come first.
     */
    public void readByTags() {
        SQLiteDatabase db = this.getReadableDatabase();

        StringBuilder builder = new StringBuilder();
        builder.append("SELECT * FROM ").append(TABLE_NAME).append(" WHERE ");
        boolean firstPass = true;
        ArrayList<String> args = new ArrayList<>();
        // Each selected tag adds one LIKE condition joined by AND, so a row must contain every
        // tag.
        for(String tag : ActivityMain.selectedTags) {
            if(!firstPass) {
                builder = builder.append(" AND ");
            }
            builder = builder.append(KEY_TAGS).append(" LIKE ? ");
            // The pattern requires the tag to be followed by a semicolon in the stored string.
            // With tags "home;work;", a search for work matches.
            args.add("%" + tag + ";%");
            firstPass = false;
        }

        String query = builder.append(" ORDER BY DATE_TIME DESC").toString();

        // The tags go in as bound parameters, one for each placeholder, in the same order as the
        // LIKE conditions.
        Cursor cursor = db.rawQuery(query, args.toArray(new String[0]));

        if(cursor.moveToFirst()) {
            do {
                boolean isNewMonth;
                // The header logic matches readEntries, but no month query is made here.
                if(lastYear != cursor.getInt(1) || lastMonth != cursor.getInt(2)) {
                    lastYear = cursor.getInt(1);
                    lastMonth = cursor.getInt(2);

                    MonthHeader monthHeader = new MonthHeader(lastYear, cursor.getInt(2),
                            cursor.getString(6));

                    listener.addHeader(monthHeader);
                    headerCount = headerCount + 1;
                    isNewMonth = true;
                } else {
                    isNewMonth = false;
                }
                Log.d(TAG, "readEntries: " + cursor.getString(7));
                boolean imageExists = false;
                String preview = "";
                if(AppUtils.isNotEmpty(cursor.getString(17))) {
                    try {
                        preview = FragmentViewEntry.imagesPath + cursor.getString(17).split(",")[0];
                    } catch(Exception e) {
                        e.printStackTrace();
                    }
                    imageExists = true;
                }
                Entry entry = new Entry(cursor.getInt(0), headerCount,
                        cursor.getString(7), cursor.getInt(3), cursor.getInt(4),
                        cursor.getInt(5), cursor.getString(9),
                        isNewMonth, cursor.getInt(11),
                        cursor.getString(13), cursor.getInt(15), imageExists, preview, cursor.getInt(18), cursor.getString(19));

                listener.addEntry(entry);

            } while(cursor.moveToNext());
        }

        cursor.close();
    }
}
