/*
 * Vetoes a screen change that would leave an item with neither id nor screen, or whose identifier
 * is already taken by another menu item.
 */
package com.telsaria.studio.intellij.ui.menu;

import com.telsaria.studio.backend.msg.MdResourceBundle;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyVetoException;
import java.util.Objects;
import java.util.Set;

import javax.swing.JComboBox;

import lombok.SneakyThrows;

import org.apache.commons.lang3.StringUtils;

class ScreenChangeListener extends MenuItemPropertyChangeListener<JComboBox<String>> {
    ScreenChangeListener(MenuItemEditPanel panel, JComboBox<String> component) {
        super(panel, component, JComboBox::setSelectedItem);
    }

    @Override
    @SneakyThrows
    public void vetoableChange(PropertyChangeEvent evt) {
        MenuItemModelBean bean = panel.getBean();
        String newValue = (String) evt.getNewValue();
        // With an empty id, a blank screen is refused; this case reverts without showing a dialog.
        if (StringUtils.isBlank(newValue) && StringUtils.isEmpty(bean.getId())) {
            revert(evt);
            throw new PropertyVetoException("Blank not allowed", evt);
        } else if (!Objects.equals(newValue, bean.getScreen())) {
            Set<String> existingIds = panel.collectExistingMenuIds();
            // The id takes priority as the key: with a blank id and the screen changed to orders,
            // orders is checked, while an id of main checks main.
            if (existingIds.contains(StringUtils.isBlank(bean.getId()) ? newValue : bean.getId())) {
                warn(MdResourceBundle.message("MenuDesignPage.menuItemDuplicate"));
                revert(evt);
                throw new PropertyVetoException("Screen duplicate", evt);
            }
        }
    }
}
