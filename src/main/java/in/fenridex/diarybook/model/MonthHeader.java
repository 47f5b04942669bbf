package in.fenridex.diarybook.model;

/**
 * The header row above the entries of one month. month is zero-based and monthName the stored
 * month name of the entries below it.
 */
public class MonthHeader {
    private final int year;
    private final int month;
    private final String monthName;

    public MonthHeader(int year, int month, String monthName) {
        this.year = year;
        this.month = month;
        this.monthName = monthName;
    }

    public int getYear() {
        return year;
    }

    public int getMonth() {
        return month;
    }

    public String getMonthName() {
        return monthName;
    }
}
