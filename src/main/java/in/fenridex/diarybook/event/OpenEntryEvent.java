package in.fenridex.diarybook.event;

/**
 * Posted on the EventBus when the shown entry should open in the editor. A double tap on the text
 * focuses the body; the edit menu focuses the title.
 */
public class OpenEntryEvent {
    private final boolean doubleTap;

    public OpenEntryEvent(boolean isDoubleTap) {
        this.doubleTap = isDoubleTap;
    }

    public boolean isDoubleTap() {
        return doubleTap;
    }
}
