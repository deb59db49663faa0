package caldezo;

/**
 * Signal is a data storage and retrieval for the signal data object
 *
 */
public class Signal {
  private String name;
  private String port;
  private String pin;
  private String mux;
  private String bit;
  private boolean gpio;
  private boolean available;
  private boolean selected;

  /**
   * Port, pin, mux and bit are kept as text. Register compares pin and mux against decimal strings
   * and parses mux, bit and pin as integers.
   */
  public Signal (String name, String port, String pin, String mux, String bit) {
    this.name = name;
    this.port = port;
    this.pin = pin;
    this.mux = mux;
    this.bit = bit;
    // An empty mux marks the signal as gpio; a null mux throws.
    this.gpio = mux.length() == 0;
    // New signals start available and unselected.
    this.available = true;
    this.selected = false;
  }

  /**
   * get the name of the signal.
   *
   * @return returns the signal name
   */
  public String getName () {
    return name;
  }

  /**
   * get the port of the signal.
   *
   * @return returns the port of the signal
   */
  public String getPort () {
    return port;
  }

  /**
   * get the pin of the signal.
   *
   * @return returns the pin of the signal
   */
  public String getPin () {
    return pin;
  }

  /**
   * get the mux stage of the signal.
   *
   * @return returns the mux stage of the signal
   */
  public String getMux () {
    return mux;
  }

  /**
   * get the register bit of the signal.
   *
   * @return returns the register bit of the signal
   */
  public String getBit () {
    return bit;
  }

  /**
   * get the register bit value.
   *
   * @return returns the register bit value
   */
  public int getBitValue () {
    int value = 0;

    try {
      value = Integer.parseInt(bit);
    } catch (NumberFormatException e) {
      // Non-numeric bit text reads as 0, so it cannot be told apart from bit "0".
      value = 0;
    }
    return value;
  }

  /**
   * get the gpio status of the signal.
   *
   * @return returns if the signal is a gpio signal
   */
  public boolean isGpio () {
    return gpio;
  }

  /**
   * marks the signal as available.
   *
   * @param available - signal availability state
   */
  public void setAvailable (boolean available) {
    this.available = available;
  }

  /**
   * get the status of signal availability.
   *
   * @return returns if the signal is available
   */
  public boolean isAvailable () {
    return available;
  }

  /**
   * marks the signal as selected.
   *
   * @param selected - signal selection state
   */
  public void setSelected (boolean selected) {
    this.selected = selected;
  }

  /**
   * get the status of signal selection.
   *
   * @return returns if the signal is selected
   */
  public boolean isSelected () {
    return selected;
  }
}
