/*
 * Shows a dialog for editing a single Resource value of a layout property, where a type choice
 * drives which of the optional fields are shown. The chosen type's listener relabels the path row
 * and shows or hides the cache time, buffer size and MIME type rows. editProperty fills the fields
 * from an existing Resource and remembers the target Field. On commit, the visible fields are
 * validated, then buildValue maps the type to its XML name and copies the fields into a new
 * Resource that is set on that Field.
 */
package com.telsaria.studio.ui.sd.layout.model.prop.edit;

import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.common.AbstractEditor;
import com.telsaria.studio.ui.sd.layout.ObjectPropertyHandler;
import com.telsaria.studio.ui.sd.layout.model.prop.value.Resource;
import com.vaadin.data.Property;
import com.vaadin.data.Validator;
import com.vaadin.server.Sizeable;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.ComboBox;
import com.vaadin.ui.Field;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.TextField;
import com.vaadin.ui.VerticalLayout;

import java.io.Serializable;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;

public class ResourceEditor extends AbstractEditor implements ObjectPropertyHandler {

    /**
     * Target of the edit, replaced on each editProperty call and given the built Resource in
     * commit.
     */
    private Field field;

    private ComboBox typeField;
    private Label pathLab;
    private TextField pathField;
    /**
     * Each optional field sits in its own row, and the row's visibility decides both whether the
     * field is validated and whether its value is saved.
     */
    private HorizontalLayout cacheTimeLayout;
    private TextField cacheTimeField;
    private HorizontalLayout bufferSizeLayout;
    private TextField bufferSizeField;
    private HorizontalLayout mimeTypeLayout;
    private TextField mimeTypeField;

    private static final int LABEL_WIDTH = 100;


    public ResourceEditor(App app) {
        super(app, "Resource");

        setWidth(500, Sizeable.Unit.PIXELS);
        setHeightUndefined();
    }

    @Override
    protected void initContentLayout(VerticalLayout contentLayout, HorizontalLayout bottomLayout) {
        contentLayout.setHeightUndefined();
        bottomLayout.setHeightUndefined();

        HorizontalLayout typeLayout = addFieldLayout(contentLayout);
        addLabel(msg.get("ResourceEditor.type"), typeLayout);

        // The type must always hold one of the five names added below, because no typing and no
        // empty selection are allowed.
        typeField = new ComboBox();
        typeField.setWidth(100, Sizeable.Unit.PERCENTAGE);
        typeField.setTextInputAllowed(false);
        typeField.setNullSelectionAllowed(false);
        typeField.setRequired(true);
        typeField.setRequiredError(msg.format("ResourceEditor.requiredTemplate",
                new Object[]{msg.get("ResourceEditor.type")}));

        typeField.addItem("UrlResource");
        typeField.addItem("FileResource");
        typeField.addItem("ThemeResource");
        typeField.addItem("ClasspathResource");
        typeField.addItem("RelativeResource");


        String pathCaption = msg.get("ResourceEditor.path");
        String urlCaption = msg.get("ResourceEditor.url");
        // Relabels the path row as a URL only for UrlResource and rebuilds its required-field
        // message from the new caption. It then toggles the optional rows; for example,
        // ThemeResource hides all three, and ClasspathResource shows all three.
        typeField.addValueChangeListener((Property.ValueChangeListener & Serializable)event -> {
            String type = (String)event.getProperty().getValue();
            pathLab.setValue(type.equals("UrlResource") ? urlCaption : pathCaption);
            pathField.setRequiredError(msg.format("ResourceEditor.requiredTemplate",
                    new Object[]{pathLab.getValue()}));

            switch (type) {
                case "UrlResource":
                    handleFieldsVisibility(false, false, true);
                    break;
                case "FileResource":
                    handleFieldsVisibility(true, true, false);
                    break;
                case "ThemeResource":
                    handleFieldsVisibility(false, false, false);
                    break;
                case "ClasspathResource":
                    handleFieldsVisibility(true, true, true);
                    break;
                case "RelativeResource":
                    handleFieldsVisibility(false, false, true);
                    break;
            }
        });

        typeLayout.addComponent(typeField);
        typeLayout.setExpandRatio(typeField, 1);

        HorizontalLayout pathLayout = addFieldLayout(contentLayout);
        pathLab = addLabel(pathCaption, pathLayout);
        pathField = addTextField(pathLayout);
        pathField.setRequired(true);
        pathField.setRequiredError(msg.format("ResourceEditor.requiredTemplate",
                new Object[]{pathCaption}));

        cacheTimeLayout = addFieldLayout(contentLayout);
        addLabel(msg.get("ResourceEditor.cacheTime"), cacheTimeLayout);
        cacheTimeField = addTextField(cacheTimeLayout);
        // Blank input passes, so the field is optional. Otherwise the text must parse as a long:
        // "60" passes, while "1.5" or "abc" is rejected with the cache time message.
        cacheTimeField.addValidator((Validator & Serializable)value -> {
            String stringValue = (String)value;
            if (StringUtils.isBlank(stringValue))
                return;
            try {
                Long.parseLong(stringValue);
            } catch (NumberFormatException e) {
                throw new Validator.InvalidValueException(msg.get("ResourceEditor.invalidCacheTime"));
            }
        });

        bufferSizeLayout = addFieldLayout(contentLayout);
        addLabel(msg.get("ResourceEditor.bufferSize"), bufferSizeLayout);
        bufferSizeField = addTextField(bufferSizeLayout);
        // The same check as cache time, but limited to int range, so "3000000000" fails here even
        // though it would fit in a long.
        bufferSizeField.addValidator((Validator & Serializable)value -> {
            String stringValue = (String)value;
            if (StringUtils.isBlank(stringValue))
                return;
            try {
                Integer.parseInt(stringValue);
            } catch (NumberFormatException e) {
                throw new Validator.InvalidValueException(msg.get("ResourceEditor.invalidBufferSize"));
            }
        });

        mimeTypeLayout = addFieldLayout(contentLayout);
        addLabel(msg.get("ResourceEditor.mimeType"), mimeTypeLayout);
        mimeTypeField = addTextField(mimeTypeLayout);

        // Setting the starting type here fires the listener above, which uses pathLab, pathField
        // and the row layouts, so this must come after all of them exist. The dialog therefore
        // opens on a URL caption with only the MIME type row visible.
        typeField.setValue("UrlResource");

        super.initContentLayout(contentLayout, bottomLayout);
    }

