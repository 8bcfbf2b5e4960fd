/*
 * Vaadin component contract: activate with a page and the edited screen, commit into a screen,
 * deactivate, and take opening focus.
 */
package com.telsaria.studio.ui.screendesigner;

import com.telsaria.studio.ui.sd.ScreenDesignPage;
import com.telsaria.studio.common.model.Screen;
import com.vaadin.ui.Component;

public interface ScreenPart extends Component {

    void activate(ScreenDesignPage page, Screen editedScreen);

    boolean commit(Screen screen);

    void deactivate();

    void openingFocus();
}
