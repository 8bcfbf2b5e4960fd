/*
 * Contract for a UI component that edits a transaction listener; callers attach a listener,
 * refresh, validate and release it.
 */
package com.telsaria.studio.ui.transactionlistener;

import com.telsaria.studio.common.model.TransactionListener;
import com.vaadin.ui.Component;

public interface ListenerEditor extends Component {

    void attach(TransactionListener listener, boolean creating);

    boolean validate(TransactionListener listener);

    void release();

    void refresh();

}
