/*
 * Model for the iframe tag, covering both generic frames and the window-actions frame. fromXml
 * reads normally, adds a default width and removes screen and src from the unknown-property
 * string. It then picks WindowActionsFrame when src or screen matches one of the known
 * window-action values, storing an extended flag for the extended variant; otherwise it picks
 * IFrame and stores src and screen as typed properties. On write, IFrame uses the base behavior,
 * while a window-actions frame writes a screen attribute chosen from the extended flag.
 * getIdOrName names an unnamed window-actions frame "windowActions".
 */
package com.telsaria.studio.ui.sd.layout.model;

import com.google.common.base.Strings;
import com.telsaria.studio.backend.model.InheritanceState;
import com.telsaria.studio.ui.sd.layout.ComponentModelFactory;
import com.telsaria.studio.ui.sd.layout.gui.impl.IFrame;
import com.telsaria.studio.ui.sd.layout.gui.impl.WindowActionsFrame;
import com.telsaria.studio.ui.sd.layout.model.baseprop.ComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.baseprop.PropertyValue;
import com.telsaria.studio.ui.sd.layout.model.prop.UnknownComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.value.SizeValue;
import com.telsaria.studio.ui.util.CubaXmlUtil;
import com.intellij.psi.xml.XmlTag;

import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

@ForComponent(classes = {IFrame.class, WindowActionsFrame.class}, name = "iframe")
public class IFrameModel extends ComponentModel {

    public static final String WINDOW_ACTIONS_SRC = "/com/telsaria/cuba/gui/edit-window.actions.xml";
    public static final String WINDOW_ACTIONS_SCREEN = "editWindowActions";

    public static final String EXT_WINDOW_ACTIONS_SRC = "/com/telsaria/cuba/gui/extended-edit-window.actions.xml";
    public static final String EXT_WINDOW_ACTIONS_SCREEN = "extendedEditWindowActions";

    // Stays null until setComponentClass or fromXml assigns it; getClassName dereferences it.
    private Class<?> componentClass;

    @Override
    public void setComponentClass(Class<?> componentClass) {
        this.componentClass = componentClass;
    }

    @Override
    public String getClassName() {
        return componentClass.getName();
    }

    @NotNull
    @Override
    protected XmlTag _toXml(XmlTag parentXml) {
        // Plain frames use the base serialization; only the window-actions frame is built here.
        if (componentClass == IFrame.class)
            return super._toXml(parentXml);

        XmlTag xml = CubaXmlUtil.addSubTag(parentXml, getXmlName());
        if (!Strings.isNullOrEmpty(componentId))
            xml.setAttribute("id", componentId);
        processPropertiesAndChildren(xml);
        addIndexAttribute(xml);
        return xml;
    }

    @Override
    public void processPropertiesAndChildren(XmlTag xml) {
        if (componentClass == IFrame.class) {
            super.processPropertiesAndChildren(xml);
        } else {
            boolean export = false;
            for (ComponentProperty prop : getOrderedPropertyKeys()) {
                PropertyValue propValue = getProperty(prop);
                // The flag itself is never written. When it is "true" and its state is not PARENT,
                // the extended screen name goes out as the screen attribute instead.
                if (prop == GuiComponentProperties.WINDOW_ACTIONS_FRAME_EXTENDED && Boolean.parseBoolean(getStringProperty(prop)) && InheritanceState.PARENT != propValue.getState()) {
                    PropertyValue screenValue = new PropertyValue(EXT_WINDOW_ACTIONS_SCREEN);
                    GuiComponentProperties.IFRAME_SCREEN.toXml(xml, screenValue, this);
                    export = true;
                    continue;
                }

                propertyToXml(xml, prop);
            }

            // Otherwise the standard screen is written. For example, a "true" flag inherited with
            // state PARENT still writes editWindowActions.
            if (!export) {
                PropertyValue screenValue = new PropertyValue(WINDOW_ACTIONS_SCREEN);
                GuiComponentProperties.IFRAME_SCREEN.toXml(xml, screenValue, this);
            }
        }
    }

    @Override
    public void fromXml(XmlTag xml, ComponentModelFactory factory, Set<String> gids) {
        super.fromXml(xml, factory, gids);

        if (Strings.emptyToNull(xml.getAttributeValue("width")) == null)
            GuiComponentProperties.WIDTH.setInModel(this, SizeValue.SIZE_100);

        // Removing src and screen from the unknown-property string leaves them only to the typed
        // properties set below or to the window-actions class.
        String unknown = getStringProperty(ComponentProperties.UNKNOWN);

        if (unknown != null) {
            Map<String, String> unknownMap = UnknownComponentProperty.toMap(unknown);
            unknownMap.remove(GuiComponentProperties.IFRAME_SCREEN.getProperty());
            unknownMap.remove(GuiComponentProperties.IFRAME_SRC.getProperty());
            properties.put(ComponentProperties.UNKNOWN, new PropertyValue(UnknownComponentProperty.fromMap(unknownMap)));
        }

        String src = (String) GuiComponentProperties.IFRAME_SRC.fromXml(xml);
        String screen = (String) GuiComponentProperties.IFRAME_SCREEN.fromXml(xml);
        // One match is enough; for example, screen="editWindowActions" with no src still selects
        // WindowActionsFrame.
        if (WINDOW_ACTIONS_SRC.equals(src) || EXT_WINDOW_ACTIONS_SRC.equals(src) ||
        WINDOW_ACTIONS_SCREEN.equals(screen) || EXT_WINDOW_ACTIONS_SCREEN.equals(screen)) {
            this.componentClass = WindowActionsFrame.class;
            // The flag is stored as the string "true", which processPropertiesAndChildren reads
            // back with Boolean.parseBoolean.
            if (EXT_WINDOW_ACTIONS_SRC.equals(src) || EXT_WINDOW_ACTIONS_SCREEN.equals(screen))
                properties.put(GuiComponentProperties.WINDOW_ACTIONS_FRAME_EXTENDED, new PropertyValue("true"));
        } else {
            this.componentClass = IFrame.class;
            if (src != null)
                properties.put(GuiComponentProperties.IFRAME_SRC, new PropertyValue(src));
            if (screen != null)
                properties.put(GuiComponentProperties.IFRAME_SCREEN, new PropertyValue(screen));
        }
    }

    @Override
    public String getIdOrName() {
        if (componentId != null)
            return componentId;
        // isAssignableFrom holds when componentClass is WindowActionsFrame or one of its
        // supertypes.
        if (componentClass != null && componentClass.isAssignableFrom(WindowActionsFrame.class))
            return "windowActions";
        // With no id and no window-actions class, the XML tag name is used.
        return xmlName;
    }

}
