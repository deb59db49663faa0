/*
 * Drives the main window through the Gui helpers: choosing processors, ticking signals, reading
 * conflicts and their details, loading settings, editing register values and closing with unsaved
 * ticks. Each test opens a fresh window on the default display after clearing the shared
 * configuration, finds the two trees and the processor combo by their order among the widgets, and
 * disposes the window afterwards. Native boxes and file dialogs block the UI thread, so a process
 * that answers them is started just before the blocking call. Modal dialogs that the window opens
 * are driven from asyncExec runnables queued before the click that opens them.
 */
package ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import caldezo.CaldeZoConfig;
import caldezo.Signal;
import model.SignalNode;

public class CaldeZoShellTest {
	private Display display;
	private CaldeZoShell shell;
	private Tree peripheralTree;
	private Tree gpioTree;
	private Combo procCombo;

	@Before
	public void openWindow() {
		display = Display.getDefault();
		// A new window starts from an empty configuration, as at the program's start.
		CaldeZoConfig.getInstance().clearList();
		shell = new CaldeZoShell(display);
		shell.open();
		// Widgets are found in creation order: the first tree holds peripherals, the second GPIO,
		// and the first combo is the processor choice.
		List<Tree> trees = Gui.all(shell, Tree.class);
		peripheralTree = trees.get(0);
		gpioTree = trees.get(1);
		procCombo = Gui.all(shell, Combo.class).get(0);
	}

	@After
	public void closeWindow() {
		shell.dispose();
	}

	/**
	 * Each tree item carries a SignalNode as its data; these helpers read the signal and conflict
	 * flag behind an item, expanding its parent as Gui.item does.
	 */
	private Signal signal(Tree tree, String top, String child) {
		return ((SignalNode) Gui.item(tree, top, child).getData()).getSignal();
	}

	private boolean conflict(Tree tree, String top, String child) {
		return ((SignalNode) Gui.item(tree, top, child).getData()).isConflict();
	}

	@Test
	public void startShowsAllPartsWithNoneChosen() {
		assertEquals("Pin Multiplexing Code Generator", shell.getText());
		assertEquals("Peripherals", peripheralTree.getColumn(0).getText());
		assertEquals("GPIO", gpioTree.getColumn(0).getText());
		assertTrue((peripheralTree.getStyle() & SWT.CHECK) != 0);
		// None comes first and is the initial choice, which leaves the peripheral tree empty.
		assertArrayEquals(new String[] {"None", "ADSP-CM408F", "ADSP-CM403F", "ADuCM350", "ADuCM3025"}, procCombo.getItems());
		assertEquals("None", procCombo.getText());
		// Gui.button fails the test when a button is missing, so the loop checks that each of the
		// four exists.
		for (String text : new String[] {"Generate Code...", "Load Settings...", "Save Settings...", "Register Values..."}) {
			Gui.button(shell, text);
		}
		assertEquals("Conflict Details", Gui.all(shell, Group.class).get(0).getText());
		assertEquals(0, peripheralTree.getItemCount());
	}

	@Test
	public void choosingAProcessorFillsBothTreesAndNoneEmptiesThem() throws Exception {
		for (String proc : new String[] {"ADSP-CM408F", "ADSP-CM403F", "ADuCM350", "ADuCM3025"}) {
			Gui.choose(procCombo, proc);
			assertTrue(proc, peripheralTree.getItemCount() > 0);
			assertTrue(proc, gpioTree.getItemCount() > 0);
		}
		Gui.choose(procCombo, "ADSP-CM408F");
		assertEquals("SPI0 [Serial Peripheral Interface]", peripheralTree.getItem(0).getText());
		assertEquals("PORTA", gpioTree.getItem(0).getText());
		// Labels differ by kind: a signal with a GPIO pin shows its port and pin, one without
		// shows port, mux and bit.
		assertEquals("CLK0 (Port: B, GPIO pin: 5)", Gui.item(peripheralTree, "SINC0", "CLK0").getText());
		assertEquals("TRG0 (Port: B, Mux: 2, Bit: 12)", Gui.item(peripheralTree, "ADCC0", "TRG0").getText());

		Gui.choose(procCombo, "None");
		assertEquals(0, peripheralTree.getItemCount());
		assertEquals(0, gpioTree.getItemCount());

		// A processor with no data file is reported and the window goes on.
		procCombo.add("ADSP-XX000");
		Process answer = Gui.answerBox("Return");
		Gui.choose(procCombo, "ADSP-XX000");
		assertTrue(Gui.answered(answer));
		assertFalse(shell.isDisposed());
		Gui.choose(procCombo, "ADuCM350");
		assertEquals("SPI0 [Serial Peripheral Interface]", peripheralTree.getItem(0).getText());
	}

