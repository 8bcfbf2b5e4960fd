/*
 * Declares a component whose undefined width is reported as a fixed size value.
 */
package com.telsaria.studio.ui.sd.layout.gui;

import com.telsaria.studio.ui.sd.layout.model.prop.value.SizeValue;

public interface FixedUndefinedWidth {
    SizeValue getUndefinedWidth();
}
