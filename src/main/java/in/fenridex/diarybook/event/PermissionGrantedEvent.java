package in.fenridex.diarybook.event;

/**
 * Posted on the EventBus when the storage permission asked for an export has been granted.
 */
public class PermissionGrantedEvent {
}
