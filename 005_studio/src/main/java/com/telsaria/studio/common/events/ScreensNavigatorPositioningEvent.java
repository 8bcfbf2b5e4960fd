/*
 * Carries a source object, a package name and an optional Screen, all set once in the constructor.
 */
package com.telsaria.studio.common.events;

import com.telsaria.studio.common.model.Screen;

import javax.annotation.Nullable;

public class ScreensNavigatorPositioningEvent {
    private Object source;
    private String packageName;
    private Screen screen;

    /**
     * The screen may be null, leaving only the package name to act on; packageName is not marked
     * nullable.
     */
    public ScreensNavigatorPositioningEvent(Object source, String packageName, @Nullable Screen screen) {
        this.source = source;
        this.packageName = packageName;
        this.screen = screen;
    }

    public Object getSource() {
        return source;
    }

    public String getPackageName() {
        return packageName;
    }

    @Nullable
    public Screen getScreen() {
        return screen;
    }
}
