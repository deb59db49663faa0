package caldezo;

import java.util.Vector;

/**
 * Peripheral is the data storage and retrieval for a peripheral object
 *
 */
public class Peripheral {
  private String name;
  private String description;
  private Vector< Signal > signalList;

  /**
   * Constructor taking name and description for the peripheral to create.
   *
   * @param name: peripheral name
   * @param description: peripheral description
   */
  public Peripheral (String name, String description) {
    this.name = name;
    this.description = description;
    // Starts empty. Signals are appended in call order and duplicates are kept.
    this.signalList = new Vector<>();
  }

  /**
   * adds a signal to the peripheral signal list.
   *
   * @param signal - Signal to be appended to the list.
   */
  public final void addSignal (Signal signal) {
    this.signalList.add(signal);
  }

  /**
   * clears the peripheral signal list.
   */
  public final void clearSignals () {
    this.signalList.clear();
  }

  /**
   * get the signal list for this peripheral.
   *
   * @return the signal list.
   */
  public final Vector< Signal > getSignalList () {
    // Returns the live list, not a copy, so changes made by callers, such as selection flags on
    // its signals, show up here.
    return signalList;
  }

  /**
   * get the name of the peripheral.
   *
   * @return returns the peripheral name.
   */
  public final String getName () {
    return name;
  }

  /**
   * get the description for the peripheral.
   *
   * @return returns the peripheral description
   */
  public final String getDescription () {
    return description;
  }

  /**
   * get the tree node name for the peripheral.
   *
   * @return returns the peripheral name, followed by the description in brackets if one is available
   */
  public final String getNodeName () {
    String nodeName = name;

    // description must be non-null. For name "SPI0" and description "Serial" the node name is
    // "SPI0 [Serial]"; an empty description gives just "SPI0".
    if (!description.isEmpty()) {
      nodeName += " [" + description + "]";
    }
    return nodeName;
  }
}
