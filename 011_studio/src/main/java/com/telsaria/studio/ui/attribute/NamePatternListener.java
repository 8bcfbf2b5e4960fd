package com.telsaria.studio.ui.attribute;

import com.telsaria.studio.ui.ed.attr.AttributePropertiesPanel;
import com.google.common.base.Strings;
import com.telsaria.studio.ui.common.PropertyListener;
import com.vaadin.data.Property;

import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Renames this attribute inside the entity's name pattern, matching whole words only.
 */
class NamePatternListener implements PropertyListener {

    private String previousName;

    final AttributePropertiesPanel panel;

    NamePatternListener(AttributePropertiesPanel attributePropertiesPanel, String previousName) {
        panel = attributePropertiesPanel;
        this.previousName = previousName;
    }

    @Override
    public void propertyChanged(Property property) {
        String newName = (String) property.getValue();
        // No replacement happens when the name is unchanged, the pattern is empty, or there was no
        // previous name.
        if (!Objects.equals(previousName, newName) && !Strings.isNullOrEmpty(panel.entity.getNamePattern()) && !Strings.isNullOrEmpty(previousName)) {
            Matcher m = Pattern.compile("\\b" + previousName + "\\b").matcher(panel.entity.getNamePattern());
            panel.entity.setNamePattern(m.replaceAll(newName));
        }
        // The stored name always moves forward, so the next rename looks for the current name.
        previousName = newName;
    }
}
