package com.telsaria.studio.backend.composite.model;

import com.telsaria.studio.backend.util.MetadataUtil;
import com.telsaria.studio.backend.util.SearchHelper;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiFile;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.xml.XmlFile;
import com.intellij.psi.xml.XmlTag;
import com.intellij.util.xml.DomElement;
import com.intellij.util.xml.GenericDomValue;
import com.intellij.util.xml.SubTag;

import org.jetbrains.annotations.Nullable;

/**
 * One component entry of a UI components file: its XML name, its loader class and its component
 * class.
 */
public interface CompositeComponent extends DomElement {

    @SubTag("name")
    GenericDomValue<String> getName();

    @SubTag("componentLoader")
    GenericDomValue<PsiClass> getComponentLoader();

    @SubTag("class")
    GenericDomValue<PsiClass> getComponentClass();

    /**
     * The component's descriptor: the XML file that the @CompositeDescriptor of its class names, beside the
     * class, or found by its path when the name holds "/"; null when there is none.
     */
    @Nullable
    default XmlFile getComponentDescriptor() {
        PsiClass componentClass = getComponentClass().getValue();
        String descriptor = componentClass == null ? null : MetadataUtil.getAnnotationAttribute(componentClass,
                "com.telsaria.cuba.web.gui.components.CompositeDescriptor", "value");
        if (descriptor == null) {
            return null;
        }
        if (descriptor.contains("/")) {
            return SearchHelper.getInstance(componentClass.getProject())
                    .findFile(descriptor, XmlFile.class, GlobalSearchScope.allScope(componentClass.getProject()));
        }
        PsiDirectory directory = componentClass.getContainingFile().getContainingDirectory();
        PsiFile file = directory == null ? null : directory.findFile(descriptor);
        return file instanceof XmlFile ? (XmlFile) file : null;
    }

    /** The tag of the components file that registers the component. */
    default XmlTag getConfiguration() {
        return getXmlTag();
    }
}
