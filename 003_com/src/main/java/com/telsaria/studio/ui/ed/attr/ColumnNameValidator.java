/*
 * Checks, on each change, whether the attribute's "column" value clashes with another column the
 * entity already uses. It only reports clashes through the application's error display and never
 * rejects the value. The column is read from the editor's item rather than from the changed
 * property. Each match shows its own message, so a name used by two attributes gives two errors.
 */
package com.telsaria.studio.ui.ed.attr;

import com.telsaria.studio.common.model.EntityAttribute;
import com.telsaria.studio.ui.common.PropertyChangeHandler;
import com.vaadin.data.Property;

import java.util.Collection;

import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;

class ColumnNameValidator implements PropertyChangeHandler {

    final AttributePropertiesPanel editor;

    ColumnNameValidator(AttributePropertiesPanel editor) {
        this.editor = editor;
    }

    @Override
    public void onValueChange(Property property) {
        String columnName = (String) editor.props.getItemProperty("column").getValue();
        if (StringUtils.isBlank(columnName))
            return;

        // Own attributes are compared by identity against the edited bean, so the attribute does
        // not clash with itself.
        for(EntityAttribute att : editor.entity.getAttributes()) {
            if(att != editor.attributeItem.getBean() && ObjectUtils.equals(columnName, att.getColumn())) {
                editor.app.showError(String.format(
                        editor.msg.get("ExistingColumnNameValidator.errorMessageNamed"),
                        columnName));
            }
        }

        // Pending new attributes count only while the entity has no attribute of that name,
        // because the first loop has already checked those that are in the entity.
        for(EntityAttribute attribute : editor.newAttrs) {
            if(editor.attributeItem.getBean() != attribute
                    && ObjectUtils.equals(columnName, attribute.getColumn())
                    && editor.entity.getAttribute(attribute.getName()) == null) {
                editor.app.showError(String.format(
                        editor.msg.get("ExistingColumnNameValidator.errorMessageNamed"),
                        columnName));
            }
        }

        // Inherited and embedded clashes use separate message keys, so the user can see where the
        // column comes from.
        for(EntityAttribute att : editor.entity.getInheritedAttributes()) {
            if(ObjectUtils.equals(columnName, att.getColumn())) {
                editor.app.showError(String.format(
                        editor.msg.get("ExistingColumnNameValidator.errorMessageInherited"),
                        columnName));
            }
        }

        Collection<EntityAttribute> embeddedAttrs = editor.entityDesignHelper.fetchEmbeddedAttributes(editor.entity).values();

        for(EntityAttribute att : embeddedAttrs) {
            if(ObjectUtils.equals(columnName, att.getColumn())) {
                editor.app.showError(String.format(
                        editor.msg.get("ExistingColumnNameValidator.errorMessageEmbedded"),
                        columnName));
            }
        }
    }
}
