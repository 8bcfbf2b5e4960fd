/*
 * Exposes a designer component's backing XML tag as an OBJECT service property. fromXml turns a
 * tag into a smart pointer only when the tag and its files are writable. setValue hands either a
 * pointer or a raw tag to the XmlTagOwner, and writing back to XML does nothing. isValid also
 * hides the property when the component's root window has a non-blank extends value.
 */
package com.telsaria.studio.ui.sd.layout.model.prop;

import com.telsaria.studio.ui.sd.layout.ModelHelper;
import com.telsaria.studio.ui.sd.layout.gui.XmlTagOwner;
import com.telsaria.studio.ui.sd.layout.gui.impl.RootWindow;
import com.telsaria.studio.ui.sd.layout.model.baseprop.ComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.baseprop.ComponentProperty.Type;
import com.telsaria.studio.ui.sd.layout.model.baseprop.ServiceProperty;
import com.intellij.psi.SmartPointerManager;
import com.intellij.psi.SmartPsiElementPointer;
import com.intellij.psi.xml.XmlTag;
import com.vaadin.ui.Component;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;

public class XmlTagComponentProperty extends ComponentProperty implements ServiceProperty {

    public XmlTagComponentProperty() {
        super("xmlTag", Type.OBJECT, null, XmlTagOwner.class);
    }

    @Override
    public Object getValue(Component component) {
        // This requires the component to be an XmlTagOwner; any other type fails the cast.
        return ((XmlTagOwner) component).getTag();

    }

    @Override
    public void setValue(Component component, Object value) {
        // These are two independent checks: a smart pointer and a plain tag use different setters,
        // and any other value, including null, changes nothing.
        if (value instanceof SmartPsiElementPointer)
            ((XmlTagOwner) component).setTagPointer((SmartPsiElementPointer<XmlTag>) value);
        if (value instanceof XmlTag) {
            ((XmlTagOwner) component).setTag((XmlTag) value);
        }
    }

    @Override
    public SmartPsiElementPointer<XmlTag> fromXml(XmlTag xmlTag) {
        // A tag that is not writable yields null instead of a pointer.
        return isTagWritable(xmlTag) ? SmartPointerManager.getInstance(xmlTag.getProject()).createSmartPsiElementPointer(xmlTag) : null;
    }

    private boolean isTagWritable(@NotNull XmlTag xmlTag) {
        // The tag, its containing file and that file's original file must all be writable.
        return xmlTag.isWritable()
                && xmlTag.getContainingFile() != null
                && xmlTag.getContainingFile().isWritable()
                && xmlTag.getContainingFile().getOriginalFile().isWritable();
    }

    @Override
    protected void _toXml(XmlTag xmlTag, Object value) {

    }

    @Override
    public boolean isValid(Component component) {
        if (!super.isValid(component)) {
            return false;
        }
        RootWindow rootWindow = ModelHelper.findRootWindow(component);
        // A component with no root window stays valid.
        if (rootWindow == null) {
            return true;
        }
        return StringUtils.isBlank(rootWindow.getExtends());
    }
}
