/*
 * Edits a Resource value in a dialog form built from six properties: a type combo plus url, path,
 * cacheTime, bufferSize and mimeType text fields. Changing the type fires a listener that shows
 * only the fields that type uses, then repacks the dialog later on the event thread. Text fields
 * carry validators: url and path are required, and non-blank cacheTime and bufferSize must parse
 * as numbers. When the value is built, hidden fields are cleared first, so only the chosen type's
 * values reach the Resource. The inner bean maps "type" onto the Resource's XML name, and the
 * inner form supplies localized field captions.
 */
package com.telsaria.studio.intellij.ui.sd.designer.prop.edit.instance;

import com.telsaria.studio.backend.msg.SdResourceBundle;
import com.telsaria.studio.intellij.ui.propertyform.CustomCaptionsCombo;
import com.telsaria.studio.intellij.ui.propertyform.FormFieldFactory;
import com.telsaria.studio.intellij.ui.propertyform.FormPresentationModel;
import com.telsaria.studio.intellij.ui.propertyform.FormValueModel;
import com.telsaria.studio.intellij.ui.propertyform.JFormHelper;
import com.telsaria.studio.intellij.ui.sd.designer.prop.edit.ValueModelBean;
import com.telsaria.studio.intellij.ui.sd.designer.prop.edit.ValueModelPropertyForm;
import com.telsaria.studio.intellij.ui.validation.RequiredValidator;
import com.telsaria.studio.ui.sd.layout.model.prop.value.Resource;
import com.telsaria.studio.ui.sd.layout.model.prop.value.ValueModel;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.ValidationInfo;
import com.intellij.util.ui.JBDimension;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.util.Arrays;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JPanel;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ResourceEditor extends ObjectPropertyInstanceEditor {

    /**
     * Returned by getPropertiesIds and walked again by buildValue to clear hidden fields;
     * handleFieldsVisibility covers every entry except "type".
     */
    private List<String> propertyIds = Arrays.asList("type", "url", "path", "cacheTime", "bufferSize", "mimeType");
    /**
     * Values the type combo offers. Each needs a case in xmlNameToResourceType, which throws for
     * anything else, and in the type listener's switch, which otherwise leaves visibility
     * unchanged.
     */
    private List<String> typeOptions =
            Arrays.asList("url", "file", "theme", "classpath", "relativePath");

    public ResourceEditor(Project project) {
        super(project);

        setTitle(SdResourceBundle.message("ResourceEditor.title"));
    }

    @Override
    @Nullable
    protected JComponent createCenterPanel() {
        // The preferred width is pinned to 420, scaled by JBDimension, whatever the content, so a
        // later pack driven by visibility changes keeps that width.
        mainPanel = new JPanel(new BorderLayout()) {
            @Override
            public Dimension getPreferredSize() {
                return new JBDimension(420, -1);
            }
        };
        return mainPanel;
    }

    @Nullable
    @Override
    protected String getDimensionServiceKey() {
        // Returning null means the dialog's size and position are not remembered between openings.
        return null;
    }

    @Override
    protected ValueModel newValue() {
        // A new resource starts as the "url" type, the first entry of typeOptions.
        return new Resource("url");
    }

    @Override
    protected JComponent createFormComponent(FormPresentationModel<ValueModelBean> presentationModel, String property) {
        FormValueModel fieldModel = presentationModel.getModel(property);
        JComponent component;

        // The caption comes from the inner form's getFieldName, so form must already be a
        // MyValueModelPropertyForm, as createPropertiesForm assigns it; only the url and path
        // validators use this message.
        String requiredMessage = SdResourceBundle.message("ResourceEditor.requiredTemplate",
                ((MyValueModelPropertyForm) form).getFieldName(property));

        if ("type".equals(property)) {
            // Runs on each change of the type model. For example, "file" shows path, cacheTime and
            // bufferSize and hides url and mimeType, while "url" shows only url and mimeType.
            fieldModel.addModelValueChangeListener(evt -> {
                String type = (String) form.getPropertyValue("type");
                switch (type) {
                    case "url":
                        handleFieldsVisibility(true, false, false, false, true);
                        break;
                    case "file":
                        handleFieldsVisibility(false, true, true, true, false);
                        break;
                    case "theme":
                        handleFieldsVisibility(false, true, false, false, false);
                        break;
                    case "classpath":
                        handleFieldsVisibility(false, true, true, true, true);
                        break;
                    case "relativePath":
                        handleFieldsVisibility(false, true, false, false, true);
                        break;
                }

                // Packing is deferred with invokeLater so the dialog resizes after the visibility
                // changes above have taken effect.
                ApplicationManager.getApplication().invokeLater(this::pack);
            });
            // The combo stores XML names but shows captions from xmlNameToResourceType; for
            // example, "classpath" appears as ClasspathResource.
            component = new CustomCaptionsCombo<>(typeOptions, fieldModel, this::xmlNameToResourceType);
        } else {
            // Every non-type property gets a text field that commits through the presentation
            // model's trigger channel; mimeType gets no validator.
            component = JFormHelper.createTextField(fieldModel, presentationModel.getTriggerChannel(), presentationModel::triggerCommit);

            if ("url".equals(property) || "path".equals(property)) {
                fieldModel.addValidator(new RequiredValidator(requiredMessage, component));
            } else if ("cacheTime".equals(property)) {
                fieldModel.addValidator(value -> {
                    String cacheTime = (String) value;
                    // A blank cache time passes, so the field is optional. "60" passes, while
                    // "1.5" or "abc" fail; the parsed number is discarded and only the format is
                    // checked.
                    if (StringUtils.isNotBlank(cacheTime)) {
                        try {
                            Long.parseLong(cacheTime);
                        } catch (NumberFormatException e) {
                            return new ValidationInfo(SdResourceBundle.message("ResourceEditor.invalidCacheTime"),
                                    component);
                        }
                    }

                    return null;
                });
            } else if ("bufferSize".equals(property)) {
                fieldModel.addValidator(value -> {
                    String bufferSize = (String) value;
                    // This uses the int range, so "3000000000" fails here even though the same
                    // text would pass the long-based cacheTime check.
                    if (StringUtils.isNotBlank(bufferSize)) {
                        try {
                            Integer.parseInt(bufferSize);
                        } catch (NumberFormatException e) {
                            return new ValidationInfo(SdResourceBundle.message("ResourceEditor.invalidBufferSize"),
                                    component);
                        }
                    }

                    return null;
                });
            }
        }
        return component;
    }

    /**
     * The arguments follow the order url, path, cacheTime, bufferSize, mimeType; the type field is
     * not touched here.
     */
    private void handleFieldsVisibility(boolean urlFieldVisible,
                                       boolean pathFieldVisible,
                                       boolean cacheTimeFieldVisible,
                                       boolean bufferSizeFieldVisible,
                                       boolean mimeTypeFieldVisible){
        form.setVisibleField("url", urlFieldVisible);
        form.setVisibleField("path", pathFieldVisible);
        form.setVisibleField("cacheTime", cacheTimeFieldVisible);
        form.setVisibleField("bufferSize", bufferSizeFieldVisible);
        form.setVisibleField("mimeType", mimeTypeFieldVisible);
    }

    @Override
    protected void createPropertiesForm() {
        FormFieldFactory<ValueModelBean> formFieldFactory = new ValueModelFormFieldFactory();
        // This form subclass is what lets createFormComponent cast form to read captions. The bean
        // data source is set only after form exists.
        form = new MyValueModelPropertyForm(formFieldFactory);
        setFormBeanDataSource();
    }

    @Override
    protected ValueModelBean getValueModelBean() {
        // The edited value must be a Resource; newValue always creates one.
        return new MyValueModelBean((Resource) valueModel);
    }

    @Override
    protected List<String> getPropertiesIds() {
        return propertyIds;
    }

    @SuppressWarnings("unchecked")
    @Override
    protected ValueModel buildValue() {
        // hidden fields do not belong to the chosen resource type, so their values are dropped
        for (String propName : propertyIds) {
            if (!form.isVisibleField(propName)) {
                form.setPropertyValue(propName, null);
            }
        }

        // After clearing, the bean's model holds only visible values. For example, switching from
        // "file" to "url" drops a path typed earlier.
        return form.getBean().getValueModel();
    }

    /**
     * Maps an XML name to the caption shown in the type combo.
     */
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
                throw new IllegalArgumentException("Invalid resource XML tag");
        }
    }

    private class MyValueModelPropertyForm extends ValueModelPropertyForm<ValueModelBean> {

        public MyValueModelPropertyForm(FormFieldFactory<ValueModelBean> formFieldFactory) {
            super(formFieldFactory);
        }

        @Override
        protected String getFieldName(String property) {
            // Captions come from bundle keys "ResourceEditor." plus the property id, for example
            // "ResourceEditor.cacheTime".
            return SdResourceBundle.message("ResourceEditor." + property);
        }

    }

    private class MyValueModelBean extends ValueModelBean<Resource> {

        public MyValueModelBean(@NotNull Resource valueModel) {
            super(valueModel);
        }

        @Override
        public Object getPropertyValue(String propertyName) {
            // The type is not an ordinary bean property; it is read from and written to the
            // Resource's XML name.
            if ("type".equals(propertyName)) {
                return valueModel.getXmlName();
            } else {
                return super.getPropertyValue(propertyName);
            }
        }

        @Override
        public void setPropertyValue(String propertyName, Object value) {
            if ("type".equals(propertyName)) {
                // A null type is rejected. The clearing loop in buildValue would pass null only
                // for a hidden field, and handleFieldsVisibility never hides "type".
                if (value == null) {
                    throw new IllegalStateException("Resource xmlName should be not null");
                }

                valueModel.setXmlName(value.toString());
            } else {
                super.setPropertyValue(propertyName, value);
            }
        }

    }
}
