/*
 * Restricts a string property to a fixed array of values, exposing them as ordered options and
 * reporting whether choices outside them are allowed.
 */
package com.telsaria.studio.ui.sd.layout.model.baseprop;

import com.telsaria.studio.common.model.Screen;
import com.vaadin.ui.Component;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.annotation.Nullable;

/**
 * Allows choosing values from an enumerated list
 */
public class SelectComponentProperty extends StringComponentProperty {

  private Object[] values;

  /**
   * Both flags stay true unless the longer constructor sets them.
   */
  private boolean nullSelectionAllowed = true;

  private boolean strict = true;

  public SelectComponentProperty(String property, @Nullable Object defaultValue, Object[] values,
                                 Class<?>... validBaseClasses) {
    super(property, defaultValue, validBaseClasses);
    this.values = values;
  }

  public SelectComponentProperty(String property, @Nullable Object defaultValue, Object[] values,
                                 boolean nullSelectionAllowed, boolean strict, Class<?>... validBaseClasses) {
    this(property, defaultValue, values, validBaseClasses);
    this.nullSelectionAllowed = nullSelectionAllowed;
    this.strict = strict;
  }

  @Override
  public OptionsType getOptionsType() {
    return strict ? OptionsType.STRICT : OptionsType.NON_STRICT;
  }

  @Override
  public Map<Object, String> getOptions(Component component, Screen screen) {
    // LinkedHashMap keeps the optional empty entry first and the values in array order; equal
    // values collapse into one entry.
    Map<Object, String> options = new LinkedHashMap<>();
    if (nullSelectionAllowed) {
      options.put("", "");
    }
    for (Object value : values) {
      // Each option is keyed by the value object itself and labelled with its toString; an empty
      // values array leaves at most the empty entry.
      String key = value.toString();
      options.put(value, key);
    }
    return options;
  }
}
