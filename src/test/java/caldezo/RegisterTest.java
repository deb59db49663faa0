/*
 * Tests conversion in both directions between ticked signals and the port MUX and FER register
 * values of the ADSP-CM408F, on the shared configuration reloaded before each test. Registers are
 * found by name and signals are ticked directly, without taking any GPIO.
 */
package caldezo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

public class RegisterTest {
	private CaldeZoConfig config = CaldeZoConfig.getInstance();

	@Before
	public void loadProcessor() {
		assertTrue(config.importConfigData("", "ADSP-CM408F"));
	}

	private Register register(String name) {
		for (Register register : config.getRegisterList()) {
			if (register.getName().equals(name)) {
				return register;
			}
		}
		throw new AssertionError(name);
	}

	private void select(String peripheral, String signal) {
		for (Peripheral p : config.getPeripheralList()) {
			for (Signal s : p.getSignalList()) {
				if (p.getName().equals(peripheral) && s.getName().equals(signal)) {
					s.setSelected(true);
				}
			}
		}
	}

	@Test
	public void signalValuesSkipWhatIsNotANumberAndResetPortsWithoutSignals() {
		// Nonzero starting values show that a port with no ticked signal is reset to 0 rather than
		// kept.
		register("pREG_PORTA_MUX").setValue(0x55);
		register("pREG_PORTA_FER").setValue(0x3);
		// No pin: mux bits only. Hard-wired (mux x): nothing at all.
		select("ADCC0", "TRG0");
		select("SINC0", "CLK0");
		Register.convertSignalListToRegisterValue(config.getSelectedPeripherals(), config);

		assertEquals(Integer.valueOf(0), register("pREG_PORTA_MUX").getValue());
		assertEquals(Integer.valueOf(0), register("pREG_PORTA_FER").getValue());
		// ADCC0 TRG0 has mux 2 at bit 12 and no pin, so it sets only PORTB MUX, to 2<<12 = 8192,
		// while SINC0 CLK0 adds nothing.
		assertEquals(Integer.valueOf(2 << 12), register("pREG_PORTB_MUX").getValue());
		assertEquals(Integer.valueOf(0), register("pREG_PORTB_FER").getValue());
	}

	@Test
	public void onlyAMuxAndFerPairOfOnePortConverts() {
		Register muxA = register("pREG_PORTA_MUX");
		Register ferA = register("pREG_PORTA_FER");
		// Registers passed in the wrong order, or from two different ports, give null.
		assertNull(Register.convertRegisterToSignalList(ferA, muxA, config));
		assertNull(Register.convertRegisterToSignalList(muxA, register("pREG_PORTB_FER"), config));
	}

	@Test
	public void aFerFieldOverSeveralPinsSelectsEachPinWhoseBitIsSet() {
		Register mux = register("pREG_PORTA_MUX");
		mux.setValue(0);
		// A FER register with a single control is built by hand; 0x6 sets bits 1 and 2, so with
		// MUX 0 the signals on pins 1 and 2, MISO and MOSI, are ticked.
		Register fer = new Register("pREG_PORTA_FER", "fer", "A", "");
		fer.addControl(new Control("0", "7", "0", "7"));
		fer.setValue(0x6);
		List<String> selected = new ArrayList<String>();
		for (Peripheral p : Register.convertRegisterToSignalList(mux, fer, config)) {
			for (Signal s : p.getSignalList()) {
				if (s.isSelected()) {
					selected.add(s.getName());
				}
			}
		}
		assertEquals(Arrays.asList("MISO", "MOSI"), selected);
	}
}
