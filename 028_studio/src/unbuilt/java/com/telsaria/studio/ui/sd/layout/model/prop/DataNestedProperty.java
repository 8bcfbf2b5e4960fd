/*
 * Supplies the "property" attribute of a nested data element by listing parent entity attributes
 * that can back it. getOptions goes to the element's datasource parent and resolves that parent's
 * entity through getMasterEntity. It then keeps attributes whose shape fits the element: class
 * references whose to-many cardinality matches whether the element is a collection, and embedded
 * attributes for non-collection elements only. getMasterEntity recurses up the parent chain when a
 * parent names no known entity.
 */
package com.telsaria.studio.ui.sd.layout.model.prop;

import com.telsaria.studio.backend.model.Entity;
import com.telsaria.studio.backend.model.EntityAttribute;
import com.telsaria.studio.backend.model.Screen;
import com.telsaria.studio.backend.model.StudioProject;
import com.telsaria.studio.ui.sd.layout.gui.NoGuiComponent.HasDatasourceProperty;
import com.telsaria.studio.ui.sd.layout.gui.impl.nogui.data.AbstractDataDatasource;
import com.telsaria.studio.ui.sd.layout.gui.impl.nogui.data.Instance;
import com.telsaria.studio.ui.sd.layout.model.baseprop.ComponentProperty.OptionsType;
import com.telsaria.studio.ui.sd.layout.model.baseprop.StringComponentProperty;
import com.vaadin.ui.Component;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.Nullable;

public class DataNestedProperty extends StringComponentProperty {

    public DataNestedProperty() {
        super("property", null, Instance.class, HasDatasourceProperty.class);
    }

    @Override
    public OptionsType getOptionsType() {
        return OptionsType.NON_STRICT;
    }

    @Override
    public Collection<Object> getOptions(Component component, Screen screen) {
        Set<Object> result = new LinkedHashSet<>();
        // Each early exit here (not a datasource, no parent, unresolved entity) returns an empty
        // list rather than failing.
        if (!(component instanceof AbstractDataDatasource)) return result;
        AbstractDataDatasource data = (AbstractDataDatasource) component;
        AbstractDataDatasource parentData = data.getDatasourceParent();

        if (parentData == null) return result;

        Entity parentEntity = getMasterEntity(StudioProject.getInstance(screen.getProject()), parentData);
        if (parentEntity == null) return result;

        List<EntityAttribute> entityAttributes = (List<EntityAttribute>) (List) parentEntity.getAllAttributes();

        for (EntityAttribute a : entityAttributes) {
            // Holds whether the edited element is a collection; it is the same for every attribute
            // in the loop.
            boolean isParentCollection = data.isCollection();
            if (a.isClass()) {
                // A collection element accepts to-many references and an instance element accepts
                // to-one references; a mismatch is skipped. Non-class attributes fall through to
                // the embedded check.
                if (isParentCollection && a.isCardinalityMany() || !isParentCollection && !a.isCardinalityMany())
                    result.add(a.getName());
                continue;
            }

            // Embedded attributes are offered only for single-instance elements; plain attributes
            // are never offered.
            if (a.isEmbedded() && (!isParentCollection)) {
                result.add(a.getName());
            }
        }
        return result;
    }

    @Nullable
    private Entity getMasterEntity(StudioProject model, AbstractDataDatasource parentData) {
        String parentDataEntityName = parentData.getEntity();
        Entity parentDataEntity = model.getEntity(parentDataEntityName);

        if (parentDataEntity == null) {
            if (parentData.getDatasourceParent() == null) return null;
            parentDataEntity = getMasterEntity(model, parentData.getDatasourceParent());
        }

        if (parentDataEntity != null) {
            if (parentData.getProperty() == null && parentDataEntityName != null)
                return parentDataEntity;

            EntityAttribute propertyAttribute = parentDataEntity.getAttribute(parentData.getProperty());
            if (propertyAttribute != null && propertyAttribute.getType() != null) {
                return model.getEntity(propertyAttribute.getType().getFqn());
            }
        }
        return null;
    }

    @Override
    public boolean isValid(Component component) {
        // The reverse of the loader properties: offered only when the datasource is nested.
        return super.isValid(component) && component instanceof AbstractDataDatasource
                && ((AbstractDataDatasource) component).isNested();
    }

    @Override
    public int getPositionIndex() {
        return 20;
    }

}
