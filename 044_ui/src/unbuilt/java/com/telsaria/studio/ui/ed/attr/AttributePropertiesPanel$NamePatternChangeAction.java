package com.telsaria.studio.ui.ed.attr;

import com.google.common.base.Strings;
import com.telsaria.studio.ui.common.PropertyAction;
import com.vaadin.data.Property;

import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * changes attribute name at "namePattern" property if it's not empty
 *
 */
class AttributePropertiesPanel$NamePatternChangeAction implements PropertyAction {
    private String prevName;
    final AttributePropertiesPanel panel;

    /**
     * prevName is the attribute name the name pattern is expected to contain.
     */
    AttributePropertiesPanel$NamePatternChangeAction(AttributePropertiesPanel panel, String prevName) {
        this.panel = panel;
        this.prevName = prevName;
    }

    @Override
    public void fire(Property ds) {
        String newName = (String) ds.getValue();

        if (!Objects.equals(prevName, newName)) {
            if (!Strings.isNullOrEmpty(panel.entity.getNamePattern()) && !Strings.isNullOrEmpty(prevName)) {
                // The whole word is matched literally. For example, renaming "code" to "key" turns
                // "%s|code,codeExt" into "%s|key,codeExt".
                Pattern pattern = Pattern.compile("\\b" + Pattern.quote(prevName) + "\\b");
                Matcher matcher = pattern.matcher(panel.entity.getNamePattern());
                panel.entity.setNamePattern(matcher.replaceAll(Matcher.quoteReplacement(newName)));
                // prevName moves on only when a substitution was attempted. With an empty pattern
                // or empty prevName, later changes still compare against the old name.
                prevName = newName;
            }
        }
    }
}
