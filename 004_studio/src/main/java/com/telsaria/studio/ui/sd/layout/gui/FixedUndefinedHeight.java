/*
 * Declares a component whose undefined height is reported as a fixed size value.
 */
package com.telsaria.studio.ui.sd.layout.gui;

import com.telsaria.studio.ui.sd.layout.model.prop.value.SizeValue;

public interface FixedUndefinedHeight {
    SizeValue getUndefinedHeight();
}
