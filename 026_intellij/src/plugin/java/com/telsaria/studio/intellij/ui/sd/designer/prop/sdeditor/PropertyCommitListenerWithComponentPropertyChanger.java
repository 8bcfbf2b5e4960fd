/*
 * Connects an object-property handler back to its owning SdObjectPropertyEditor. A committed value
 * is stored in the owner, editing is stopped with it, and the owner's edit link caption is
 * refreshed. Component property writes are passed unchanged to the layout designer.
 */
package com.telsaria.studio.intellij.ui.sd.designer.prop.sdeditor;

import com.telsaria.studio.ui.sd.layout.LayoutDesigner;
import com.telsaria.studio.ui.sd.layout.ObjectPropertyHandler;
import com.telsaria.studio.ui.sd.layout.model.baseprop.ComponentProperty;
import com.vaadin.ui.Component;

class PropertyCommitListenerWithComponentPropertyChanger implements ObjectPropertyHandler.CommitListenerWithComponentPropertyChanger {

    final SdObjectPropertyEditor owner;

    private LayoutDesigner layoutDesigner;

    public PropertyCommitListenerWithComponentPropertyChanger(SdObjectPropertyEditor owner, LayoutDesigner layoutDesigner) {
        this.owner = owner;
        this.layoutDesigner = layoutDesigner;
    }

    @Override
    public void commitValue(Object value) {
        // The value is stored before stopEditing, and the link caption is read only after both
        // steps have run.
        owner.myValue = value;
        owner.stopEditing(value);
        owner.editLink.setText(owner.getEditBtnCaption());
    }

    @Override
    public void setComponentProperty(Component component, ComponentProperty property, Object value) {
        layoutDesigner.setComponentProperty(component, property, value);
    }
}
