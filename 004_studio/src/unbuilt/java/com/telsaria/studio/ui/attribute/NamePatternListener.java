/*
 * Keeps the entity's name pattern in step with renames. When the watched name changes, every
 * whole-word occurrence of the previous name in the pattern is replaced with the new one. The new
 * name is then remembered for the next change.
 */
package com.telsaria.studio.ui.attribute;

import com.google.common.base.Strings;
import com.telsaria.studio.ui.common.PropertyListener;
import com.vaadin.data.Property;

import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class NamePatternListener implements PropertyListener {

    private String previousName;

    final AttributePropertiesPanel $host;

    NamePatternListener(AttributePropertiesPanel panel, String previousName) {
        $host = panel;
        this.previousName = previousName;
    }

    @Override
    public void propertyChanged(Property property) {
        String finalName = (String) property.getValue();
        if (Objects.equals(previousName, finalName))
            return; //no need to update

        if (Strings.isNullOrEmpty($host.entity.getNamePattern()) || Strings.isNullOrEmpty(previousName)) {
            this.previousName = finalName;
            return;
        }
        // The \b anchors limit the match to whole words. For example, with previous name "code",
        // the pattern "code - shortcode" becomes "id - shortcode" after a rename to "id", because
        // "shortcode" has word characters around "code".
        String regex = "\\b" + previousName + "\\b";
        Pattern p = Pattern.compile(regex);
        Matcher m = p.matcher($host.entity.getNamePattern());
        $host.entity.setNamePattern(m.replaceAll(finalName));
        // Advances after a replacement, and also when there is no pattern or no previous name.
        this.previousName = finalName;
    }
}
