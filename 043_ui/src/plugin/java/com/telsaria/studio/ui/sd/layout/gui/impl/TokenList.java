/*
 * Models a tokenList for the layout designer as a custom component whose fixed preview is a spaced
 * horizontal row holding an empty combo box and an "Add" button. The constructor builds that row
 * once and keeps no reference to its parts. No setter touches them, so the lookup, options, filter
 * and button settings change only the model fields. Enabled, visible, caption and alignment are
 * applied to the custom component itself. The box expand ratio goes to its parent when that parent
 * is an ordered layout.
 */
package com.telsaria.studio.ui.sd.layout.gui.impl;

import com.telsaria.studio.backend.model.InheritanceState;
import com.telsaria.studio.ui.common.vaadin.ComponentHelper;
import com.telsaria.studio.ui.sd.layout.ModelHelper;
import com.telsaria.studio.ui.sd.layout.gui.DataAware;
import com.telsaria.studio.ui.sd.layout.gui.DisplayName;
import com.telsaria.studio.ui.sd.layout.gui.GuiComponent;
import com.telsaria.studio.ui.sd.layout.gui.VaadinComponent;
import com.vaadin.ui.AbstractOrderedLayout;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.ComboBox;
import com.vaadin.ui.CustomComponent;
import com.vaadin.ui.HorizontalLayout;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Design-time tokenList: selected items shown as tokens, added through a lookup field or a lookup
 * screen. The preview is a combo box with an add button; the lookup settings are only kept for the
 * XML.
 */
