/*
 * Stands in for a code editor in the layout designer with a plain Vaadin text area, so the preview
 * shows text but no highlighting. Besides the common field properties it holds an editor mode and
 * five editor options; each has a default and none is applied to the text area. The nested Mode
 * enum lists the highlighting choices and turns a text value into one, falling back to Text. Only
 * enabled, visible, caption, alignment and expand ratio reach the Vaadin side, and every getter
 * returns the stored value.
 */
package com.telsaria.studio.ui.sd.layout.gui.impl;

import com.telsaria.studio.backend.model.InheritanceState;
import com.telsaria.studio.ui.common.vaadin.ComponentHelper;
import com.telsaria.studio.ui.sd.layout.ModelHelper;
import com.telsaria.studio.ui.sd.layout.gui.DisplayName;
import com.telsaria.studio.ui.sd.layout.gui.GuiComponent;
import com.telsaria.studio.ui.sd.layout.gui.GuiField;
import com.telsaria.studio.ui.sd.layout.gui.VaadinComponent;
import com.telsaria.studio.ui.sd.layout.model.prop.value.ValidatorValue;
import com.telsaria.studio.ui.sd.layout.model.prop.value.ValidatorsValue;
import com.vaadin.ui.AbstractOrderedLayout;
import com.vaadin.ui.Alignment;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Design-time sourceCodeEditor, previewed as a text area. Mode and editor options are only kept
 * for the XML.
 */
@VaadinComponent(com.vaadin.ui.TextArea.class)
@DisplayName("sourceCodeEditor")
public class SourceCodeEditor extends com.vaadin.ui.TextArea implements GuiField,
        GuiComponent.HasTabIndex {

    private String id;
    private UUID internalId;
    private InheritanceState inheritanceState;
    private Map<String, InheritanceState> inheritanceMap = new HashMap<>();
    private boolean componentEnabled = true;
    private boolean componentVisible = true;
    private String componentStyleName;
    private String componentCaption;
    private String icon;
    private boolean editable = true;
    private String datasource;
    private String property;
    private ValidatorValue validator;
    private String requiredMessage;
    private String contextHelpText;
    private boolean contextHelpTextHtmlEnabled;
    /**
     * The mode default matches the fallback of Mode.parse, so a new editor and one read from an
     * unknown name both hold Text. The options start with the margin shown at column 80, the
     * gutter shown, the active line highlighted and the tab key not handled.
     */
    private Mode mode = Mode.Text;
    private boolean printMargin = true;
    private int printMarginColumn = 80;
    private boolean showGutter = true;
    private boolean highlightActiveLine = true;
    private boolean handleTabKey = false;

    public SourceCodeEditor() {
        // A Vaadin text field shows a null value as the text "null" by default. Mapping null to an
        // empty string keeps an unset value blank in the preview.
        setNullRepresentation("");
    }

    /**
     * Highlighting modes of the source code editor; the XML value is the constant's name.
     */
    public enum Mode {
        Java,
        HTML,
        XML,
        Groovy,
        SQL,
        JavaScript,
        Properties,
        Css,
        SCSS,
        /**
         * Text is the last constant and also the fallback in parse. Once a value has been parsed,
         * a stored "Text" cannot be told apart from a name that matched nothing.
         */
        Text;

        /**
         * Exact, case-sensitive match of a constant name; null or an unknown name gives Text.
         */
        public static Mode parse(String name) {
            // Compares each constant's name() with the argument using equals, which returns false
            // for null, so a null argument just runs the loop out without an exception. For
            // example, "SCSS" returns SCSS, but "scss" and "Scss" match nothing and return Text.
            for (Mode mode : values()) {
                if (mode.name().equals(name)) {
                    return mode;
                }
            }
            return Text;
        }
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
        // Mirrors the flag onto Vaadin, while the getter keeps reporting the stored field.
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
        // Only the Vaadin caption is localized, using the data present at this moment, while
        // getComponentCaption returns the raw string. A later change to getData() is not reflected
        // until the caption is set again.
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
        // Stored only; the text area stays as editable as Vaadin left it.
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

    @Override
    public String getProperty() {
        return property;
    }

    @Override
    public void setProperty(String property) {
        this.property = property;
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
    public String getRequiredMessage() {
        return requiredMessage;
    }

    @Override
    public void setRequiredMessage(String requiredMessage) {
        this.requiredMessage = requiredMessage;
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

    public Mode getMode() {
        return mode;
    }

    public void setMode(Mode mode) {
        // Stored with no fallback. Unlike Mode.parse, passing null here makes getMode return null.
        this.mode = mode;
    }

    public boolean isPrintMargin() {
        return printMargin;
    }

    public void setPrintMargin(boolean printMargin) {
        this.printMargin = printMargin;
    }

    public int getPrintMarginColumn() {
        return printMarginColumn;
    }

    /**
     * No range check: zero, a negative number or a very large column is stored and returned
     * exactly as given.
     */
    public void setPrintMarginColumn(int printMarginColumn) {
        this.printMarginColumn = printMarginColumn;
    }

    public boolean isShowGutter() {
        return showGutter;
    }

    public void setShowGutter(boolean showGutter) {
        this.showGutter = showGutter;
    }

    public boolean isHighlightActiveLine() {
        return highlightActiveLine;
    }

    public void setHighlightActiveLine(boolean highlightActiveLine) {
        this.highlightActiveLine = highlightActiveLine;
    }

    public boolean isHandleTabKey() {
        return handleTabKey;
    }

    public void setHandleTabKey(boolean handleTabKey) {
        // Stored only, like the other editor options. The text area's own handling of the tab key
        // is not changed here.
        this.handleTabKey = handleTabKey;
    }

    private String dataContainer;
    private String css;
    private Alignment alignment = Alignment.TOP_LEFT;
    private float boxExpandRatio;
    private ValidatorsValue validatorsValue;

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
        // The new alignment is recorded before the helper runs, so getAlign already returns it if
        // the helper fails.
        ComponentHelper.setComponentAlignment(this, alignment);
    }

    @Override
    public float getBoxExpandRatio() {
        return boxExpandRatio;
    }

    @Override
    public void setBoxExpandRatio(float boxExpandRatio) {
        // Stored first, so the value is kept even when getParent() is null or not an ordered
        // layout. In that case nothing in this class applies it afterwards.
        this.boxExpandRatio = boxExpandRatio;
        // Applied only when the parent is an ordered layout, as the plug-in's DateField does.
        if (getParent() instanceof AbstractOrderedLayout) {
            ((AbstractOrderedLayout) getParent()).setExpandRatio(this, boxExpandRatio);
        }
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
    public String getClassQualifiedName() {
        // Returns a constant name, unaffected by the mode or any other stored option.
        return "com.telsaria.cuba.gui.components.SourceCodeEditor";
    }
}
