/*
 * Dialog that edits a resource property value. A type combo box picks one of five resource kinds;
 * each pick relabels the path row and shows or hides the cache time, buffer size and MIME type
 * rows. editProperty records the commit listener, opens the window and loads an existing Resource
 * by mapping its XML name back to a type. commit validates the visible fields, builds a new
 * Resource with the matching XML name, passes it to the listener and closes. editProperty and
 * commit rely on the components that initContentLayout creates.
 */
package com.telsaria.studio.ui.sd.layout.model.prop.edit;

import com.telsaria.studio.backend.msg.SdResourceBundle;
import com.telsaria.studio.backend.notifydialog.CubaNotificationsManager;
import com.telsaria.studio.ui.app.MainUi;
import com.telsaria.studio.ui.common.AbstractEditor;
import com.telsaria.studio.ui.sd.layout.ObjectPropertyHandler;
import com.telsaria.studio.ui.sd.layout.model.prop.value.Resource;
import com.intellij.openapi.project.Project;
import com.vaadin.data.Property.ValueChangeListener;
import com.vaadin.data.Validator;
import com.vaadin.data.Validator.InvalidValueException;
import com.vaadin.server.Sizeable.Unit;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.ComboBox;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.TextField;
import com.vaadin.ui.VerticalLayout;

import java.io.Serializable;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;

public class ResourceEditor extends AbstractEditor implements ObjectPropertyHandler {

    /**
     * Assigned in editProperty and receives the built Resource when commit succeeds.
     */
    private CommitListener commitListener;

    private ComboBox typeField;

    private Label pathLab;
    private TextField pathField;

    private HorizontalLayout cacheTimeLayout;
    private TextField cacheTimeField;

    private HorizontalLayout bufferSizeLayout;
    private TextField bufferSizeField;

    private HorizontalLayout mimeTypeLayout;
    private TextField mimeTypeField;

    private final static int LABEL_WIDTH = 100;

    public ResourceEditor(Project project) {
        super(project, "Resource");

        // The width is fixed while the height stays undefined, so the window grows and shrinks as
        // rows are shown or hidden.
        setWidth(500, Unit.PIXELS);

        setHeightUndefined();
    }

