/*
 * Component model for an action element in a screen layout. fromXml reads the id first and records
 * it in the shared generatedIds set. It then reads the general component properties, followed by
 * the extra properties belonging to the action class that the action-type value resolves to.
 * Attributes that no property claimed are kept together as one UNKNOWN property. Child models are
 * built last, and they receive the sub-tag names that the properties reported.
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
import java.util.List;
import java.util.Set;
import java.util.UUID;

@ForComponent(classes = Action.class, name = "action")
public class ActionModel extends NoGuiComponentModel {

  /**
   * Set only when fromXml resolves the action type to a class. If there is no action type, or no
   * class is found, the value from before the call is left unchanged.
   */
  private String classQualifiedName;

  @Override
  public void fromXml(XmlTag element, ComponentModelFactory componentModelFactory, Set<String> generatedIds) {
    if (element == null) {
      return;
    }
    // The id is read separately and registered in generatedIds, so later id generation can see it
    // as taken.
    String id = ComponentProperties.ID.fromXml(element);
    if (id != null) {
      setComponentId(id);
      generatedIds.add(id);
    }
    // Each parse assigns a fresh random internal id, even if the same XML is parsed again.
    setInternalId(UUID.randomUUID());
    List<String> subTags = new ArrayList<>();
    // This list is seeded with the ID property's attributes because the loop below skips ID.
    // Without the seed, the id attribute would end up in UNKNOWN.
    List<String> usedAttributes = new ArrayList<>(ComponentProperties.ID.usedXmlAttributes());
    // Cleared before refilling, so a re-parse does not keep the attribute order from an earlier
    // element.
    orderAttributes.clear();
    orderAttributes.putAll(convertOrderAttributes(element));
    for (ComponentProperty property : ComponentProperties.getProperties()) {
      // ID has already been read above. Properties that isValid rejects for this model are neither
      // read nor counted as used.
      if (property == ComponentProperties.ID || !isValid(property)) {
        continue;
      }
      Object value = property.fromXml(element);
      if (value != null) {
        properties.put(property, new PropertyValue(value));
      }
      subTags.addAll(property.usedXmlTags());
      usedAttributes.addAll(property.usedXmlAttributes());
    }
    if (getProperty(NoGuiComponentProperties.ACTION_TYPE) != null) {
      // The action-type value is cast to String. It is used as the key for finding the action
      // class.
      String actionId = (String) getProperty(NoGuiComponentProperties.ACTION_TYPE).getValue();
      Project project = element.getProject();
      PsiClass psiClass = StudioComponentSearch.getInstance(project).findStudioActionByType(actionId);
      if (psiClass != null) {
        classQualifiedName = psiClass.getQualifiedName();
        // The tags and attributes used by these properties are added to subTags and usedAttributes.
        for (ComponentProperty property : StudioComponents.getInstance(project).getActionProperties(classQualifiedName)) {
          Object value = property.fromXml(element);
          if (value != null) {
            properties.put(property, new PropertyValue(value));
          }
          subTags.addAll(property.usedXmlTags());
          usedAttributes.addAll(property.usedXmlAttributes());
        }
      }
    }
    // Every attribute not in usedAttributes is collected here, including those claimed by the
    // action-class properties. The result is stored only when something is left over.
    String unknown = UnknownComponentProperty.extractFromXml(element, usedAttributes);
    if (unknown != null) {
      properties.put(ComponentProperties.UNKNOWN, new PropertyValue(unknown));
    }
    createChildrenFromXml(element, componentModelFactory, generatedIds, subTags);
  }

  public String getClassQualifiedName() {
    return classQualifiedName;
  }

  public void setClassQualifiedName(String classQualifiedName) {
    this.classQualifiedName = classQualifiedName;
  }
}
