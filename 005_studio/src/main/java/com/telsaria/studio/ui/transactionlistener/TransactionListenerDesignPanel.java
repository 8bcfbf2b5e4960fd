/*
 * Contract for a tab of the listener page: activate binds it to the working copy, and commit
 * writes the edits back and reports whether they are valid.
 */
package com.telsaria.studio.ui.transactionlistener;

import com.telsaria.studio.common.model.TransactionListener;
import com.vaadin.ui.Component;

public interface TransactionListenerDesignPanel extends Component {
    void activate(TransactionListener listener, boolean isNew);

    boolean commit(TransactionListener listener);

    void deactivate();

    void openingFocus();
}
