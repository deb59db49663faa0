package caldezo;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PartInitException;

/**
 * error logger stub
 *
 */
public class ErrorLog {

  /**
   * shows the information message in an error message box
   *
   * @param infoMessage - message to be shown
   */
  public static void logInfo (String infoMessage) {
    Display display = Display.getDefault();
    // The error icon is used even for info messages. The box is parented to the active shell of
    // the default display, or to a new shell, disposed afterwards, when none is active (an open
    // combo list or a file dialog just closed leave none).
    Shell activeShell = display.getActiveShell();
    Shell parent = (activeShell != null) ? activeShell : new Shell(display);
    MessageBox infoBox = new MessageBox(parent, SWT.ICON_ERROR | SWT.OK);
    infoBox.setText("Pin Multiplexing Error");
    infoBox.setMessage(infoMessage);
    // open() blocks until the user dismisses the box.
    infoBox.open();
    if (parent != activeShell) {
      parent.dispose();
    }
  }

  /**
   * reports an error with the message of the exception that caused it.
   *
   * @param errorMessage - error message
   * @param exception - exception causing the error
   */
  public static void logError (String errorMessage, PartInitException exception) {
    logInfo(errorMessage + ": " + exception.getMessage());
  }
}
