/*
 * Tests the configuration singleton against the ADSP-CM408F data: source generation through its
 * template, XML export and import, the processor list, listener notification and clearing. Before
 * each test the processor's data is loaded again, and each test then ticks signals and takes GPIO
 * by hand, writing its output to temporary files that it reads back. Imports that fail raise a
 * native message box that blocks the UI thread, so each such call is paired with Gui.answerBox,
 * started before it, and Gui.answered, which waits for that process to report the box closed.
 */
package caldezo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Vector;

import org.junit.Before;
import org.junit.Test;

import ui.Gui;

public class CaldeZoConfigTest {
	/**
	 * Every test reads and changes this same shared instance, which loadProcessor reloads before
	 * each test.
	 */
	private CaldeZoConfig config = CaldeZoConfig.getInstance();

	@Before
	public void loadProcessor() {
		// An empty path with a processor name loads that processor's data; the assertion fails the
		// test if it cannot be loaded.
		assertTrue(config.importConfigData("", "ADSP-CM408F"));
	}

	/**
	 * Looks a signal up by peripheral and signal name in either the peripheral list or the GPIO
	 * list, where ports such as PORTA stand in the place of peripherals; a missing pair fails the
	 * test with the pair in its message.
	 */
	private Signal signal(Vector<Peripheral> list, String peripheral, String signal) {
		for (Peripheral p : list) {
			for (Signal s : p.getSignalList()) {
				if (p.getName().equals(peripheral) && s.getName().equals(signal)) {
					return s;
				}
			}
		}
		throw new AssertionError(peripheral + "-" + signal);
	}

	/**
	 * Ticks the signals and takes their GPIO, as the window's conflict check does.
	 */
	private void tick(String... peripheralSignalGpio) {
		// Arguments come in threes, peripheral, signal and GPIO pin name, so their count must be a
		// multiple of three.
		for (int i = 0; i < peripheralSignalGpio.length; i += 3) {
			signal(config.getPeripheralList(), peripheralSignalGpio[i], peripheralSignalGpio[i + 1]).setSelected(true);
			String gpio = peripheralSignalGpio[i + 2];
			// A null pin is given for a signal with no GPIO, such as ADCC0 TRG0, so no pin is
			// marked taken.
			if (gpio != null) {
				// The port comes from the pin name's second letter: PB05 gives 'B', so the pin is
				// looked up under PORTB.
				signal(config.getGpioList(), "PORT" + gpio.charAt(1), gpio).setAvailable(false);
			}
		}
	}

	/**
	 * The file is removed when the JVM exits.
	 */
	private File tempFile(String suffix) throws Exception {
		File file = File.createTempFile("caldezo", suffix);
		file.deleteOnExit();
		return file;
	}

