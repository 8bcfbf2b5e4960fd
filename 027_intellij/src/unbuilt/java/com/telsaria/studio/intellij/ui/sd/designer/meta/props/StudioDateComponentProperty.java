/*
 * Date property that converts between Date values and text using the date format chosen for its
 * property type. Only Date values are formatted on write, and the holder receives only Date values
 * or null.
 */
package com.telsaria.studio.intellij.ui.sd.designer.meta.props;

import com.telsaria.studio.intellij.ui.sd.designer.prop.sdrenderer.SdDateRenderer;
import com.telsaria.studio.ui.sd.layout.model.baseprop.StudioPropertyType;
import com.intellij.psi.PsiClass;
import com.intellij.psi.xml.XmlTag;

import java.text.DateFormat;
import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;

import javax.annotation.Nullable;

public class StudioDateComponentProperty extends StudioComponentProperty {

  public StudioDateComponentProperty(String property, StudioPropertyType type, Object defaultValue,
                                     PsiClass componentClass, String caption, boolean required, boolean actionProperty) {
    super(property, type, Type.DATE, defaultValue, componentClass, caption, required, actionProperty);
  }

  @Override
  protected void _toXml(XmlTag element, Object value) {
    // Anything other than a Date, including null and already formatted strings, is written by the
    // inherited logic unchanged.
    if (!(value instanceof Date)) {
      super._toXml(element, value);
    } else {
      Calendar calendar = Calendar.getInstance();
      calendar.setTime((Date) value);
      // The format depends on the property type, so properties of different date types write
      // different text. The same formatter is used to parse in resolveDate.
      DateFormat formatter = SdDateRenderer.getDateFormat(getPropertyType());
      element.setAttribute(getProperty(), formatter.format(calendar.getTime()));
    }
  }

  @Override
  public void setValue(com.vaadin.ui.Component component, Object value) {
    // Values are normalised to a Date, or null, before they reach the holder.
    super.setValue(component, resolveDate(value));
  }

  @Nullable
  private Date resolveDate(@Nullable Object value) {
    if (value == null) {
      return null;
    }
    if (value instanceof String) {
      DateFormat formatter = SdDateRenderer.getDateFormat(getPropertyType());
      try {
        return formatter.parse((String) value);
      } catch (ParseException e) {
        // Text that does not fit the property type's format fails here, with the ParseException
        // wrapped in a RuntimeException.
        throw new RuntimeException(e);
      }
    }
    if (value instanceof Date) {
      return (Date) value;
    }
    // Values that are neither null, String nor Date are rejected.
    throw new IllegalArgumentException("Incorrect date format: " + value);
  }
}
