/*
 * Builds the designer model of an action element from its XML tag. fromXml reads the id first,
 * then every component property that passes isValid, and then, when an action type value is
 * present, the extra properties declared for the action class that the project search finds for
 * that type. Every XML tag and attribute claimed by those properties is collected as it goes. The
 * attributes decide what is kept as a single unknown property, and the tags are handed to child
 * creation. The qualified name of the matched action class is stored and exposed through a getter
 * and setter.
 */
package com.telsaria.studio.intellij.ui.sd.designer.meta.model;

import com.telsaria.studio.intellij.ui.sd.designer.meta.StudioComponentSearch;
import com.telsaria.studio.intellij.ui.sd.designer.meta.StudioComponents;
import com.telsaria.studio.ui.sd.layout.ComponentModelFactory;
import com.telsaria.studio.ui.sd.layout.gui.impl.nogui.Action;
import com.telsaria.studio.ui.sd.layout.model.ComponentProperties;
import com.telsaria.studio.ui.sd.layout.model.ForComponent;
import com.telsaria.studio.ui.sd.layout.model.NoGuiComponentProperties;
import com.telsaria.studio.ui.sd.layout.model.baseprop.ComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.baseprop.PropertyValue;
import com.telsaria.studio.ui.sd.layout.model.nogui.NoGuiComponentModel;
import com.telsaria.studio.ui.sd.layout.model.prop.UnknownComponentProperty;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiClass;
import com.intellij.psi.xml.XmlTag;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.UUID;

@ForComponent(classes = Action.class, name = "action")
public class ActionModel extends NoGuiComponentModel {

    /**
     * Qualified name of the action class found for the ACTION_TYPE value; only fromXml (when a
     * class is found) and the setter change it, so a parse that finds no class keeps the earlier
     * value.
     */
    private String classQualifiedName;

    @Override
    public void fromXml(XmlTag tag, ComponentModelFactory componentModelFactory) {
        // A null tag leaves the model as it was, including its id, properties and attribute order.
        if (tag == null) {
            return;
        }

        //id
        String componentId = (String) ComponentProperties.ID.fromXml(tag);
        if (componentId != null) {
            setComponentId(componentId);
        }
        // A new random internal id is assigned on every parse, whether or not the XML carries a
        // component id.
        setInternalId(UUID.randomUUID());

        List<String> childrenTags = new ArrayList<>();
        // Seeded with the id's attributes because the id is read on its own and skipped in the
        // loop below, so they still count as claimed when unknown attributes are extracted.
        List<String> attributes = new ArrayList<>(ComponentProperties.ID.usedXmlAttributes());
        // Cleared before refilling so that parsing a second tag does not keep the attribute order
        // of an earlier one.
        orderAttributes.clear();
        orderAttributes.putAll(convertOrderAttributes(tag));

        //properties
        for (ComponentProperty property : ComponentProperties.getProperties()) {
            // The id was already read above, so reading it again here would only duplicate it.
            if (property == ComponentProperties.ID) {
                continue;
            }
            if (isValid(property)) {
                Object value = property.fromXml(tag);
                if (value != null) {
                    properties.put(property, new PropertyValue(value));
                }
                childrenTags.addAll(property.usedXmlTags());
                attributes.addAll(property.usedXmlAttributes());
            }
        }

        // Action-specific properties depend on the ACTION_TYPE value read in the loop above;
        // without it only the common properties are kept.
        if (getProperty(NoGuiComponentProperties.ACTION_TYPE) != null) {
            String value = (String) getProperty(NoGuiComponentProperties.ACTION_TYPE).getValue();
            final Project project = tag.getProject();
            final StudioComponentSearch studioComponentSearch = StudioComponentSearch.getInstance(project);
            final PsiClass actionClass = studioComponentSearch.findStudioActionByType(value);
            // When no class matches the type, no action-specific properties are read and
            // classQualifiedName is not touched.
            if (actionClass != null) {
                classQualifiedName = actionClass.getQualifiedName();
                StudioComponents studioComponents = StudioComponents.getInstance(project);
                Collection<ComponentProperty> actionProperties = studioComponents.getActionProperties(classQualifiedName);
                // Unlike the common properties, these are not filtered through isValid; each one's
                // tags and attributes are still recorded as claimed.
                for (ComponentProperty property : actionProperties) {
                    Object value1 = property.fromXml(tag);
                    if (value1 != null) {
                        properties.put(property, new PropertyValue(value1));
                    }
                    childrenTags.addAll(property.usedXmlTags());
                    attributes.addAll(property.usedXmlAttributes());
                }
            }
        }

        //unknown properties
        String value = UnknownComponentProperty.extractFromXml(tag, attributes);
        // Runs after both property loops so the attribute list holds every attribute claimed
        // above; a null result adds no unknown property.
        if (value != null) {
            properties.put(ComponentProperties.UNKNOWN, new PropertyValue(value));
        }

        //children
        createChildrenFromXml(tag, componentModelFactory, childrenTags);
    }

    public String getClassQualifiedName() {
        return classQualifiedName;
    }

    public void setClassQualifiedName(String classQualifiedName) {
        this.classQualifiedName = classQualifiedName;
    }
}
