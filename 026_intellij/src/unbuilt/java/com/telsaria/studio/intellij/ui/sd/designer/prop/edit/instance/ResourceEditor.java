/*
 * Edits a Resource value in a dialog with six fields, where the "type" choice decides which of the
 * other five are visible. createPropertiesForm installs a form subclass that supplies localized
 * field names. createFormComponent builds a combo for the type and validated text fields for the
 * rest, and a listener on the type field toggles visibility and re-packs the dialog. buildValue
 * clears every hidden field before returning the bean's model, so only values shown for the chosen
 * type are kept.
 */
package com.telsaria.studio.intellij.ui.sd.designer.prop.edit.instance;

import com.telsaria.studio.backend.msg.SdResourceBundle;
import com.telsaria.studio.intellij.ui.propertyform.CustomCaptionsCombo;
import com.telsaria.studio.intellij.ui.propertyform.FormPresentationModel;
import com.telsaria.studio.intellij.ui.propertyform.FormValueModel;
import com.telsaria.studio.intellij.ui.propertyform.JFormHelper;
import com.telsaria.studio.intellij.ui.sd.designer.prop.edit.ValueModelBean;
import com.telsaria.studio.intellij.ui.validation.RequiredValidator;
import com.telsaria.studio.ui.sd.layout.model.prop.value.Resource;
import com.telsaria.studio.ui.sd.layout.model.prop.value.ValueModel;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.ValidationInfo;

import java.util.Arrays;
import java.util.List;

import javax.swing.JComponent;

import org.apache.commons.lang3.StringUtils;

public class ResourceEditor extends ObjectPropertyInstanceEditor {
    /**
     * buildValue scans this list, so a field left out of it is never cleared when hidden.
     */
    private List<String> propertyIds = Arrays.asList("type", "url", "path", "cacheTime", "bufferSize", "mimeType");
    /**
     * Each value needs a case in xmlNameToResourceType, which throws IllegalArgumentException for
     * any other name.
     */
    private List<String> typeOptions = Arrays.asList("url", "file", "theme", "classpath", "relativePath");

    public ResourceEditor(Project project) {
        super(project);

        setTitle(SdResourceBundle.message("ResourceEditor.title"));
    }

    @Override
    protected ValueModel newValue() {
        // A new resource is created with "url", the first entry in typeOptions.
        return new Resource("url");
    }

