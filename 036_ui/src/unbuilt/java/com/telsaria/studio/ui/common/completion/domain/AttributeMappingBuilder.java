/*
 * Builds the completion DomainModel from the project's entities. Entities come from each base
 * project first, then from the project itself. Each entity with a name is opened on one shared
 * DomainModelBuilder, gets its persistent attributes added as references, collection references or
 * properties, and is then produced into the result. Attribute descriptions come from localized
 * messages read through the DataStore. Embedded entities are looked up in the base project that
 * declares them, and all other entities in the project's BaseProjectModule.
 */
package com.telsaria.studio.ui.common.completion.domain;

import com.google.common.base.Strings;
import com.telsaria.studio.backend.DataStore;
import com.telsaria.studio.common.model.Attribute;
import com.telsaria.studio.common.model.BaseProjectModule;
import com.telsaria.studio.common.model.Entity;
import com.telsaria.studio.common.model.LocalizedMessage;
import com.telsaria.studio.common.model.MappingType;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.component.BaseProject;
import com.telsaria.studio.common.model.component.EmbeddedEntity;
import com.telsaria.studio.ui.common.completion.domain.builder.DomainModelBuilder;

import java.util.ArrayList;
import java.util.List;

public class AttributeMappingBuilder {

    private Project metaModel;
    private DataStore backend;

    public AttributeMappingBuilder(Project metaModel, DataStore backend) {
        this.metaModel = metaModel;
        this.backend = backend;
    }

    public DomainModel buildMappings() {
        DomainModel result = new DomainModel();
        DomainModelBuilder builder = new DomainModelBuilder();

        // Entities are not de-duplicated, so an entity returned both by a base project and by the
        // project is emitted twice.
        List<Entity> entities = new ArrayList<>();
        for (BaseProject addon : metaModel.getBaseProjects()) {
            entities.addAll(addon.collectEntities(metaModel));
        }
        entities.addAll(metaModel.getEntities());

        for (Entity entity : entities) {
            // A null or empty name skips the entity before beginEntity, so no empty entry is
            // produced for it.
            if (Strings.isNullOrEmpty(entity.getName()))
                continue;
            // The single builder is reused for every entity, with each beginEntity matched by the
            // produce call below.
            builder.beginEntity(entity.getName());
            for (Attribute attr : entity.getAllAttributes()) {
                // Attributes that are not persistent are left out of the model.
                if (attr.isPersistent()) {
                    addAttribute(builder, entity, attr);
                }
            }
            result.addEntity(builder.produce());
        }

        return result;
    }

    private void addAttribute(DomainModelBuilder builder, Entity entity, Attribute attr) {
        String name = attr.getName();
        LocalizedMessage config = getAttributeConfig(entity, attr);
        // The description is the message's "default" value, or null when no message exists for the
        // attribute.
        String description = config != null ? config.getValues().get("default") : null;

        MappingType mappingType = attr.getMappingType();
        // Mapping types not listed in this switch add nothing for the attribute.
        switch (mappingType) {
            case COMPOSITION:
            case ASSOCIATION:
                // A many-cardinality composition or association becomes a collection reference,
                // and any other cardinality becomes a single reference.
                if (attr.getCardinality().isMany()) {
                    builder.addCollectionReference(name, ((Entity) attr.getType()).getName(), description);
                } else {
                    builder.addReference(name, ((Entity) attr.getType()).getName(), description);
                }
                break;
            // Embedded attributes always become a single reference, whatever their cardinality.
            case EMBEDDED:
                builder.addReference(name, ((Entity) attr.getType()).getName(), description);
                break;
            // ENUM and DATATYPE are handled the same way: the attribute's own type is passed as
            // the property type.
            case ENUM:
                builder.addProperty(attr.getType(), name, description);
                break;
            case DATATYPE:
                builder.addProperty(attr.getType(), name, description);
                break;

        }
    }

    /**
     * Looks up the localized message under the key className + "." + attributeName, for example
     * "Order.total", in the entity's package. An embedded entity reads from the base project found
     * by findMapperFor and yields null when none declares it. Any other entity reads from the
     * project's BaseProjectModule.
     */
    public LocalizedMessage getAttributeConfig(Entity entity, Attribute attr) {
        LocalizedMessage message = null;
        String localization = entity.getClassName() + "." + attr.getName();
        if (entity instanceof EmbeddedEntity) {
            EmbeddedEntity embeddedEntity = (EmbeddedEntity) entity;
            BaseProject mapper = findMapperFor(embeddedEntity);
            if (mapper != null) {
                message = backend.getLocalizedMessage(mapper, entity.getPackageName(), localization);
            }
        } else {
            message = backend.getLocalizedMessage(metaModel.getModule(BaseProjectModule.class), entity.getPackageName(), localization);
        }

        return message;
    }

    /**
     * Returns the first base project, in getBaseProjects order, whose getEntity finds the entity's
     * fqn, or null when none does.
     */
    private BaseProject findMapperFor(EmbeddedEntity entity) {
        BaseProject searchResult = null;
        for (BaseProject mapper : metaModel.getBaseProjects()) {
            if (mapper.getEntity(entity.getFqn()) != null) {
                searchResult = mapper;
                break;
            }
        }
        return searchResult;
    }
}
