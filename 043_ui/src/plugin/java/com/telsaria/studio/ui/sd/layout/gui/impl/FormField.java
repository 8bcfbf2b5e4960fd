/*
 * A Vaadin text field that stands for a bound form field in the layout designer. It keeps every
 * designer setting in its own fields so getters return what was set. Some settings are also pushed
 * onto the live component: enabled, visible, read-only, tooltip, caption-as-HTML, alignment and
 * expand ratio. Changing the property, caption or data container re-runs caption localization
 * through ModelHelper, so the shown caption follows all three. PROPERTY is reported as the one
 * required property, and only a Form or a FormColumn counts as a suitable container.
 */
package com.telsaria.studio.ui.sd.layout.gui.impl;

import com.telsaria.studio.backend.model.InheritanceState;
import com.telsaria.studio.ui.common.vaadin.ComponentHelper;
import com.telsaria.studio.ui.sd.layout.ModelHelper;
import com.telsaria.studio.ui.sd.layout.gui.AlignNotSupported;
import com.telsaria.studio.ui.sd.layout.gui.AttributeDataAware;
import com.telsaria.studio.ui.sd.layout.gui.DisplayName;
import com.telsaria.studio.ui.sd.layout.gui.GuiComponent;
import com.telsaria.studio.ui.sd.layout.gui.HasOptionsDatasource;
import com.telsaria.studio.ui.sd.layout.gui.HasRequiredProperties;
import com.telsaria.studio.ui.sd.layout.gui.InternalPart;
import com.telsaria.studio.ui.sd.layout.gui.VaadinComponent;
import com.telsaria.studio.ui.sd.layout.model.GuiComponentProperties;
import com.telsaria.studio.ui.sd.layout.model.baseprop.ComponentProperty;
import com.vaadin.ui.AbstractOrderedLayout;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Component;
import com.vaadin.ui.HasComponents;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

