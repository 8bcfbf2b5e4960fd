/*
 * Models an elements-group tag backed by a setup class whose children are studio elements. Each
 * sub-tag is resolved to an element class through the project search, given this group's class
 * name. A match becomes an element model, with its default property and documentation URL read
 * from the element annotation; anything else is built by the general factory. Studio properties
 * are accepted only when they belong to the group's class.
 */
package com.telsaria.studio.intellij.ui.sd.designer.meta.model;

import com.telsaria.studio.intellij.ui.sd.designer.meta.StudioComponentSearch;
import com.telsaria.studio.intellij.ui.sd.designer.meta.StudioComponentsHelper;
import com.telsaria.studio.ui.sd.layout.ComponentModelFactory;
import com.telsaria.studio.ui.sd.layout.gui.impl.meta.StudioElementsGroup;
import com.telsaria.studio.ui.sd.layout.model.ComponentModel;
import com.telsaria.studio.ui.sd.layout.model.ForComponent;
import com.telsaria.studio.ui.sd.layout.model.baseprop.ComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.baseprop.StudioProperty;
import com.intellij.psi.PsiClass;
import com.intellij.psi.xml.XmlTag;

import java.util.List;
import java.util.Objects;

import javax.swing.Icon;

@ForComponent(classes = StudioElementsGroup.class, name = "studioElementsGroup")
public class StudioElementsGroupModel extends StudioComponentModel {

    private String classQualifiedName;
    /**
     * Icon loaded for the group method by the model that creates this group; here it is only
     * stored and returned.
     */
    private Icon studioIcon;

    public StudioElementsGroupModel(String xmlName, String namespaceUri, String namespacePrefix,
            String documentationURL, String classQualifiedName, Icon studioIcon) {
        super(xmlName, namespaceUri, namespacePrefix, documentationURL);
        this.classQualifiedName = classQualifiedName;
        this.studioIcon = studioIcon;
    }

    @Override
    public String getClassName() {
        return classQualifiedName;
    }

    public Icon getStudioIcon() {
        return studioIcon;
    }

    @Override
    protected boolean isValid(ComponentProperty property) {
        if (property instanceof StudioProperty) {
            return Objects.equals(classQualifiedName, ((StudioProperty) property).getClassQualifiedName());
        }
        return super.isValid(property);
    }

    @Override
    protected void createChildrenFromXml(XmlTag tag, ComponentModelFactory componentModelFactory, List<String> childrenTags) {
        // The search service is fetched once per parse and reused for every sub-tag.
        StudioComponentSearch search = StudioComponentSearch.getInstance(tag.getProject());

        for (XmlTag xmlTag : tag.getSubTags()) {

            // Passes this group's class name along with the sub-tag, so the match depends on the
            // group as well as on the tag.
            PsiClass psiClass = search.findStudioElementByTag(xmlTag, classQualifiedName);

            ComponentModel model;
            if (psiClass != null) {
                String defaultProperty = StudioComponentsHelper.getDefaultProperty(psiClass,
                        "com.telsaria.cuba.gui.meta.StudioElement");
                String documentationURL = StudioComponentsHelper.getDocumentationURL(psiClass,
                        "com.telsaria.cuba.gui.meta.StudioElement");

                model = new StudioElementModel(xmlTag.getLocalName(), namespaceUri, namespacePrefix,
                        documentationURL, defaultProperty, psiClass.getQualifiedName());
            } else {
                // childrenTags is not consulted, so no sub-tag is held back for a property;
                // unmatched ones go to the factory.
                model = componentModelFactory._createModel(xmlTag);
            }

            // Added and parented before fromXml, as in the other studio models, so the child knows
            // its parent while it parses.
            childComponents.add(model);
            model.setParent(this);
            model.fromXml(xmlTag, componentModelFactory);
        }
    }
}
