/*
 * Tab of the enum editor: activate loads an enum, commit writes edits back and reports success.
 */
package com.telsaria.studio.ui.enumd;

import com.telsaria.studio.common.model.Enum;
import com.vaadin.ui.Component;

public interface EnumDesignPanel extends Component {

    void activate(Enum anEnum);

    boolean commit(Enum anEnum);

    void deactivate();

}
