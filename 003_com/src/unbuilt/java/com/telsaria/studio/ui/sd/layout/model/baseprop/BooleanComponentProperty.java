/*
 * Maps a boolean component property between XML attributes and a component's "is" getter and
 * boolean setter, called by reflection, and keeps the component's read-only state intact.
 */
package com.telsaria.studio.ui.sd.layout.model.baseprop;

import com.google.common.base.Strings;
import com.vaadin.ui.Component;

import org.w3c.dom.Element;

public class BooleanComponentProperty extends ComponentProperty {

  public BooleanComponentProperty(String property, Object defaultValue) {
    super(property, Type.BOOLEAN, defaultValue);
  }

  public BooleanComponentProperty(String property, Object defaultValue, Class<?>... validBaseClasses) {
    super(property, Type.BOOLEAN, defaultValue, validBaseClasses);
  }

  @Override
  public Boolean fromXml(Element element) {
    String value = element.getAttribute(getProperty());
    // A missing or empty attribute gives null; otherwise Boolean.valueOf yields true only for
    // "true" in any letter case, so "yes" or "1" read as false.
    return Strings.emptyToNull(value) == null ? null : Boolean.valueOf(value);
  }

  public String getGetterName() {
    // Boolean getters use the "is" prefix, so "enabled" resolves to "isEnabled".
    return prefixName("is", getProperty());
  }

  public Object getValue(Component component) {
    Object o = super.invokeGetter(this, component);
    // Falls back to false when the getter is absent, fails or returns a non-Boolean.
    return (o instanceof Boolean) ? o : false;
  }

  public void setValue(Component component, Object value) {
    try {
      // Read-only components are unlocked for the reflective set and locked again once it ends.
      boolean readOnly = component.isReadOnly();
      if (readOnly)
        component.setReadOnly(false);
      try {
        // The setter must take a primitive boolean, and value must be non-null because its
        // toString is parsed.
        component.getClass().getMethod(this.getSetterName(), boolean.class)
                .invoke(component, Boolean.parseBoolean(value.toString()));
      } finally {
        if (readOnly)
          component.setReadOnly(true);
      }
    } catch (Throwable e) {
      // Exceptions from getMethod and invoke, such as NoSuchMethodException or
      // InvocationTargetException, propagate unwrapped.
      throw rethrow(e);
    }
  }

  // Rethrows any throwable, checked or not, without wrapping it
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
    throw (T) thrown;
  }
}
