/*
 * Model for Accordion components under the XML name accordion; it inherits all of its behavior
 * unchanged.
 */
package com.telsaria.studio.ui.sd.layout.model;

import com.telsaria.studio.ui.sd.layout.gui.impl.Accordion;

@ForComponent(classes = { Accordion.class }, name = "accordion")
public class AccordionModel extends ComponentModel {
}
