/*
 * Base model for designer elements backed by a Java class given by qualified name, which drives
 * both property lookup and child creation. getAllProperties asks the helper for that class's
 * properties in the tag's namespace, and isValid accepts a studio property only when it belongs to
 * the same class. createChildrenFromXml resolves the class in the project and builds lookups of
 * its element groups, studio elements and collections. It then maps each sub-tag to a group,
 * element or collection model, or else to the general factory. Each child is attached to this
 * model and then parses its own sub-tag.
 */
package com.telsaria.studio.intellij.ui.sd.designer.meta.model;

import com.telsaria.studio.intellij.ui.sd.designer.meta.StudioComponentSearch;
import com.telsaria.studio.intellij.ui.sd.designer.meta.StudioComponents;
import com.telsaria.studio.intellij.ui.sd.designer.meta.StudioComponentsHelper;
import com.telsaria.studio.ui.sd.layout.ComponentModelFactory;
import com.telsaria.studio.ui.sd.layout.model.ComponentModel;
import com.telsaria.studio.ui.sd.layout.model.baseprop.ComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.baseprop.StudioProperty;
import com.intellij.codeInsight.AnnotationUtil;
import com.intellij.openapi.project.Project;
import com.intellij.psi.JavaPsiFacade;
import com.intellij.psi.PsiAnnotation;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiMethod;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.xml.XmlTag;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.swing.Icon;

public abstract class StudioClassBasedModel extends StudioComponentModel {

    /**
     * Name of the default property given at construction; here it is only stored and returned.
     */
    private String defaultProperty;
    private String classQualifiedName;

    protected StudioClassBasedModel(String xmlName, String namespaceUri,
            String namespacePrefix, String documentationURL,
            String defaultProperty, String classQualifiedName) {
        super(xmlName, namespaceUri, namespacePrefix, documentationURL);
        this.defaultProperty = defaultProperty;
        this.classQualifiedName = classQualifiedName;
    }

    public String getDefaultProperty() {
        return defaultProperty;
    }

    @Override
    public String getClassName() {
        return classQualifiedName;
    }

    @Override
    protected Collection<ComponentProperty> getAllProperties(XmlTag tag) {
        // Uses the tag's own namespace URI and prefix, not the ones stored on this model.
        return StudioComponentsHelper.getAllProperties(classQualifiedName, tag.getNamespace(),
                tag.getNamespacePrefix(), tag.getProject());
    }