	@Test
	public void tickingSignalsTakesGpioAndMarksConflicts() {
		Gui.choose(procCombo, "ADSP-CM408F");
		// SPI0 SEL1 takes PA03 with mux 0, which causes both kinds of conflict checked below.
		TreeItem sel1 = Gui.item(peripheralTree, "SPI0", "SEL1");
		Gui.check(sel1, true);
		assertTrue(signal(peripheralTree, "SPI0", "SEL1").isSelected());
		// Pin conflict: the GPIO on the signal's port and pin is taken.
		assertFalse(signal(gpioTree, "PORTA", "PA03").isAvailable());
		assertTrue(conflict(gpioTree, "PORTA", "PA03"));
		assertTrue(signal(gpioTree, "PORTA", "PA02").isAvailable());
		// Mux conflict: same port and bit with another mux; it cannot be ticked.
		assertTrue(conflict(peripheralTree, "UART0", "TX"));
		assertFalse(conflict(peripheralTree, "UART0", "RX"));
		TreeItem tx = Gui.item(peripheralTree, "UART0", "TX");
		Gui.check(tx, true);
		// The tick is refused: the item is unchecked again and its signal stays unselected.
		assertFalse(tx.getChecked());
		assertFalse(signal(peripheralTree, "UART0", "TX").isSelected());

		// Ticking the peripheral row ticks the signals that are free; it is then grayed.
		TreeItem uart = Gui.item(peripheralTree, "UART0", null);
		Gui.check(uart, true);
		assertTrue(signal(peripheralTree, "UART0", "RX").isSelected());
		// Checked and grayed marks a peripheral with some signals ticked; TX stays unticked
		// because of its conflict.
		assertTrue(uart.getChecked() && uart.getGrayed());
		// Ticking it again unticks them all.
		Gui.check(uart, false);
		assertFalse(signal(peripheralTree, "UART0", "RX").isSelected());
		assertFalse(uart.getChecked());

		// SPI0 is partly ticked: its row toggles off, which frees the GPIO and the mux.
		TreeItem spi = Gui.item(peripheralTree, "SPI0", null);
		assertTrue(spi.getGrayed());
		// Unticking a grayed row clears each ticked signal under it, which frees PA03 and lifts
		// UART0 TX's mux conflict.
		Gui.check(spi, false);
		assertFalse(signal(peripheralTree, "SPI0", "SEL1").isSelected());
		assertTrue(signal(gpioTree, "PORTA", "PA03").isAvailable());
		assertFalse(conflict(peripheralTree, "UART0", "TX"));
	}

	@Test
	public void selectingASignalShowsItsConflictsInRed() {
		Gui.choose(procCombo, "ADSP-CM408F");
		Gui.check(Gui.item(peripheralTree, "SPI0", "SEL1"), true);
		// The first StyledText is the Conflict Details area; selecting a row replaces its text
		// with that signal's conflicts in red, and a signal with none empties it.
		StyledText details = Gui.all(shell, StyledText.class).get(0);

		Gui.select(Gui.item(peripheralTree, "UART0", "TX"));
		assertEquals("UART0 [Universal Asynchronous Receiver/Transmitter]-TX (mux: 1) has a mux group conflict"
				+ " with SPI0 [Serial Peripheral Interface]-SEL1 (mux: 0)\n", details.getText());
		assertEquals(display.getSystemColor(SWT.COLOR_RED), details.getStyleRangeAtOffset(0).foreground);

		Gui.select(Gui.item(gpioTree, "PORTA", "PA03"));
		assertEquals("PORTA-PA03 GPIO is unavailable due to SPI0 [Serial Peripheral Interface]-SEL1 selection\n",
				details.getText());

		Gui.select(Gui.item(peripheralTree, "UART0", "RX"));
		assertEquals("", details.getText());
	}

