package in.fenridex.diarybook.model;

/**
 * One entry as the "save all" export writes it: the date line ("9:05 PM, 5 March 2020") and the
 * entry's text. dbVersion 2 entries give their title and plain text; other entries give
 * description, which is plain text for them.
 */
public class EntrySummary {
    private final String description;
    private final String dateText;
    private final String title;
    private final String plainDescription;
    private final String images;
    private final int dbVersion;

    public EntrySummary(String description, String dateText, String title,
                        String plainDescription, String images, int dbVersion) {
        this.description = description;
        this.dateText = dateText;
        this.title = title;
        this.plainDescription = plainDescription;
        this.images = images;
        this.dbVersion = dbVersion;
    }

    public String getDescription() {
        return description;
    }

    public String getDateText() {
        return dateText;
    }

    public String getTitle() {
        return title;
    }

    public String getPlainDescription() {
        return plainDescription;
    }

    public String getImages() {
        return images;
    }

    public int getDbVersion() {
        return dbVersion;
    }

    // The same text as DiaryDatabase.getEntryText: "title\n\nplain text" or description
    public String getText() {
        if (2 == dbVersion) {
            String text = "";
            if (title != null && !title.isEmpty()) {
                text = text + title + "\n\n";
            }
            if (plainDescription != null) {
                text = text + plainDescription;
            }
            return text;
        }
        return description;
    }
}
