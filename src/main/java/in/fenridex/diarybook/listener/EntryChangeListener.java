package in.fenridex.diarybook.listener;

/**
 * Callbacks from an entry list adapter to the activity that hosts the list.
 */
public interface EntryChangeListener {

    // A row was deleted; the entry can still be restored, so the host offers an undo.
    void onEntryDeleted();

    // A row changed in place, such as its star.
    void onEntryModified();

    // The list holds rows again, for example after a restore.
    void onEntryEdited();

    // The list has no rows left.
    void onEmptyResults();

    // The list's search filter became empty.
    default void onSearchCleared() {
    }

    // A row was opened.
    default void onEntryOpened() {
    }
}
