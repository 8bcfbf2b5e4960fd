/*
 * Exposes the XML tag behind an XmlTagOwner component as an object-typed service property. Reading
 * returns the owner's writable tag, and writing accepts either a tag or a smart pointer to one.
 * Parsing turns a tag into a smart pointer, unless the tag has no containing file or lies in a
 * physical file outside the project.
 */
package com.telsaria.studio.ui.sd.layout.model.prop;

import com.telsaria.studio.backend.util.intellij.CubaVfsUtil;
import com.telsaria.studio.ui.sd.layout.gui.XmlTagOwner;
import com.telsaria.studio.ui.sd.layout.model.baseprop.ComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.baseprop.ServiceProperty;
import com.intellij.psi.PsiFile;
import com.intellij.psi.SmartPointerManager;
import com.intellij.psi.SmartPsiElementPointer;
import com.intellij.psi.xml.XmlTag;
import com.vaadin.ui.Component;

public class XmlTagComponentProperty extends ComponentProperty implements ServiceProperty {
    public static final String NAME = "xmlTag";

    public XmlTagComponentProperty() {
        super(NAME, Type.OBJECT, null, XmlTagOwner.class);
    }

    @Override
    public Object getValue(Component component) {
        // The cast expects an XmlTagOwner, the component class the constructor registers.
        return ((XmlTagOwner) component).getWritableTag();
    }

    @Override
    public void setValue(Component component, Object value) {
        // Both type checks run independently, and values of any other type are ignored.
        if (value instanceof SmartPsiElementPointer) {
            ((XmlTagOwner) component).setTagPointer((SmartPsiElementPointer) value);
        }
        if (value instanceof XmlTag) {
            ((XmlTagOwner) component).setTag((XmlTag) value);
        }
    }

    @Override
    public SmartPsiElementPointer<XmlTag> fromXml(XmlTag xmlTag) {
        PsiFile containingFile = xmlTag.getContainingFile();
        // A fileless tag, or one in a physical non-project file, yields null instead of a pointer.
        if (containingFile == null) {
            return null;
        }
        if (containingFile.isPhysical() && !CubaVfsUtil.isProjectFile(containingFile)) {
            return null;
        }
        return SmartPointerManager.getInstance(xmlTag.getProject())
                .createSmartPsiElementPointer(xmlTag);
    }

    @Override
    protected void _toXml(XmlTag xmlTag, Object value) {
    }
}
