/*
 * Registers an IFrame variant under the display name fragment, adding nothing.
 */
package com.telsaria.studio.ui.sd.layout.gui.impl;

import com.telsaria.studio.ui.sd.layout.gui.DisplayName;

@DisplayName("fragment")
public class Fragment extends IFrame {
}
