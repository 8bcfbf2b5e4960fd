/*
 * Renders a preview of a picker field: a full-width text field followed by one button per action,
 * placed in a horizontal box that serves as the composition root. Enabled, visible and caption are
 * also pushed to the Vaadin component. The other properties, such as datasource, property,
 * validator, required, editable, tab index and help text, are only kept for the layout model and
 * never change what is drawn. The action list is the shared state: initActions seeds it,
 * setActionsValue rewrites it through ActionsConverter, and updateLayout rebuilds the buttons from
 * it each time.
 */
package com.telsaria.studio.ui.sd.layout.gui.impl;

import com.telsaria.studio.common.model.Action;
import com.telsaria.studio.common.model.InheritanceState;
import com.telsaria.studio.ui.sd.layout.ModelHelper;
import com.telsaria.studio.ui.sd.layout.components.InternalButton;
import com.telsaria.studio.ui.sd.layout.components.InternalHorizontalLayout;
import com.telsaria.studio.ui.sd.layout.components.InternalTextField;
import com.telsaria.studio.ui.sd.layout.gui.DisplayName;
import com.telsaria.studio.ui.sd.layout.gui.GuiComponent.ActionsHolder;
import com.telsaria.studio.ui.sd.layout.gui.GuiComponent.HasTabIndex;
import com.telsaria.studio.ui.sd.layout.gui.GuiField;
import com.telsaria.studio.ui.sd.layout.gui.SelectiveContainer;
import com.telsaria.studio.ui.sd.layout.gui.VaadinComponent;
import com.telsaria.studio.ui.sd.layout.model.prop.ActionsConverter;
import com.telsaria.studio.ui.sd.layout.model.prop.value.ActionsValue;
import com.telsaria.studio.ui.sd.layout.model.prop.value.ValidatorValue;
import com.vaadin.server.FontAwesome;
import com.vaadin.server.Resource;
import com.vaadin.ui.AbstractField;
import com.vaadin.ui.Button;
import com.vaadin.ui.Component;
import com.vaadin.ui.CustomComponent;
import com.vaadin.ui.TextField;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

