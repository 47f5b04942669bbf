package in.fenridex.diarybook.util;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.pdf.PdfDocument;
import android.os.Build;
import android.os.Environment;
import android.text.Html;
import android.text.Spannable;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;

import in.fenridex.dairybook.R;
import in.fenridex.diarybook.model.EntrySummary;
import in.fenridex.diarybook.database.DiaryDatabase;
import in.fenridex.diarybook.listener.ExportListener;
import in.fenridex.diarybook.model.DiaryEntry;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Small helpers: ad requests, text checks, date and time texts, HTML, search highlighting, copy
 * and the text/PDF exports. Month and day names are stored in English and shown through
 * localize.
 */
public class AppUtils {

    private static final String[] MONTHS = DateFormatSymbols.getInstance(Locale.ENGLISH).getMonths();
    // Indexed by Calendar.DAY_OF_WEEK: 1 is Sunday, 7 Saturday.
    private static final String[] DAYS = DateFormatSymbols.getInstance(Locale.ENGLISH).getWeekdays();

    public static boolean isNotEmpty(String text) {
        return text != null && !text.isEmpty();
    }

    /**
     * A query is kept only when it holds more than blanks.
     */
    public static boolean isValidQuery(String query) {
        return !query.trim().isEmpty();
    }

    public static AdRequest buildAdRequest() {
        return new AdRequest.Builder().build();
    }

    /**
     * The bottom ad needs at least threshold entries.
     */
    public static boolean shouldShowBottomAd(int entryCount, long threshold) {
        return entryCount >= threshold;
    }

    /**
     * "21:05" when the 24-hour clock ("rail_time") is on, else "9:05 PM".
     */
    public static String formatTime(int hour, int minute) {
        if (LApplication.getBoolean("rail_time", false))
            return String.format(Locale.US, "%02d:%02d", hour, minute);
        int hour12 = hour % 12 == 0 ? 12 : hour % 12;
        return String.format(Locale.US, "%d:%02d %s", hour12, minute, hour < 12 ? "AM" : "PM");
    }

    /**
     * month is 0-based (Calendar.MONTH). Example: 5 March 2020.
     */
    public static String formatDate(Context context, int year, int month, int day) {
        return day + " " + localize(context, getMonthName(context, month)) + " " + year;
    }

    /**
     * The stored (English) name of a 0-based month.
     */
    public static String getMonthName(Context context, int month) {
        return MONTHS[month];
    }

    /**
     * The stored (English) name of a Calendar.DAY_OF_WEEK value.
     */
    public static String getDayName(Context context, int dayOfWeek) {
        return DAYS[dayOfWeek];
    }

    /**
     * A stored month or day name in the language of the context. Other texts come back unchanged.
     */
    public static String localize(Context context, String name) {
        DateFormatSymbols symbols = DateFormatSymbols.getInstance(context.getResources().getConfiguration().locale);
        for (int i = 0; i < 12; i++) {
            if (MONTHS[i].equals(name))
                return symbols.getMonths()[i];
        }
        for (int i = Calendar.SUNDAY; i <= Calendar.SATURDAY; i++) {
            if (DAYS[i].equals(name))
                return symbols.getWeekdays()[i];
        }
        return name;
    }

    /**
     * Example: March 2020.
     */
    public static String formatMonthYear(Date date) {
        return new SimpleDateFormat("MMMM yyyy", Locale.getDefault()).format(date);
    }

