/*
 * Tab contract used by the enum page: load an enum, validate it, deactivate on leave.
 */
package com.telsaria.studio.ui.enumdesign;

import com.telsaria.studio.common.model.Enum;
import com.vaadin.ui.Component;

public interface EnumEditor extends Component {
    void loadEnum(Enum anEnum);

    boolean validateEnum(Enum anEnum);

    void deactivate();
}
