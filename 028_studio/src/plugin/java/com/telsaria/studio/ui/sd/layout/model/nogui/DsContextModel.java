/*
 * Designer model for the 'dsContext' element, backed by DsContext, with nothing added to its base.
 */
package com.telsaria.studio.ui.sd.layout.model.nogui;

import com.telsaria.studio.ui.sd.layout.gui.impl.nogui.ds.DsContext;
import com.telsaria.studio.ui.sd.layout.model.ForComponent;

@ForComponent(name = "dsContext", classes = DsContext.class)
public class DsContextModel extends NoGuiComponentModel {}
