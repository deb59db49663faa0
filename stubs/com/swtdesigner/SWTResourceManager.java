package com.swtdesigner;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Display;

/**
 * Stand-in for the GUI designer's resource manager, which no package registry serves. It holds
 * only the member the project calls: one cached color per RGB value on the current display.
 */
public class SWTResourceManager {
  private static Map< RGB, Color > colorMap = new HashMap<>();

  /**
   * get the color for the given RGB value, creating it on first use.
   *
   * @param r - red component
   * @param g - green component
   * @param b - blue component
   * @return returns the cached color
   */
  public static Color getColor (int r, int g, int b) {
    return colorMap.computeIfAbsent(new RGB(r, g, b), rgb -> new Color(Display.getCurrent(), rgb));
  }
}
