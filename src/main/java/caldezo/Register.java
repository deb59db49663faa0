package caldezo;

import java.util.Map;
import java.util.TreeMap;
import java.util.Vector;

/**
 * provides the CaldeZo configuration elements to represent the register data.
 *
 */
public class Register {
  private String name;
  private String type;
  private String port;
  private String invert;
  private Integer value;
  private Vector<Control> controlList;

  /**
   * constructor for creating a register model element.
   *
   * @param registerName: the name of the register model element.
   * @param registerType: the type of the register model element.
   * @param registerPort: the port of the register model element.
   * @param registerInvert: defines if the register value is used as inverted.
   */
  public Register (String registerName, String registerType, String registerPort, String registerInvert) {
    this.name = registerName;
    this.type = registerType;
    this.port = registerPort;
    this.invert = registerInvert;
    // A new register reads as 0 until setValue is called.
    this.value = 0;
    this.controlList = new Vector<>();
  }

  /**
   * adds a controlled control register parameter to the register control list.
   *
   * @param control - control register parameters to be appended to the list.
   */
  public final void addControl (Control control) {
    this.controlList.add(control);
  }

  /**
   * clears the register control list.
   */
  public final void clearControls () {
    this.controlList.clear();
  }

  /**
   * get the control register parameters list.
   *
   * @return returns the register contol parameters list.
   */
  public final Vector< Control > getControlList () {
    return controlList;
  }

  /**
   * get the name of the register.
   *
   * @return returns the register name.
   */
  public final String getName () {
    return name;
  }

  /**
   * get the control type of the register.
   *
   * @return returns the control type of the register.
   */
  public final String getType () {
    return type;
  }

  /**
   * get the port type of this register.
   *
   * @return returns the port definition of the register.
   */
  public final String getPort () {
    return port;
  }

  /**
   * get the inverted state of the register.
   *
   * @return returns the inverted state of the register.
   */
  public final boolean isInverted () {
    // Any non-empty invert text counts as inverted, whatever it says; null throws.
    return !invert.isEmpty();
  }

  /**
   * changes the value of the register.
   *
   * @param value - new register value.
   */
  public void setValue (Integer value) {
    this.value = value;
  }

  /**
   * get the current value of the register.
   *
   * @return returns the value of the register.
   */
  public Integer getValue () {
    return value;
  }

  /**
   * checks the port type of the fer and mux registers are equivalent and the register types fit to the order.
   *
   * @param muxRegister - register with mux information
   * @param ferRegister - register with fer information
   * @param caldezoConfig - reference to the CaldeZoConfig for list of peripherals and signals
   * @return returns the signal list representation of the register information provided.
   */
  public static Vector< Peripheral > convertRegisterToSignalList (Register muxRegister, Register ferRegister, CaldeZoConfig caldezoConfig) {
    // Only a mux/fer pair on the same port, passed in that argument order, is converted; any other
    // pair returns null.
    if ((muxRegister.getPort().contentEquals(ferRegister.getPort())) && (muxRegister.getType().contentEquals("mux")) && (ferRegister.getType().contentEquals("fer"))) {
      Vector< Peripheral > muxPeripherals = new Vector<>();
      Vector< Signal > muxSignals = new Vector<>();
      int muxValue = muxRegister.getValue();

      for (Control control : muxRegister.getControlList()) {
        int mask = 0;
        int start = Integer.parseInt(control.getStartBit());
        int end = Integer.parseInt(control.getEndBit());

        // Builds an inclusive mask. Bits 4..6 give 0x70, so a register value of 0x50 yields mux
        // (0x50 & 0x70) >> 4 = 5.
        for (int i = start; i <= end; ++i) {
          mask |= (1 << i);
        }

        int mux = ((muxValue & mask) >> start);

        start = Integer.parseInt(control.getStartPin());
        end = Integer.parseInt(control.getEndPin());

        for (int i = start; i <= end; ++i) {
          for (Peripheral peripheral : caldezoConfig.getPeripheralList()) {
            // Cleared per peripheral, so each copied peripheral holds only its own matches for the
            // current pin.
            muxSignals.clear();

            Vector< Signal > signals = peripheral.getSignalList();

            for (Signal signal : signals) {
              // Pin and mux are matched as decimal text from Integer.toString, so stored text like
              // "03" never matches pin 3.
              if (signal.getPort().contentEquals(muxRegister.getPort()) && signal.getPin().contentEquals(Integer.toString(i)) && (signal.getMux().contentEquals(Integer.toString(mux)))) {
                muxSignals.add(signal);
              }
            }

            if (muxSignals.size() > 0) {
              // A fresh copy is made per matching pin, so one peripheral can appear several times
              // in the result, and selection changes made later never reach the config's own
              // signals.
              Peripheral p = new Peripheral(peripheral.getName(), peripheral.getDescription());

              for (Signal s : muxSignals) {
                // Copies start available and unselected, so only the fer pass below sets
                // selection.
                Signal muxSignal = new Signal(s.getName(), s.getPort(), s.getPin(), s.getMux(), s.getBit());
                p.addSignal(muxSignal);
              }
              muxPeripherals.add(p);
            }
          }
        }
      }

      int ferValue = ferRegister.getValue();

      for (Control control : ferRegister.getControlList()) {
        int mask = 0;
        int start = Integer.parseInt(control.getStartBit());
        int end = Integer.parseInt(control.getEndBit());

        for (int i = start; i <= end; ++i) {
          mask |= (1 << i);
        }

        int fer = ((ferValue & mask) >> start);

        start = Integer.parseInt(control.getStartPin());
        end = Integer.parseInt(control.getEndPin());

        for (int i = start; i <= end; ++i) {
          for (Peripheral peripheral : muxPeripherals) {
            Vector< Signal > signals = peripheral.getSignalList();

            for (Signal signal : signals) {
              // A signal is selected only when the fer field's bit for its pin is set.
              if (signal.getPort().contentEquals(ferRegister.getPort()) && signal.getPin().contentEquals(Integer.toString(i)) && ((fer >> (i - start)) & 1) == 1) {
                signal.setSelected(true);
              }
            }
          }
        }
      }
      return muxPeripherals;
    }
    return null;
  }

