package com.telsaria.studio.ui.sd.layout.gui.impl;

import com.telsaria.studio.ui.sd.layout.gui.DisplayName;

/**
 * The root of a fragment's descriptor: a root window whose element is "fragment".
 */
@DisplayName("fragment")
public class FragmentRoot extends RootWindow {
}
