/*
 * Model change event for a Screen with an extra newScreen flag, which the constructor never sets,
 * so it reads false until setNewScreen is called.
 */
package com.telsaria.studio.common.events;

import com.telsaria.studio.common.model.Screen;

public class ScreenChangeEvent extends ModelChangeEvent<Screen> {

    private boolean newScreen;

    public ScreenChangeEvent(Screen object, Object source) {
        super(object, source);
    }

    public boolean isNewScreen() {
        return newScreen;
    }

    public void setNewScreen(boolean newScreen) {
        this.newScreen = newScreen;
    }
}