  /**
   * sets the from the signal list information the value of the register list elements.
   *
   * @param peripheralList - list of selected signals
   * @param caldezoConfig - reference to the CaldeZoConfig to access the register list
   */
  public static void convertSignalListToRegisterValue (Vector< Peripheral > peripheralList, CaldeZoConfig caldezoConfig) {
    Vector< Register > registers = caldezoConfig.getRegisterList();
    Map< String, Integer > muxValueMap = new TreeMap<>();
    Map< String, Integer > ferValueMap = new TreeMap<>();

    for (Peripheral peripheral : peripheralList) {
      Vector< Signal > signalList = peripheral.getSignalList();

      for (Signal signal : signalList) {
        Integer value = 0;

        if (signal.isSelected()) {
          String key = signal.getPort();

          try {
            // Signals whose mux or bit is not a number, including gpio signals with an empty mux,
            // are skipped entirely and add to neither map. Mux "2" at bit "4" adds 2 << 4 = 0x20.
            value = Integer.parseInt(signal.getMux()) << Integer.parseInt(signal.getBit());
          } catch (NumberFormatException e) {
            continue;
          }

          Integer muxValue = muxValueMap.get(key);

          if (muxValue == null) {
            muxValue = value;
          } else {
            muxValue |= value;
          }
          muxValueMap.put(key, muxValue);

          try {
            // A non-numeric pin skips only the fer contribution; the mux bits already added stay.
            // Pin "3" adds 1 << 3 = 0x08.
            value = 1 << Integer.parseInt(signal.getPin());
          } catch (NumberFormatException e) {
            continue;
          }

          Integer ferValue = ferValueMap.get(key);

          if (ferValue == null) {
            ferValue = value;
          } else {
            ferValue |= value;
          }
          ferValueMap.put(key, ferValue);
        }
      }
    }

    // Registers are written per port. Each mux register and every fer register on the same port
    // are reset to 0 and then set from the maps, so ports with no selected signal end at 0. A mux
    // register with no fer partner keeps its old value.
    for (Register reg : registers) {
      String type = reg.getType();

      if (type.contentEquals("mux")) {
        String port = reg.getPort();

        for (Register reg2 : registers) {
          String type2 = reg2.getType();

          String port2 = reg2.getPort();

          if (type2.contentEquals("fer") && port.contentEquals(port2)) {
            reg.setValue(0);
            reg2.setValue(0);

            Integer muxValue = muxValueMap.get(port);

            if (muxValue != null) {
              reg.setValue(muxValue);
            }

            Integer ferValue = ferValueMap.get(port);

            if (ferValue != null) {
              reg2.setValue(ferValue);
            }
          }
        }
      }
    }
  }
}
