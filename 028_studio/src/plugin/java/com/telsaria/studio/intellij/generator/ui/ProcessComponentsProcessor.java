/*
 * Collects the injectable UI components declared in a screen's XML as PSI elements are fed to it.
 * Each tag that has an id and a type resolvable against the child document adds one entry to the
 * caller's list. A fieldGroup tag also adds an entry for each of its fields, and a tabSheet tag
 * adds one for each of its tabs. Ids that are not valid Java identifiers are converted before use,
 * while the raw id stays as the entry's key. execute always returns true, so the traversal is
 * never stopped early.
 */
package com.telsaria.studio.intellij.generator.ui;

import com.telsaria.studio.backend.metadata.CubaWindows;
import com.telsaria.studio.backend.util.NamingUtil;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiNameHelper;
import com.intellij.psi.PsiType;
import com.intellij.psi.XmlRecursiveElementVisitor;
import com.intellij.psi.search.PsiElementProcessor;
import com.intellij.psi.xml.XmlDocument;
import com.intellij.psi.xml.XmlTag;

import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;

public class ProcessComponentsProcessor implements PsiElementProcessor {
    /**
     * Owned by the caller and filled in place; nothing is ever removed from it.
     */
    private List<InjectableObject> components;
    /**
     * Passed to the resolver, which uses it to find component and field types.
     */
    XmlDocument childDocument;
    PsiNameHelper nameHelper;
    ComponentTypeResolver componentTypeResolver;

    public ProcessComponentsProcessor(Project project, List<InjectableObject> components, XmlDocument childDocument) {
        this.components = components;
        this.childDocument = childDocument;
        nameHelper = PsiNameHelper.getInstance(project);
        componentTypeResolver = ComponentTypeResolver.getInstance(project);
    }

    @Override
    public boolean execute(@NotNull PsiElement element) {
        if (!(element instanceof XmlTag)) {
            return true;
        }

        XmlTag xmlTag = ((XmlTag) element);
        String localName = xmlTag.getLocalName();

        String id = xmlTag.getAttributeValue("id");
        // Tags without an id cannot be injected, so they are skipped, but the traversal goes on to
        // their siblings and children.
        if (id == null) {
            return true;
        }

        PsiType componentType = componentTypeResolver.getComponentType(xmlTag, childDocument);
        if (componentType == null) {
            return true;
        }

        // A valid id such as customersTable is used as the field name unchanged; only invalid ones
        // go through NamingUtil.
        String identifier = nameHelper.isIdentifier(id) ? id : NamingUtil.convertToJavaIdentifier(id, nameHelper);

        InjectableObject injectableComponent = new InjectableObject(id,
                identifier,
                componentType.getCanonicalText(),
                componentType.getPresentableText(),
                InjectableObject.Type.COMPONENT);
        components.add(injectableComponent);

        // Compares local names, so a namespace prefix on the tag does not stop the children from
        // being processed.
        if ("fieldGroup".equals(localName)) {
            processingFieldGroupChildren(xmlTag, id, components);
        } else if ("tabSheet".equals(localName)) {
            processingTabSheetChildren(xmlTag, id, components);
        }

        return true;
    }

    private void processingTabSheetChildren(XmlTag xmlTag, String id, List<InjectableObject> components) {
        // findSubTags returns only direct tab children, not tabs nested deeper.
        XmlTag[] tabs = xmlTag.findSubTags("tab");
        for (XmlTag tab : tabs) {
            String tabId = tab.getAttributeValue("id");
            // Tabs with a missing or blank id are skipped.
            if (!StringUtils.isNotBlank(tabId)) {
                continue;
            }
            String identifier = nameHelper.isIdentifier(tabId) ? tabId : NamingUtil.convertToJavaIdentifier(tabId, nameHelper);
            // The key joins sheet and tab ids, e.g. sheet tabs and tab general give tabs.general;
            // the type is always VBoxLayout, whatever the tab holds.
            InjectableObject injectableComponent = new InjectableObject(id + "." + tabId,
                    identifier,
                    "com.telsaria.cuba.gui.components.VBoxLayout",
                    NamingUtil.getShortClassName("com.telsaria.cuba.gui.components.VBoxLayout"),
                    InjectableObject.Type.COMPONENT);

            components.add(injectableComponent);
        }
    }

    private void processingFieldGroupChildren(XmlTag xmlTag, String id, List<InjectableObject> components) {
        String fieldGroupDs = xmlTag.getAttributeValue("datasource");
        // Unlike the tab lookup, this visitor walks every descendant, so fields nested in inner
        // tags are found too.
        xmlTag.acceptChildren(new XmlRecursiveElementVisitor() {
            @Override
            public void visitXmlTag(XmlTag tag) {
                // Descending first means nested tags are visited even when this tag is not a
                // field.
                super.visitXmlTag(tag);
                if (!"field".equals(tag.getName())) {
                    return;
                }

                // The field's id or its property attribute, via CubaWindows, becomes the base of
                // both the key and the identifier.
                String property = CubaWindows.getFieldIdOrPropertyValue(tag);

                if (StringUtils.isBlank(property)) {
                    return;
                }

                // For example, property name gives identifier nameField and key fg.name when the
                // group id is fg.
                String fieldId = property + "Field";
                String identifier = nameHelper.isIdentifier(fieldId) ? fieldId : NamingUtil.convertToJavaIdentifier(fieldId, nameHelper);

                // The group's datasource attribute, null when absent, lets the resolver type the
                // field from its bound property; fields with no resolvable type are dropped.
                PsiType fieldType = componentTypeResolver.getFieldType(tag, childDocument, fieldGroupDs);
                if (fieldType == null) {
                    return;
                }
                InjectableObject injectableComponent =
                        new InjectableObject(id + "." + property, identifier,
                                fieldType.getCanonicalText(), fieldType.getPresentableText(),
                                InjectableObject.Type.COMPONENT_FIELD);
                components.add(injectableComponent);
            }
        });
    }
}
