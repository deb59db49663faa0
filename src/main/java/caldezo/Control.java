package caldezo;

/**
 * provides the data elements of a register control parameter
 *
 */
public class Control {
  private String startbit;
  private String endbit;
  private String startpin;
  private String endpin;

  /**
   * Values are kept as text. Register parses them with Integer.parseInt, so non-numeric text
   * throws there. Both the bit range and the pin range are inclusive.
   */
  public Control (String startbit, String endbit, String startpin, String endpin) {
    this.startbit = startbit;
    this.endbit = endbit;
    this.startpin = startpin;
    this.endpin = endpin;
  }

  /**
   * get the first control bit (lsb)
   *
   * @return returns the first bit
   */
  public String getStartBit() {
    return startbit;
  }

  /**
   * get the last control bit (msb)
   *
   * @return returns the last bit
   */
  public String getEndBit() {
    return endbit;
  }

  /**
   * get the first controlled I/O.
   *
   * @return returns the first I/O
   */
  public String getStartPin() {
    return startpin;
  }

  /**
   * get the last controlled I/O.
   *
   * @return returns the last I/O
   */
  public String getEndPin() {
    return endpin;
  }
}
