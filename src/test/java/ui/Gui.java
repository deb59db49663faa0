package ui;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;

/**
 * Drives the window as a user does: widget events on the UI thread, and keys from xdotool for the
 * native message boxes, which block the UI thread until they are answered.
 */
public final class Gui {

	/**
	 * Presses a key in the next native message box, from another process. The box is the visible
	 * SWT window with no title; GTK shows the box's text inside it.
	 * 
	 * @return	the process; it exits with 0 once a box was found and closed by the key
	 */
	public static Process answerBox(String key) throws IOException {
		return answer("key " + key);
	}

	/**
	 * Types a path and Return in the next native file dialog, as answerBox does for a key.
	 */
	public static Process answerFileDialog(String path) throws IOException {
		// Ctrl+L selects the location text, so a path typed again replaces the one before.
		return answer("key ctrl+l type --delay 30 '" + path + "'; xdotool key Return");
	}

	/**
	 * Runs the xdotool command in the next native box, as often as the box stays.
	 */
	private static Process answer(String command) throws IOException {
		// Pressed again while the box stays, since a key that comes before GTK is ready for it is lost.
		String script = "for i in $(seq 100); do for w in $(xdotool search --onlyvisible --classname SWT); do"
				+ " if [ -z \"$(xdotool getwindowname $w)\" ]; then xdotool windowfocus $w; sleep 0.3; xdotool " + command + ";"
				+ " sleep 2; xdotool search --onlyvisible --classname SWT | grep -qx $w || exit 0; fi;"
				+ " done; sleep 0.2; done; exit 1";
		return new ProcessBuilder("sh", "-c", script).start();
	}

	/**
	 * Runs the event loop until the process has ended, so the closed box leaves the screen.
	 * 
	 * @return	true if the box that the process waited for was shown and closed
	 */
	public static boolean answered(Process answer) throws InterruptedException {
		Display display = Display.getDefault();
		while (answer.isAlive()) {
			if (!display.readAndDispatch()) {
				Thread.sleep(20);
			}
		}
		return answer.exitValue() == 0;
	}

	/**
	 * All controls below the composite, depth first, of the given type.
	 */
	public static <T> List<T> all(Composite parent, Class<T> type) {
		List<T> found = new ArrayList<T>();
		for (Control child : parent.getChildren()) {
			if (type.isInstance(child)) {
				found.add(type.cast(child));
			}
			if (child instanceof Composite) {
				found.addAll(all((Composite) child, type));
			}
		}
		return found;
	}

	public static Button button(Composite parent, String text) {
		for (Button button : all(parent, Button.class)) {
			if (button.getText().equals(text)) {
				return button;
			}
		}
		throw new AssertionError("no button " + text);
	}

	public static void click(Button button) {
		button.notifyListeners(SWT.Selection, new Event());
	}

	public static void choose(Combo combo, String item) {
		combo.select(combo.indexOf(item));
		combo.notifyListeners(SWT.Selection, new Event());
	}

	/**
	 * Finds a top-level item by the start of its text, or one of its children when a second text
	 * is given, expanding the top-level item as a click on its arrow does.
	 */
	public static TreeItem item(Tree tree, String top, String child) {
		for (TreeItem item : tree.getItems()) {
			if (item.getText().startsWith(top)) {
				if (child == null) {
					return item;
				}
				Event expand = new Event();
				expand.item = item;
				tree.notifyListeners(SWT.Expand, expand);
				item.setExpanded(true);
				for (TreeItem childItem : item.getItems()) {
					if (childItem.getText().startsWith(child)) {
						return childItem;
					}
				}
			}
		}
		throw new AssertionError("no item " + top + "/" + child);
	}

	/**
	 * Ticks or unticks the check box of an item.
	 */
	public static void check(TreeItem item, boolean checked) {
		item.setChecked(checked);
		Event event = new Event();
		event.item = item;
		event.detail = SWT.CHECK;
		item.getParent().notifyListeners(SWT.Selection, event);
	}

	/**
	 * Selects the row of an item.
	 */
	public static void select(TreeItem item) {
		item.getParent().setSelection(item);
		Event event = new Event();
		event.item = item;
		item.getParent().notifyListeners(SWT.Selection, event);
	}
}
