package in.fenridex.diarybook.model;

/**
 * One entry row of the entry list. headerIndex is the index of the MonthHeader above the row in
 * the adapter's header list, and newMonth marks the first row of its month. previewImage is the
 * full path of the entry's first image, or "" when it has none. dateTime is only set for the rows
 * of DiaryDatabase.getEntriesForDate; the paged loaders leave it at 0.
 */
public class Entry {
    private int id;
    private final int headerIndex;
    private final String day;
    private final int date;
    private final int hour;
    private final int min;
    private final String shortDescription;
    private boolean newMonth;
    private int starred;
    private final String title;
    private final int fontStyle;
    private final boolean imageExists;
    private final String previewImage;
    private final int dbVersion;
    private final String mood;
    private long dateTime;

    public Entry(int id, int headerIndex, String day, int date, int hour, int min,
                 String shortDescription, boolean newMonth, int starred, String title,
                 int fontStyle, boolean imageExists, String previewImage, int dbVersion,
                 String mood) {
        this.id = id;
        this.headerIndex = headerIndex;
        this.day = day;
        this.date = date;
        this.hour = hour;
        this.min = min;
        this.shortDescription = shortDescription;
        this.newMonth = newMonth;
        this.starred = starred;
        this.title = title;
        this.fontStyle = fontStyle;
        this.imageExists = imageExists;
        this.previewImage = previewImage;
        this.dbVersion = dbVersion;
        this.mood = mood;
    }

    public int getId() {
        return id;
    }

    // A restored entry is inserted again and gets a new id
    public void setId(int id) {
        this.id = id;
    }

    public int getHeaderIndex() {
        return headerIndex;
    }

    public String getDay() {
        return day;
    }

    public int getDate() {
        return date;
    }

    public int getHour() {
        return hour;
    }

    public int getMin() {
        return min;
    }

    public String getShortDescription() {
        return shortDescription;
    }

    public boolean isNewMonth() {
        return newMonth;
    }

    public void setNewMonth(boolean newMonth) {
        this.newMonth = newMonth;
    }

    public int getStarred() {
        return starred;
    }

    public void setStarred(int starred) {
        this.starred = starred;
    }

    public String getTitle() {
        return title;
    }

    public int getFontStyle() {
        return fontStyle;
    }

    public boolean isImageExists() {
        return imageExists;
    }

    public String getPreviewImage() {
        return previewImage;
    }

    public int getDbVersion() {
        return dbVersion;
    }

    public String getMood() {
        return mood;
    }

    public long getDateTime() {
        return dateTime;
    }

    public void setDateTime(long dateTime) {
        this.dateTime = dateTime;
    }
}
