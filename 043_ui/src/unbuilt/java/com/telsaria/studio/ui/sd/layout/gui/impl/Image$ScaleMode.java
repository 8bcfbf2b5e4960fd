package com.telsaria.studio.ui.sd.layout.gui.impl;

import org.apache.commons.lang3.StringUtils;

public enum Image$ScaleMode {
  NONE, FILL, CONTAIN, COVER, SCALE_DOWN;

  /**
   * Exact, case-sensitive match on the constant name. Null or unknown input gives NONE.
   */
  public static Image$ScaleMode parse(String s) {
    for (Image$ScaleMode mode : values()) {
      if (StringUtils.equals(s, mode.name())) {
        return mode;
      }
    }
    return Image$ScaleMode.NONE;
  }
}
