package in.fenridex.diarybook.model;

/**
 * One row of the diary table, in the column order of DiaryDatabase (entry_id to mood). month is
 * zero-based, date is the day of the month and day the stored day name. dbVersion 2 means that
 * description and shortDescription hold HTML and plainDescription the plain text; 0 (a NULL
 * column) marks a legacy plain-text entry. The fields are plain and public so that Gson can write
 * and read the editor's draft.
 */
public class DiaryEntry {
    public int id;
    public int year;
    public int month;
    public int date;
    public int hour;
    public int min;
    public String monthName;
    public String day;
    public long dateTime;
    public String shortDescription;
    public String description;
    public int starred;
    public int synced;
    public String title;
    public String plainDescription;
    public int fontStyle;
    public String tags;
    public String images;
    public int dbVersion;
    public String mood;

    public DiaryEntry(int id, int year, int month, int date, int hour, int min, String monthName,
                      String day, long dateTime, String shortDescription, String description,
                      int starred, int synced, String title, String plainDescription,
                      int fontStyle, String tags, String images, int dbVersion, String mood) {
        this.id = id;
        this.year = year;
        this.month = month;
        this.date = date;
        this.hour = hour;
        this.min = min;
        this.monthName = monthName;
        this.day = day;
        this.dateTime = dateTime;
        this.shortDescription = shortDescription;
        this.description = description;
        this.starred = starred;
        this.synced = synced;
        this.title = title;
        this.plainDescription = plainDescription;
        this.fontStyle = fontStyle;
        this.tags = tags;
        this.images = images;
        this.dbVersion = dbVersion;
        this.mood = mood;
    }
}
