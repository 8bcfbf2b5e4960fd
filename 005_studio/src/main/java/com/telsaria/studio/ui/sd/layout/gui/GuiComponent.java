/*
 * Contract for components edited in the layout designer. Each is a Vaadin Component that also has
 * an id, inheritance, visibility and a style name, plus its own enabled and responsive flags. The
 * nested interfaces are optional capabilities that a component type takes on by implementing them.
 * Their getters and setters expose the editable properties, and the empty ones only mark a type.
 */
package com.telsaria.studio.ui.sd.layout.gui;

import com.telsaria.studio.common.model.Action;
import com.telsaria.studio.ui.sd.layout.gui.impl.Inheritable;
import com.telsaria.studio.ui.sd.layout.model.prop.value.FormatterValue;
import com.vaadin.ui.Component;

import java.util.List;

/**
 * GUI component editor class.
 */
public interface GuiComponent extends Component, Inheritable, Identifiable, Visibility, HasStyleName {
    /**
     * Integer unit codes, as in the [-1, UNITS_PIXELS] auto-size pair named on FixedInitialHeight.
     */
    int UNITS_PIXELS = 0;
    int UNITS_PERCENTAGE = 8;

    /**
     * Kept apart from Component.isEnabled, which this interface leaves as Vaadin defines it.
     */
    boolean isComponentEnabled();

    void setComponentEnabled(boolean enable);

    boolean isResponsive();

    void setResponsive(boolean responsive);

    /**
     * Redeclared from Component: sizes are read as a float and written as a size string that
     * carries its unit.
     */
    @Override
    float getHeight();

    @Override
    void setHeight(String height);

    @Override
    float getWidth();

    @Override
    void setWidth(String width);

    /**
     * Presentations extend settings, so a type that has presentations also exposes the
     * settingsEnabled flag.
     */
    interface HasPresentations extends HasSettings {
    }

    interface Validatable {
    }

    interface HasRequirements {

        boolean isRequired();

        void setRequired(boolean b);

        String getRequiredMessage();

        void setRequiredMessage(String requiredMessage);
    }

    interface HasButtonsPanel {
    }

    interface HasFormatter {

        FormatterValue getFormatter();

        void setFormatter(FormatterValue formatter);
    }

    interface HasBorder {

        boolean isBorderVisible();

        void setBorderVisible(boolean borderVisible);
    }

    interface HasContextHelp {

        String getContextHelpText();

        void setContextHelpText(String contextHelpText);

        boolean isContextHelpTextHtmlEnabled();

        void setContextHelpTextHtmlEnabled(boolean contextHelpTextHtmlEnabled);
    }

    interface HasTabIndex {
        int getTabIndex();

        void setTabIndex(int tabIndex);
    }

    /**
     * Marker interface for components that use xml descriptor.
     */
    interface HasXmlDescriptor {
    }

    interface HasSettings {

        boolean isSettingsEnabled();

        void setSettingsEnabled(boolean settingsEnabled);
    }

    interface HasInputPrompt {

        String getInputPrompt();

        void setInputPrompt(String inputPrompt);
    }

    /**
     * Unlike the other capabilities, Editable extends GuiComponent, so only full components can
     * take it on.
     */
    interface Editable extends GuiComponent {

        boolean isEditable();

        void setEditable(boolean editable);
    }

    interface Collapsible {

        boolean isExpanded();

        void setExpanded(boolean expanded);

        boolean isCollapsible();

        void setCollapsible(boolean collapsible);
    }

    interface ActionsHolder {

        List<Action> getActions();
    }

    interface ActionOwner {

        String getAction();

        void setAction(String action);
    }

    interface HasCaption {

        /**
         * Return caption of the component
         *
         * @return caption
         */
        String getComponentCaption();

        /**
         * Set caption of the component
         */
        void setComponentCaption(String caption);
    }

    /**
     * The 64 variants add no members to their bases; they only mark the type, and
     * HasCaptionAndDescription64 joins the caption and description pair.
     */
    interface HasCaption64 extends HasCaption {
    }

    interface HasDescription {

        String getDescription();

        void setDescription(String description);
    }

    interface HasDescription64 extends HasDescription {
    }

    interface HasCaptionAndDescription64 extends HasCaption64, HasDescription64 {
    }

    interface HasIcon {

        String getIconString();

        void setIconString(String iconString);
    }

    interface HasIcon64 extends HasIcon {
    }
}
