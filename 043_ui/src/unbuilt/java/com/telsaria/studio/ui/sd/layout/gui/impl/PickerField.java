/*
 * Picker field shown as a full-width horizontal box: a text field comes first, followed by one
 * icon button per action. The constructor builds the field through the overridable createField.
 * initialize calls updateActions, which removes earlier buttons and rebuilds them from
 * getActionComponents, or from the default ids when there are none. Each button's icon is looked
 * up by action id or type in the shared static iconIdAndType map. Most other members only hold
 * property values, but the enabled, visible, caption, alignment, description and expand-ratio
 * setters also push their value onto the Vaadin component.
 */
package com.telsaria.studio.ui.sd.layout.gui.impl;

import com.telsaria.studio.backend.model.InheritanceState;
import com.telsaria.studio.ui.common.vaadin.ComponentHelper;
import com.telsaria.studio.ui.sd.layout.ModelHelper;
import com.telsaria.studio.ui.sd.layout.components.InternalButton;
import com.telsaria.studio.ui.sd.layout.components.InternalTextField;
import com.telsaria.studio.ui.sd.layout.gui.DisplayName;
import com.telsaria.studio.ui.sd.layout.gui.GuiComponent.ActionsHolder;
import com.telsaria.studio.ui.sd.layout.gui.GuiComponent.HasModule;
import com.telsaria.studio.ui.sd.layout.gui.GuiComponent.HasTabIndex;
import com.telsaria.studio.ui.sd.layout.gui.GuiField;
import com.telsaria.studio.ui.sd.layout.gui.Initializable;
import com.telsaria.studio.ui.sd.layout.gui.SelectiveContainer;
import com.telsaria.studio.ui.sd.layout.gui.VaadinComponent;
import com.telsaria.studio.ui.sd.layout.gui.impl.nogui.Action;
import com.telsaria.studio.ui.sd.layout.gui.impl.nogui.Actions;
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
import com.vaadin.ui.HorizontalLayout;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@VaadinComponent(com.vaadin.ui.TextField.class)
@DisplayName("pickerField")
public class PickerField extends HorizontalLayout implements GuiComponent.ActionsHolder, GuiComponent.HasModule, GuiComponent.HasTabIndex, GuiField, Initializable, SelectiveContainer {
    /**
     * Static and public, so every instance shares it and any change to it affects all picker
     * fields. Each id appears in only one list, so HashMap iteration order cannot change which
     * icon is found.
     */
    public static final Map<Resource, List<String>> iconIdAndType = new HashMap<>();

    static {
        iconIdAndType.put(FontAwesome.SEARCH, Arrays.asList("open", "picker_open", "open_composition", "picker_open_composition"));
        iconIdAndType.put(FontAwesome.ELLIPSIS_H, Arrays.asList("lookup", "picker_lookup"));
        iconIdAndType.put(FontAwesome.TIMES, Arrays.asList("clear", "picker_clear"));
    }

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
     * Starts as an empty map; setInheritanceMap replaces the reference rather than filling this
     * map.
     */
    private Map<String, InheritanceState> inheritanceMap = new HashMap<>();
    private UUID internalId;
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
     * Only the initial stored value; it is not applied to the parent until setAlign is called.
     */
    private Alignment alignment = Alignment.TOP_LEFT;
    private String description;
    private float boxExpandRatio;
    private ValidatorsValue validatorsValue;
    /**
     * Created from the constructor through createField, so an override of createField in a
     * subclass runs before that subclass's own field initializers.
     */
    protected AbstractField field;

    @Override
    public ValidatorsValue getValidatorsValue() {
        return validatorsValue;
    }

    @Override
    public void setValidatorsValue(ValidatorsValue validatorsValue) {
        this.validatorsValue = validatorsValue;
    }

    @Override
    public String getComponentStyleName() {
        return componentStyleName;
    }

    @Override
    public void setComponentStyleName(String componentStyleName) {
        this.componentStyleName = componentStyleName;
    }

    public PickerField() {
        setStyleName("cuba-picker-box");
        setWidth("100%");
        // The field is added before any button, so it stays the first child and updateActions
        // appends buttons after it.
        field = createField();
        field.setWidth("100%");
        addComponent(field);
    }

