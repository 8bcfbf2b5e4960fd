/*
 * Reads and replaces a component's datasource aliases as one DsAliasesValue.
 */
package com.telsaria.studio.ui.sd.layout.gui;

import com.telsaria.studio.ui.sd.layout.model.prop.value.DsAliasesValue;

public interface HasDsAlias {
    DsAliasesValue getDsAliases();

    void setDsAliases(DsAliasesValue dsAliases);
}
