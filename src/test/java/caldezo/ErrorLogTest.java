/*
 * Checks that both logging calls show a native error box that blocks until answered: each test
 * starts a process that presses Return in the box, then waits for it to report the box closed.
 */
package caldezo;

import static org.junit.Assert.assertTrue;

import org.eclipse.core.runtime.Status;
import org.eclipse.ui.PartInitException;
import org.junit.Test;

import ui.Gui;

public class ErrorLogTest {

	@Test
	public void logInfoShowsTheErrorBoxUntilItIsAnswered() throws Exception {
		Process answer = Gui.answerBox("Return");
		ErrorLog.logInfo("File error: test");
		assertTrue(Gui.answered(answer));
	}

	@Test
	public void logErrorReportsInTheErrorBox() throws Exception {
		Process answer = Gui.answerBox("Return");
		ErrorLog.logError("View error", new PartInitException(Status.error("no view")));
		assertTrue(Gui.answered(answer));
	}
}
