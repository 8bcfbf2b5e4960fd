/*
 * Builds an EntityPropertyTree with one node per named entity, taking entities from the base
 * projects first and then from the project model. build feeds each entity's persistent attributes
 * to a PropertyTreeBuilder as collections, references or plain attributes according to their
 * mapping kind. describeAttribute looks up each description through the DataBackend. One builder
 * serves all entities, and startEntity begins each new one before build hands back its node.
 */
package com.telsaria.studio.ui.common.suggest.property;

import com.google.common.base.Strings;
import com.telsaria.studio.backend.DataBackend;
import com.telsaria.studio.common.model.Config;
import com.telsaria.studio.common.model.Attribute;
import com.telsaria.studio.common.model.AttributeKind;
import com.telsaria.studio.common.model.ProjectModel;
import com.telsaria.studio.common.model.LocalizedMessage;
import com.telsaria.studio.common.model.ModuleType;
import com.telsaria.studio.common.model.base.EmbeddedType;
import com.telsaria.studio.common.model.base.BaseProject;
import com.telsaria.studio.ui.common.suggest.property.tree.PropertyTreeBuilder;

import java.util.ArrayList;
import java.util.List;

public class PropertyTreeFactory {
    private ProjectModel model;
    private DataBackend backend;

    public PropertyTreeFactory(ProjectModel model, DataBackend backend) {
        this.model = model;
        this.backend = backend;
    }

    public EntityPropertyTree build() {
        EntityPropertyTree root = new EntityPropertyTree();
        PropertyTreeBuilder builder = new PropertyTreeBuilder();

        final List<Config> entities = new ArrayList<>();
        for (BaseProject baseProject : model.getBaseProjects()) {
            entities.addAll(baseProject.getEntities(model));
        }
        entities.addAll(model.getEntities());

        for (Config entity : entities) {
            // Entities with a null or empty name get no node.
            if (Strings.isNullOrEmpty(entity.getName())) {
                continue;
            }

            builder.startEntity(entity.getName());
            for (Attribute attribute : entity.getAllAttributes()) {
                // Only persistent attributes become properties, so transient ones are never
                // offered.
                if (attribute.isPersistent()) {
                    addProperty(builder, entity, attribute);
                }
            }

            root.add(builder.build());
        }

        return root;
    }

    private void addProperty(PropertyTreeBuilder builder, Config entity, Attribute attribute) {
        String pName = attribute.getName();
        LocalizedMessage attributeDesc = describeAttribute(entity, attribute);
        // The "default" entry of the localized values is the description, and a missing message
        // leaves it null.
        String desc = attributeDesc != null ? (String) attributeDesc.getValues().get("default") : null;

        AttributeKind mappingType = attribute.getMappingType();
        // Mapping kinds without a case add nothing for that attribute.
        switch (mappingType) {
            case ASSOCIATION:
            case COMPOSITION:
                // To-many associations and compositions become collections and to-one become
                // references, each named by the target entity; the cast relies on the attribute
                // type being a Config.
                if (attribute.getCardinality().isMany()) {
                    builder.addCollection(pName, ((Config) attribute.getType()).getName(), desc);
                } else {
                    builder.addReference(pName, ((Config) attribute.getType()).getName(), desc);
                }
                break;
            case EMBEDDED:
                // Embedded attributes are added as single references to the embedded type's name.
                builder.addReference(pName, ((Config) attribute.getType()).getName(), desc);
                break;
            case DATATYPE:
                // Datatype and enum attributes keep their type object rather than a name.
                builder.addAttribute(attribute.getType(), pName, desc);
                break;
            case ENUM:
                builder.addAttribute(attribute.getType(), pName, desc);
                break;
        }
    }

    public LocalizedMessage describeAttribute(Config entity, Attribute a) {
        LocalizedMessage desc = null;
        // The message key is the entity's class name and the attribute name joined by a dot.
        String qName = entity.getClassName() + "." + a.getName();
        // An EmbeddedType entity reads messages from the base project that declares it. Any other
        // entity reads them from EmbeddedType.forModelClass(ModuleType.class).
        if (entity instanceof EmbeddedType) {
            BaseProject baseProject = findMappingOf((EmbeddedType) entity);
            // When no base project declares the entity, the description stays null.
            if (baseProject != null) {
                desc = backend.getMessage(baseProject, entity.getPackageName(), qName);
            }
        } else {
            desc = backend.getMessage(EmbeddedType.forModelClass(ModuleType.class), entity.getPackageName(), qName);
        }

        return desc;
    }

    private BaseProject findMappingOf(EmbeddedType entity) {
        // Base projects are searched in model order, and the first whose findEntity matches the
        // fully qualified name wins.
        for (BaseProject baseProject : model.getBaseProjects()) {
            if (baseProject.findEntity(entity.getFqn()) != null) {
                return baseProject;
            }
        }
        return null;
    }
}
