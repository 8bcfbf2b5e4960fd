/*
 * Navigation action of the generator field. It makes sure the field names a method, commits the
 * form and then the dialog, and returns a code-navigator context asking to find or create that
 * generator method. When the field is empty it derives a name from the property field, falling
 * back to the id field.
 */
package com.telsaria.studio.intellij.ui.sd.designer.prop.edit.fieldgroup;

import com.telsaria.studio.backend.Studio;
import com.telsaria.studio.intellij.ui.propertyform.SimplePropertyForm;
import com.telsaria.studio.intellij.ui.sd.designer.NavigateTextField;
import com.telsaria.studio.intellij.ui.sd.designer.prop.edit.ObjectPropertyHelper;
import com.telsaria.studio.intellij.ui.sd.designer.prop.edit.model.FieldGroupFieldModel;
import com.telsaria.studio.ui.util.CodeNavigator;

import org.apache.commons.lang.StringUtils;

import static com.telsaria.studio.backend.msg.SdResourceBundle.message;
import static com.telsaria.studio.backend.notifydialog.CubaNotificationsManager.showNotification;
import static com.intellij.openapi.util.text.StringUtil.isEmpty;
import static com.intellij.openapi.util.text.StringUtil.isNotEmpty;

class FieldGeneratorNavigateAction implements NavigateTextField.NavigateAction {

    private NavigateTextField generatorField;
    private SimplePropertyForm<FieldGroupFieldModel> form;
    private Runnable triggerCommit;

    final FieldGroupEditor editor;

    public FieldGeneratorNavigateAction(FieldGroupEditor editor, NavigateTextField generatorField,
                                        SimplePropertyForm form, Runnable triggerCommit) {
        this.editor = editor;
        this.generatorField = generatorField;
        this.form = form;
        this.triggerCommit = triggerCommit;
    }

    @Override
    public CodeNavigator.Context navigate(String filePath) {
        String id = generatorField.getText();
        if (isEmpty(id)) {
            String property = ObjectPropertyHelper.getTextAccessorField(form, "property").getText();
            if (isEmpty(property)) {
                property = ObjectPropertyHelper.getTextAccessorField(form, "id").getText();
            }
            if (isNotEmpty(property)) {
                String javaIdentifier = Studio.convertToJavaIdentifier(property);
                // Builds "generate" + capitalized identifier + "Field": if the identifier is
                // "customer", the name is "generateCustomerField", which is written back into the
                // field.
                id = "generate" + Character.toUpperCase(javaIdentifier.charAt(0)) + javaIdentifier.substring(1)
                        + "Field";
                generatorField.setText(id);
            }
        }
        // Reached when the field, the property and the id are all empty, or when the field holds
        // only whitespace.
        if (StringUtils.isBlank(id)) {
            showNotification(message("FieldGroupFieldsEditor.chooseIdOrProperty"));
            return null;
        }
        // The form commit comes first, so the generator name reaches the bean before the dialog
        // builds and commits its value.
        triggerCommit.run();
        editor.commit();
        // Describes a method returning Component with parameters (Datasource datasource, String
        // fieldId), to be created if missing.
        return new CodeNavigator.Context()
                .setMethod(true)
                .setName(id)
                .setType("com.telsaria.cuba.gui.components.Component")
                .addSignature("com.telsaria.cuba.gui.data.Datasource", "java.lang.String")
                .setCreate(true)
                .setParamNames("datasource", "fieldId");
    }
}