@VaadinComponent(com.vaadin.ui.HorizontalLayout.class)
@DisplayName("tokenList")
public class TokenList extends CustomComponent implements GuiComponent,
        DataAware,
        GuiComponent.Editable,
        GuiComponent.HasCaption,
        GuiComponent.HasDescription,
        GuiComponent.HasIcon {

    private String id;
    private UUID internalId;
    private InheritanceState inheritanceState;
    /**
     * Begins empty. The setter stores the given map object as it is, without copying, and the
     * getter returns that same object.
     */
    private Map<String, InheritanceState> inheritanceMap = new HashMap<>();
    private boolean componentEnabled = true;
    private boolean componentVisible = true;
    private String componentStyleName;
    private String componentCaption;
    private String icon;
    /**
     * Only a flag: setting it changes neither the combo box nor the button, which stay as the
     * constructor built them.
     */
    private boolean editable = true;
    private String datasource;
    private String captionProperty;
    /**
     * The boolean options inline, simple, lookup and multiselect all start false and are only
     * stored. None of them alters the preview.
     */
    private boolean inline = false;
    private boolean simple = false;
    private String position;
    private boolean lookup = false;
    /**
     * The tokenList's own prompt text, kept as a string. It is not passed to the preview combo
     * box, whose prompt stays unset.
     */
    private String inputPrompt;
    private String lookupScreen;
    private boolean multiselect = false;
    private String openType;
    private String optionsCaptionProperty;
    private String optionsDatasource;
    /**
     * Defaults to "CONTAINS" and is kept as free text, so any string is accepted without checking.
     */
    private String filterMode = "CONTAINS";

    public TokenList() {
        HorizontalLayout layout = new HorizontalLayout();
        // Spacing puts a gap between the combo box and the button in the preview.
        layout.setSpacing(true);
        // The combo box gets no container or items, so it always shows empty on the canvas.
        layout.addComponent(new ComboBox());
        // The button label is the literal "Add", and setAddButtonCaption does not relabel it.
        layout.addComponent(new com.vaadin.ui.Button("Add"));
        // Making the row the composition root is what puts it on screen. After this, the row can
        // be reached only through getCompositionRoot.
        setCompositionRoot(layout);
    }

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
        // Disabling this custom component also shows the combo box and button inside it as
        // disabled, because Vaadin treats a child as disabled whenever its parent is.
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
        // The caption goes on the custom component, not the combo box. It is built by
        // ModelHelper.captionLocalized from the raw caption and the current getData(), and a later
        // data change does not redo it.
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
    public boolean isEditable() {
        return editable;
    }

    @Override
    public void setEditable(boolean editable) {
        // Only stores the flag. The inner combo box and button keep their own read-only state.
        this.editable = editable;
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

    public boolean isInline() {
        return inline;
    }

    public void setInline(boolean inline) {
        this.inline = inline;
    }

    public boolean isSimple() {
        return simple;
    }

    public void setSimple(boolean simple) {
        this.simple = simple;
    }

    public String getPosition() {
        return position;
    }

    public void setPosition(String position) {
        this.position = position;
    }

    public boolean isLookup() {
        return lookup;
    }

    public void setLookup(boolean lookup) {
        this.lookup = lookup;
    }

    public String getInputPrompt() {
        return inputPrompt;
    }

    public void setInputPrompt(String inputPrompt) {
        this.inputPrompt = inputPrompt;
    }

    public String getLookupScreen() {
        return lookupScreen;
    }

    public void setLookupScreen(String lookupScreen) {
        this.lookupScreen = lookupScreen;
    }

    public boolean isMultiselect() {
        return multiselect;
    }

    public void setMultiselect(boolean multiselect) {
        this.multiselect = multiselect;
    }

    public String getOpenType() {
        return openType;
    }

    public void setOpenType(String openType) {
        this.openType = openType;
    }

    public String getOptionsCaptionProperty() {
        return optionsCaptionProperty;
    }

    public void setOptionsCaptionProperty(String optionsCaptionProperty) {
        this.optionsCaptionProperty = optionsCaptionProperty;
    }

    public String getOptionsDatasource() {
        return optionsDatasource;
    }

    public void setOptionsDatasource(String optionsDatasource) {
        this.optionsDatasource = optionsDatasource;
    }

    public String getFilterMode() {
        return filterMode;
    }

    public void setFilterMode(String filterMode) {
        this.filterMode = filterMode;
    }

    private String dataContainer;
    /**
     * The options container and the add and clear button captions and icons are only stored and
     * read back. The preview keeps its fixed "Add" label and has no clear button at all.
     */
    private String optionsContainer;
    private String addButtonCaption;
    private String addButtonIcon;
    private String clearButtonCaption;
    private String clearButtonIcon;

    @Override
    public String getDataContainer() {
        return dataContainer;
    }

    @Override
    public void setDataContainer(String dataContainer) {
        this.dataContainer = dataContainer;
    }

    public String getOptionsContainer() {
        return optionsContainer;
    }

    public void setOptionsContainer(String optionsContainer) {
        this.optionsContainer = optionsContainer;
    }

    public String getAddButtonCaption() {
        return addButtonCaption;
    }

    public void setAddButtonCaption(String addButtonCaption) {
        this.addButtonCaption = addButtonCaption;
    }

    public String getAddButtonIcon() {
        return addButtonIcon;
    }

    public void setAddButtonIcon(String addButtonIcon) {
        this.addButtonIcon = addButtonIcon;
    }

    public String getClearButtonCaption() {
        return clearButtonCaption;
    }

    public void setClearButtonCaption(String clearButtonCaption) {
        this.clearButtonCaption = clearButtonCaption;
    }

    public String getClearButtonIcon() {
        return clearButtonIcon;
    }

    public void setClearButtonIcon(String clearButtonIcon) {
        this.clearButtonIcon = clearButtonIcon;
    }

    private String css;
    private Alignment alignment = Alignment.TOP_LEFT;
    private float boxExpandRatio;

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
        // The alignment is stored first and then passed to ComponentHelper with this component, so
        // getAlign reflects the call even if the helper leaves the layout unchanged.
        ComponentHelper.setComponentAlignment(this, alignment);
    }

    @Override
    public float getBoxExpandRatio() {
        return boxExpandRatio;
    }

    @Override
    public void setBoxExpandRatio(float boxExpandRatio) {
        // The ratio is kept even when the parent is not an ordered layout, so the getter reports
        // the last value set. A later move into such a layout is not followed up from here.
        this.boxExpandRatio = boxExpandRatio;
        // Applied only when the parent is an ordered layout, as the plug-in's DateField does.
        if (getParent() instanceof AbstractOrderedLayout) {
            ((AbstractOrderedLayout) getParent()).setExpandRatio(this, boxExpandRatio);
        }
    }

    @Override
    public String getClassQualifiedName() {
        // Returns a fixed qualified name, not this class's own, so callers reading it get that
        // name rather than getClass().getName().
        return "com.telsaria.cuba.gui.components.TokenList";
    }
}
