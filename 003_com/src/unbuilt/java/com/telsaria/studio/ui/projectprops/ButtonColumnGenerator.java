/*
 * Generates an action button in each theme variable row, and the button's job depends on whether
 * the variable has a base value. With a base value it resets the variable to that value. Without
 * one it deletes the row from the page's container and from the variable list. Each button is
 * passed to the page's value-change handling and stored in overrideButtons by variable, where the
 * value column looks it up.
 */
package com.telsaria.studio.ui.projectprops;

import com.telsaria.studio.ui.pm.ThemeVariablesPage;
import com.telsaria.studio.backend.model.ThemeVariable;
import com.telsaria.studio.ui.common.vaadin.StudioButton;
import com.vaadin.server.FontAwesome;
import com.vaadin.ui.Button;
import com.vaadin.ui.Table;

import java.io.Serializable;

class ButtonColumnGenerator implements Table.ColumnGenerator {
    final ThemeVariablesPage page;

    ButtonColumnGenerator(ThemeVariablesPage page) {
        this.page = page;
    }

    @Override
    public Object generateCell(Table source, Object itemId, Object columnId) {
        ThemeVariable variable = (ThemeVariable) itemId;

        boolean hasBaseValue = variable.getBaseValue() != null;
        Button button = new StudioButton();
        button.addStyleName("borderless");
        button.addStyleName("narrow-button");
        button.addStyleName("theme-variable");
        // Undo icon for variables that can return to a base value, cross icon for project-only
        // variables that can only be deleted.
        button.setIcon(hasBaseValue ? FontAwesome.UNDO : FontAwesome.TIMES);
        if (!hasBaseValue) {
            button.setDescription(page.messages.getMessage("ThemeVariablesPage.projectDescription"));
        }

        page.setValueChangeListener(button, variable);
        button.addClickListener((Button.ClickListener & Serializable)
                e -> {
                    if (hasBaseValue) {
                        variable.setValue(variable.getBaseValue());
                        // Disabled after the reset because the value now equals the base;
                        // refreshRowCache redraws the rows so generated cells show the restored
                        // value.
                        button.setEnabled(false);
                        button.setDescription(page.messages.getMessage("ThemeVariablesPage.baseDescription"));
                        source.refreshRowCache();
                    } else {
                        // Removes the row from the displayed container and the page's variable
                        // list together so the two stay in step.
                        page.container.removeItem(itemId);
                        page.variables.remove(variable);
                    }
                });
        page.overrideButtons.put(variable, button);
        return button;
    }
}
