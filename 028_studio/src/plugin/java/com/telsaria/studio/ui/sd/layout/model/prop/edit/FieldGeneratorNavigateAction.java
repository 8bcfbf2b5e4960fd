/*
 * Navigation action of the "generator" field: it makes sure a generator method name is set,
 * commits the editor and returns a CodeNavigator context for that method. The name is built from
 * the value of the field passed as idField, which FieldGroupFieldsEditor fills with its property
 * field. Failing that, it uses the row's "id". Without either it notifies and returns null.
 */
package com.telsaria.studio.ui.sd.layout.model.prop.edit;

import com.telsaria.studio.backend.Studio;
import com.telsaria.studio.backend.msg.SdResourceBundle;
import com.telsaria.studio.backend.notifydialog.CubaNotificationsManager;
import com.telsaria.studio.ui.common.NavigateTextField;
import com.telsaria.studio.ui.util.CodeNavigator;
import com.vaadin.data.Item;
import com.vaadin.data.Property;

import org.apache.commons.lang.StringUtils;

class FieldGeneratorNavigateAction implements NavigateTextField.NavigateAction {
    private NavigateTextField generatorField;
    private PropertyField idField;
    private Item item;
    final FieldGroupFieldsEditor editor;

    public FieldGeneratorNavigateAction(FieldGroupFieldsEditor editor,
                                        NavigateTextField generatorField,
                                        PropertyField idField,
                                        Item item) {
        this.editor = editor;
        this.generatorField = generatorField;
        this.idField = idField;
        this.item = item;
    }

    @Override
    public CodeNavigator.Context navigate(String text) {
        // In FieldGroupFieldsEditor this is the property autocomplete field, so this value is the
        // row's property, not its id.
        String id = idField.getValue();
        String pId = null;

        // The row may lack an "id" property, hence the null check.
        Property propertyProp = item.getItemProperty("id");
        if (propertyProp != null) {
            pId = (String) propertyProp.getValue();
        }

        if (StringUtils.isBlank(id) && StringUtils.isBlank(pId)) {
            CubaNotificationsManager.showNotification(SdResourceBundle.message("FieldGroupFieldsEditor.chooseIdOrProperty"));
            return null;
        }

        String generatorName = generatorField.getValue();
        if (StringUtils.isBlank(generatorName)) {
            // The field value wins over the row's id; e.g. if the converted identifier is "status"
            // the name becomes "generateStatusField".
            String name = StringUtils.isNotBlank(id) ? id : pId;
            name = Studio.convertToJavaIdentifier(name);
            generatorName = "generate" + Character.toUpperCase(name.charAt(0)) + name.substring(1) + "Field";
            // Writing the name back stores it with the row when the editor commits.
            generatorField.setValue(generatorName);
        }

        // commit returns early without closing when a form fails, but the context below is
        // returned either way.
        editor.commit();

        // A method context named after the generator, typed as Component, with a (Datasource
        // datasource, String fieldId) signature and flagged for creation.
        return new CodeNavigator.Context()
                .setMethod(true)
                .setName(generatorName)
                .setType("com.telsaria.cuba.gui.components.Component")
                .addSignature("com.telsaria.cuba.gui.data.Datasource", "java.lang.String")
                .setCreate(true).setParamNames("datasource", "fieldId");
    }
}
