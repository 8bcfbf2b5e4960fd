package com.telsaria.studio.backend.screen;

import com.telsaria.studio.backend.model.Screen;
import com.telsaria.studio.backend.model.ScreenType;

import java.util.function.Predicate;

/**
 * Filters screens by their type: every screen, or only fragments. Each gives the message pattern of
 * a screen reference that finds no screen of its kind (the alias fills its format specifier).
 */
public enum ScreenTypePredicate implements Predicate<Screen> {
    ALL("Cannot resolve screen '%s'") {
        @Override
        public boolean test(Screen screen) {
            return true;
        }
    },
    FRAGMENT("Cannot resolve fragment '%s'") {
        @Override
        public boolean test(Screen screen) {
            return screen.getType() == ScreenType.FRAGMENT;
        }
    };

    private final String unresolvedMessagePattern;

    ScreenTypePredicate(String unresolvedMessagePattern) {
        this.unresolvedMessagePattern = unresolvedMessagePattern;
    }

    public String getUnresolvedMessagePattern() {
        return unresolvedMessagePattern;
    }
}
