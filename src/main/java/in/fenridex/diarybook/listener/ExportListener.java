package in.fenridex.diarybook.listener;

import in.fenridex.diarybook.model.DiaryEntry;

/**
 * Export callbacks. format 0 is a plain-text file; any other value is a PDF.
 */
public interface ExportListener {

    // The export finished and was written to path.
    void showExportSnackbar(String path, int format);

    // A list row asks its host to export this entry. Hosts without an entry list ignore it.
    default void exportEntry(DiaryEntry entry, int format) {
    }
}
