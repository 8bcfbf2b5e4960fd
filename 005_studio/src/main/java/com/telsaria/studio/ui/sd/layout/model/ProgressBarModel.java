/*
 * Binds ProgressBar to the "progressBar" tag using only inherited ComponentModel behavior.
 */
package com.telsaria.studio.ui.sd.layout.model;

import com.telsaria.studio.ui.sd.layout.gui.impl.ProgressBar;

@ForComponent(classes = ProgressBar.class, name = "progressBar")
public class ProgressBarModel extends ComponentModel {
}
