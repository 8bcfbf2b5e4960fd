package com.telsaria.studio.intellij.ui.entity.attr;

import com.google.common.base.Strings;

import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class AttributePropertiesPanel$NamePatternChangeAction implements PropertyAction {
    /**
     * Last name applied to the pattern. It advances only when the pattern splits into exactly two
     * parts.
     */
    private String prevName;
    final AttributePropertiesPanel panel;

    AttributePropertiesPanel$NamePatternChangeAction(AttributePropertiesPanel panel, String prevName) {
        this.panel = panel;
        this.prevName = prevName;
    }

    @Override
    public void fire(String targetPropertyId) {
        String newName = (String) panel.props.getPropertyValue(targetPropertyId);
        if (Objects.equals(prevName, newName)) {
            return;
        }

        // An empty pattern, an empty previous name or a cleared name leaves everything unchanged,
        // and prevName is not updated.
        if (Strings.isNullOrEmpty(panel.entity.getNamePattern()) || Strings.isNullOrEmpty(prevName)
                || Strings.isNullOrEmpty(newName)) {
            return;
        }

        // the name pattern has two parts separated by '|'; the attribute is renamed in the second one
        Pattern pattern = Pattern.compile("(?<!\\w)" + Pattern.quote(prevName) + "(?!\\w)");
        String[] parts = panel.entity.getNamePattern().split("\\|");
        // Any other part count leaves the pattern alone. String.split drops trailing empty parts,
        // so "text|" counts as one part.
        if (parts.length == 2) {
            String pureText = parts[0];
            String formatedText = parts[1];
            // Word boundaries protect longer names: renaming "name" to "title" turns "{name}
            // {nameExt}" into "{title} {nameExt}".
            Matcher m = pattern.matcher(formatedText);
            if (m.find()) {
                // With no updater nothing is written, yet prevName still moves to the new name.
                if (panel.namePatternUpdater != null) {
                    formatedText = m.replaceAll(Matcher.quoteReplacement(newName));
                    String newPattern = pureText + "|" + formatedText;
                    panel.namePatternUpdater.accept(newPattern);
                }
            }
            prevName = newName;
        }
    }
}
