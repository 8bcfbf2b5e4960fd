/*
 * Base for hidden data-source components in the layout. It keeps a component id, an internal UUID
 * and inheritance data, and supplies default answers that subclasses override: not hierarchical,
 * not key-value, not a group, no entity and no properties. Entity and view lookups build on those
 * hooks, since getEntityObj resolves getEntity() through the project, while getView and
 * getViewName read a view object only when the instance also implements HasDatasourceView. Nesting
 * comes from the Vaadin parent, so a data source placed directly inside another counts as nested.
 */
package com.telsaria.studio.ui.sd.layout.gui.impl.nogui.data;

import com.telsaria.studio.backend.model.Entity;
import com.telsaria.studio.backend.model.InheritanceState;
import com.telsaria.studio.backend.model.StudioProject;
import com.telsaria.studio.backend.model.View;
import com.telsaria.studio.ui.sd.layout.gui.HasRequiredProperties;
import com.telsaria.studio.ui.sd.layout.gui.Identifiable;
import com.telsaria.studio.ui.sd.layout.gui.NoGuiComponent;
import com.telsaria.studio.ui.sd.layout.gui.NoGuiComponent.HasDatasourceView;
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

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;

public abstract class AbstractDataDatasource extends EditableVerticalLayout implements HasRequiredProperties,
                                                                                       Identifiable, NoGuiComponent {

    /**
     * These fields are protected so subclasses can reach them directly; getComponentId returns
     * null until an id has been set.
     */
    protected String componentId;
    protected UUID internalId;

    private InheritanceState inheritanceState;
    private Map<String, InheritanceState> inheritanceMap = new HashMap<>();

    public AbstractDataDatasource() {
        setVisible(false);
    }

    @Deprecated
    @Override
    public String getId() {
        // This returns Vaadin's own component id, which is separate from componentId;
        // getComponentId gives the layout's id.
        return super.getId();
    }

    @Override
    @Nullable
    public String getComponentId() {
        return componentId;
    }

    @Override
    public void setComponentId(String id) {
        this.componentId = id;
    }

    @Override
    public UUID getInternalId() {
        return internalId;
    }

    @Override
    public void setInternalId(UUID internalId) {
        this.internalId = internalId;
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
        // The answer depends only on the concrete type, not on isHierarchical or isGroup, so a
        // subclass outside these four types gets false even if it overrides those methods.
        return this instanceof Collection ||
                this instanceof KeyValueCollection ||
                this instanceof ValueCollectionDatasourceComponent ||
                this instanceof CollectionDatasourceComponent;
    }

    public boolean isNested() {
        // Only the direct parent is checked, so a data source wrapped in a plain layout inside
        // another data source is not counted as nested.
        return getParent() instanceof AbstractDataDatasource;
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

    /**
     * This default of null makes getEntityObj return null unless a subclass supplies an entity
     * name.
     */
    public String getEntity() {
        return null;
    }

    public Entity getEntityObj(StudioProject project) {
        String entity = getEntity();
        // A blank name (null, empty or whitespace) returns null without asking the project; any
        // other name goes to project.getEntity, and that result is returned as is.
        return StringUtils.isBlank(entity) ? null : project.getEntity(entity);
    }

    @Nullable
    public Entity getEntityObj(Project project) {
        // This overload resolves the StudioProject for the IDE project and then delegates to the
        // lookup above.
        return getEntityObj(StudioProject.getInstance(project));
    }


    @Nullable
    public AbstractDataDatasource getDatasourceParent() {
        HasComponents parent = getParent();
        // The result is null for a top-level data source or one with no parent; this is the same
        // test isNested uses.
        return parent instanceof AbstractDataDatasource ? (AbstractDataDatasource) parent : null;
    }

    public String getProperty() {
        return null;
    }

    @Nullable
    public View getView(@NotNull Entity entity) {
        // A data source without HasDatasourceView has no view, so the answer is null before the
        // entity is even looked at.
        if (!(this instanceof HasDatasourceView)) {
            return null;
        }
        Object viewObject = ((HasDatasourceView) this).getViewObject();

        // A View object is returned directly, while a String is taken as a view name and looked up
        // on the given entity, so "browse" becomes entity.getView("browse"); any other object, or
        // null, gives null.
        if (viewObject instanceof View) {
            return (View) viewObject;
        } else if (viewObject instanceof String) {
            return entity.getView((String) viewObject);
        }

        return null;
    }

    public String getViewName() {
        if (this instanceof HasDatasourceView) {
            Object viewObject = ((HasDatasourceView) this).getViewObject();

            if (viewObject != null) {
                // The view name is reported rather than resolved: a String such as "browse" comes
                // back as "browse", any non-null View object comes back as "inline-view", and a
                // null view object or the lack of HasDatasourceView gives null.
                return (viewObject instanceof String) ?
                        (String) viewObject : "inline-view";
            }
        }

        return null;
    }

    public void setViewName(String viewName) {
        // On types without HasDatasourceView this does nothing; otherwise it stores a String, so a
        // later getView looks the view up by name on the entity.
        if (this instanceof HasDatasourceView) {
            ((HasDatasourceView) this).setViewObject(viewName);
        }
    }

    public boolean isGroup() {
        return false;
    }

    @Override
    public List<ComponentProperty> getRequiredProperties() {
        // Collections.singletonList is immutable, and by default only the ID property is required;
        // subclasses override this to require more.
        return Collections.singletonList(ComponentProperties.ID);
    }
}