    /**
     * Example: 9:05 PM, 5 March 2020.
     */
    public static String formatTimestamp(long millis) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(millis);
        return formatTime(calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE)) + ", "
                + formatDate(LApplication.getAppContext(), calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
    }

    public static String getCurrentTimestamp() {
        return formatTimestamp(System.currentTimeMillis());
    }

    public static Spanned fromHtml(String html, Html.TagHandler tagHandler) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            return Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY, null, tagHandler);
        return Html.fromHtml(html, null, tagHandler);
    }

    /**
     * Drops the trailing blanks and line breaks (fromHtml ends paragraphs with them) and keeps
     * the spans.
     */
    public static CharSequence trimTrailingWhitespace(CharSequence text) {
        int end = text.length();
        while (end > 0 && Character.isWhitespace(text.charAt(end - 1)))
            end--;
        return text.subSequence(0, end);
    }

    /**
     * Highlights every occurrence of query in text, ignoring case, on target, which holds the same
     * text.
     */
    public static void highlightSearch(String query, String text, Spannable target) {
        int color = LApplication.resolveColor(R.color.dark_theme_accent_color);
        int length = query.length();
        for (int i = 0; i + length <= text.length(); i++) {
            if (text.regionMatches(true, i, query, 0, length)) {
                target.setSpan(new BackgroundColorSpan(color), i, i + length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                i += length - 1;
            }
        }
    }

    /**
     * Puts the entry's text (as shared) on the clipboard.
     */
    public static void copyEntry(int entryId, DiaryDatabase database) {
        Context context = LApplication.getAppContext();
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText(context.getString(R.string.app_name), database.getEntryText(entryId)));
        a.a.a.b.c(context, context.getString(R.string.copied_to_clipboard), Toast.LENGTH_SHORT).show();
    }

    /**
     * Writes one entry to a file in the app's export folder: format 0 is a text file, any other
     * value a PDF. The listener gets the file's path.
     */
    public static void exportEntry(Activity activity, DiaryEntry entry, int format, ExportListener listener) {
        String dateText = formatTime(entry.hour, entry.min) + ", " + localize(activity, entry.day) + ", "
                + entry.date + " " + localize(activity, entry.monthName) + " " + entry.year;
        List<EntrySummary> entries = new ArrayList<>();
        entries.add(new EntrySummary(entry.description, dateText, entry.title, entry.plainDescription,
                entry.images, entry.dbVersion));
        String name = String.format(Locale.US, "Diary_%04d-%02d-%02d_%02d-%02d",
                entry.year, entry.month + 1, entry.date, entry.hour, entry.min);
        writeEntries(activity, entries, name, format, listener);
    }

    /**
     * Writes all entries, one after another, to one file; formats as in exportEntry.
     */
    public static void saveEntries(Activity activity, List<EntrySummary> entries, int format, ExportListener listener) {
        String name = "Diary_all_" + new SimpleDateFormat("yyyy-MM-dd_HH-mm", Locale.US).format(new Date());
        writeEntries(activity, entries, name, format, listener);
    }

    private static void writeEntries(Activity activity, List<EntrySummary> entries, String name, int format,
                                     ExportListener listener) {
        StringBuilder text = new StringBuilder();
        for (EntrySummary entry : entries) {
            if (text.length() > 0)
                text.append("\n\n\n");
            text.append(entry.getDateText()).append("\n\n").append(entry.getText());
        }

        File folder = new File(Environment.getExternalStorageDirectory(), activity.getString(R.string.export_path));
        folder.mkdirs();
        File file = new File(folder, name + (0 == format ? ".txt" : ".pdf"));
        try {
            if (0 == format)
                writeText(file, text.toString());
            else
                writePdf(file, text.toString());
        } catch (IOException e) {
            a.a.a.b.a(activity, activity.getString(R.string.something_went_wrong), Toast.LENGTH_SHORT).show();
            return;
        }
        listener.showExportSnackbar(file.getAbsolutePath(), format);
    }

    private static void writeText(File file, String text) throws IOException {
        Writer writer = new OutputStreamWriter(new FileOutputStream(file), "UTF-8");
        try {
            writer.write(text);
        } finally {
            writer.close();
        }
    }

    /**
     * A4 pages (595 x 842 points) with 40-point margins; lines wrap at the page width and run on
     * to new pages.
     */
    private static void writePdf(File file, String text) throws IOException {
        final int pageWidth = 595, pageHeight = 842, margin = 40;
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTextSize(12);
        float lineHeight = paint.getFontSpacing();

        PdfDocument document = new PdfDocument();
        int pageNumber = 1;
        PdfDocument.Page page = document.startPage(new PdfDocument.PageInfo.Builder(pageWidth, pageHeight, pageNumber).create());
        Canvas canvas = page.getCanvas();
        float y = margin + lineHeight;

        for (String paragraph : text.split("\n", -1)) {
            int start = 0;
            do {
                int count = paint.breakText(paragraph, start, paragraph.length(), true, pageWidth - 2 * margin, null);
                // Breaks at the last space of the line when there is one.
                if (start + count < paragraph.length()) {
                    int space = paragraph.lastIndexOf(' ', start + count);
                    if (space > start)
                        count = space - start + 1;
                }
                if (y > pageHeight - margin) {
                    document.finishPage(page);
                    pageNumber++;
                    page = document.startPage(new PdfDocument.PageInfo.Builder(pageWidth, pageHeight, pageNumber).create());
                    canvas = page.getCanvas();
                    y = margin + lineHeight;
                }
                canvas.drawText(paragraph, start, start + count, margin, y, paint);
                y += lineHeight;
                start += count;
            } while (start < paragraph.length());
        }
        document.finishPage(page);

        FileOutputStream out = new FileOutputStream(file);
        try {
            document.writeTo(out);
        } finally {
            out.close();
            document.close();
        }
    }
}
