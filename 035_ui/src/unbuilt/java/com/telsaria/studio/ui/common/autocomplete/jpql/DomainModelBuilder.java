/*
 * Builds the DomainModel used for JPQL autocompletion from a StudioProject's entities. It first
 * collects the entities each base project reports as suitable, then the project's own. For every
 * named entity it records the persistent attributes by mapping type. A single EntityBuilder is
 * reused: startNewEntity opens each entity, and produce emits it into the result.
 */
package com.telsaria.studio.ui.common.autocomplete.jpql;

import com.google.common.base.Strings;
import com.telsaria.studio.backend.model.Entity;
import com.telsaria.studio.backend.model.EntityAttribute;
import com.telsaria.studio.backend.model.StudioProject;
import com.telsaria.studio.backend.model.base.BaseProject;
import com.telsaria.studio.ui.common.autocomplete.jpql.model.EntityBuilder;

import java.util.ArrayList;
import java.util.List;

public class DomainModelBuilder {

    private StudioProject project;

    public DomainModelBuilder(StudioProject project) {
        this.project = project;
    }

    public DomainModel produce() {
        DomainModel result = new DomainModel();
        EntityBuilder builder = new EntityBuilder();

        // Base project entities come first and the project's own follow. There is no
        // deduplication, so an entity found in both places is added twice.
        List<Entity> allEntities = new ArrayList<>();
        List<BaseProject> baseProjects = project.allBaseProjects();
        for (BaseProject baseProject : baseProjects) {
            List<Entity> entities = baseProject.getSuitableEntities(project);
            allEntities.addAll(entities);
        }
        allEntities.addAll(project.getEntities());

        for (Entity entity : allEntities) {
            // An entity with a null or empty name is skipped together with all its attributes.
            if (Strings.isNullOrEmpty(entity.getName())) continue;
            builder.startNewEntity(entity.getName());
            List<EntityAttribute> attributes = entity.getAllAttributes();
            for (EntityAttribute attribute : attributes) {
                // Only attributes marked persistent reach the builder; the rest are ignored.
                if (attribute.isPersistent()) {
                    addProperty(builder, entity, attribute);
                }
            }
            result.add(builder.produce());
        }

        return result;
    }

    private void addProperty(EntityBuilder builder, Entity entity, EntityAttribute attribute) {
        String attributeName = attribute.getName();
        EntityAttribute.MappingType mappingType = attribute.getMappingType();
        // A null mapping type makes this switch throw NullPointerException, and any constant not
        // listed adds nothing.
        switch (mappingType) {
            case COMPOSITION:
            case ASSOCIATION:
                // Reference attributes must have an Entity as their type, because of the cast.
                // Many-cardinality ones become collection references and the rest single
                // references, both keyed by the target entity's name.
                if (attribute.getCardinality().isMany()) {
                    builder.addCollectionReferenceAttribute(attributeName, ((Entity) attribute.getType()).getName());
                } else {
                    builder.addReferenceAttribute(attributeName, ((Entity) attribute.getType()).getName());
                }
                break;

            case EMBEDDED:
                // Embedded attributes always become a single reference, whatever their
                // cardinality.
                builder.addReferenceAttribute(attributeName, ((Entity) attribute.getType()).getName());
                break;

            case ENUM:
                // Enum and datatype attributes pass their type object through unchanged.
                builder.addSingleValueAttribute(attribute.getType(), attributeName);
                break;

            case DATATYPE:
                builder.addSingleValueAttribute(attribute.getType(), attributeName);
                break;
        }
    }
}
