/*
 * Models a frame element as either a plain IFrame or a window-actions frame, choosing the class
 * from its src and screen attributes when reading. Reading first removes screen and src from the
 * unknown attributes. It then either marks the model as WindowActionsFrame, with an extended flag
 * for the extended src or screen, or keeps src and screen as ordinary IFrame properties. Writing a
 * plain IFrame uses the base XML. Writing a window-actions frame emits every property plus a
 * screen attribute, and uses the extended screen name only when the flag is "true" and not
 * inherited from the parent. getIdOrName falls back to "windowActions" for that class.
 */
package com.telsaria.studio.ui.sd.layout.model;

import com.google.common.base.Strings;
import com.telsaria.studio.common.model.InheritanceState;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.sd.layout.ComponentModelFactory;
import com.telsaria.studio.ui.sd.layout.gui.impl.IFrame;
import com.telsaria.studio.ui.sd.layout.gui.impl.WindowActionsFrame;
import com.telsaria.studio.ui.sd.layout.model.baseprop.ComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.baseprop.PropertyValue;
import com.telsaria.studio.ui.sd.layout.model.prop.UnknownComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.value.SizeValue;

import java.util.Map;
import java.util.Set;

import net.sf.practicalxml.DomUtil;

import org.w3c.dom.Element;

@ForComponent(classes = {IFrame.class, WindowActionsFrame.class}, name = "iframe")
public class IFrameModel extends ComponentModel {

    public static final String WINDOW_ACTIONS_SRC = "/com/telsaria/cuba/gui/edit-window.actions.xml";
    public static final String WINDOW_ACTIONS_SCREEN = "editWindowActions";
    public static final String EXT_WINDOW_ACTIONS_SRC = "/com/telsaria/cuba/gui/extended-edit-window.actions.xml";
    public static final String EXT_WINDOW_ACTIONS_SCREEN = "extendedEditWindowActions";

    // This is null until set, and getClassName throws NullPointerException while it is null. A
    // null class also fails the IFrame check in _toXml and takes the window-actions path.
    private Class<?> componentClass;

    @Override
    public void setComponentClass(Class<?> componentClass) {
        this.componentClass = componentClass;
    }

    @Override
    public String getClassName() {
        return componentClass.getName();
    }

    @Override
    protected Element _toXml(Element parentEl, App app) {
        if (componentClass == IFrame.class) return super._toXml(parentEl, app);
        Element element = DomUtil.appendChild(parentEl, getXmlName());
        if (!Strings.isNullOrEmpty(componentId))
            element.setAttribute("id", componentId);
      boolean extended = false;
        for (ComponentProperty property : properties.keySet()) {
          PropertyValue propertyValue = getProperty(property);
          // The flag is parsed with Boolean.parseBoolean, so only "true", ignoring case, counts. A
          // false value or one inherited from the parent is written as an ordinary property, and
          // the standard screen is added after the loop.
          if ((property == GuiComponentProperties.WINDOW_ACTIONS_FRAME_EXTENDED) &&
            (Boolean.parseBoolean(getStringProperty(property))) && InheritanceState.PARENT != propertyValue.getState()) {
            // The flag itself is not written; the extended screen attribute takes its place in the
            // XML.
            GuiComponentProperties.IFRAME_SCREEN.toXml(element, new PropertyValue(EXT_WINDOW_ACTIONS_SCREEN), this, app);
            extended = true;
            continue;
          }
            property.toXml(element, properties.get(property), this, app);
        }
      // Unless the extended screen was written, the standard window-actions screen is written, so
      // a window-actions frame always gets a screen attribute.
      if (!extended) {
        GuiComponentProperties.IFRAME_SCREEN.toXml(element, new PropertyValue(WINDOW_ACTIONS_SCREEN), this, app);
      }
        addIndexAttribute(element, app);
        return element;
    }

    @Override
    public void fromXml(Element element, ComponentModelFactory factory, Set<String> componentIds) {
        super.fromXml(element, factory, componentIds);
        // emptyToNull treats width="" as missing, so the full-size default applies to both frame
        // classes in that case.
        String widthStr = Strings.emptyToNull(element.getAttribute("width"));
        if (widthStr == null) {
            GuiComponentProperties.WIDTH.setInModel(this, SizeValue.SIZE_100);
        }

        // screen and src are handled below, so keep them out of the unknown attributes
        String unknownValue = getStringProperty(ComponentProperties.UNKNOWN);
        if (unknownValue != null) {
            Map<String, String> map = UnknownComponentProperty.toMap(unknownValue);
            map.remove(GuiComponentProperties.IFRAME_SCREEN.getProperty());
            map.remove(GuiComponentProperties.IFRAME_SRC.getProperty());
            // The map is rebuilt and stored again even if removing screen and src leaves it empty.
            properties.put(ComponentProperties.UNKNOWN, new PropertyValue(UnknownComponentProperty.fromMap(map)));
        }
        // src and screen are read directly from the element rather than from the unknown map that
        // was just cleaned.
        String src = (String) GuiComponentProperties.IFRAME_SRC.fromXml(element);
        String screen = (String) GuiComponentProperties.IFRAME_SCREEN.fromXml(element);
        // A match on either src or screen is enough. For example, the standard actions src with no
        // screen attribute gives a WindowActionsFrame that is not extended.
        if (WINDOW_ACTIONS_SRC.equals(src) || EXT_WINDOW_ACTIONS_SRC.equals(src) || (WINDOW_ACTIONS_SCREEN.equals(screen)) ||
          (EXT_WINDOW_ACTIONS_SCREEN.equals(screen))) {
            componentClass = WindowActionsFrame.class;

          if ((EXT_WINDOW_ACTIONS_SRC.equals(src) || EXT_WINDOW_ACTIONS_SCREEN.equals(screen))) {
            // The flag is stored as the string "true", which the Boolean.parseBoolean check in
            // _toXml recognises when writing.
            properties.put(GuiComponentProperties.WINDOW_ACTIONS_FRAME_EXTENDED, new PropertyValue("true"));
          }
        } else {
            componentClass = IFrame.class;
            // Null values are skipped, so a plain IFrame stores only the attributes that were
            // present.
            if (src != null) {
                properties.put(GuiComponentProperties.IFRAME_SRC, new PropertyValue(src));
            }
            if (screen != null) {
                properties.put(GuiComponentProperties.IFRAME_SCREEN, new PropertyValue(screen));
            }
        }
    }

    @Override
    public String getIdOrName() {
        if (componentId != null)
            return componentId;
        // isAssignableFrom holds for WindowActionsFrame itself and for any of its supertypes. A
        // null class falls back to xmlName.
        if (componentClass != null && componentClass.isAssignableFrom(WindowActionsFrame.class)) {
            return "windowActions";
        } else  {
            return xmlName;
        }
    }
}