    @Override
    protected void createChildrenFromXml(XmlTag tag, ComponentModelFactory componentModelFactory,
            List<String> childrenTags) {
        Project project = tag.getProject();
        final StudioComponentSearch studioComponentSearch = StudioComponentSearch.getInstance(project);
        final StudioComponents studioComponents = StudioComponents.getInstance(project);

        JavaPsiFacade javaPsiFacade = JavaPsiFacade.getInstance(project);
        GlobalSearchScope allScope = GlobalSearchScope.allScope(project);
        // Searched in the project's all scope, so library classes are found too; if the class
        // cannot be resolved, no children are created at all, not even through the factory.
        PsiClass psiClass = javaPsiFacade.findClass(classQualifiedName, allScope);
        if (psiClass == null) {
            return;
        }

        Map<String, PsiMethod> studioElementsGroups = studioComponentSearch
                .findStudioElementsGroupMethods(psiClass);
        // Maps each element's local XML tag name to its class; when two element methods yield the
        // same tag name, the later one in the method list replaces the earlier.
        Map<String, PsiClass> studioElements = new HashMap<>();
        List<PsiMethod> studioElementMethods = studioComponentSearch
                .getStudioAnnotatedMethods(psiClass, "com.telsaria.cuba.gui.meta.StudioElement", true);

        // Methods whose processed class is null are dropped, so sub-tags with their names fall
        // through to the later branches.
        studioElementMethods.forEach(elementMethod -> {
            PsiClass psiClass1 = studioComponents.processElementMethod(elementMethod);
            if (psiClass1 != null) {
                PsiAnnotation psiAnnotation = AnnotationUtil
                        .findAnnotation(psiClass1, "com.telsaria.cuba.gui.meta.StudioElement");
                String xmlTag = StudioComponentsHelper.getComponentLocalXmlName(psiAnnotation, psiClass1.getQualifiedName());
                studioElements.put(xmlTag, psiClass1);
            }
        });

        Map<String, PsiMethod> collections = studioComponentSearch.findStudioCollectionMethods(psiClass);

        // Branches are tried in a fixed order: group, element, collection, then factory. For
        // example, a sub-tag whose name matches both a group method and an element is built as a
        // group.
        for (XmlTag xmlTag : tag.getSubTags()) {
            ComponentModel model = null;
            String tagLocalName = xmlTag.getLocalName();
            if (studioElementsGroups.containsKey(tagLocalName)) {
                PsiMethod psiMethod = studioElementsGroups.get(xmlTag.getLocalName());

                PsiClass setupPsiClass = studioComponents.processElementMethod(psiMethod);
                // A group whose setup class cannot be resolved skips the sub-tag entirely; it is
                // not passed on to the factory.
                if (setupPsiClass == null) {
                    continue;
                }

                Icon icon = studioComponents.loadElementsGroupIcon(psiMethod);
                String documentationURL = StudioComponentsHelper.getDocumentationURL(psiMethod,
                        "com.telsaria.cuba.gui.meta.StudioElementsGroup");

                // Children take this model's namespace URI and prefix rather than those of their
                // own sub-tag.
                model = new StudioElementsGroupModel(tagLocalName, namespaceUri, namespacePrefix,
                        documentationURL, setupPsiClass.getQualifiedName(), icon);

            } else if (studioElements.containsKey(tagLocalName)) {
                PsiClass psiClass1 = studioElements.get(xmlTag.getLocalName());

                String defaultProperty = StudioComponentsHelper.getDefaultProperty(psiClass1,
                        "com.telsaria.cuba.gui.meta.StudioElement");
                String documentationURL = StudioComponentsHelper.getDocumentationURL(psiClass1,
                        "com.telsaria.cuba.gui.meta.StudioElement");

                model = new StudioElementModel(tagLocalName, namespaceUri, namespacePrefix,
                        documentationURL, defaultProperty, psiClass1.getQualifiedName());
            } else if (collections.containsKey(tagLocalName)) {
                PsiMethod psiMethod = collections.get(tagLocalName);
                // containsKey can be true for a null value, so a null method also skips the
                // sub-tag.
                if (psiMethod == null) {
                    continue;
                }
                String documentationURL = StudioComponentsHelper.getDocumentationURL(psiMethod,
                        "com.telsaria.cuba.gui.meta.StudioCollection");
                String collectionItemName = StudioComponentsHelper
                        .getCollectionItemName(psiMethod);

                // The collection is given the owning class's name, which its item models later use
                // to match their studio properties.
                model = new StudioCollectionModel(tagLocalName, namespaceUri, namespacePrefix,
                        documentationURL, psiClass.getQualifiedName(), collectionItemName);
            }  else {
                // Sub-tags already claimed by a property are not built as children; this check
                // uses the full tag name with its prefix, while the branches above use the local
                // name.
                if (!childrenTags.contains(xmlTag.getName())) {
                    model = componentModelFactory._createModel(xmlTag);
                }
            }

            if (model != null) {
                childComponents.add(model);
                // The parent is set before fromXml, so the child already has its parent while it
                // parses.
                model.setParent(this);
                model.fromXml(xmlTag, componentModelFactory);
            }

        }
    }

    @Override
    protected boolean isValid(ComponentProperty property) {
        // Studio properties match on owning class alone, and Objects.equals lets two null class
        // names match; every other property falls back to the parent class's rule.
        if (property instanceof StudioProperty) {
            return Objects.equals(classQualifiedName, ((StudioProperty) property).getClassQualifiedName());
        }
        return super.isValid(property);
    }
}