    @Override
    public void initialize(@Nullable Project project) {
        // The project argument is not used here; initialization only rebuilds the action buttons.
        updateActions();
    }

    /**
     * Rebuilds the button row, so it can be called again after actions change without duplicating
     * buttons. With no actions you get "lookup" with the ellipsis icon, then "clear" with the
     * times icon. An action "open" gets the search icon, and an unknown id such as "myAction" gets
     * the question icon.
     */
    public void updateActions() {
        // Buttons are gathered first and removed afterwards, so the layout is not changed while it
        // is being iterated.
        List<com.vaadin.ui.Button> buttons = new ArrayList<>();
        for (Component component : this) {
            // Only InternalButton children are removed, so the text field and any other child stay
            // in place.
            if (component instanceof InternalButton) {
                buttons.add((com.vaadin.ui.Button) component);
            }
        }

        buttons.forEach(this::removeComponent);

        // Each action contributes its id, or its type when it has no id, in the order
        // getActionComponents returns them.
        List<String> actionIds = StreamEx.of(getActionComponents()).map(Action::getIdOrType).toList();

        // Defaults are used only when no action exists; a single declared action replaces both
        // defaults.
        if (actionIds.isEmpty()) {
            actionIds.addAll(getDefaultActionIds());
        }

        // After the fallback this list is empty only when getDefaultActionIds returns nothing, in
        // which case only the field remains.
        if (!actionIds.isEmpty()) {
            for (String idOrType : actionIds) {
                com.vaadin.ui.Button button = new InternalButton();
                button.setStyleName("picker-button");
                // The raw id or type becomes the button's tooltip, so the designer shows which
                // action each button stands for.
                button.setDescription(idOrType);
                button.setIcon(getPickerButtonIcon(idOrType));
                addComponent(button);
            }
        }
    }

    /**
     * Subclasses override this to change the fallback buttons; the returned ids are copied into
     * the action list.
     */
    protected Collection<? extends String> getDefaultActionIds() {
        return Arrays.asList("lookup", "clear");
    }

    @NotNull
    private Resource getPickerButtonIcon(String actionIdOrType) {
        Map.Entry<Resource, List<String>> entry = StreamEx.of(iconIdAndType.entrySet())
                .findFirst(iconEntry -> iconEntry.getValue().contains(actionIdOrType))
                .orElse(null);

        return entry == null ? FontAwesome.QUESTION : entry.getKey();
    }

    /**
     * Null values are displayed as an empty string, not as the text "null".
     */
    protected AbstractField createField() {
        com.vaadin.ui.TextField field = new InternalTextField();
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
        // Kept in sync with Vaadin's enabled state, so disabling also disables the field and the
        // buttons inside.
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
        // Only stored; the inner text field's read-only state is not changed here.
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
        // The raw caption is kept for getComponentCaption, while the layout shows the version
        // localized through ModelHelper with this component's data.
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
        return component instanceof Actions
                || component instanceof Action;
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
    public Alignment getAlign() {
        return alignment;
    }

    @Override
    public void setAlign(Alignment alignment) {
        this.alignment = alignment;
        // Unlike the other stored-only properties, alignment is applied to the parent at once
        // through ComponentHelper.
        ComponentHelper.setComponentAlignment(this, alignment);
    }

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public void setDescription(String description) {
        // Sets the Vaadin tooltip and keeps its own copy, which getDescription returns.
        super.setDescription(description);
        this.description = description;
    }

    @Override
    public float getBoxExpandRatio() {
        return boxExpandRatio;
    }

    @Override
    public void setBoxExpandRatio(float boxExpandRatio) {
        this.boxExpandRatio = boxExpandRatio;
        // The ratio reaches the layout only when the parent is an ordered layout; otherwise it is
        // just stored, and with no parent yet nothing is applied.
        if (getParent() instanceof AbstractOrderedLayout) {
            ((AbstractOrderedLayout) getParent()).setExpandRatio(this, boxExpandRatio);
        }
    }

    @Override
    public String getClassQualifiedName() {
        // A fixed string naming the component class this designer component stands for,
        // independent of this Java class's name.
        return "com.telsaria.cuba.gui.components.PickerField";
    }
}
