/*
 * Checks a proposed custom theme name. It must not match an existing theme and must fit the name
 * pattern.
 */
package com.telsaria.studio.ui.projectprops;

import com.telsaria.studio.ui.pm.ProjectNavigatorContent;
import com.vaadin.data.Validator;

import java.util.regex.Pattern;

class ThemeNameValidator implements Validator {
    Pattern namePattern;
    final ProjectNavigatorContent owner;

    ThemeNameValidator(ProjectNavigatorContent owner) {
        this.owner = owner;
        // Accepts groups of word characters joined by single hyphens. For example, my-theme_2 and
        // a-b-c pass, while -x, x-, a--b and names containing spaces fail.
        this.namePattern = Pattern.compile("\\w+(-\\w+)*");
    }

    @Override
    public void validate(Object value) {
        String name = (String)value;
        // The existence check runs first, so an existing name gets that error even if it would
        // also fail the pattern.
        if (this.owner.themeManager.themeExists(name)) {
            throw new InvalidValueException(this.owner.messages.format("CustomThemeCreationWindow.themeNameExists", new Object[]{name}));
        } else if (!this.namePattern.matcher(name).matches()) {
            throw new InvalidValueException(this.owner.messages.format("CustomThemeCreationWindow.invalidThemeName", new Object[0]));
        }
    }
}
