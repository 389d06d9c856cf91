/**
 * Callbacks through which CellTextReader reports text changes, cursor moves and cursor blink
 * state.
 */
public interface CellTextListener {

	public void cellTextUpdated(String text);

	public void cellTextCursorMoved(int newPosition);
	
	public void cellTextCursorBlinked(boolean visible);
}
