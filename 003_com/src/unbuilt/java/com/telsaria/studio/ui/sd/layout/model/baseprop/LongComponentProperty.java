/*
 * Maps a long component property between XML attribute text and a component's long getter and
 * setter.
 */
package com.telsaria.studio.ui.sd.layout.model.baseprop;

import com.vaadin.ui.Component;

import org.w3c.dom.Element;

public class LongComponentProperty extends ComponentProperty {

  public LongComponentProperty(String property, Object defaultValue, Class... validBaseClasses) {
    super(property, Type.LONG, defaultValue, validBaseClasses);
  }

  @Override
  public Object getValue(Component component) {
    Object o = super.invokeGetter(this, component);
    // The fallback 0 is boxed as an Integer, not a Long.
    return (o instanceof Long) ? o : 0;
  }

  @Override
  public Long fromXml(Element element) {
    String value = super.fromXml(element);
    // An absent attribute stays null; values beyond int range, such as "3000000000", still parse.
    return value == null ? null : Long.parseLong(value);
  }

  @Override
  public void setValue(Component component, Object value) {
    try {
      boolean readOnly = component.isReadOnly();
      if (readOnly) component.setReadOnly(false);
      try {
        // The setter must take a primitive long; value is parsed from its toString, so it must be
        // non-null.
        component.getClass().getMethod(this.getSetterName(), long.class)
                .invoke(component, Long.parseLong(value.toString()));
      } finally {
        if (readOnly) component.setReadOnly(true);
      }
    } catch (Throwable e) {
      throw rethrow(e);
    }
  }

  // Rethrows any throwable, checked or not, without wrapping it
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
    throw (T) thrown;
  }
}
