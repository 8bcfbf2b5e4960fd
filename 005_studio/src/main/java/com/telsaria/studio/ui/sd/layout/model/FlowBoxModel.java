/*
 * Maps FlowBox to the flowBox XML tag with unchanged ComponentModel behavior.
 */
package com.telsaria.studio.ui.sd.layout.model;

import com.telsaria.studio.ui.sd.layout.gui.impl.FlowBox;

@ForComponent(classes = FlowBox.class, 
        name = "flowBox")
public class FlowBoxModel extends ComponentModel {

}
