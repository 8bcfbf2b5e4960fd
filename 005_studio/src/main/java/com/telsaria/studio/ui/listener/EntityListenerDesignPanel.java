package com.telsaria.studio.ui.listener;

import com.telsaria.studio.common.model.EntityListener;
import com.vaadin.ui.Component;

/**
 * A tab of the listener design page. Every tab edits the same listener copy. A false result from
 * commit keeps the current tab selected.
 */
public interface EntityListenerDesignPanel extends Component {

    /**
     * Called when the pane is activated
     *
     * @param listener edited entity listener copy
     * @param isNew    true if a new listener is being created
     */
    void activate(EntityListener listener, boolean isNew);

    /**
     * Called when the pane is deactivated
     */
    void deactivate();

    /**
     * Called to set the initial focus after the pane is activated
     */
    void openingFocus();

    /**
     * Commit changes to the edited entity listener
     *
     * @param listener edited entity listener copy
     */
    boolean commit(EntityListener listener);
}