	/**
	 * Saves two ticks, reloads the processor to drop them, ticks another signal, then loads the
	 * file through the native file dialog.
	 */
	@Test
	public void loadSettingsTicksTheSavedSignalsAgain() throws Exception {
		Gui.choose(procCombo, "ADSP-CM408F");
		Gui.check(Gui.item(peripheralTree, "SPI0", "SEL1"), true);
		Gui.check(Gui.item(peripheralTree, "TM0", "TMR0"), true);
		File file = File.createTempFile("caldezo", ".xml");
		file.deleteOnExit();
		CaldeZoConfig config = CaldeZoConfig.getInstance();
		assertTrue(config.exportConfigData(file.getPath()));

		// Choosing None and then the processor again starts from no ticks.
		Gui.choose(procCombo, "None");
		Gui.choose(procCombo, "ADSP-CM408F");
		// A tick that the file does not hold is dropped by the load, and its GPIO freed.
		Gui.check(Gui.item(peripheralTree, "TM0", "TMR1"), true);
		assertFalse(signal(gpioTree, "PORTB", "PB02").isAvailable());
		// The file dialog is answered by typing the path, so its process is started before the
		// click that opens it.
		Process answer = Gui.answerFileDialog(file.getPath());
		Gui.click(Gui.button(shell, "Load Settings..."));
		assertTrue(Gui.answered(answer));

		// Conflicts and taken GPIO are rebuilt from the loaded ticks, just as when they are ticked
		// by hand.
		assertTrue(Gui.item(peripheralTree, "SPI0", "SEL1").getChecked());
		assertTrue(Gui.item(peripheralTree, "SPI0", null).getGrayed());
		assertTrue(Gui.item(peripheralTree, "TM0", "TMR0").getChecked());
		assertFalse(Gui.item(peripheralTree, "SPI0", "CLK").getChecked());
		assertTrue(conflict(peripheralTree, "UART0", "TX"));
		assertTrue(conflict(peripheralTree, "CAN0", "RX"));
		assertFalse(signal(gpioTree, "PORTA", "PA03").isAvailable());
		assertFalse(signal(gpioTree, "PORTB", "PB01").isAvailable());
		assertTrue(signal(gpioTree, "PORTA", "PA00").isAvailable());
		assertFalse(Gui.item(peripheralTree, "TM0", "TMR1").getChecked());
		assertTrue(signal(gpioTree, "PORTB", "PB02").isAvailable());
	}