    @Override
    protected JComponent createFormComponent(FormPresentationModel<ValueModelBean> presentationModel, String id) {
        FormValueModel formModel = presentationModel.getModel(id);
        JComponent res;

        // The localized field name comes from casting form to MyValueModelPropertyForm, so this
        // relies on createPropertiesForm having installed that subclass first.
        String requiredTemplateMsg = SdResourceBundle.message("ResourceEditor.requiredTemplate",
                ((MyValueModelPropertyForm) form).getFieldName(id));

        if ("type".equals(id)) {
            formModel.addModelValueChangeListener(e -> {
                String value = (String) form.getPropertyValue("type");

                // Each call passes visibility for url, path, cacheTime, bufferSize and mimeType in
                // that order; for example "file" shows path, cacheTime and bufferSize and hides
                // url and mimeType. A type with no case leaves the current visibility unchanged.
                switch (value) {
                    case "relativePath":
                        handleFieldsVisibility(false, true, false, false, true);
                        break;
                    case "classpath":
                        handleFieldsVisibility(false, true, true, true, true);
                        break;
                    case "url":
                        handleFieldsVisibility(true, false, false, false, true);
                        break;
                    case "file":
                        handleFieldsVisibility(false, true, true, true, false);
                        break;
                    case "theme":
                        handleFieldsVisibility(false, true, false, false, false);
                        break;
                }

                // The pack is deferred through invokeLater, so it runs after this listener returns
                // and the dialog resizes to the new set of visible fields.
                ApplicationManager.getApplication().invokeLater(this::pack);
            });
            // The combo gets xmlNameToResourceType as its caption mapping, for example "classpath"
            // to "ClasspathResource".
            res = new CustomCaptionsCombo<>(typeOptions, formModel, this::xmlNameToResourceType);
        } else {
            res = JFormHelper.createTextField(formModel, presentationModel.getTriggerChannel(), presentationModel::triggerCommit);

            if (("url".equals(id)) || ("path".equals(id))) {
                // Both url and path get a required check, although for every listed type the
                // listener shows exactly one of the two.
                formModel.addValidator(new RequiredValidator(requiredTemplateMsg, res));
            } else if ("cacheTime".equals(id)) {
                formModel.addValidator(value -> {
                    String text = (String) value;
                    // Blank text passes, so the field is optional; text that is not a whole number
                    // in long range, such as "10s" or "1.5", yields the invalid cache time
                    // message.
                    if (StringUtils.isNotBlank(text)) {
                        try {
                            Long.parseLong(text);
                        } catch (NumberFormatException e) {
                            return new ValidationInfo(SdResourceBundle.message("ResourceEditor.invalidCacheTime"), res);
                        }
                    }
                    return null;
                });
            } else if ("bufferSize".equals(id)) {
                formModel.addValidator(value -> {
                    String text = (String) value;
                    if (StringUtils.isNotBlank(text)) {
                        try {
                            // This check works like the one for cacheTime but uses int range, so
                            // "3000000000" is rejected here though it would pass as a cache time.
                            Integer.parseInt(text);
                        } catch (NumberFormatException e) {
                            return new ValidationInfo(SdResourceBundle.message("ResourceEditor.invalidBufferSize"), res);
                        }
                    }
                    return null;
                });
            }
        }

        return res;
    }

    private void handleFieldsVisibility(boolean enableUrl, boolean enablePath, boolean enableCacheTime,
                                        boolean enableBufferSize, boolean enableMimeType) {
        form.setVisibleField("url",  enableUrl);
        form.setVisibleField("path", enablePath);
        form.setVisibleField("cacheTime", enableCacheTime);
        form.setVisibleField("bufferSize", enableBufferSize);
        form.setVisibleField("mimeType", enableMimeType);
    }

    @Override
    protected void createPropertiesForm() {
        ValueModelFormFieldFactory factory = new ValueModelFormFieldFactory();

        form = new MyValueModelPropertyForm(factory);
        setFormBeanDataSource();
    }

    @Override
    protected ValueModelBean getValueModelBean() {
        return new MyValueModelBean((Resource) valueModel);
    }

    @Override
    protected List<String> getPropertiesIds() {
        return propertyIds;
    }

    @Override
    protected ValueModel buildValue() {
        // Nulling hidden fields drops stale input; for example a url typed before the type was
        // switched to "file" is not carried into the result.
        for (String propertyId : propertyIds) {
            if (!form.isVisibleField(propertyId)) {
                form.setPropertyValue(propertyId, null);
            }
        }
        return form.getBean().getValueModel();
    }

    private String xmlNameToResourceType(String xmlName) {
        switch (xmlName) {
            case "relativePath":
                return "RelativeResource";
            case "classpath":
                return "ClasspathResource";
            case "url":
                return "UrlResource";
            case "file":
                return "FileResource";
            case "theme":
                return "ThemeResource";
            default:
                throw new IllegalArgumentException("Invalid resource XML tag");
        }
    }

    static class MyValueModelPropertyForm extends ValueModelPropertyForm {
        MyValueModelPropertyForm(ValueModelFormFieldFactory formFieldFactory) {
            super(formFieldFactory);
        }

        /**
         * The key is built from the lowercased id, so "cacheTime" looks up
         * "ResourceEditor.cachetime".
         */
        protected String getFieldName(String name) {
            return SdResourceBundle.message("ResourceEditor." + name.toLowerCase());
        }
    }

    protected static class MyValueModelBean extends ValueModelBean<Resource> {
        MyValueModelBean(Resource valueModel) {
            super(valueModel);
        }
    }
}
