/*
 * Designer property defined by a component class's metadata. It stores its values on
 * StudioPropertyHolder components whose class name matches that component class. Action properties
 * are written to and read from nested property tags, each with name and value attributes, inside a
 * properties wrapper tag. Other properties use the inherited XML handling. When the action type
 * changes, otherPropertyChanged clears the value of any action property that the newly selected
 * action class does not declare.
 */
package com.telsaria.studio.intellij.ui.sd.designer.meta.props;

import com.google.common.base.Strings;
import com.telsaria.studio.backend.model.Screen;
import com.telsaria.studio.backend.util.CubaXmlUtil;
import com.telsaria.studio.intellij.ui.sd.designer.meta.StudioComponents;
import com.telsaria.studio.ui.sd.layout.gui.impl.nogui.Action;
import com.telsaria.studio.ui.sd.layout.model.baseprop.ComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.baseprop.StudioProperty;
import com.telsaria.studio.ui.sd.layout.model.baseprop.StudioPropertyType;
import com.telsaria.studio.ui.sd.layout.model.prop.ActionTypeComponentProperty;
import com.intellij.psi.PsiClass;
import com.intellij.psi.xml.XmlTag;

import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import one.util.streamex.StreamEx;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;

public class StudioComponentProperty extends ComponentProperty implements StudioProperty {

  private final String componentClassFqn;
  private final StudioPropertyType propertyType;
  private final String caption;
  private final boolean required;
  protected final boolean actionProperty;

  public StudioComponentProperty(String property, StudioPropertyType propertyType,
                                 Type type, Object defaultValue, PsiClass componentClass,
                                 String caption, boolean required, boolean actionProperty) {
    super(property, type, defaultValue);
    this.propertyType = propertyType;
    // Only the qualified name is kept, so componentClass must not be null. isValid compares this
    // name against the holder's class name.
    this.componentClassFqn = componentClass.getQualifiedName();
    this.caption = caption;
    this.required = required;
    this.actionProperty = actionProperty;
  }

  @Override
  public Object getValue(com.vaadin.ui.Component component) {
    // Components that are not StudioPropertyHolder instances yield null. setValue below ignores
    // them without any error.
    if (component instanceof com.telsaria.studio.ui.sd.layout.gui.impl.meta.StudioPropertyHolder) {
      return ((com.telsaria.studio.ui.sd.layout.gui.impl.meta.StudioPropertyHolder) component).getPropertyValue(getProperty());
    }
    return null;
  }

  @Override
  public void setValue(com.vaadin.ui.Component component, Object value) {
    if (component instanceof com.telsaria.studio.ui.sd.layout.gui.impl.meta.StudioPropertyHolder) {
      ((com.telsaria.studio.ui.sd.layout.gui.impl.meta.StudioPropertyHolder) component).setPropertyValue(getProperty(), value);
    }
  }

  @Override
  public boolean isValid(com.vaadin.ui.Component component) {
    // The property applies only to holders of exactly the component class it was built from,
    // compared by qualified name. A null name on both sides also counts as equal.
    return component instanceof com.telsaria.studio.ui.sd.layout.gui.impl.meta.StudioPropertyHolder &&
        Objects.equals(((com.telsaria.studio.ui.sd.layout.gui.impl.meta.StudioPropertyHolder) component).getClassQualifiedName(), componentClassFqn);
  }

  @Override
  public StudioPropertyType getPropertyType() {
    return propertyType;
  }

  public boolean isRequired() {
    return required;
  }

  @Override
  public String getPropertyCaption() {
    // A null, empty or whitespace-only caption falls back to the raw property name.
    return StringUtils.isNotBlank(caption) ? caption : getProperty();
  }

  @Override
  protected void _toXml(XmlTag element, Object value) {
    // Action properties live in a property tag inside a properties wrapper. Both tags are created
    // on demand, and the property tag is found by its name attribute.
    if (actionProperty) {
      XmlTag propertiesTag = element.findFirstSubTag("properties");
      if (propertiesTag == null) {
        propertiesTag = CubaXmlUtil.addSubTag(element, "properties");
      }
      XmlTag propertyTag = StreamEx.of(propertiesTag.findSubTags("property"))
          .findFirst(tag -> getProperty().equals(tag.getAttributeValue("name")))
          .orElse(null);
      if (propertyTag == null) {
        propertyTag = CubaXmlUtil.addSubTag(propertiesTag, "property");
        propertyTag.setAttribute("name", getProperty());
      }
      // A null or empty value removes the property tag. The wrapper is removed too once it has no
      // sub-tags left, so clearing the last action property leaves no empty wrapper behind.
      if ((value instanceof String && ((String) value).isEmpty()) || value == null) {
        propertyTag.delete();
        if (propertiesTag.getSubTags().length == 0) {
          propertiesTag.delete();
        }
      } else {
        // The value is HTML-escaped before storage, and fromXml unescapes it. For example, "a&b"
        // is stored as "a&amp;b" and read back as "a&b".
        propertyTag.setAttribute("value", StringEscapeUtils.escapeHtml(value.toString()));
      }
    } else {
      super._toXml(element, value);
    }
  }

  @Override
  public <T> T fromXml(XmlTag element) {
    // For action properties the result is always a String or null. The default value is never used
    // here. The cast to T relies on the caller expecting a String.
    if (actionProperty) {
      String value = null;
      XmlTag propertiesTag = element.findFirstSubTag("properties");
      if (propertiesTag != null) {
        XmlTag propertyTag = StreamEx.of(propertiesTag.findSubTags("property"))
            .findFirst(tag -> getProperty().equals(tag.getAttributeValue("name")))
            .orElse(null);
        if (propertyTag != null) {
          // An empty value attribute counts as absent, which mirrors _toXml deleting the tag when
          // given an empty value.
          value = Strings.emptyToNull(propertyTag.getAttributeValue("value"));
          if (value != null) {
            value = StringEscapeUtils.unescapeHtml(value);
          }
        }
      }
      return (T) value;
    }
    return super.fromXml(element);
  }

  @Override
  public List<String> usedXmlTags() {
    if (actionProperty) {
      // Action properties report only the properties wrapper as their sub-tag, so the model's
      // parse records the wrapper among its used tags.
      return Collections.singletonList("properties");
    }
    return super.usedXmlTags();
  }



  @Override
  public void otherPropertyChanged(ComponentProperty property, Object oldValue, Object newValue,
                                   ComponentProperty.ValueHolder propertyValue, com.vaadin.ui.Component component, Screen screen) {
    // This reacts only when this is an action property and the changed property is the action
    // type. The component is then assumed to be an Action.
    if (actionProperty && property instanceof ActionTypeComponentProperty) {
      Action action = (Action) component;
      // Without a resolved action class there is no property list to check against, so the value
      // is kept.
      if (action.getClassQualifiedName() == null) {
        return;
      }
      List<String> actionProperties = StreamEx.of(StudioComponents.getInstance(screen.getProject()).getActionProperties(action.getClassQualifiedName()))
          .map(ComponentProperty::getProperty)
          .collect(Collectors.toList());
      // The value is cleared when the current action class does not declare this property by name.
      if (!actionProperties.contains(this.getProperty())) {
        propertyValue.setValue(null);
      }
    }
  }
}
