/*
 * One tab of the screen page: it is activated with the edited screen, commits into it and reports
 * success, then is deactivated.
 */
package com.telsaria.studio.ui.sd;

import com.telsaria.studio.common.model.Screen;
import com.vaadin.ui.Component;

public interface ScreenDesignPanel extends Component {

    void activate(ScreenDesignPage screenDesignPage, Screen editedScreen);

    boolean commit(Screen screen);

    void deactivate();

    void openingFocus();
}
