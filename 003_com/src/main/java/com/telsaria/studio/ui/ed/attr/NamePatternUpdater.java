/*
 * Rewrites the entity's name pattern when the attribute is renamed, replacing whole-word
 * occurrences of the previous name with the new one.
 */
package com.telsaria.studio.ui.ed.attr;

import com.google.common.base.Strings;
import com.telsaria.studio.ui.common.PropertyChangeHandler;
import com.vaadin.data.Property;

import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class NamePatternUpdater implements PropertyChangeHandler {
    private String previousName;
    final AttributePropertiesPanel panel;

    NamePatternUpdater(AttributePropertiesPanel panel, String previousName) {
        this.panel = panel;
        this.previousName = previousName;
    }

    @Override
    public void onValueChange(Property property) {
        String n = (String) property.getValue();
        if (!Objects.equals(previousName, n)) {
            if (!Strings.isNullOrEmpty(panel.entity.getNamePattern())
                    && !Strings.isNullOrEmpty(previousName)) {
                // The \b boundaries stop partial matches. Renaming "name" to "title" turns "{name}
                // {fullname}" into "{title} {fullname}".
                Pattern p = Pattern.compile("\\b" + previousName + "\\b");
                Matcher m = p.matcher(panel.entity.getNamePattern());
                panel.entity.setNamePattern(m.replaceAll(n));
                // previousName only advances when a replacement runs, so while the pattern is
                // empty it keeps the original name.
                previousName = n;
            }
        }
    }
}