@DisplayName("field")
@VaadinComponent(com.vaadin.ui.TextField.class)
public class FormField extends com.vaadin.ui.TextField implements AlignNotSupported, AttributeDataAware, GuiComponent, GuiComponent.Editable, GuiComponent.HasCaption,
        GuiComponent.HasDescription, GuiComponent.HasIcon, HasOptionsDatasource, HasRequiredProperties, InternalPart,
        GuiComponent.HasContextHelp {

    private String id;
    /**
     * Name of the bound attribute, which also becomes the field's visible text when set.
     */
    private String property;
    private String datatype;
    /**
     * Defaults to true and is only stored and reported here; nothing in this class reads it.
     */
    private boolean trim = true;

    private InheritanceState inheritanceState;
    /**
     * Starts as an empty map, so the getter returns null only if null is passed to the setter.
     */
    private Map<String, InheritanceState> inheritanceMap = new HashMap<>();

    private UUID internalId;
    /**
     * These flags hold the designer's value apart from Vaadin's own enabled and visible state, and
     * default to true like a fresh component.
     */
    private boolean componentEnabled = true;
    private boolean componentVisible = true;
    private String componentStyleName;
    private String componentCaption;
    private String icon;
    private String dataContainer;
    private String contextHelpText;
    private boolean contextHelpTextHtmlEnabled;
    private String optionsContainer;
    private String css;
    /**
     * Returned as TOP_LEFT until setAlign is called, even though no alignment has been applied to
     * the parent yet.
     */
    private Alignment alignment = Alignment.TOP_LEFT;
    private String description;
    private float boxExpandRatio;
    private boolean descriptionAsHtml;
    private boolean captionAsHtml;
    /**
     * The inverse of Vaadin's read-only flag; it defaults to true because a new TextField is not
     * read-only.
     */
    private boolean editable = true;

    @Override
    public String getComponentStyleName() {
        return componentStyleName;
    }

    @Override
    public void setComponentStyleName(String componentStyleName) {
        this.componentStyleName = componentStyleName;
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
    public void setInternalId(UUID id) {
        this.internalId = id;
    }

    @Override
    public boolean isComponentEnabled() {
        return componentEnabled;
    }

    @Override
    public void setComponentEnabled(boolean componentEnabled) {
        this.componentEnabled = componentEnabled;
        // Applied to the live component as well, so the designer preview greys out when the
        // setting is false.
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
    public String getProperty() {
        return property;
    }

    @Override
    public void setProperty(String property) {
        this.property = property;
        setValue(property); // shows the property name inside the field
        // The localized caption is rebuilt from the stored caption, which may still be null, each
        // time the property changes.
        ModelHelper.setCaptionLocalized(componentCaption, this);
    }

    @Override
    public String getDatasource() {
        return null;
    }

    @Override
    public void setDatasource(String datasource) {

    }

    @Override
    public boolean isEditable() {
        return editable;
    }

    @Override
    public void setEditable(boolean editable) {
        // Editable maps to the negation of read-only, so setEditable(false) leaves the field
        // read-only.
        setReadOnly(!editable);
        this.editable = editable;
    }

    public String getDatatype() {
        return datatype;
    }

    public void setDatatype(String datatype) {
        this.datatype = datatype;
    }

    public boolean isTrim() {
        return trim;
    }

    public void setTrim(boolean trim) {
        this.trim = trim;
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
        // The same localization call runs from setProperty and setDataContainer, so the caption
        // stays in step whichever input changes last.
        ModelHelper.setCaptionLocalized(componentCaption, this);
    }

    @Override
    public String getIconString() {
        return icon;
    }

    @Override
    public void setIconString(String iconString) {
        this.icon = iconString;
    }

    @Override
    public String getDataContainer() {
        return dataContainer;
    }

    @Override
    public void setDataContainer(String dataContainer) {
        this.dataContainer = dataContainer;
        ModelHelper.setCaptionLocalized(componentCaption, this);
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
    public void setAlign(Alignment align) {
        this.alignment = align;
        // The stored value is what getAlign returns, and ComponentHelper applies it to the
        // rendered component.
        ComponentHelper.setComponentAlignment(this, align);
    }

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public void setDescription(String description) {
        // Vaadin shows the description as the tooltip, and the local copy is what getDescription
        // returns.
        super.setDescription(description);
        this.description = description;
    }

    @Override
    public float getBoxExpandRatio() {
        return boxExpandRatio;
    }

    @Override
    public void setBoxExpandRatio(float expandRatio) {
        this.boxExpandRatio = expandRatio;
        // Only ordered (vertical or horizontal) layouts take an expand ratio. With no parent or
        // any other parent, instanceof is false and the ratio is only stored.
        if (getParent() instanceof AbstractOrderedLayout)
            ((AbstractOrderedLayout) getParent()).setExpandRatio(this, expandRatio);
    }

    @Override
    public String getOptionsDatasource() {
        return null;
    }

    @Override
    public void setOptionsDatasource(String optionsDatasource) {
    }

    @Override
    public String getOptionsContainer() {
        return this.optionsContainer;
    }

    @Override
    public void setOptionsContainer(String datasourceId) {
        this.optionsContainer = datasourceId;
    }

    @Override
    public void setParent(HasComponents parent) {
        if (parent != null && !(parent instanceof Form)) {
        }
        super.setParent(parent);
    }

    public boolean isSuitableFor(Component component) {
        // True for a Form or a FormColumn, and false for null or any other container, such as a
        // plain vertical layout.
        return component instanceof Form || component instanceof FormColumn;
    }

    public Component getOwner() {
        return null;
    }

    @Override
    public void setOwner(Component component) {

    }

    public boolean isDescriptionAsHtml() {
        return descriptionAsHtml;
    }

    public void setDescriptionAsHtml(boolean descriptionAsHtml) {
        // Only stored; unlike setCaptionAsHtml, this setter does not pass the flag on to the
        // component.
        this.descriptionAsHtml = descriptionAsHtml;
    }

    @Override
    public void setCaptionAsHtml(boolean captionAsHtml) {
        // Sets Vaadin's flag first so the caption renders as HTML, then records it for
        // isCaptionAsHtml.
        super.setCaptionAsHtml(captionAsHtml);
        this.captionAsHtml = captionAsHtml;
    }

    public boolean isCaptionAsHtml() {
        return captionAsHtml;
    }

    @Override
    public List<ComponentProperty> getRequiredProperties() {
        // An immutable single-element list: a field must have its PROPERTY set.
        return Collections.singletonList(GuiComponentProperties.PROPERTY);
    }

    @Override
    public String getClassQualifiedName() {
        // A fixed qualified name reported to callers of the GuiComponent contract.
        return "com.telsaria.cuba.gui.components.Field";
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