@VaadinComponent(TextField.class)
@DisplayName("pickerField")
public class PickerField extends CustomComponent
        implements ActionsHolder, HasTabIndex, GuiField, SelectiveContainer {

    private String id;
    private boolean editable = true;
    private String requiredMessage;
    private String property;
    private String datasource;
    private boolean required;
    private String captionProperty;
    private ValidatorValue validator;
    private InheritanceState inheritanceState;
    /**
     * The setter replaces this map wholesale, so callers holding the old map stop seeing its
     * updates.
     */
    private Map<String, InheritanceState> inheritanceMap = new HashMap<>();
    private UUID internalId;
    /**
     * A live list that ActionsConverter writes into and getActions exposes directly; the buttons
     * only reflect it after updateLayout runs.
     */
    protected List<Action> actions = new ArrayList<>();
    private boolean componentEnabled = true;
    private boolean componentVisible = true;
    private String metaClass;
    private String componentStyleName;
    private String componentCaption;
    private String icon;
    private int tabIndex;
    private String contextHelpText;
    private boolean contextHelpTextHtmlEnabled;

    /**
     * Built once in the constructor through the overridable createField and never replaced
     * afterwards.
     */
    protected AbstractField field;
    /**
     * Holds the field followed by the action buttons; updateLayout empties it and refills it.
     */
    private InternalHorizontalLayout layout = new InternalHorizontalLayout();

    @Override
    public String getComponentStyleName() {
        return componentStyleName;
    }

    @Override
    public void setComponentStyleName(String componentStyleName) {
        this.componentStyleName = componentStyleName;
    }

    /**
     * The layout becomes the root before any children exist. createField is called from here, so a
     * subclass override runs before that subclass's own field initializers. initActions must come
     * before updateLayout so the first render already shows the default buttons.
     */
    public PickerField() {
        layout.setStyleName("cuba-picker-box");
        layout.setWidth("100%");
        setCompositionRoot(layout);
        field = createField();
        field.setWidth("100%");

        initActions();
        updateLayout();
    }

    /**
     * Seeds the two default actions; list order is button order, so the lookup button sits left of
     * the clear button.
     */
    protected void initActions() {
        Action lookupAction = new Action("lookup");
        actions.add(lookupAction);

        Action clearAction = new Action("clear");
        actions.add(clearAction);
    }

    /**
     * Rebuilds from scratch instead of diffing, so calling it repeatedly never duplicates buttons.
     * Expand ratio 1 gives the field all spare width while the buttons keep their natural size.
     * The buttons get no click listeners; the tooltip is the action id. With the defaults the box
     * holds the field, an ellipsis button and a times button.
     */
    private void updateLayout() {
        layout.removeAllComponents();

        layout.addComponent(field);
        layout.setExpandRatio(field, 1);
        for (Action action : actions) {
            Button button = new InternalButton();
            button.setStyleName("picker-button");
            button.setDescription(action.getId());
            button.setIcon(getPickerButtonIcon(action.getId()));

            layout.addComponent(button);
        }
    }

    /**
     * Only three ids get a dedicated icon; any other id, null included, falls through to QUESTION,
     * so the shown code always returns a resource.
     */
    @Nullable
    private Resource getPickerButtonIcon(String actionId) {
        if ("open".equals(actionId)) {
            return FontAwesome.SEARCH;
        } else if ("lookup".equals(actionId)) {
            return FontAwesome.ELLIPSIS_H;
        } else if ("clear".equals(actionId)) {
            return FontAwesome.TIMES;
        }

        return FontAwesome.QUESTION;
    }

    /**
     * An empty null representation makes a null value show as a blank box rather than the text
     * "null".
     */
    protected AbstractField createField() {
        TextField field = new InternalTextField();
        field.setNullRepresentation("");

        return field;
    }

    @Override
    public String getComponentId() {
        return id;
    }

    @Override
    public void setComponentId(String id) {
        this.id = id;
    }

    @Override
    public UUID getInternalId() {
        return internalId;
    }

    @Override
    public void setInternalId(UUID internalId) {
        this.internalId = internalId;
    }

    @Override
    public boolean isComponentEnabled() {
        return componentEnabled;
    }

    @Override
    public void setComponentEnabled(boolean componentEnabled) {
        this.componentEnabled = componentEnabled;
        // Keeps the model flag and the live Vaadin enabled state in step, so the preview greys out
        // with the model.
        setEnabled(componentEnabled);
    }

    @Override
    public boolean isComponentVisible() {
        return componentVisible;
    }

    @Override
    public void setComponentVisible(boolean componentVisible) {
        this.componentVisible = componentVisible;
        setVisible(componentVisible);
    }

    @Override
    public boolean isEditable() {
        return editable;
    }

    @Override
    public void setEditable(boolean editable) {
        this.editable = editable;
    }

    @Override
    public boolean isRequired() {
        return required;
    }

    @Override
    public void setRequired(boolean required) {
        this.required = required;
    }

    @Override
    public String getRequiredMessage() {
        return requiredMessage;
    }

    @Override
    public void setRequiredMessage(String requiredMessage) {
        this.requiredMessage = requiredMessage;
    }

    @Override
    public String getProperty() {
        return property;
    }

    @Override
    public void setProperty(String property) {
        this.property = property;
    }

    @Override
    public String getDatasource() {
        return datasource;
    }

    @Override
    public void setDatasource(String datasource) {
        this.datasource = datasource;
    }

    public String getCaptionProperty() {
        return captionProperty;
    }

    public void setCaptionProperty(String captionProperty) {
        this.captionProperty = captionProperty;
    }

    @Override
    public ValidatorValue getValidator() {
        return validator;
    }

    @Override
    public void setValidator(ValidatorValue validator) {
        this.validator = validator;
    }

    @Override
    public List<Action> getActions() {
        // Returns the live list; edits made through it do not rebuild the buttons until
        // setActionsValue is called.
        return actions;
    }

    public ActionsValue getActionsValue() {
        return ActionsConverter.toActionsValue(actions);
    }

    public void setActionsValue(ActionsValue value) {
        // The converter fills the existing list rather than supplying a new one, then updateLayout
        // redraws one button per resulting action.
        ActionsConverter.toActions(value, actions);
        updateLayout();
    }

    public String getMetaClass() {
        return metaClass;
    }

    public void setMetaClass(String metaClass) {
        this.metaClass = metaClass;
    }

    @Override
    public InheritanceState getInheritanceState() {
        return inheritanceState;
    }

    @Override
    public void setInheritanceState(InheritanceState inheritanceState) {
        this.inheritanceState = inheritanceState;
    }

    @Override
    public Map<String, InheritanceState> getInheritanceMap() {
        return inheritanceMap;
    }

    @Override
    public void setInheritanceMap(Map<String, InheritanceState> inheritanceMap) {
        this.inheritanceMap = inheritanceMap;
    }

    @Override
    public String getComponentCaption() {
        return componentCaption;
    }

    @Override
    public void setComponentCaption(String componentCaption) {
        this.componentCaption = componentCaption;
        // The raw caption is kept for the model, while the displayed caption is the localized text
        // ModelHelper resolves with this component's data.
        setCaption(ModelHelper.captionLocalized(componentCaption, getData()));
    }

    @Override
    public String getIconString() {
        return icon;
    }

    @Override
    public void setIconString(String icon) {
        this.icon = icon;
    }

    @Override
    public int getTabIndex() {
        return tabIndex;
    }

    @Override
    public void setTabIndex(int tabIndex) {
        this.tabIndex = tabIndex;
    }

    @Override
    public boolean canContain(Component component) {
        // A picker field accepts no child components, whatever is offered.
        return false;
    }

    @Override
    public String getContextHelpText() {
        return contextHelpText;
    }

    @Override
    public void setContextHelpText(String contextHelpText) {
        this.contextHelpText = contextHelpText;
    }

    @Override
    public boolean isContextHelpTextHtmlEnabled() {
        return contextHelpTextHtmlEnabled;
    }

    @Override
    public void setContextHelpTextHtmlEnabled(boolean contextHelpTextHtmlEnabled) {
        this.contextHelpTextHtmlEnabled = contextHelpTextHtmlEnabled;
    }
}