	/**
	 * Ticks four signals that cover each define case, then checks the header lists, the MUX and
	 * FER defines of each signal and the register assignments that OR them per port.
	 */
	@Test
	public void generateSourceWritesTheSelectionThroughTheTemplate() throws Exception {
		// A hard-wired signal (mux x) has no mux define, a signal with no pin (pin x) no FER define.
		tick("SPI0", "CLK", "PA00", "UART0", "RX", "PA04", "SINC0", "CLK0", "PB05", "ADCC0", "TRG0", null);
		File file = tempFile(".c");
		assertTrue(config.generateSource(file.getPath(), "ADSP-CM408F"));
		String source = new String(Files.readAllBytes(file.toPath()));

		assertTrue(source, source.contains(" *   SPI0 (CLK)\n *   UART0 (RX)\n *   SINC0 (CLK0)\n *   ADCC0 (TRG0)\n"));
		assertTrue(source, source.contains(" *   PA00, PA04, PB05\n"));
		// MUX defines shift the signal's mux by its bit, so ADCC0 TRG0 with mux 2 at bit 12 gives
		// 2<<12; FER defines shift 1 by the pin, so UART0 RX on PA04 gives 1<<4.
		assertTrue(source, source.contains("#define SPI0_CLK_PORTA_MUX  ((uint16_t) ((uint16_t) 0<<0))\n"));
		assertTrue(source, source.contains("#define UART0_RX_PORTA_FER  ((uint16_t) ((uint16_t) 1<<4))\n"));
		assertTrue(source, source.contains("#define ADCC0_TRG0_PORTB_MUX  ((uint16_t) ((uint16_t) 2<<12))\n"));
		assertTrue(source, source.contains("#define SINC0_CLK0_PORTB_FER  ((uint16_t) ((uint16_t) 1<<5))\n"));
		assertFalse(source, source.contains("SINC0_CLK0_PORTB_MUX") || source.contains("ADCC0_TRG0_PORTB_FER"));
		// Each port's register is assigned the OR of the define names of the signals ticked on
		// that port, here in the order they were ticked.
		assertTrue(source, source.contains("    *pREG_PORTA_MUX = SPI0_CLK_PORTA_MUX | UART0_RX_PORTA_MUX;\n"));
		assertTrue(source, source.contains("    *pREG_PORTA_FER = SPI0_CLK_PORTA_FER | UART0_RX_PORTA_FER;\n"));
		assertTrue(source, source.contains("    *pREG_PORTB_MUX = ADCC0_TRG0_PORTB_MUX;\n"));
		assertTrue(source, source.contains("    *pREG_PORTB_FER = SINC0_CLK0_PORTB_FER;\n"));

		// A cancelled save dialog gives no path.
		assertFalse(config.generateSource(null, "ADSP-CM408F"));
	}

	/**
	 * Exports two ticked signals and checks the root tag naming the processor, a peripheral
	 * element holding the ticked signal and a gpio element per port holding the taken pin, while
	 * the unticked UART0 and the free PA00 are left out.
	 */
	@Test
	public void exportWritesTheTickedSignalsAndTakenGpio() throws Exception {
		tick("SPI0", "MOSI", "PA02", "TM0", "TMR0", "PB01");
		File file = tempFile(".xml");
		assertTrue(config.exportConfigData(file.getPath()));
		String xml = new String(Files.readAllBytes(file.toPath()));

		assertTrue(xml, xml.startsWith("<caldezo-xml-export version=\"1.0\" processor=\"ADSP-CM408F\" vm=\"\">\n"));
		// MOSI on pin 2 is written with bit 4 as a signal but bit 2 as the GPIO PA02, so the two
		// lists keep their own bit values for the same pin.
		assertTrue(xml, xml.contains("  <peripheral name=\"SPI0\" description=\"Serial Peripheral Interface\">\n"
				+ "    <signal name=\"MOSI\" port=\"A\" pin=\"2\" bit=\"4\" mux=\"0\"></signal>\n  </peripheral>\n"));
		assertTrue(xml, xml.contains("<signal name=\"TMR0\" port=\"B\" pin=\"1\" bit=\"2\" mux=\"1\">"));
		assertTrue(xml, xml.contains("  <gpio name=\"PORTA\">\n    <signal name=\"PA02\" port=\"A\" pin=\"2\" bit=\"2\"></signal>\n  </gpio>\n"));
		assertFalse(xml, xml.contains("UART0") || xml.contains("PA00"));
	}

