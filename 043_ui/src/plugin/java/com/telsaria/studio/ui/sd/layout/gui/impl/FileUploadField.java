/*
 * Holds the property values of a single-file upload component that binds to data, and shows them
 * as one fixed Upload button with an upload icon. Besides the shared identity, caption, state and
 * layout properties, it keeps binding targets, upload limits and zones, and the caption,
 * description and icon of an upload button and a clear button. Only enabled, visible, caption,
 * alignment and expand ratio reach the displayed button. Every other setter just stores its value
 * for the matching getter. No file is received and no click is handled.
 */
package com.telsaria.studio.ui.sd.layout.gui.impl;

import com.telsaria.studio.backend.model.InheritanceState;
import com.telsaria.studio.ui.common.vaadin.ComponentHelper;
import com.telsaria.studio.ui.sd.layout.ModelHelper;
import com.telsaria.studio.ui.sd.layout.gui.AttributeDataAware;
import com.telsaria.studio.ui.sd.layout.gui.DisplayName;
import com.telsaria.studio.ui.sd.layout.gui.GuiComponent;
import com.telsaria.studio.ui.sd.layout.gui.VaadinComponent;
import com.vaadin.server.FontAwesome;
import com.vaadin.ui.AbstractOrderedLayout;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.CustomComponent;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Design-time upload field, previewed as an upload button.
 */
