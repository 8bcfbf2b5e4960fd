/*
 * Model for the iframe element, which stands for either a plain embedded frame or the window
 * actions frame, decided at read time from its src and screen values. Reading removes src and
 * screen from the unknown attributes. It then either marks the model as a window actions frame,
 * with an extended flag for the extended variant, or stores src and screen as ordinary properties.
 * Writing the plain frame uses the base behaviour. The window actions frame writes its other
 * properties plus a screen attribute naming the plain or extended actions screen, and no src.
 */
package com.telsaria.studio.ui.sd.layout.model;

import com.google.common.base.Strings;
import com.telsaria.studio.backend.model.InheritanceState;
import com.telsaria.studio.backend.util.CubaXmlUtil;
import com.telsaria.studio.ui.sd.layout.ComponentModelFactory;
import com.telsaria.studio.ui.sd.layout.gui.impl.IFrame;
import com.telsaria.studio.ui.sd.layout.gui.impl.WindowActionsFrame;
import com.telsaria.studio.ui.sd.layout.model.baseprop.ComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.baseprop.PropertyValue;
import com.telsaria.studio.ui.sd.layout.model.prop.UnknownComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.value.SizeValue;
import com.intellij.psi.xml.XmlTag;
import com.vaadin.ui.Component;

import java.util.Map;

import org.jetbrains.annotations.NotNull;

@ForComponent(classes = {IFrame.class, WindowActionsFrame.class}, name = "iframe")
public class IFrameModel extends ComponentModel {

    public static final String WINDOW_ACTIONS_SRC = "/com/telsaria/cuba/gui/edit-window.actions.xml";
    public static final String WINDOW_ACTIONS_SCREEN = "editWindowActions";
    public static final String EXT_WINDOW_ACTIONS_SRC = "/com/telsaria/cuba/gui/extended-edit-window.actions.xml";
    public static final String EXT_WINDOW_ACTIONS_SCREEN = "extendedEditWindowActions";

    // Set only by fromXml or setComponentClass. While it is null, getClassName throws, and _toXml
    // and processPropertiesAndChildren take the window actions branch.
    private Class<? extends Component> componentClass;

    @Override
    public void setComponentClass(Class<? extends Component> componentClass) {
        this.componentClass = componentClass;
    }

    @Override
    public String getClassName() {
        return componentClass.getName();
    }

    @Override
    protected @NotNull XmlTag _toXml(XmlTag parentTag) {
        // Only the exact IFrame class gets the base output.
        if (componentClass == IFrame.class)
            return super._toXml(parentTag);
        XmlTag xmlTag = CubaXmlUtil.addSubTag(parentTag, getXmlName());
        if (!Strings.isNullOrEmpty(componentId))
            xmlTag.setAttribute("id", componentId);
        processPropertiesAndChildren(xmlTag);
        addIndexAttribute(xmlTag);
        return xmlTag;
    }

    @Override
    public void processPropertiesAndChildren(XmlTag xmlTag) {
        if (componentClass == IFrame.class) {
            super.processPropertiesAndChildren(xmlTag);
        } else {
            // Records whether the extended flag already produced a screen attribute, so the plain
            // actions screen is written only as a fallback.
            boolean screenWritten = false;
            for (ComponentProperty windowActionsFrameProperty : getOrderedPropertyKeys()) {
                PropertyValue propertyValue = getProperty(windowActionsFrameProperty);
                // The extended flag is replaced by the extended screen only when it parses as true
                // and is not inherited from the parent. Otherwise the flag goes through
                // propertyToXml like any other property.
                if (windowActionsFrameProperty == GuiComponentProperties.WINDOW_ACTIONS_FRAME_EXTENDED
                        && Boolean.parseBoolean(getStringProperty(windowActionsFrameProperty))
                        && InheritanceState.PARENT != propertyValue.getState()) {
                    GuiComponentProperties.IFRAME_SCREEN
                            .toXml(xmlTag, new PropertyValue(EXT_WINDOW_ACTIONS_SCREEN), this);
                    screenWritten = true;
                } else {
                    propertyToXml(xmlTag, windowActionsFrameProperty);
                }
            }

            // Example: a locally set extended flag of true writes
            // screen=extendedEditWindowActions. A flag that is false, inherited or absent writes
            // screen=editWindowActions.
            if (!screenWritten) {
                GuiComponentProperties.IFRAME_SCREEN
                        .toXml(xmlTag, new PropertyValue(WINDOW_ACTIONS_SCREEN), this);
            }
        }
    }

    @Override
    public void fromXml(XmlTag xmlTag, ComponentModelFactory factory) {
        super.fromXml(xmlTag, factory);

        // Both frame kinds default to full width when the width attribute is missing or empty.
        String width = Strings.emptyToNull(xmlTag.getAttributeValue("width"));
        if (width == null) {
            GuiComponentProperties.WIDTH_FULL.setInModel(this, SizeValue.SIZE_100);
        }

        String unknownValue = getStringProperty(ComponentProperties.UNKNOWN);
        if (unknownValue != null) {
            // src and screen are removed from the unknown map so they are not kept twice; the map
            // is rebuilt and stored even if neither key was present.
            Map<String, String> unknown = UnknownComponentProperty.toMap(unknownValue);
            unknown.remove(GuiComponentProperties.IFRAME_SCREEN.getProperty());
            unknown.remove(GuiComponentProperties.IFRAME_SRC.getProperty());
            properties.put(ComponentProperties.UNKNOWN, new PropertyValue(UnknownComponentProperty.fromMap(unknown)));
        }

        // src and screen are read straight from the tag, so editing the unknown map above does not
        // affect them.
        String src = (String) GuiComponentProperties.IFRAME_SRC.fromXml(xmlTag);
        String screen = (String) GuiComponentProperties.IFRAME_SCREEN.fromXml(xmlTag);
        // A match on either src or screen, for either variant, is enough. Example: src set to the
        // plain actions path with screen extendedEditWindowActions gives a window actions frame
        // with the extended flag, because the screen alone qualifies.
        if (WINDOW_ACTIONS_SRC.equals(src) || EXT_WINDOW_ACTIONS_SRC.equals(src)
                || WINDOW_ACTIONS_SCREEN.equals(screen) || EXT_WINDOW_ACTIONS_SCREEN.equals(screen)) {
            // For the window actions frame, src and screen are not stored, because writing
            // regenerates the screen from the extended flag.
            componentClass = WindowActionsFrame.class;
            if (EXT_WINDOW_ACTIONS_SRC.equals(src) || EXT_WINDOW_ACTIONS_SCREEN.equals(screen)) {
                properties.put(GuiComponentProperties.WINDOW_ACTIONS_FRAME_EXTENDED, new PropertyValue("true"));
            }
        } else {
            componentClass = IFrame.class;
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
        // A model without an id is named windowActions when the stored class is WindowActionsFrame
        // or a supertype of it; otherwise the XML name is returned.
        if (componentClass != null && componentClass.isAssignableFrom(WindowActionsFrame.class)) {
            return "windowActions";
        }
        return xmlName;
    }
}
