/*
 * Abstract base for data and datasource components: a hidden vertical layout that keeps an id, an
 * internal UUID and inheritance data. It answers type questions such as whether it is a
 * collection, nested, hierarchical or key-value, mostly with defaults that subclasses override.
 * Entity lookup goes from getEntity's name through a StudioProject.
 */
package com.telsaria.studio.ui.sd.layout.gui.impl.nogui.data;

import com.telsaria.studio.backend.model.Entity;
import com.telsaria.studio.backend.model.InheritanceState;
import com.telsaria.studio.backend.model.StudioProject;
import com.telsaria.studio.ui.sd.layout.gui.HasRequiredProperties;
import com.telsaria.studio.ui.sd.layout.gui.Identifiable;
import com.telsaria.studio.ui.sd.layout.gui.NoGuiComponent;
import com.telsaria.studio.ui.sd.layout.gui.impl.nogui.ds.CollectionDatasourceComponent;
import com.telsaria.studio.ui.sd.layout.gui.impl.nogui.ds.ValueCollectionDatasourceComponent;
import com.telsaria.studio.ui.sd.layout.layouts.EditableVerticalLayout;
import com.telsaria.studio.ui.sd.layout.model.ComponentProperties;
import com.telsaria.studio.ui.sd.layout.model.baseprop.ComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.value.DatasourceProperty;
import com.intellij.openapi.project.Project;
import com.vaadin.ui.HasComponents;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;

public abstract class AbstractDataDatasource extends EditableVerticalLayout implements HasRequiredProperties, Identifiable, NoGuiComponent {

    private InheritanceState inheritanceState;
    private Map<String, InheritanceState> inheritanceMap = new HashMap<>();

    protected String componentId;
    protected UUID internalId;

    public AbstractDataDatasource() {
        super();
        setVisible(false);
    }

    @Override
    @Deprecated
    public String getId() {
        // Returns the layout's own id, which is separate from the componentId that getComponentId
        // returns.
        return super.getId();
    }

    @Nullable
    @Override
    public String getComponentId() {
        return componentId;
    }

    @Override
    public void setComponentId(String id) {
        componentId = id;
    }

    @Override
    public UUID getInternalId() {
        return internalId;
    }

    @Override
    public void setInternalId(UUID id) {
        internalId = id;
    }

    @Override
    public InheritanceState getInheritanceState() {
        return inheritanceState;
    }

    @Override
    public void setInheritanceState(InheritanceState inheritanceState) {
        this.inheritanceState = inheritanceState;
    }

    @Override
    public Map<String, InheritanceState> getInheritanceMap() {
        return inheritanceMap;
    }

    @Override
    public void setInheritanceMap(Map<String, InheritanceState> inheritanceMap) {
        this.inheritanceMap = inheritanceMap;
    }

    public boolean isCollection() {
        // Decided by the runtime type, so KeyValueInstance and any other subclass not listed
        // answers false. The unqualified Collection is not java.util.Collection, which is never
        // imported here and is always written out in full.
        return this instanceof Collection ||
                this instanceof KeyValueCollection ||
                this instanceof ValueCollectionDatasourceComponent ||
                this instanceof CollectionDatasourceComponent;
    }

    public boolean isNested() {
        // True only when the direct parent is itself a data component; a grandparent does not
        // count, and a null parent gives false.
        return this.getParent() instanceof AbstractDataDatasource;
    }

    public boolean isHierarchical() {
        return false;
    }

    public boolean isKeyValueDs() {
        return false;
    }

    public java.util.Collection<DatasourceProperty> getProperties() {
        return Collections.emptyList();
    }

    public String getEntity() {
        return null;
    }

    public Entity getEntityObj(StudioProject project) {
        final String entity = getEntity();
        // Returns null for a null, empty or whitespace-only entity name, so the project is asked
        // only for a real name. Because the base getEntity returns null, a subclass that does not
        // override it always gets null here.
        return StringUtils.isBlank(entity) ? null : project.getEntity(entity);
    }

    @Nullable
    public Entity getEntityObj(Project project) {
        // Resolves the StudioProject for the platform project and delegates to the overload above.
        return getEntityObj(StudioProject.getInstance(project));
    }

    @Nullable
    public AbstractDataDatasource getDatasourceParent() {
        final HasComponents parent = this.getParent();
        // Uses the same parent test as isNested, but returns the cast parent, or null.
        return parent instanceof AbstractDataDatasource ? (AbstractDataDatasource) parent : null;
    }

    public String getProperty() {
        return null;
    }

    public String getViewName() {
        return null;
    }

    public boolean isGroup() {
        return false;
    }

    @Override
    public List<ComponentProperty> getRequiredProperties() {
        // By default the id property is the only required property.
        return Collections.singletonList(ComponentProperties.ID);
    }
}