@VaadinComponent(com.vaadin.ui.Upload.class)
@DisplayName("upload")
public class FileUploadField extends CustomComponent implements GuiComponent,
        AttributeDataAware,
        GuiComponent.Editable,
        GuiComponent.HasCaption,
        GuiComponent.HasDescription,
        GuiComponent.HasIcon {

    private String id;
    private UUID internalId;
    private InheritanceState inheritanceState;
    /**
     * Starts empty, so the getter is non-null until null is set. The setter keeps the caller's map
     * object itself, so changes the caller makes to it later are visible through the getter.
     */
    private Map<String, InheritanceState> inheritanceMap = new HashMap<>();
    private boolean componentEnabled = true;
    private boolean componentVisible = true;
    private String componentStyleName;
    private String componentCaption;
    private String icon;
    /**
     * Defaults to true. Like most flags in this class, it is only stored and never changes how the
     * button looks.
     */
    private boolean editable = true;
    private String datasource;
    private String property;
    private String permittedExtensions;
    /**
     * Starts at 0L. The setter accepts any long, including negative values, and checks nothing.
     */
    private long fileSizeLimit = 0L;
    private String accept;
    private String dropZone;
    private String dropZonePrompt;
    private String pasteZone;

    /**
     * The preview is a plain button; nothing is uploaded at design time.
     */
    public FileUploadField() {
        // The label and icon are fixed. The uploadButtonCaption and uploadButtonIcon fields below
        // do not change them.
        com.vaadin.ui.Button button = new com.vaadin.ui.Button("Upload");
        button.setIcon(FontAwesome.UPLOAD);
        setCompositionRoot(button);
        // An undefined size makes the wrapper take the button's own size.
        setSizeUndefined();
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
        // Stored before Vaadin's flag is set. The getter returns the stored field, so a direct
        // setEnabled call on this component is not reflected by isComponentEnabled.
        setEnabled(componentEnabled);
    }

    @Override
    public boolean isComponentVisible() {
        return componentVisible;
    }

    @Override
    public void setComponentVisible(boolean componentVisible) {
        this.componentVisible = componentVisible;
        // Hiding the wrapper hides the button with it. The getter still reports only the value
        // last passed here.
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
        // The field keeps the raw caption. The visible caption comes from
        // ModelHelper.captionLocalized, called with that caption and this component's data object,
        // so what is shown can differ from what getComponentCaption returns.
        setCaption(ModelHelper.captionLocalized(componentCaption, getData()));
    }

    @Override
    public String getIconString() {
        return icon;
    }

    @Override
    public void setIconString(String icon) {
        // Only stored: the button keeps its fixed upload icon.
        this.icon = icon;
    }

    @Override
    public boolean isEditable() {
        return editable;
    }

    @Override
    public void setEditable(boolean editable) {
        // Unlike setComponentEnabled, this value is not passed to the button, so the display is
        // the same for true and false.
        this.editable = editable;
    }

    @Override
    public String getDatasource() {
        return datasource;
    }

    @Override
    public void setDatasource(String datasource) {
        // The datasource, property and data container names are independent strings. None of their
        // setters checks them against each other or clears the others.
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

    public String getPermittedExtensions() {
        return permittedExtensions;
    }

    public void setPermittedExtensions(String permittedExtensions) {
        // Kept as one string, exactly as given. Nothing here splits, trims or validates it.
        this.permittedExtensions = permittedExtensions;
    }

    public long getFileSizeLimit() {
        return fileSizeLimit;
    }

    public void setFileSizeLimit(long fileSizeLimit) {
        // Stored as given. Negative and zero values are accepted without a check.
        this.fileSizeLimit = fileSizeLimit;
    }

    public String getAccept() {
        return accept;
    }

    public void setAccept(String accept) {
        this.accept = accept;
    }

    public String getDropZone() {
        return dropZone;
    }

    public void setDropZone(String dropZone) {
        // Drop zone, drop zone prompt and paste zone are separate strings, so any one of them can
        // be set without the others.
        this.dropZone = dropZone;
    }

    public String getDropZonePrompt() {
        return dropZonePrompt;
    }

    public void setDropZonePrompt(String dropZonePrompt) {
        this.dropZonePrompt = dropZonePrompt;
    }

    public String getPasteZone() {
        return pasteZone;
    }

    public void setPasteZone(String pasteZone) {
        this.pasteZone = pasteZone;
    }

    /**
     * Declared apart from the other binding fields but handled the same way: stored on set,
     * returned on get, and never applied to the button.
     */
    private String dataContainer;

    @Override
    public String getDataContainer() {
        return dataContainer;
    }

    @Override
    public void setDataContainer(String dataContainer) {
        this.dataContainer = dataContainer;
    }

    private boolean showFileName;
    private String uploadButtonCaption;
    private String uploadButtonDescription;
    private String uploadButtonIcon;
    private boolean showClearButton;
    private String clearButtonCaption;
    private String clearButtonDescription;
    private String clearButtonIcon;
    /**
     * The only string field here with a non-null default. It is kept as plain text, so the setter
     * accepts any value, including null.
     */
    private String fileStoragePutMode = "MANUAL";

    public boolean isShowFileName() {
        return showFileName;
    }

    public void setShowFileName(boolean showFileName) {
        // showFileName and showClearButton start false. Like the button captions, descriptions and
        // icons after them, they are only stored and do not add text or a second button to the
        // display.
        this.showFileName = showFileName;
    }

    public String getUploadButtonCaption() {
        return uploadButtonCaption;
    }

    public void setUploadButtonCaption(String uploadButtonCaption) {
        this.uploadButtonCaption = uploadButtonCaption;
    }

    public String getUploadButtonDescription() {
        return uploadButtonDescription;
    }

    public void setUploadButtonDescription(String uploadButtonDescription) {
        this.uploadButtonDescription = uploadButtonDescription;
    }

    public String getUploadButtonIcon() {
        return uploadButtonIcon;
    }

    public void setUploadButtonIcon(String uploadButtonIcon) {
        this.uploadButtonIcon = uploadButtonIcon;
    }

    public boolean isShowClearButton() {
        return showClearButton;
    }

    public void setShowClearButton(boolean showClearButton) {
        this.showClearButton = showClearButton;
    }

    public String getClearButtonCaption() {
        return clearButtonCaption;
    }

    public void setClearButtonCaption(String clearButtonCaption) {
        this.clearButtonCaption = clearButtonCaption;
    }

    public String getClearButtonDescription() {
        return clearButtonDescription;
    }

    public void setClearButtonDescription(String clearButtonDescription) {
        this.clearButtonDescription = clearButtonDescription;
    }

    public String getClearButtonIcon() {
        return clearButtonIcon;
    }

    public void setClearButtonIcon(String clearButtonIcon) {
        this.clearButtonIcon = clearButtonIcon;
    }

    public String getFileStoragePutMode() {
        return fileStoragePutMode;
    }

    public void setFileStoragePutMode(String fileStoragePutMode) {
        // Replaces the "MANUAL" default outright. A getter call after set(null) returns null.
        this.fileStoragePutMode = fileStoragePutMode;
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
        // Stored first, then passed with this component to ComponentHelper, so getAlign returns
        // the new value whatever the helper does.
        ComponentHelper.setComponentAlignment(this, alignment);
    }

    @Override
    public float getBoxExpandRatio() {
        return boxExpandRatio;
    }

    @Override
    public void setBoxExpandRatio(float boxExpandRatio) {
        // Always stored, even when no ordered layout holds this component. In that case nothing is
        // applied, and the value is only returned by the getter. The default 0 leaves the
        // component at its natural size.
        this.boxExpandRatio = boxExpandRatio;
        // Applied only when the parent is an ordered layout, as the plug-in's DateField does.
        if (getParent() instanceof AbstractOrderedLayout) {
            ((AbstractOrderedLayout) getParent()).setExpandRatio(this, boxExpandRatio);
        }
    }

    @Override
    public String getClassQualifiedName() {
        // A constant name, identical for every instance and not derived from this class.
        return "com.telsaria.cuba.gui.components.FileUploadField";
    }
}
