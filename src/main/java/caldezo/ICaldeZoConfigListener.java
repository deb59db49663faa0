package caldezo;

/**
 * provides an interface definition for receiving modification and save
 * state messages
 *
 */
public interface ICaldeZoConfigListener {

  /**
   * interface method to report that the Caldezo configuration data has been changed.
   *
   */
  void modified ();

  /**
   * interface method to report that the Caldezo configuration data has been saved.
   *
   */
  void saved ();
}
