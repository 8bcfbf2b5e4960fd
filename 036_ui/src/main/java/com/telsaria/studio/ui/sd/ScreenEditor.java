/*
 * Editor tab contract: the design page activates and focuses it, commits edits into a Screen, then
 * deactivates it.
 */
package com.telsaria.studio.ui.sd;

import com.telsaria.studio.common.model.Screen;
import com.vaadin.ui.Component;

public interface ScreenEditor extends Component {

    void activate(ScreenDesignPage designPage, Screen screen);

    boolean commit(Screen screen);

    void openingFocus();

    void deactivate();
}