	/**
	 * Round-trips an export through an import, then checks the three kinds of file an import
	 * refuses.
	 */
	@Test
	public void importReadsSettingsOfTheSameProcessorOnly() throws Exception {
		tick("UART0", "TX", "PA03");
		File file = tempFile(".xml");
		assertTrue(config.exportConfigData(file.getPath()));

		assertTrue(config.importConfigData(file.getPath(), "ADSP-CM408F"));
		Vector<Peripheral> peripherals = new Vector<Peripheral>();
		// The import lists fill the vectors passed in.
		config.getImportPeripheralList(peripherals);
		// The export holds the ticked UART0, so it is the first peripheral read back.
		assertEquals("UART0", peripherals.get(0).getName());
		assertTrue(signal(peripherals, "UART0", "TX").isSelected());
		Vector<Peripheral> gpio = new Vector<Peripheral>();
		config.getImportGpioList(gpio);
		assertFalse(signal(gpio, "PORTA", "PA03").isAvailable());

		// Another processor's settings, or a file that is gone, are reported.
		Process answer = Gui.answerBox("Return");
		// Each refused import shows a box before returning false, so the process that presses
		// Return is started before the call.
		assertFalse(config.importConfigData(file.getPath(), "ADuCM350"));
		assertTrue(Gui.answered(answer));
		answer = Gui.answerBox("Return");
		assertFalse(config.importConfigData(file.getPath() + ".gone", "ADSP-CM408F"));
		assertTrue(Gui.answered(answer));
		// So is a well-formed file that is not such an export.
		Files.write(file.toPath(), "<caldezo-xml name=\"ADSP-CM408F\"/>".getBytes());
		answer = Gui.answerBox("Return");
		assertFalse(config.importConfigData(file.getPath(), "ADSP-CM408F"));
		assertTrue(Gui.answered(answer));
		// A cancelled open dialog gives no path and no box.
		assertFalse(config.importConfigData(null, "ADSP-CM408F"));
	}

	/**
	 * The names are compared sorted; isProcSupported accepts the listed names and rejects an
	 * unlisted one and the empty name.
	 */
	@Test
	public void processorListNamesTheDataFiles() {
		String[] procs = config.getProcessorList().toArray(new String[0]);
		java.util.Arrays.sort(procs);
		assertArrayEquals(new String[] {"ADSP-CM403F", "ADSP-CM408F", "ADuCM3025", "ADuCM350"}, procs);
		assertTrue(config.isProcSupported("ADSP-CM403F"));
		assertFalse(config.isProcSupported("ADSP-BF707"));
		assertFalse(config.isProcSupported(""));
	}

	/**
	 * The load and the import each count as a modification and the export as a save, so the counts
	 * reach {2, 1}.
	 */
	@Test
	public void listenersHearLoadImportAndExportWhileInteractive() throws Exception {
		int[] heard = new int[2];
		ICaldeZoConfigListener listener = new ICaldeZoConfigListener() {
			@Override
			public void modified() {
				heard[0]++;
			}

			@Override
			public void saved() {
				heard[1]++;
			}
		};
		File file = tempFile(".xml");
		config.addListener(listener);
		try {
			config.load();
			assertTrue(config.exportConfigData(file.getPath()));
			assertTrue(config.importConfigData(file.getPath()));
			assertArrayEquals(new int[] {2, 1}, heard);

			// With interactive mode off, neither load nor export notifies, so the counts stay at
			// {2, 1}.
			config.setInteractive(false);
			config.load();
			config.exportConfigData(file.getPath());
			config.setInteractive(true);
			assertArrayEquals(new int[] {2, 1}, heard);

			// A removed listener hears nothing, even in interactive mode.
			config.removeListener(listener);
			config.load();
			config.exportConfigData(file.getPath());
			assertArrayEquals(new int[] {2, 1}, heard);
		} finally {
			// Restores interactive mode and removes the listener even when an assertion fails,
			// since the shared singleton would otherwise carry them into later tests.
			config.setInteractive(true);
			config.removeListener(listener);
		}
	}

	@Test
	public void clearDropsTicksAndFreesGpio() {
		// Two ticks on different ports give two selected peripherals; clear must untick both and
		// free each taken GPIO.
		tick("SPI0", "CLK", "PA00", "CAN0", "TX", "PB00");
		assertEquals(2, config.getSelectedPeripherals().size());
		config.clear();
		assertTrue(config.getSelectedPeripherals().isEmpty());
		assertTrue(config.getUnAvailableGpio().isEmpty());
	}
}
