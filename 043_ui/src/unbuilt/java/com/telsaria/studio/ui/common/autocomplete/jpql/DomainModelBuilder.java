/*
 * Builds the domain model used for JPQL autocompletion from every entity visible to the project,
 * those of its base projects first and then its own. Each named entity is opened in one reused
 * entity builder, its persistent attributes are added according to their mapping type, and the
 * finished entity is appended to the model.
 */
package com.telsaria.studio.ui.common.autocomplete.jpql;

import com.google.common.base.Strings;
import com.telsaria.studio.backend.model.Datatype;
import com.telsaria.studio.backend.model.Entity;
import com.telsaria.studio.backend.model.EntityAttribute;
import com.telsaria.studio.backend.model.EntityAttribute.Cardinality;
import com.telsaria.studio.backend.model.EntityAttribute.MappingType;
import com.telsaria.studio.backend.model.StudioProject;
import com.telsaria.studio.backend.model.base.BaseProject;
import com.telsaria.studio.ui.common.autocomplete.jpql.model.EntityBuilder;
import com.intellij.openapi.components.ServiceManager;
import com.intellij.openapi.project.Project;

import java.util.ArrayList;
import java.util.List;

public class DomainModelBuilder {

  private Project project;

  public DomainModelBuilder(Project project) {
    this.project = project;
  }

  public static DomainModelBuilder getInstance(Project project) {
    return ServiceManager.getService(project, DomainModelBuilder.class);
  }

  /**
   * Entities with a null or empty name are skipped, and attributes that are not persistent are
   * never added.
   */
  public DomainModel produce() {
    DomainModel model = new DomainModel();
    EntityBuilder eb = new EntityBuilder();

    List<Entity> entities = new ArrayList<>();
    StudioProject studioProject = StudioProject.getInstance(project);
    // The loop variable is a base project and shadows the IDE project field inside the loop.
    for (BaseProject project : studioProject.allBaseProjects()) {
      entities.addAll(project.getSuitableEntities(studioProject));
    }
    entities.addAll(studioProject.getEntities());

    for (Entity entity : entities) {
      String name = entity.getName();
      if (Strings.isNullOrEmpty(name))
        continue;
      eb.startNewEntity(name);
      for (EntityAttribute attribute : entity.getAllAttributes()) {
        if (!attribute.isPersistent())
          continue;
        addProperty(eb, entity, attribute);
      }
      model.add(eb.produce());
    }
    return model;
  }

  /**
   * Attributes with no mapping type or no type are dropped, and a mapping type not listed in the
   * switch adds nothing.
   */
  private void addProperty(EntityBuilder eb, Entity entity, EntityAttribute a) {
    String name = a.getName();
    MappingType mappingType = a.getMappingType();
    if (mappingType == null)
      return;
    Datatype type = a.getType();
    if (type == null)
      return;

    switch (mappingType) {
      case COMPOSITION:
      case ASSOCIATION:
        Cardinality c = a.getCardinality();
        // A to-many cardinality gives a collection reference, and anything else, a null
        // cardinality included, gives a single reference; both read the target entity name from
        // the type, which must be an Entity here.
        if (c != null && c.isMany()) {
          eb.addCollectionReferenceAttribute(name, ((Entity) type).getName());
        } else {
          eb.addReferenceAttribute(name, ((Entity) type).getName());
        }
        break;
      case EMBEDDED:
        eb.addReferenceAttribute(name, ((Entity) type).getName());
        break;
      case ENUM:
      case DATATYPE:
        eb.addSingleValueAttribute(type, name);
        break;
    }
  }
}
