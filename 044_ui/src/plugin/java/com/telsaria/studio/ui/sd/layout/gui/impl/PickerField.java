/*
 * A layout-designer component that draws a picker field as a horizontal box: a full-width text
 * field followed by one icon button per entry in the actions list. The constructor builds the box
 * and the field, but the box stays empty until initialize() or setActionsValue() calls
 * updateLayout(), which rebuilds it from the actions list. Setters for enabled, visible, caption,
 * box expand ratio and alignment also apply the value to the Vaadin component. The other setters
 * only store the designer's property value for later reads.
 */
package com.telsaria.studio.ui.sd.layout.gui.impl;

import com.telsaria.studio.backend.model.Action;
import com.telsaria.studio.backend.model.InheritanceState;
import com.telsaria.studio.ui.common.vaadin.ComponentHelper;
import com.telsaria.studio.ui.sd.layout.ModelHelper;
import com.telsaria.studio.ui.sd.layout.components.InternalButton;
import com.telsaria.studio.ui.sd.layout.components.InternalHorizontalLayout;
import com.telsaria.studio.ui.sd.layout.components.InternalTextField;
import com.telsaria.studio.ui.sd.layout.gui.DisplayName;
import com.telsaria.studio.ui.sd.layout.gui.GuiComponent.ActionsHolder;
import com.telsaria.studio.ui.sd.layout.gui.GuiComponent.HasModule;
import com.telsaria.studio.ui.sd.layout.gui.GuiComponent.HasTabIndex;
import com.telsaria.studio.ui.sd.layout.gui.GuiField;
import com.telsaria.studio.ui.sd.layout.gui.Initializable;
import com.telsaria.studio.ui.sd.layout.gui.SelectiveContainer;
import com.telsaria.studio.ui.sd.layout.gui.VaadinComponent;
import com.telsaria.studio.ui.sd.layout.model.prop.ActionsConverter;
import com.telsaria.studio.ui.sd.layout.model.prop.value.ActionsValue;
import com.telsaria.studio.ui.sd.layout.model.prop.value.ValidatorValue;
import com.telsaria.studio.ui.sd.layout.model.prop.value.ValidatorsValue;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.project.Project;
import com.vaadin.server.FontAwesome;
import com.vaadin.server.Resource;
import com.vaadin.ui.AbstractField;
import com.vaadin.ui.AbstractOrderedLayout;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Component;
import com.vaadin.ui.CustomComponent;
import com.vaadin.ui.TextField;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

/**
 * Extends CustomComponent, so the horizontal box set as composition root is what gets rendered,
 * while the implemented interfaces expose the designer's properties.
 */
