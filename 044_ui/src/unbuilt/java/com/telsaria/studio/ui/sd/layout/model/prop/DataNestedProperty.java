package com.telsaria.studio.ui.sd.layout.model.prop;

import com.telsaria.studio.backend.model.Entity;
import com.telsaria.studio.backend.model.EntityAttribute;
import com.telsaria.studio.backend.model.Screen;
import com.telsaria.studio.backend.model.StudioProject;
import com.telsaria.studio.ui.sd.layout.gui.NoGuiComponent;
import com.telsaria.studio.ui.sd.layout.gui.impl.nogui.data.AbstractDataDatasource;
import com.telsaria.studio.ui.sd.layout.gui.impl.nogui.data.Instance;
import com.telsaria.studio.ui.sd.layout.model.baseprop.StringComponentProperty;
import com.vaadin.ui.Component;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Edits "property" on nested data datasources: the attribute of the parent datasource's entity
 * that the nested datasource follows. Choices come from the parent entity's attributes. Reference
 * attributes are offered when their cardinality matches whether the target is a collection, and
 * embedded attributes are offered only to non-collection targets.
 */
public class DataNestedProperty extends StringComponentProperty {

    public DataNestedProperty() {
        super("property", null, Instance.class,
                NoGuiComponent.HasDatasourceProperty.class);
    }

    @Override
    public OptionsType getOptionsType() {
        return OptionsType.NON_STRICT;
    }

    @Override
    public Map<Object, String> getOptions(Component target, Screen screen) {
        // LinkedHashMap keeps the entity's attribute order; unlike the id properties, no empty
        // choice is added.
        Map<Object, String> options = new LinkedHashMap<>();
        if (!(target instanceof AbstractDataDatasource))
            return options;

        // Find entity of master datasource
        AbstractDataDatasource parentDatasource = ((AbstractDataDatasource) target).getDatasourceParent();
        // A datasource without a parent has nothing to follow, so no choices are offered.
        if (parentDatasource == null)
            return options;

        String parentEntityName = parentDatasource.getEntity();
        // The parent's entity name is looked up in the studio project; an unknown entity yields no
        // choices.
        Entity entity = StudioProject.getInstance(screen.getProject()).getEntity(parentEntityName);
        if (entity == null)
            return options;

        // Add reference and embedded properties
        for (EntityAttribute attribute : entity.getAllAttributes()) {
            boolean isCollection = ((AbstractDataDatasource) target).isCollection();

            // Example: a collection target is offered to-many references such as a list attribute,
            // while a single-instance target is offered to-one references and embedded attributes.
            if (attribute.isClass()) {
                if (isCollection && attribute.getCardinality().isMany()
                        ||
                    !isCollection && !attribute.getCardinality().isMany()) {
                    options.put(attribute.getName(), attribute.getName());
                }
            } else if (attribute.isEmbedded() && !isCollection){
                options.put(attribute.getName(), attribute.getName());
            }
        }

        return options;
    }

    /**
     * Shown only on nested AbstractDataDatasource targets, since top-level ones have no parent
     * attribute to follow.
     */
    @Override
    public boolean isValid(Component target) {
        return super.isValid(target)
                && target instanceof AbstractDataDatasource
                && ((AbstractDataDatasource) target).isNested();
    }

    @Override
    public int getPositionIndex() {
        return 20;
    }
}