    private HorizontalLayout addFieldLayout(VerticalLayout contentLayout) {
        HorizontalLayout layout = new HorizontalLayout();
        layout.setWidth(100, Sizeable.Unit.PERCENTAGE);
        contentLayout.addComponent(layout);
        return layout;
    }

    private Label addLabel(String value, HorizontalLayout fieldLayout) {
        Label label = new Label(value);
        label.setWidth(LABEL_WIDTH, Sizeable.Unit.PIXELS);
        fieldLayout.addComponent(label);
        fieldLayout.setComponentAlignment(label, Alignment.MIDDLE_LEFT);
        return label;
    }

    private TextField addTextField(HorizontalLayout fieldLayout) {
        TextField field = new TextField();
        field.setWidth(100, Sizeable.Unit.PERCENTAGE);
        // A null property value is shown as an empty box.
        field.setNullRepresentation("");
        fieldLayout.addComponent(field);
        fieldLayout.setExpandRatio(field, 1);
        return field;
    }

    /**
     * The flags apply in the order cache time, buffer size, MIME type, and they hide whole rows,
     * so labels disappear with their fields.
     */
    private void handleFieldsVisibility(boolean cacheTime, boolean bufferSize, boolean mimeType) {
        cacheTimeLayout.setVisible(cacheTime);
        bufferSizeLayout.setVisible(bufferSize);
        mimeTypeLayout.setVisible(mimeType);
    }

    @Override
    public void editProperty(Object value, Field field) {
        this.field = field;
        app.addWindow(this);

        // Any value that is not a Resource leaves the fields as they already are.
        if (value instanceof Resource) {
            Resource resource = (Resource) value;
            String xmlName = resource.getXmlName();
            // The type is set first so its listener fixes the caption and row visibility before
            // the values are loaded.
            typeField.setValue(xmlNameToResourceType(xmlName));
            pathField.setValue(resource.getPathOrUrl());
            cacheTimeField.setValue((String) resource.getPropertyValue("cacheTime"));
            bufferSizeField.setValue((String) resource.getPropertyValue("bufferSize"));
            mimeTypeField.setValue((String) resource.getPropertyValue("mimeType"));
        }
    }

    @Override
    protected void commit() {
        // On a failed check, a notification is shown and the dialog stays open with nothing
        // written to the field.
        if (validate()) {
            field.setValue(buildValue());
            close();
        }
    }

    /**
     * Type and path are always checked, but cache time and buffer size only while their rows are
     * visible; MIME type has no validator. The first failure stops the checks and its message is
     * shown.
     */
    private boolean validate() {
        try {
            typeField.validate();
            pathField.validate();
            if (cacheTimeLayout.isVisible()) cacheTimeField.validate();
            if (bufferSizeLayout.isVisible()) bufferSizeField.validate();
        } catch (Validator.InvalidValueException e) {
            app.showWrapNotification("Validation error", e.getMessage());
            return false;
        }

        return true;
    }

    /**
     * Hidden rows are saved as null, so switching to ThemeResource after typing a cache time
     * stores null for all three optional properties.
     */
    private Resource buildValue() {
        String xmlName;
        String typeValue = (String) typeField.getValue();
        switch (typeValue) {
            case "UrlResource":
                xmlName = "url";
                break;
            case "FileResource":
                xmlName = "file";
                break;
            case "ThemeResource":
                xmlName = "theme";
                break;
            case "ClasspathResource":
                xmlName = "classpath";
                break;
            case "RelativeResource":
                xmlName = "relativePath";
                break;
            default:
                xmlName = "";
                break;
        }

        Resource resource = new Resource(xmlName);
        resource.setPathOrUrl(pathField.getValue());
        resource.setPropertyValue("cacheTime",
                cacheTimeLayout.isVisible() ? cacheTimeField.getValue() : null);
        resource.setPropertyValue("bufferSize",
                bufferSizeLayout.isVisible() ? bufferSizeField.getValue() : null);
        resource.setPropertyValue("mimeType",
                mimeTypeLayout.isVisible() ? mimeTypeField.getValue() : null);

        return resource;
    }

    @Nullable
    private String xmlNameToResourceType(String xmlName) {
        switch (xmlName) {
            case "url":
                return "UrlResource";
            case "file":
                return "FileResource";
            case "theme":
                return "ThemeResource";
            case "classpath":
                return "ClasspathResource";
            case "relativePath":
                return "RelativeResource";
        }
        return null;
    }


}
