package com.telsaria.studio.ui.screennavigator;

import com.telsaria.studio.ui.sd.ScreenDesignPage;
import com.telsaria.studio.common.model.Screen;
import com.vaadin.ui.Component;

/**
 * One tab of ScreenDesignPage. activate runs on selection, commit runs before leaving or saving,
 * and deactivate runs when switched away. commit may throw Validator.InvalidValueException, which
 * canApply catches.
 */
public interface ScreenEditorTab extends Component {
    /**
     * Activates tab's data
     * @param manager data manager
     */
    void activate(ScreenDesignPage manager, Screen screen);

    /**
     * Commits changes in tab
     * @return true if changes commited successfully
     */
    boolean commit(Screen screen);

    /**
     * Deactivates tab's data
     */
    void deactivate();

    /**
     * Moves focus to first field in tab.
     */
    void openingFocus();
}
