/*
 * Keeps the entity's name pattern in step with renames of an attribute by replacing whole-word
 * occurrences of the previous name with the new one, then remembers the new name for the next
 * change.
 */
package com.telsaria.studio.ui.attribute.form;

import com.telsaria.studio.ui.ed.attr.AttributePropertiesPanel;
import com.google.common.base.Strings;
import com.telsaria.studio.ui.common.PropertyChangeHandler;
import com.vaadin.data.Property;

import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class NamePatternListener implements PropertyChangeHandler {

    private String oldName;

    final AttributePropertiesPanel panel;

    NamePatternListener(AttributePropertiesPanel panel, String oldName) {
        this.panel = panel;
        this.oldName = oldName;
    }

    @Override
    public void onValueChange(Property property) {
        String newName = (String) property.getValue();

        if (Objects.equals(oldName, newName)) {
            return;
        }

        // Nothing is rewritten when there is no pattern or no previous name.
        if (!Strings.isNullOrEmpty(panel.config.getNamePattern()) && !Strings.isNullOrEmpty(oldName)) {
            // Word boundaries stop partial hits: renaming name to title turns "name, surname" into
            // "title, surname".
            Matcher matcher = Pattern.compile("\\b" + oldName + "\\b").matcher(panel.config.getNamePattern());
            String s = matcher.replaceAll(newName);
            panel.config.setNamePattern(s);
        }
        // The name is stored even when there is no pattern, so a later rename replaces the latest
        // name.
        oldName = newName;
    }
}
