/*
 * Shortcut property for Button with no default value, offering a fixed list of placeholder tokens
 * as options under the NON_STRICT options type rather than STRICT.
 */
package com.telsaria.studio.ui.sd.layout.model.prop;

import com.telsaria.studio.backend.model.Screen;
import com.telsaria.studio.ui.sd.layout.gui.impl.Button;
import com.telsaria.studio.ui.sd.layout.model.baseprop.ComponentProperty.OptionsType;
import com.telsaria.studio.ui.sd.layout.model.baseprop.StringComponentProperty;
import com.vaadin.ui.Component;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

public class ButtonShortcutComponentProperty extends StringComponentProperty {

    /**
     * LinkedHashSet keeps the tokens in the order they are added below.
     */
    private Set<String> options = new LinkedHashSet<>();

    public ButtonShortcutComponentProperty() {
        super("shortcut", null, Button.class);
        // Tokens are stored literally, including the ${ } wrapper, and nothing here resolves them.
        options.add("${TABLE_EDIT_SHORTCUT}");
        options.add("${TABLE_INSERT_SHORTCUT}");
        options.add("${TABLE_ADD_SHORTCUT}");
        options.add("${TABLE_REMOVE_SHORTCUT}");
        options.add("${COMMIT_SHORTCUT}");
        options.add("${CLOSE_SHORTCUT}");
        options.add("${FILTER_APPLY_SHORTCUT}");
        options.add("${FILTER_SELECT_SHORTCUT}");
        options.add("${NEXT_TAB_SHORTCUT}");
        options.add("${PREVIOUS_TAB_SHORTCUT}");
        options.add("${PICKER_LOOKUP_SHORTCUT}");
        options.add("${PICKER_OPEN_SHORTCUT}");
        options.add("${PICKER_CLEAR_SHORTCUT}");
    }

    @Override
    public OptionsType getOptionsType() {
        return OptionsType.NON_STRICT;
    }

    @Override
    public Collection<?> getOptions(Component component, Screen screen) {
        // Returns the shared set itself for any component or screen.
        return options;
    }
}
