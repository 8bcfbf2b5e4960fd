/*
 * Builds a horizontal option group of source languages, one item per language, captioned by file
 * extension. The group title is built from the first language's name, for example "java" becomes
 * "Java language". Construction clears every language's selected flag, and only commit sets it
 * again on the chosen option, so the model records a choice only after commit is called.
 */
package com.telsaria.studio.ui.template.browse;

import com.telsaria.studio.common.Checks;
import com.telsaria.studio.common.model.SourceLanguage;
import com.vaadin.ui.OptionGroup;

import java.util.Collection;

/**
 * Option group that contains available source file languages
 */
public class LanguageOptionGroup extends OptionGroup {

    public LanguageOptionGroup(Collection<SourceLanguage> availableLanguages) {
        SourceLanguage firstAvailableLang = availableLanguages.stream().findFirst().orElse(null);
        // An empty collection leaves firstAvailableLang null, and that null is handed to the check
        // along with this message.
        Checks.checkNotNull(firstAvailableLang, "Source File items is empty");
        setStyleName("horizontal");

        String groupCaptionValue = firstAvailableLang.getName();
        // Names longer than one character get only their first letter uppercased, so "kotlin"
        // becomes "Kotlin". A one-letter name is uppercased whole, so "c" becomes "C".
        if (groupCaptionValue.length() > 1) {
            groupCaptionValue =
                    Character.toUpperCase(groupCaptionValue.charAt(0)) + groupCaptionValue.substring(1);
        } else {
            groupCaptionValue = groupCaptionValue.toUpperCase();
        }
        setCaption(groupCaptionValue + " language");

        for (SourceLanguage language : availableLanguages) {
            // Clears any flag left over from earlier use, so only the option marked in commit ends
            // up selected.
            language.setSelected(false);
            addItem(language);
            setItemCaption(language, language.getFileExt());
        }
    }

    @Override
    public void commit() {
        // Assumes an option is selected; with no value, option is null and the next line fails.
        SourceLanguage option = (SourceLanguage) getValue();
        option.setSelected(true);
    }

    public void selectByFileExt(String fileExt) {
        Collection<?> itemIds = getItemIds();
        for (Object itemId : itemIds) {
            // The first item whose extension equals fileExt becomes the value. If no item matches,
            // the current value stays, and a null fileExt fails on equals.
            if (itemId instanceof SourceLanguage && fileExt.equals(((SourceLanguage) itemId).getFileExt())) {
                setValue(itemId);
                break;
            }
        }
    }
}
