/*
 * A Vaadin component serving as one switchable editor part, activated with a design page and an
 * edited screen, committed, then deactivated.
 */
package com.telsaria.studio.ui.screendesign;

import com.telsaria.studio.ui.sd.ScreenDesignPage;
import com.telsaria.studio.common.model.Screen;
import com.vaadin.ui.Component;

public interface ScreenPart extends Component {

    void activate(ScreenDesignPage screenDesignPage, Screen editedScreen);

    void deactivate();

    boolean commit(Screen editedScreen);

    void openingFocus();
}
