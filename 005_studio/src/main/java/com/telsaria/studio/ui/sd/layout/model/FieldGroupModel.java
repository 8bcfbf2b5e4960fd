/*
 * Maps FieldGroup to the fieldGroup XML tag with unchanged ComponentModel behavior.
 */
package com.telsaria.studio.ui.sd.layout.model;

import com.telsaria.studio.ui.sd.layout.gui.impl.FieldGroup;

@ForComponent(classes = FieldGroup.class, 
        name = "fieldGroup")
public class FieldGroupModel extends ComponentModel {

}