	@Test
	public void registerValuesShowTheSelectionAndTickWhatTypedValuesStandFor() throws Exception {
		Gui.choose(procCombo, "ADSP-CM408F");
		Gui.check(Gui.item(peripheralTree, "SPI0", null), true);
		String[][] shown = new String[1][];
		boolean[] reported = new boolean[1];
		// The dialog is modal, so its fields are read and filled from this runnable, and the click
		// below returns once the dialog closes. With all of SPI0 ticked at mux 0, PORTA shows MUX
		// 0x0 and FER 0xF, one bit for each of pins 0 to 3.
		display.asyncExec(() -> {
			Shell dialog = shell.getShells()[0];
			List<Text> fields = Gui.all(dialog, Text.class);
			shown[0] = new String[] {dialog.getText(), fields.get(0).getText(), fields.get(1).getText(), fields.get(2).getText()};
			// PORTA: TX and RX of UART0 (mux 1 on pins 3 and 4), MOSI's pin 2 with mux 0 but no FER bit.
			fields.get(0).setText("0x140");
			// 0x140 is 1<<8 | 1<<6, mux 1 at bits 8 and 6; 0x18 is 1<<4 | 1<<3, FER bits for pins
			// 4 and 3.
			fields.get(1).setText("0x18");
			// PORTB: TMR0 (mux 1 on pin 1), given in decimal.
			fields.get(2).setText("zz");
			// The 2 is FER bit 1, for pin 1.
			fields.get(3).setText("2");
			// zz is not a number: OK shows a box and the dialog stays open with no register
			// changed, then field 2 becomes 4, mux 1 at bit 2 for TMR0.
			try {
				Process answer = Gui.answerBox("Return");
				Gui.click(Gui.button(dialog, "OK"));
				reported[0] = Gui.answered(answer) && !dialog.isDisposed();
			} catch (Exception e) {
				throw new AssertionError(e);
			}
			fields.get(2).setText("4");
			Gui.click(Gui.button(dialog, "OK"));
		});
		Gui.click(Gui.button(shell, "Register Values..."));

		assertArrayEquals(new String[] {"Register Values", "0x0", "0xF", "0x0"}, shown[0]);
		assertTrue(reported[0]);
		// The accepted values tick UART0 TX and RX and TMR0 and untick SPI0, leaving SEL1 in
		// conflict with UART0 TX.
		assertTrue(Gui.item(peripheralTree, "UART0", "TX").getChecked());
		assertTrue(Gui.item(peripheralTree, "UART0", "RX").getChecked());
		assertTrue(Gui.item(peripheralTree, "TM0", "TMR0").getChecked());
		assertFalse(Gui.item(peripheralTree, "TM0", "TMR1").getChecked());
		assertFalse(Gui.item(peripheralTree, "SPI0", "MOSI").getChecked());
		assertFalse(Gui.item(peripheralTree, "SPI0", "CLK").getChecked());
		assertTrue(conflict(peripheralTree, "SPI0", "SEL1"));
		assertFalse(signal(gpioTree, "PORTB", "PB01").isAvailable());

		// Cancel changes nothing.
		display.asyncExec(() -> {
			Shell dialog = shell.getShells()[0];
			Gui.all(dialog, Text.class).get(0).setText("0");
			Gui.click(Gui.button(dialog, "Cancel"));
		});
		Gui.click(Gui.button(shell, "Register Values..."));
		assertTrue(Gui.item(peripheralTree, "UART0", "TX").getChecked());
		// Register 0, the PORTA MUX field, still holds the 0x140 stored by the earlier OK.
		assertEquals(Integer.valueOf(0x140), CaldeZoConfig.getInstance().getRegisterList().get(0).getValue());
	}

	/**
	 * Disposes the test's window and runs main, which opens its own window; the runnable queued
	 * first acts on that window, and main returns once it is closed.
	 */
	@Test
	public void closingAfterAnUnsavedTickAsksAndNoKeepsTheWindow() throws Exception {
		shell.dispose();
		boolean[] keptOpen = new boolean[2];
		display.asyncExec(() -> {
			shell = (CaldeZoShell) display.getShells()[0];
			Tree tree = Gui.all(shell, Tree.class).get(0);
			Gui.choose(Gui.all(shell, Combo.class).get(0), "ADSP-CM408F");
			Gui.check(Gui.item(tree, "CAN0", "TX"), true);
			try {
				// A save that is cancelled leaves the tick unsaved.
				Process answer = Gui.answerBox("Escape");
				Gui.click(Gui.button(shell, "Save Settings..."));
				Gui.answered(answer);
				// Return on the close prompt keeps the window open, while Tab then Return gives
				// the other answer, after which the window is disposed.
				answer = Gui.answerBox("Return");
				shell.close();
				keptOpen[0] = Gui.answered(answer) && !shell.isDisposed();
				answer = Gui.answerBox("Tab Return");
				shell.close();
				keptOpen[1] = !Gui.answered(answer) || !shell.isDisposed();
			} catch (Exception e) {
				throw new AssertionError(e);
			}
		});
		CaldeZoShell.main(new String[0]);
		assertTrue(keptOpen[0]);
		assertFalse(keptOpen[1]);
	}
}
