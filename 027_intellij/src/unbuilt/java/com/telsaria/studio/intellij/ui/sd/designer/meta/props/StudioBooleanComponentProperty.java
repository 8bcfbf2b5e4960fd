/*
 * Boolean designer property. It parses XML text into Boolean values and also applies the visible
 * and enable properties directly to the Vaadin component.
 */
package com.telsaria.studio.intellij.ui.sd.designer.meta.props;

import com.google.common.base.Strings;
import com.telsaria.studio.ui.sd.layout.model.baseprop.StudioPropertyType;
import com.intellij.psi.PsiClass;
import com.intellij.psi.xml.XmlTag;
import com.vaadin.ui.Component;

import org.jetbrains.annotations.Nullable;

public class StudioBooleanComponentProperty extends StudioComponentProperty {

  public StudioBooleanComponentProperty(String property, String defaultValue, PsiClass componentClass,
                                        String caption, boolean required, boolean actionProperty) {
    // The default string goes through getBooleanValue, so a null or empty default becomes null.
    // Any other text becomes Boolean.valueOf, which means only case-insensitive "true" is true.
    super(property, StudioPropertyType.BOOLEAN,
          Type.BOOLEAN, getBooleanValue(defaultValue), componentClass, caption, required, actionProperty);
  }

  @Override
  public void setValue(Component component, Object value) {
    // Any value other than Boolean.TRUE, including null, hides or disables the component. The
    // value is still passed on to the holder afterwards.
    if ("visible".equals(getProperty())) {
      component.setVisible(Boolean.TRUE.equals(value));
    } else if ("enable".equals(getProperty())) {
      component.setEnabled(Boolean.TRUE.equals(value));
    }
    super.setValue(component, value);
  }

  @Override
  public Boolean fromXml(XmlTag element) {
    String value = super.<String>fromXml(element);
    // The default applies only when the read returns null. An empty string is passed to
    // getBooleanValue instead and yields null, not the default.
    return value != null ? getBooleanValue(value) : (Boolean) getDefaultValue();
  }

  @Nullable
  private static Boolean getBooleanValue(String value) {
    if (Strings.emptyToNull(value) == null) {
      return null;
    }
    return Boolean.valueOf(value);
  }
}
