/*
 * Vetoes a change to one part of a menu item's identifier when the identifier it would produce is
 * already used by another item in the tree.
 */
package com.telsaria.studio.intellij.ui.menu;

import com.telsaria.studio.backend.msg.MdResourceBundle;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyVetoException;
import java.util.function.BiFunction;

import javax.swing.JTextField;
import javax.swing.text.JTextComponent;

import lombok.SneakyThrows;

class PartOfIdentifierPropertyListener extends MenuItemPropertyChangeListener<JTextField> {
    /**
     * Maps the bean and the proposed value to a full identifier, for example the bean item
     * identifier built from the id, the new bean name and the current method.
     */
    private BiFunction<MenuItemModelBean, String, String> itemIdentifierFunction;

    PartOfIdentifierPropertyListener(MenuItemEditPanel panel, JTextField textField,
                                     BiFunction<MenuItemModelBean, String, String> itemIdentifierFunction) {
        super(panel, textField, JTextComponent::setText);
        this.itemIdentifierFunction = itemIdentifierFunction;
    }

    @Override
    @SneakyThrows
    public void vetoableChange(PropertyChangeEvent evt) {
        // Blank values are not checked here; the panel pairs this with a
        // RequiredStringPropertyListener on the same property.
        if (panel.collectExistingMenuIds().contains(itemIdentifierFunction.apply(panel.getBean(), (String) evt.getNewValue()))) {
            warn(MdResourceBundle.message("MenuDesignPage.menuItemDuplicate"));
            revert(evt);
            throw new PropertyVetoException("Screen duplicate", evt);
        }
    }
}
