/*
 * Dialog that edits a Resource property value. editProperty keeps the target Field, opens the
 * window and fills the form from the given Resource. commit validates, builds a new Resource and
 * writes it into that Field before closing. The type combo box drives the form: its listener
 * relabels the path row and shows or hides the cache-time, buffer-size and MIME-type rows.
 * buildValue and xmlNameToResourceType translate between the combo item names and the XML names
 * stored in the Resource.
 */
package com.telsaria.studio.ui.sd.layout.model.prop.edit;

import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.common.AbstractEditorWindow;
import com.telsaria.studio.ui.sd.layout.ObjectPropertyHandler;
import com.telsaria.studio.ui.sd.layout.model.prop.value.Resource;
import com.vaadin.data.Property;
import com.vaadin.data.Validator;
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

public class ResourceEditor extends AbstractEditorWindow implements ObjectPropertyHandler {

    /**
     * Target that commit writes the built Resource into; editProperty sets it, so it must run
     * before commit.
     */
    private Field field;

    private ComboBox typeField;
    private Label pathLab;
    private TextField pathField;
    private HorizontalLayout cacheTimeLayout;
    private TextField cacheTimeField;
    private HorizontalLayout bufferSizeLayout;
    private TextField bufferSizeField;
    private HorizontalLayout mimeTypeLayout;
    private TextField mimeTypeField;

    /**
     * Despite its name, this is used as a 100 percent width for rows, the combo box and the text
     * fields; labels get a separate fixed 100-pixel width in addLabel.
     */
    private static final int LABEL_WIDTH = 100;

    public ResourceEditor(App app) {
        super(app, "Resource");
        setWidth(500, Unit.PIXELS);
        setHeightUndefined();
    }

    @Override
    protected void initContentLayout(VerticalLayout contentLayout, HorizontalLayout buttonLayout) {
        contentLayout.setHeightUndefined();
        buttonLayout.setHeightUndefined();

        HorizontalLayout typeLayout = addFieldLayout(contentLayout);
        addLabel(msg.getMessage("ResourceEditor.type"), typeLayout);
        typeField = new ComboBox();
        typeField.setWidth(LABEL_WIDTH, Unit.PERCENTAGE);
        // Typing, an empty choice and a missing value are all ruled out, so the listener and
        // buildValue normally see one of the five names below.
        typeField.setTextInputAllowed(false);
        typeField.setNullSelectionAllowed(false);
        typeField.setRequired(true);
        typeField.setRequiredError(msg.formatMessage("ResourceEditor.requiredTemplate", msg.getMessage("ResourceEditor.type")));
        typeField.addItem("UrlResource");
        typeField.addItem("FileResource");
        typeField.addItem("ThemeResource");
        typeField.addItem("ClasspathResource");
        typeField.addItem("RelativeResource");
        String pathCaption = msg.getMessage("ResourceEditor.path");
        String urlCaption = msg.getMessage("ResourceEditor.url");
        // Fires on every type change, including the initial setValue at the end of this method and
        // the one in editProperty. It touches pathLab, pathField and the three optional rows, so
        // it must not fire before they exist.
        typeField.addValueChangeListener((Property.ValueChangeListener & Serializable) event -> {
            String value = (String) event.getProperty().getValue();
            pathLab.setValue(value.equals("UrlResource") ? urlCaption : pathCaption);
            // The required-error text is rebuilt from the new label, so an empty path reports the
            // URL caption for UrlResource and the path caption otherwise.
            pathField.setRequiredError(msg.formatMessage("ResourceEditor.requiredTemplate", pathLab.getValue()));
            // Flags are cache time, buffer size, MIME type. For example, FileResource shows cache
            // time and buffer size but hides MIME type, and ThemeResource hides all three.
            switch (value) {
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
                default:
                    break;
            }
        });
        typeLayout.addComponent(typeField);
        typeLayout.setExpandRatio(typeField, 1);

        HorizontalLayout pathLayout = addFieldLayout(contentLayout);
        pathLab = addLabel(pathCaption, pathLayout);
        pathField = addTextField(pathLayout);
        pathField.setRequired(true);
        pathField.setRequiredError(msg.formatMessage("ResourceEditor.requiredTemplate", pathCaption));

        cacheTimeLayout = addFieldLayout(contentLayout);
        addLabel(msg.getMessage("ResourceEditor.cacheTime"), cacheTimeLayout);
        cacheTimeField = addTextField(cacheTimeLayout);
        // A blank cache time passes; anything else must parse as a long, so "3600" passes and "1h"
        // fails with the localized message.
        cacheTimeField.addValidator((Validator & Serializable) text -> {
            String cacheTime = (String) text;
            if (StringUtils.isBlank(cacheTime)) return;
            try {
                Long.parseLong(cacheTime);
            } catch (NumberFormatException e) {
                throw new Validator.InvalidValueException(msg.getMessage("ResourceEditor.invalidCacheTime"));
            }
        });

        bufferSizeLayout = addFieldLayout(contentLayout);
        addLabel(msg.getMessage("ResourceEditor.bufferSize"), bufferSizeLayout);
        bufferSizeField = addTextField(bufferSizeLayout);
        // Same rule with an int, so a value beyond the int range, such as "3000000000", is also
        // rejected.
        bufferSizeField.addValidator((Validator & Serializable) text -> {
            String bufferSize = (String) text;
            if (StringUtils.isBlank(bufferSize)) return;
            try {
                Integer.parseInt(bufferSize);
            } catch (NumberFormatException e) {
                throw new Validator.InvalidValueException(msg.getMessage("ResourceEditor.invalidBufferSize"));
            }
        });

        mimeTypeLayout = addFieldLayout(contentLayout);
        addLabel(msg.getMessage("ResourceEditor.mimeType"), mimeTypeLayout);
        mimeTypeField = addTextField(mimeTypeLayout);

        // Selected only after every row exists, because the listener needs them; the form opens as
        // UrlResource with only the MIME-type row visible.
        typeField.setValue("UrlResource");
        super.initContentLayout(contentLayout, buttonLayout);
    }

