/*
 * Defines the contract for components on the layout designer's canvas. GuiComponent joins a Vaadin
 * Component with the designer's own traits: enablement, expand ratio, style name, id, visibility,
 * XML tag, inheritance and class name. It also adds size, css and alignment accessors. Nested
 * interfaces describe optional properties a component may also expose, such as required state,
 * formatter, border, context help, tab index, settings, icon or module. Several nested interfaces
 * declare no members of their own and only give components a type that instanceof checks can test.
 */
package com.telsaria.studio.ui.sd.layout.gui;

import com.intellij.openapi.module.Module;
import com.telsaria.studio.backend.model.Action;
import com.telsaria.studio.ui.sd.layout.gui.impl.Inheritable;
import com.telsaria.studio.ui.sd.layout.model.prop.value.FormatterValue;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Component;

import java.util.List;

public interface GuiComponent extends
        HasEnable,
        HasExpandRatio,
        HasStyleName,
        Identifiable,
        Visibility,
        XmlTagOwner,
        Inheritable,
        HasClassName,
        Component {

    /**
     * Interface fields are implicitly public, static and final, so these unit codes are shared
     * constants reachable through any implementer.
     */
    int UNITS_PIXELS = 0;
    int UNITS_PERCENTAGE = 8;

    boolean isResponsive();

    void setResponsive(boolean responsive);

    /**
     * The getters return only the number while the setters take text that can carry a unit; these
     * match the Sizeable methods that the Vaadin Component already declares.
     */
    float getHeight();

    void setHeight(String height);

    float getWidth();

    void setWidth(String width);

    String getCss();

    void setCss(String css);

    Alignment getAlign();

    void setAlign(Alignment align);

    /**
     * Gets isSettingsEnabled and setSettingsEnabled from HasSettings and adds nothing.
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
     * Unlike the other nested interfaces it extends GuiComponent, so an Editable value is also a
     * full designer component.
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
     * Adds no members to HasCaption and only gives components a separate type for instanceof
     * checks; HasDescription64, HasCaptionAndDescription64 and HasIcon64 follow the same pattern.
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

    /**
     * Components whose options depend on the module they are placed in; the designer sets the
     * module when it creates or initializes them.
     */
    interface HasModule {

        Module getModule();

        void setModule(Module module);
    }

    /**
     * Marks the components that show data as a hierarchy, so that hierarchy properties apply to them.
     */
    interface HasHierarchyProperty {
    }

    /**
     * Marks the components whose css property is offered in the designer.
     */
    interface HasCss {
    }
}
