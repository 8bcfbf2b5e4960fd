/*
 * Contract for each tab of the design page: bind a listener, push edits back into it, refresh, and
 * take focus.
 */
package com.telsaria.studio.ui.transactionlistener;

import com.telsaria.studio.common.model.TransactionListener;
import com.vaadin.ui.Component;

public interface TransactionListenerPage extends Component {

    void bindListener(TransactionListener listener, boolean creating);

    boolean applyChanges(TransactionListener listener);

    void refresh();

    void focusField();

}