    /**
     * Adds a new full-width row at the bottom of the content layout; rows appear in the order this
     * is called.
     */
    private HorizontalLayout addFieldLayout(VerticalLayout contentLayout) {
        HorizontalLayout pathLayout = new HorizontalLayout();
        pathLayout.setWidth(LABEL_WIDTH, Unit.PERCENTAGE);
        contentLayout.addComponent(pathLayout);
        return pathLayout;
    }

    /**
     * Fixed-width label, vertically centred in its row so it lines up with the field beside it.
     */
    private Label addLabel(String caption, HorizontalLayout pathLayout) {
        Label pathLab = new Label(caption);
        pathLab.setWidth(100f, Unit.PIXELS);
        pathLayout.addComponent(pathLab);
        pathLayout.setComponentAlignment(pathLab, Alignment.MIDDLE_LEFT);
        return pathLab;
    }

    /**
     * Field expands to fill the rest of the row; null is shown as an empty string, so null
     * property values load as blank text.
     */
    private TextField addTextField(HorizontalLayout layout) {
        TextField textField = new TextField();
        textField.setWidth(LABEL_WIDTH, Unit.PERCENTAGE);
        textField.setNullRepresentation("");
        layout.addComponent(textField);
        layout.setExpandRatio(textField, 1);
        return textField;
    }

    /**
     * Hides the whole row, label included, and validate and buildValue both check this visibility.
     */
    private void handleFieldsVisibility(boolean isCacheTimeVisible, boolean isBufferSizeVisible, boolean isMimeTypeVisible) {
        cacheTimeLayout.setVisible(isCacheTimeVisible);
        bufferSizeLayout.setVisible(isBufferSizeVisible);
        mimeTypeLayout.setVisible(isMimeTypeVisible);
    }

    @Override
    public void editProperty(Object value, Field field) {
        this.field = field;

        app.addWindow(this);

        // If the value is not a Resource, the form keeps whatever state it already has.
        if (value instanceof Resource) {
            Resource resource = (Resource) value;
            String xmlName = resource.getXmlName();
            // The type is set before the values, so the listener has already adjusted row
            // visibility. An unknown XML name gives null here.
            typeField.setValue(xmlNameToResourceType(xmlName));
            pathField.setValue(resource.getPathOrUrl());
            // Hidden rows are still filled; buildValue drops their values later.
            cacheTimeField.setValue((String) resource.getPropertyValue("cacheTime"));
            bufferSizeField.setValue((String) resource.getPropertyValue("bufferSize"));
            mimeTypeField.setValue((String) resource.getPropertyValue("mimeType"));
        }
    }

    @Override
    protected void commit() {
        if (validate()) {
            field.setValue(buildValue());
            close();
        }
    }

    /**
     * Stops at the first failing field and shows only that message. Hidden cache-time and
     * buffer-size rows are skipped, and the MIME type is never checked.
     */
    private boolean validate() {
        try {
            typeField.validate();
            pathField.validate();
            if (cacheTimeLayout.isVisible()) cacheTimeField.validate();
            if (bufferSizeLayout.isVisible()) bufferSizeField.validate();
        } catch (Validator.InvalidValueException e) {
            app.showError("Validation error", e.getMessage());
            return false;
        }
        return true;
    }

    /**
     * Maps the combo name back to its XML name. For example, ClasspathResource becomes "classpath"
     * with all three optional rows visible, so all three values are copied; a hidden row is stored
     * as null.
     */
    private Resource buildValue() {
        String xmlName;
        switch ((String)typeField.getValue()) {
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
        }

        Resource resource = new Resource(xmlName);
        resource.setPathOrUrl((String)pathField.getValue());
        resource.setPropertyValue("cacheTime", cacheTimeLayout.isVisible() ? cacheTimeField.getValue() : null);
        resource.setPropertyValue("bufferSize", bufferSizeLayout.isVisible() ? bufferSizeField.getValue() : null);
        resource.setPropertyValue("mimeType", mimeTypeLayout.isVisible() ? mimeTypeField.getValue() : null);
        return resource;
    }

    /**
     * Inverse of the mapping in buildValue; any other XML name gives null.
     */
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
            default: return null;
        }
    }
}
