/*
 * Ties a Vaadin component to the XML tag that describes it. A smart PSI pointer to the tag is kept
 * in the component's user data under TAG_POINTER_KEY, and getTag resolves it inside a read action.
 * createTag builds a new empty tag named after the component, with an optional namespace prefix.
 */
package com.telsaria.studio.ui.sd.layout.gui;

import com.telsaria.studio.ui.common.vaadin.FormHelper;
import com.telsaria.studio.ui.sd.layout.ComponentModelMapper;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.project.Project;
import com.intellij.psi.SmartPointerManager;
import com.intellij.psi.SmartPsiElementPointer;
import com.intellij.psi.XmlElementFactory;
import com.intellij.psi.xml.XmlTag;
import com.vaadin.ui.AbstractComponent;
import com.vaadin.ui.Component;

import org.jetbrains.annotations.Nullable;

public interface XmlTagOwner extends Component {

    String TAG_POINTER_KEY = "tagPointer";

    @Nullable
    default XmlTag getTag() {
        // The cast requires the implementer to be an AbstractComponent; a missing entry or a value
        // of another type makes getTag return null.
        Object pointer = FormHelper.getUserData((AbstractComponent) this, TAG_POINTER_KEY);
        if (!(pointer instanceof SmartPsiElementPointer)) {
            return null;
        }
        // A pointer whose tag no longer exists resolves to null, so callers must handle null even
        // after setTag.
        return ReadAction.compute(() -> ((SmartPsiElementPointer<XmlTag>) pointer).getElement());
    }

    default void setTag(XmlTag tag) {
        // tag must not be null, since its project selects the SmartPointerManager.
        ApplicationManager.getApplication().runReadAction((Runnable) () -> setTagPointer(SmartPointerManager.getInstance(tag.getProject()).createSmartPsiElementPointer(tag)));
    }

    default void setTagPointer(SmartPsiElementPointer<XmlTag> tagPointer) {
        FormHelper.putUserData((AbstractComponent) this, TAG_POINTER_KEY, tagPointer);
    }

    /**
     * Example: prefix "ui" and a mapped component name "table" give "<ui:table/>"; a null prefix
     * gives "<table/>".
     */
    default XmlTag createTag(Project project) {
        XmlElementFactory elementFactory = XmlElementFactory.getInstance(project);
        String tagName = "";
        String prefix = getXmlnsPrefix();
        if (prefix != null) {
            tagName += prefix + ":";
        }
        tagName += ComponentModelMapper.getComponentName(this);
        return elementFactory.createTagFromText("<" + tagName + "/>");
    }

    default void updateAttributesAfterConvertComponent(XmlTag oldTag) { }

    @Nullable
    default String getXmlns() { return null; }

    @Nullable
    default String getXmlnsPrefix() { return null; }
}