    @Override
    protected void initContentLayout(VerticalLayout content, HorizontalLayout buttonsBox) {
        content.setHeightUndefined();
        buttonsBox.setHeightUndefined();

        HorizontalLayout typeLayout = addFieldLayout(content);
        addLabel(SdResourceBundle.message("ResourceEditor.type"), typeLayout);

        typeField = new ComboBox();

        typeField.setWidth(100, Unit.PERCENTAGE);
        // Text input is off and null selection is disallowed, so the value can only be one of the
        // five items added below.
        typeField.setTextInputAllowed(false);
        typeField.setNullSelectionAllowed(false);
        typeField.setRequired(true);
        typeField.setRequiredError(SdResourceBundle.message("ResourceEditor.requiredTemplate",
                SdResourceBundle.message("ResourceEditor.type")));

        typeField.addItem("UrlResource");
        typeField.addItem("FileResource");
        typeField.addItem("ThemeResource");
        typeField.addItem("ClasspathResource");
        typeField.addItem("RelativeResource");

        String pathCaption = SdResourceBundle.message("ResourceEditor.path");
        String urlCaption = SdResourceBundle.message("ResourceEditor.url");

        // The path caption is updated before the required error is rebuilt, because the error
        // message reads pathLab's current value, for example the URL caption for UrlResource.
        typeField.addValueChangeListener((ValueChangeListener & Serializable) event -> {
            String property = (String) event.getProperty().getValue();

            pathLab.setValue(property.equals("UrlResource") ? urlCaption : pathCaption);
            pathField.setRequiredError(SdResourceBundle.message("ResourceEditor.requiredTemplate", pathLab.getValue()));

            // Rows shown per type: Url and Relative show only MIME type, File shows cache time and
            // buffer size, Theme shows none, Classpath shows all three.
            switch (property) {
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

        HorizontalLayout pathLayout = addFieldLayout(content);
        pathLab = addLabel(pathCaption, pathLayout);

        pathField = addTextField(pathLayout);
        pathField.setRequired(true);
        pathField.setRequiredError(SdResourceBundle.message("ResourceEditor.requiredTemplate",
                pathCaption));

        cacheTimeLayout = addFieldLayout(content);
        addLabel(SdResourceBundle.message("ResourceEditor.cacheTime"), cacheTimeLayout);

        cacheTimeField = addTextField(cacheTimeLayout);
        // A blank value passes. Otherwise the text must parse as a long, so "3600" is accepted and
        // "1h" raises the invalid cache time message.
        cacheTimeField.addValidator((Validator & Serializable) value -> {
            String s = (String) value;

            if (StringUtils.isBlank(s)) {
                return;
            }

            try {
                Long.parseLong(s);
            } catch (NumberFormatException e) {
                throw new InvalidValueException(SdResourceBundle.message("ResourceEditor.invalidCacheTime"));
            }
        });

        bufferSizeLayout = addFieldLayout(content);
        addLabel(SdResourceBundle.message("ResourceEditor.bufferSize"), bufferSizeLayout);

        bufferSizeField = addTextField(bufferSizeLayout);
        // A blank value passes. Otherwise the text must fit an int, so "4096" passes while
        // "3000000000" fails because it is beyond the int range.
        bufferSizeField.addValidator((Validator & Serializable) value -> {
            String s = (String) value;

            if (StringUtils.isBlank(s)) {
                return;
            }

            try {
                Integer.parseInt(s);
            } catch (NumberFormatException e) {
                throw new InvalidValueException(SdResourceBundle.message("ResourceEditor.invalidBufferSize"));
            }
        });

        mimeTypeLayout = addFieldLayout(content);
        addLabel(SdResourceBundle.message("ResourceEditor.mimeType"), mimeTypeLayout);

        mimeTypeField = addTextField(mimeTypeLayout);

        // The default is set only after every row exists, because it fires the type listener,
        // which touches pathLab, pathField and the three optional layouts. The dialog therefore
        // starts with the URL caption and only the MIME type row visible.
        typeField.setValue("UrlResource");

        super.initContentLayout(content, buttonsBox);
    }

    private HorizontalLayout addFieldLayout(VerticalLayout content) {
        HorizontalLayout layout = new HorizontalLayout();
        layout.setWidth(100, Unit.PERCENTAGE);

        content.addComponent(layout);

        return layout;
    }

    /**
     * Returns the label so the caller can keep pathLab and relabel it later.
     */
    private Label addLabel(String s, HorizontalLayout layout) {
        Label label = new Label(s);
        label.setWidth(100, Unit.PIXELS);
        layout.addComponent(label);
        layout.setComponentAlignment(label, Alignment.MIDDLE_LEFT);

        return label;
    }

    /**
     * The empty null representation makes a missing property loaded as null show as a blank field.
     * The expand ratio gives the field all width left after the label.
     */
    private TextField addTextField(HorizontalLayout layout) {
        TextField textField = new TextField();
        textField.setWidth(100, Unit.PERCENTAGE);
        textField.setNullRepresentation("");
        layout.addComponent(textField);
        layout.setExpandRatio(textField, 1);

        return textField;
    }

    /**
     * Arguments are ordered cache time, buffer size, MIME type. These layouts also decide which
     * fields validate and buildValue consult.
     */
    private void handleFieldsVisibility(boolean cacheTimeVisible,
                                        boolean bufferSizeVisible,
                                        boolean mimeTypeVisible) {
        cacheTimeLayout.setVisible(cacheTimeVisible);
        bufferSizeLayout.setVisible(bufferSizeVisible);
        mimeTypeLayout.setVisible(mimeTypeVisible);
    }

    @Override
    public void editProperty(Object value, CommitListener commitListener) {
        this.commitListener = commitListener;

        MainUi.getCurrentMainUi().addWindow(this);

        if (value instanceof Resource) {
            Resource resource = (Resource) value;
            String s = resource.getXmlName();

            // Setting the type first fires its listener, so visibility and captions match the
            // loaded kind before the path and property fields are filled.
            typeField.setValue(xmlNameToResourceType(s));
            pathField.setValue(resource.getPathOrUrl());
            cacheTimeField.setValue((String) resource.getPropertyValue("cacheTime"));
            bufferSizeField.setValue((String) resource.getPropertyValue("bufferSize"));
            mimeTypeField.setValue((String) resource.getPropertyValue("mimeType"));
        }
    }

    @Override
    protected void commit() {
        if (validate()) {
            Resource resource = buildValue();

            commitListener.commitValue(resource);
            close();
        }
    }

    /**
     * Hidden rows are skipped, so leftover invalid text in, say, a hidden cache-time field does
     * not block a ThemeResource commit. Validation stops at the first failure, shows its message
     * in a notification and returns false.
     */
    private boolean validate() {
        try {
            typeField.validate();
            pathField.validate();
            if (cacheTimeLayout.isVisible()) cacheTimeField.validate();
            if (bufferSizeLayout.isVisible()) bufferSizeField.validate();
        } catch (InvalidValueException e) {
            CubaNotificationsManager.showNotification("Validation error", e.getMessage());
            return false;
        }

        return true;
    }

    /**
     * Reverses xmlNameToResourceType. Properties of hidden rows are stored as null, so switching a
     * file resource to ThemeResource drops its cacheTime and bufferSize.
     */
    private Resource buildValue() {
        String xmlName;

        switch ((String) typeField.getValue()) {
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
        resource.setPathOrUrl(pathField.getValue());
        resource.setPropertyValue("cacheTime", cacheTimeLayout.isVisible() ? cacheTimeField.getValue() : null);
        resource.setPropertyValue("bufferSize", bufferSizeLayout.isVisible() ? bufferSizeField.getValue() : null);
        resource.setPropertyValue("mimeType", mimeTypeLayout.isVisible() ? mimeTypeField.getValue() : null);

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
            default:
                return null;
        }
    }

    @Override
    public void setTitle(String title) {
        setCaption(title);
    }
}
