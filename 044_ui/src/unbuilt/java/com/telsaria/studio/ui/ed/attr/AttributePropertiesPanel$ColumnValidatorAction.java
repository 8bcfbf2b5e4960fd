package com.telsaria.studio.ui.ed.attr;

import com.telsaria.studio.backend.ed.EntityDesignHelper;
import com.telsaria.studio.backend.model.EntityAttribute;
import com.telsaria.studio.backend.msg.EntityResourceBundle;
import com.telsaria.studio.backend.notifydialog.CubaNotificationsManager;
import com.telsaria.studio.ui.common.PropertyAction;
import com.vaadin.data.Property;

import java.util.Iterator;

import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;

/**
 * Warns when the column name is already in use. It only shows notifications and never blocks the
 * edit or changes the value.
 */
class AttributePropertiesPanel$ColumnValidatorAction implements PropertyAction {
    final AttributePropertiesPanel panel;

    AttributePropertiesPanel$ColumnValidatorAction(AttributePropertiesPanel panel) {
        this.panel = panel;
    }

    public void fire(Property property) {
        String column = (String) this.panel.props.getItemProperty("column").getValue();
        // Blank or null column names are not checked.
        if (!StringUtils.isBlank(column)) {
            Iterator iterator = this.panel.entity.getAttributes().iterator();

            while (iterator.hasNext()) {
                EntityAttribute attribute = (EntityAttribute) iterator.next();
                // Compared by identity so the edited attribute never clashes with itself.
                if (this.panel.attributeItem.getBean() != attribute && ObjectUtils.equals(column, attribute.getColumn())) {
                    // A notification is shown for every match, so several clashes give several
                    // notices.
                    CubaNotificationsManager.showNotification(EntityResourceBundle.message("ExistingColumnNameValidator.errorMessageNamed", new Object[]{column}));
                }
            }

            iterator = this.panel.newAttrs.iterator();

            while (iterator.hasNext()) {
                EntityAttribute newAttribute = (EntityAttribute) iterator.next();
                // New attributes already present in the entity by name were covered by the loop
                // above and are skipped, so the same clash is not reported twice.
                if (this.panel.attributeItem.getBean() != newAttribute && ObjectUtils.equals(column, newAttribute.getColumn()) && this.panel.entity.getAttribute(newAttribute.getName()) == null) {
                    CubaNotificationsManager.showNotification(EntityResourceBundle.message("ExistingColumnNameValidator.errorMessageNamed", new Object[]{column}));
                }
            }

            // Inherited and embedded attributes cannot be the edited one, so these loops need no
            // identity check.
            iterator = this.panel.entity.getInheritedAttributes().iterator();

            while (iterator.hasNext()) {
                EntityAttribute attribute = (EntityAttribute) iterator.next();
                if (ObjectUtils.equals(column, attribute.getColumn())) {
                    CubaNotificationsManager.showNotification(EntityResourceBundle.message("ExistingColumnNameValidator.errorMessageInherited", new Object[]{column}));
                }
            }

            iterator = EntityDesignHelper.fetchEmbeddedAttributes(this.panel.entity).values().iterator();

            while (iterator.hasNext()) {
                EntityAttribute attribute = (EntityAttribute) iterator.next();
                if (ObjectUtils.equals(column, attribute.getColumn())) {
                    CubaNotificationsManager.showNotification(EntityResourceBundle.message("ExistingColumnNameValidator.errorMessageEmbedded", new Object[]{column}));
                }
            }
        }

    }
}
