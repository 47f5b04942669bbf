package in.fenridex.diarybook.listener;

/**
 * The entry callbacks of the main screen, which also filters its list by tags.
 */
public interface TagFilterListener extends EntryChangeListener {

    // Clears the selected tags and shows the unfiltered list.
    void resetSearchTags();
}
