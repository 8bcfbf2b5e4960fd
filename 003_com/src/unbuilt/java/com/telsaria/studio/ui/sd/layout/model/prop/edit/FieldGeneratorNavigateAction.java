/*
 * Navigation action for the generator method field. It first needs an id or, in property mode, a
 * property; if both are blank it shows a notice and returns null. Otherwise it stores a default
 * method name when the field is blank and commits the editor. It then returns a context for a
 * public method that takes a datasource and a field id and returns a component, created if
 * missing.
 */
package com.telsaria.studio.ui.sd.layout.model.prop.edit;

import com.telsaria.studio.backend.pm.ProjectGroups;
import com.telsaria.studio.common.AppDirectories;
import com.telsaria.studio.ui.NavigationContext;
import com.telsaria.studio.ui.common.MethodField;
import com.telsaria.studio.ui.common.NavigateAction;
import com.vaadin.data.Item;
import com.vaadin.data.Property;

import org.apache.commons.lang.StringUtils;

class FieldGeneratorNavigateAction implements NavigateAction {

    final FieldGroupFieldsEditor editor;

    private MethodField generatorField;

    private PropertyField idField;

    private Item item;

    public FieldGeneratorNavigateAction(FieldGroupFieldsEditor editor, MethodField generatorField, PropertyField idField, Item item) {
        this.editor = editor;
        this.generatorField = generatorField;
        this.idField = idField;
        this.item = item;
    }

    /**
     * The className argument is not read; the method name comes from the generator field or the
     * row key.
     */
    @Override
    public NavigationContext navigate(String className) {
        String id = idField.getValue();
        String property = null;
        // The row's id column is consulted only in property mode; in plain mode, property stays
        // null and only the key field counts.
        if (ProjectGroups.isPropertyMode(editor.project.getBaseProjectsGroup())) {
            Property itemProperty = item.getItemProperty("id");
            if (itemProperty != null) {
                property = (String) itemProperty.getValue();
            }
        }

        if (StringUtils.isBlank(id) && StringUtils.isBlank(property)) {
            editor.app.showNotification(editor.msg.getMessage("FieldGroupFieldsEditor.chooseIdOrProperty"));
            return null;
        }
        String initialValue = generatorField.getValue();
        if (StringUtils.isBlank(initialValue)) {
            // The id wins over the property. If normalizeName gives customer, the first letter is
            // upper-cased and the default becomes generateCustomerField.
            String dashedId = AppDirectories.normalizeName(StringUtils.isNotBlank(id) ? id : property);
            Character charAt = dashedId.charAt(0);
            initialValue = "generate" + Character.toUpperCase(charAt) + dashedId.substring(1) + "Field";
            generatorField.setValue(initialValue);
        }
        // Commit runs before the context is returned, so the default name and the other edits are
        // written back first. Commit closes the editor window only when the fields validate.
        editor.commit();
        return new NavigationContext()
                .createIfMissing(true)
                .methodName(initialValue)
                .returnType("com.telsaria.cuba.gui.components.Component")
                .parameterTypes("com.telsaria.cuba.gui.data.Datasource", "java.lang.String")
                .publicMethod(true)
                .parameterNames(new String[]{"datasource", "fieldId"});
    }
}
