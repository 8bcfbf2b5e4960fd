/*
 * Builds a ModelDescription listing every named entity from the base projects, and then from the
 * project itself, with their persistent attributes. Each entity is bracketed by startEntity and
 * finishEntity on one shared ModelAccumulator, and appendMapping turns each attribute into a
 * plain, reference or collection entry.
 */
package com.telsaria.studio.ui.common.suggestion.domain;

import com.google.common.base.Strings;
import com.telsaria.studio.common.model.Attribute;
import com.telsaria.studio.common.model.EntityModel;
import com.telsaria.studio.common.model.MappingType;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.base.BaseProject;
import com.telsaria.studio.ui.common.suggestion.domain.builder.ModelAccumulator;

import java.util.ArrayList;
import java.util.List;

public class ModelBuilder {

    private Project metaData;

    public ModelBuilder(Project metaData) {
        this.metaData = metaData;
    }

    public ModelDescription buildModel() {
        ModelDescription modelDescription = new ModelDescription();

        // One accumulator serves all entities, so each startEntity must be followed by
        // finishEntity before the next entity begins.
        ModelAccumulator accumulator = new ModelAccumulator();

        List<EntityModel> toProcess = new ArrayList<>();
        for (BaseProject baseProject : metaData.getBaseProjects()) {
            toProcess.addAll(baseProject.getEntities(metaData));
        }
        toProcess.addAll(metaData.getEntities());

        for (EntityModel model : toProcess) {
            // Entities with a null or empty name are skipped entirely and never started.
            if (Strings.isNullOrEmpty(model.getName())) {
                continue;
            }

            accumulator.startEntity(model.getName());
            for (Attribute attr : model.getAllAttributes()) {
                // Non-persistent attributes are left out of the model.
                if (!attr.isPersistent()) {
                    continue;
                }

                appendMapping(accumulator, model, attr);
            }

            modelDescription.addEntity(accumulator.finishEntity());
        }

        return modelDescription;
    }

    /**
     * ONE_TO_MANY and MANY_TO_ONE become a collection or a reference depending on cardinality;
     * ONE_TO_ONE is always a reference. These relation cases cast the attribute type to
     * EntityModel and record only the target entity's name. EMBEDDED and BASIC pass the type
     * object itself, and mapping types with no case add nothing.
     */
    private void appendMapping(ModelAccumulator accumulator, EntityModel model, Attribute attr) {
        String attrName = attr.getName();

        MappingType type = attr.getMappingType();
        switch (type) {
            case ONE_TO_MANY:
            case MANY_TO_ONE:
                if (attr.getCardinality().isMany()) {
                    accumulator.addCollectionAttribute(attrName, ((EntityModel) attr.getType()).getName());
                } else {
                    accumulator.addReferenceAttribute(attrName, ((EntityModel) attr.getType()).getName());
                }
                break;
            case ONE_TO_ONE:
                accumulator.addReferenceAttribute(attrName, ((EntityModel) attr.getType()).getName());
                break;
            case EMBEDDED:
                accumulator.addAttribute(attr.getType(), attrName);
                break;
            case BASIC:
                accumulator.addAttribute(attr.getType(), attrName);
                break;
        }
    }
}
