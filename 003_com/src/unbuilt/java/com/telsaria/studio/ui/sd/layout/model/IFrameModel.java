/*
 * Models an embedded frame that is stored under one XML name but maps to one of two GUI classes: a
 * plain frame or a window-actions frame. fromXml first loads the element through the base class
 * and defaults the width to SIZE_100. It then removes screen and src from the leftover YAML
 * properties and picks the class by comparing the src and screen attributes with the four
 * constants. _toXml hands the plain frame to the base class. For the window-actions frame it
 * writes the properties itself and adds a screen value chosen by the extended flag.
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

    // Set by fromXml or setComponentClass. getClassName dereferences it, so it must be set before
    // that call.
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
    protected Element _toXml(Element parent, App app) {
        if (componentClass == IFrame.class) {
            return super._toXml(parent, app);
        }
        // Window-actions output is built by hand here rather than by the base class, so that the
        // screen value can be substituted.
        Element windowActionsElem = DomUtil.appendChild(parent, getXmlName());
        if (!Strings.isNullOrEmpty(componentId))
            windowActionsElem.setAttribute("id", componentId);

        boolean withScreen = false;
        for (ComponentProperty prop : properties.keySet()) {
            PropertyValue pv = getProperty(prop);
            // Only an own, non-inherited "true" flag swaps the flag for the extended screen. For
            // example, the flag "true" in a non-PARENT state writes the screen
            // EXT_WINDOW_ACTIONS_SCREEN and sets withScreen. A "false" or inherited flag is
            // written as an ordinary property.
            if (prop == GuiComponentProperties.WINDOW_ACTIONS_FRAME_EXTENDED
                    && Boolean.parseBoolean(getStringProperty(prop))
                    && InheritanceState.PARENT != pv.getState()
            ) {
                //noinspection unchecked
                GuiComponentProperties.IFRAME_SCREEN.toXml(windowActionsElem, new PropertyValue(EXT_WINDOW_ACTIONS_SCREEN), this, app);
                withScreen = true;
            } else
                prop.toXml(windowActionsElem, properties.get(prop), this, app);
        }
        // Falls back to the standard screen whenever the extended branch did not run, so the
        // element carries a screen value even without the flag.
        if (!withScreen) {
            //noinspection unchecked
            GuiComponentProperties.IFRAME_SCREEN.toXml(windowActionsElem, new PropertyValue(WINDOW_ACTIONS_SCREEN), this, app);
        }

        addIndexAttribute(windowActionsElem, app);

        return windowActionsElem;
    }

    @Override
    public void fromXml(Element element, ComponentModelFactory factory, Set<String> partFileNames) {
        super.fromXml(element, factory, partFileNames);

        if (Strings.emptyToNull(element.getAttribute("width")) == null)
            GuiComponentProperties.WIDTH.setInModel(this, SizeValue.SIZE_100);

        // Screen and src are dropped from the raw leftovers because the branch below decides how
        // they are stored.
        String yamlProperties = getStringProperty(ComponentProperties.UNKNOWN);
        if (yamlProperties != null) {
            Map yamlMap = UnknownComponentProperty.toMap(yamlProperties);
            yamlMap.remove(GuiComponentProperties.IFRAME_SCREEN.getProperty());
            yamlMap.remove(GuiComponentProperties.IFRAME_SRC.getProperty());
            properties.put(ComponentProperties.UNKNOWN, new PropertyValue(UnknownComponentProperty.fromMap(yamlMap)));
        }

        String src = (String) GuiComponentProperties.IFRAME_SRC.fromXml(element);
        String screen = (String) GuiComponentProperties.IFRAME_SCREEN.fromXml(element);

        // Either attribute alone is enough. A screen equal to WINDOW_ACTIONS_SCREEN with no src
        // gives a non-extended window-actions frame. A src equal to EXT_WINDOW_ACTIONS_SRC also
        // sets the extended flag to "true".
        if (WINDOW_ACTIONS_SRC.equals(src) || EXT_WINDOW_ACTIONS_SRC.equals(src)
                || WINDOW_ACTIONS_SCREEN.equals(screen) || EXT_WINDOW_ACTIONS_SCREEN.equals(screen)) {
            componentClass = WindowActionsFrame.class;
            if (EXT_WINDOW_ACTIONS_SRC.equals(src) || EXT_WINDOW_ACTIONS_SCREEN.equals(screen)) {
                properties.put(GuiComponentProperties.WINDOW_ACTIONS_FRAME_EXTENDED, new PropertyValue("true"));
            }
        } else {
            // Only the plain frame keeps src and screen as typed properties, and only those
            // attributes that are present.
            componentClass = IFrame.class;
            if (src != null)
                properties.put(GuiComponentProperties.IFRAME_SRC, new PropertyValue(src));
            if (screen != null)
                properties.put(GuiComponentProperties.IFRAME_SCREEN, new PropertyValue(screen));
        }
    }

    @Override
    public String getIdOrName() {
        if (componentId != null) {
            return componentId;
        }
        // Matches WindowActionsFrame or any supertype of it. With no id and no match, the XML name
        // is used.
        if (componentClass != null && componentClass.isAssignableFrom(WindowActionsFrame.class)) {
            return "windowActions";
        }
        return xmlName;
    }
}
