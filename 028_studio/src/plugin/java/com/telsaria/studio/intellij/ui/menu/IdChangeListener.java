/*
 * Vetoes edits to a menu item's id: a blank id is refused for submenus, and a changed id is
 * refused when the identifier it builds already belongs to another item in the tree.
 */
package com.telsaria.studio.intellij.ui.menu;

import com.telsaria.studio.backend.msg.MdResourceBundle;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyVetoException;
import java.util.Objects;

import javax.swing.JTextField;
import javax.swing.text.JTextComponent;

import lombok.SneakyThrows;

import org.apache.commons.lang3.StringUtils;

class IdChangeListener extends MenuItemPropertyChangeListener<JTextField> {
    IdChangeListener(MenuItemEditPanel panel, JTextField textField) {
        super(panel, textField, JTextComponent::setText);
    }

    /**
     * SneakyThrows lets the checked PropertyVetoException escape, since the base class redeclares
     * this method without a throws clause.
     */
    @Override
    @SneakyThrows
    public void vetoableChange(PropertyChangeEvent evt) {
        String newValue = (String) evt.getNewValue();
        MenuItemModelBean bean = panel.getBean();
        // Blank ids are accepted for items that are not submenus.
        if (StringUtils.isBlank(newValue) && bean.getWrappedBean().isSubMenu()) {
            warn(MdResourceBundle.message("MenuItemCreationDialog.fieldRequired", "id"));
            revert(evt);
            throw new PropertyVetoException("Empty id", evt);
        }
        // An unchanged id skips the duplicate check.
        if (!Objects.equals(newValue, bean.getId())) {
            String fullIdentifier = MenuValidationUtils.getItemIdentifier(newValue, bean.getScreen(), bean.getBean(), bean.getBeanMethod(), bean.getFqn());
            // collectExistingMenuIds leaves out the item being edited, so only other items can
            // clash.
            if (panel.collectExistingMenuIds().contains(fullIdentifier)) {
                warn(MdResourceBundle.message("MenuDesignPage.menuItemDuplicate"));
                revert(evt);
                throw new PropertyVetoException("Id duplicate", evt);
            }
        }
    }
}