@DisplayName("pickerField")
@VaadinComponent(TextField.class)
public class PickerField extends CustomComponent
        implements ActionsHolder, HasModule, HasTabIndex, GuiField, Initializable, SelectiveContainer {

    private String id;

    private boolean editable = true;
    private String requiredMessage;
    private String property;
    private String datasource;
    private boolean required;
    private String captionProperty;
    private ValidatorValue validator;
    private ValidatorsValue validatorsValue;
    private Alignment alignment = Alignment.TOP_LEFT;
    private InheritanceState inheritanceState;
    /**
     * Starts as an empty map, but setInheritanceMap replaces the reference, so the getter returns
     * whatever map was last set.
     */
    private Map<String, InheritanceState> inheritanceMap = new HashMap<>();
    private UUID internalId;
    /**
     * Live list returned by getActions and filled by setActionsValue; its order is the
     * left-to-right order of the buttons drawn by updateLayout.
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
    protected Project project;
    protected Module module;
    private String dataContainer;
    private String css;
    /**
     * Defaults to 0 and only reaches a parent layout through setBoxExpandRatio.
     */
    private float boxExpandRatio;

    /**
     * Created through the overridable createField() during construction, so a subclass override
     * runs before that subclass's own field initializers.
     */
    protected AbstractField field;

    private InternalHorizontalLayout layout = new InternalHorizontalLayout();

    /**
     * The field is created here but not yet placed in the box; updateLayout adds it, so nothing
     * shows inside the box before initialize() runs.
     */
    public PickerField() {
        layout.setStyleName("cuba-picker-box");
        layout.setWidth("100%");
        setCompositionRoot(layout);

        field = createField();
        field.setWidth("100%");
    }

    @Override
    public void initialize(@Nullable Project project) {
        // Must run before updateLayout so the default buttons exist when the box is rebuilt; the
        // project argument is not used.
        initActions();
        updateLayout();
    }

    /**
     * Subclasses can override this to change which defaults initActions adds; the returned order
     * becomes the button order.
     */
    protected Collection<? extends String> getDefaultActionIds() {
        // Actions present by default: "lookup" and then "clear".
        return Arrays.asList("lookup", "clear");
    }

    /** The default actions in order, each typed "picker_<id>". */
    protected void initActions() {
        for (String id : getDefaultActionIds()) {
            Action action = new Action(id);
            action.setType("picker_" + id);
            // Appends without clearing, so any actions already in the list stay in front of the
            // defaults.
            actions.add(action);
        }
    }

    /**
     * Rebuilds from scratch each time, so calling it again after the actions change gives the new
     * buttons without keeping old ones.
     */
    private void updateLayout() {
        layout.removeAllComponents();
        layout.addComponent(field);
        // Gives the field all the spare width; the buttons keep the default ratio 0 and their
        // natural size. With the defaults the result is field, ellipsis button, cross button.
        layout.setExpandRatio(field, 1);

        for (Action action : actions) {
            InternalButton button = new InternalButton();
            button.setStyleName("picker-button");
            // Shows the action id as the button's tooltip; no click listener is attached, so the
            // buttons only display.
            button.setDescription(action.getId());
            button.setIcon(getPickerButtonIcon(action.getId()));
            layout.addComponent(button);
        }
    }

    /**
     * Every branch returns an icon. For example "clear" gives TIMES, and an id such as "custom"
     * falls through to QUESTION.
     */
    @Nullable
    private Resource getPickerButtonIcon(String actionId) {
        if ("open".equals(actionId)) {
            return FontAwesome.SEARCH;
        }
        if ("lookup".equals(actionId)) {
            return FontAwesome.ELLIPSIS_H;
        }
        if ("clear".equals(actionId)) {
            return FontAwesome.TIMES;
        }
        return FontAwesome.QUESTION;
    }

    @Override
    public String getComponentStyleName() {
        return componentStyleName;
    }

    @Override
    public void setComponentStyleName(String componentStyleName) {
        this.componentStyleName = componentStyleName;
    }

    protected AbstractField createField() {
        TextField field = new InternalTextField();
        // Shows an empty box instead of the text "null" when the field value is null.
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
        // Also disables the Vaadin component, which greys out the whole box, field and buttons
        // included.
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
        // Only stored; the inner field's read-only state is not changed.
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
    public ValidatorsValue getValidatorsValue() {
        return validatorsValue;
    }

    @Override
    public void setValidatorsValue(ValidatorsValue validatorsValue) {
        this.validatorsValue = validatorsValue;
    }

    @Override
    public List<Action> getActions() {
        return actions;
    }

    public ActionsValue getActionsValue() {
        // Built fresh from the current list on each call.
        return ActionsConverter.toActionsValue(actions);
    }

    public void setActionsValue(ActionsValue value) {
        // Converts the value into the shared actions list with the help of the module, then
        // rebuilds the buttons so the box matches the new list.
        ActionsConverter.toActions(value, actions, module);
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
        // The raw caption stays in componentCaption for the getter, while the Vaadin caption shows
        // the localized text resolved from the component's data.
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
        // Accepts no child components.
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

    @Override
    public Module getModule() {
        return module;
    }

    @Override
    public void setModule(Module module) {
        this.module = module;
    }

    @Override
    public String getDataContainer() {
        return dataContainer;
    }

    @Override
    public void setDataContainer(String dataContainer) {
        this.dataContainer = dataContainer;
    }

    @Override
    public String getCss() {
        return css;
    }

    @Override
    public void setCss(String css) {
        this.css = css;
    }

    @Override
    public float getBoxExpandRatio() {
        return boxExpandRatio;
    }

    @Override
    public void setBoxExpandRatio(float boxExpandRatio) {
        this.boxExpandRatio = boxExpandRatio;
        // Only ordered layouts (vertical or horizontal boxes) have expand ratios; under any other
        // parent the value is just stored.
        if (getParent() instanceof AbstractOrderedLayout) {
            ((AbstractOrderedLayout) getParent()).setExpandRatio(this, boxExpandRatio);
        }
    }

    @Override
    public Alignment getAlign() {
        return alignment;
    }

    @Override
    public void setAlign(Alignment alignment) {
        this.alignment = alignment;
        // Stored here and applied to the parent's slot for this component through ComponentHelper.
        ComponentHelper.setComponentAlignment(this, alignment);
    }

    @Override
    public String getClassQualifiedName() {
        // Fixed name of the runtime component class this designer element maps to, whatever
        // subclass is used.
        return "com.telsaria.cuba.gui.components.PickerField";
    }
}
