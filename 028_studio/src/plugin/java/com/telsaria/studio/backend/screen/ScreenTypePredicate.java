package com.telsaria.studio.backend.screen;

import com.telsaria.studio.backend.model.Screen;
import com.telsaria.studio.backend.model.ScreenType;

import java.util.function.Predicate;

/**
 * Filters screens by their type: every screen, or only fragments.
 */
public enum ScreenTypePredicate implements Predicate<Screen> {
    ALL {
        @Override
        public boolean test(Screen screen) {
            return true;
        }
    },
    FRAGMENT {
        @Override
        public boolean test(Screen screen) {
            return screen.getType() == ScreenType.FRAGMENT;
        }
    }
}
