/*
 * Static helpers for the screen designer's property editors. The findEntity overloads resolve the
 * entity behind a data-aware component: by its data id, or, for a Filter without one, by its data
 * loader. Both routes locate a datasource in the component's root window. For a nested datasource
 * whose own entity cannot be resolved, the entity is taken from the attribute type on the parent
 * entity. The other methods read the inheritance state of property values to decide whether form
 * fields and table cells may be edited, and fetch form fields that must be TextAccessors.
 */
package com.telsaria.studio.intellij.ui.sd.designer.prop.edit;

import com.google.common.base.Strings;
import com.telsaria.studio.backend.model.Entity;
import com.telsaria.studio.backend.model.EntityAttribute;
import com.telsaria.studio.backend.model.InheritanceState;
import com.telsaria.studio.backend.model.Screen;
import com.telsaria.studio.backend.model.StudioProject;
import com.telsaria.studio.intellij.ui.propertyform.AbstractPropertyForm;
import com.telsaria.studio.intellij.ui.propertyform.FormPresentationModel;
import com.telsaria.studio.intellij.ui.sd.designer.prop.edit.model.AbstractPropertyValueModel;
import com.telsaria.studio.intellij.util.swing.CubaAbstractTableModel;
import com.telsaria.studio.ui.sd.layout.gui.DataAware;
import com.telsaria.studio.ui.sd.layout.gui.impl.Filter;
import com.telsaria.studio.ui.sd.layout.gui.impl.RootWindow;
import com.telsaria.studio.ui.sd.layout.gui.impl.nogui.data.AbstractData;
import com.telsaria.studio.ui.sd.layout.gui.impl.nogui.data.AbstractDataDatasource;
import com.telsaria.studio.ui.sd.layout.model.baseprop.PropertyValue;
import com.telsaria.studio.ui.sd.layout.model.prop.DataAwarePropertyUtils;
import com.telsaria.studio.ui.sd.layout.model.prop.value.ValueModel;
import com.intellij.openapi.project.Project;
import com.intellij.ui.TextAccessor;
import com.vaadin.ui.Component;

import java.util.EventObject;
import java.util.Objects;

import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.table.TableModel;

import one.util.streamex.StreamEx;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ObjectPropertyHelper {

    @Nullable
    public static Entity findEntity(Screen screen, DataAwarePropertyUtils dataAwarePropertyUtils, @Nullable Component component) {
        // Components that are not DataAware, or a missing screen, give null.
        if (!(component instanceof DataAware) || screen == null) {
            return null;
        }

        String dataId = ((DataAware) component).getDataId();
        // A Filter without a data id is resolved through the first datasource whose loader id
        // matches its data loader; when none matches, the third overload returns null.
        if (StringUtils.isBlank(dataId) && component instanceof Filter) {
            String dataLoader = ((Filter) component).getDataLoader();

            if (StringUtils.isBlank(dataLoader)) {
                return null;
            }

            AbstractDataDatasource datasourceParent = StreamEx.of(RootWindow.getInstance(component).getAllDataSet())
                    .findFirst(d -> Objects.equals(d.getLoaderId(), dataLoader))
                    .orElse(null);

            return findEntity(screen, dataAwarePropertyUtils, datasourceParent);

        } else if (StringUtils.isBlank(dataId)) {
            return null;
        }

        return findEntity(screen, dataAwarePropertyUtils, component, dataId);
    }

    @Nullable
    public static Entity findEntity(Screen screen, DataAwarePropertyUtils dataAwarePropertyUtils,
                                    @NotNull Component component, String componentId) {
        AbstractDataDatasource datasourceParent = null;
        // Takes the first datasource whose component id equals componentId; with no match the
        // result is null.
        for (AbstractData abstractData : RootWindow.getInstance(component).getAllDataDatasources()) {
            AbstractDataDatasource dsTemp = (AbstractDataDatasource) abstractData;
            if (Objects.equals(dsTemp.getComponentId(), componentId)) {
                datasourceParent = dsTemp;
                break;
            }
        }

        return findEntity(screen, dataAwarePropertyUtils, datasourceParent);
    }

    @Nullable
    public static Entity findEntity(Screen screen, DataAwarePropertyUtils dataAwarePropertyUtils,
                                    @Nullable AbstractDataDatasource datasourceParent) {
        if (datasourceParent == null) {
            return null;
        }

        Entity entity;
        Project project = screen.getProject();
        StudioProject studioProject = StudioProject.getInstance(project);
        entity = dataAwarePropertyUtils.getOriginalEntity(datasourceParent.getEntityObj(studioProject), project);

        // Fallback for nested datasources: when the entity cannot be resolved, the parent's
        // attribute named by the property supplies it, but only for class or embedded attributes.
        if (entity == null && datasourceParent.getDatasourceParent() != null) {
            Entity parentEntity = datasourceParent.getDatasourceParent().getEntityObj(studioProject);
            if (parentEntity != null && !Strings.isNullOrEmpty(datasourceParent.getProperty())) {
                EntityAttribute attr = parentEntity.getAttributeEx(datasourceParent.getProperty());
                if (attr != null && (attr.isClass() || attr.isEmbedded())) {
                    entity = (Entity) attr.getType();
                }
            }
        }
        return entity;
    }

    /**
     * Throws IllegalStateException when the form has no field for the property or that field is
     * not a TextAccessor.
     */
    public static @NotNull TextAccessor getTextAccessorField(AbstractPropertyForm form, String property) {
        JComponent field = form.getField(property);
        if (field == null) {
            throw new IllegalStateException(property + " Field not found");
        }

        if (!(field instanceof TextAccessor)) {
            throw new IllegalStateException(property + " Field has incorrect type: " + field.getClass());
        }

        return (TextAccessor) field;
    }

    public static InheritanceState getInheritanceState(Object propertyId, ValueModel valueModel) {
        PropertyValue propertyValue = valueModel.getProperties().get(propertyId);
        // Null when the value model holds no value for this property id.
        return propertyValue != null
                ? propertyValue.getState()
                : null;
    }

    public static void disableInheritanceField(@NotNull String id, @NotNull FormPresentationModel<? extends AbstractPropertyValueModel> presentationModel, @NotNull JComponent field) {
        AbstractPropertyValueModel propertyValue = presentationModel.getBean();
        // Only PARENT disables the field; MODIFIED, any other state, or no value at all leaves it
        // enabled.
        field.setEnabled(getInheritanceState(id, propertyValue.getValueModel()) != InheritanceState.PARENT);
    }

    public static boolean isInheritedItem(AbstractPropertyValueModel propertyValueModel) {
        return isInheritedItem(propertyValueModel.getValueModel());
    }

    public static boolean isInheritedItem(ValueModel valueModel) {
        InheritanceState state = valueModel.getInheritanceState();
        // MODIFIED and PARENT both count as inherited; any other state, including null, does not.
        return state == InheritanceState.MODIFIED || state == InheritanceState.PARENT;
    }

    /**
     * True only when the source is a JTable with a selected row, its model is a
     * CubaAbstractTableModel, and the item at that row is a ValueModelBean that is not inherited;
     * every other case gives false.
     */
    public static boolean isEditableCellByInheritanceState(EventObject eventObject) {
        Object source = eventObject.getSource();
        if (!(source instanceof JTable)) {
            return false;
        }

        int selectedRow = ((JTable) source).getSelectedRow();
        if (selectedRow < 0) {
            return false;
        }

        TableModel model = ((JTable) source).getModel();
        if (model instanceof CubaAbstractTableModel) {
            Object item = ((CubaAbstractTableModel) model).getData().get(selectedRow);
            if (item instanceof ValueModelBean) {
                ValueModelBean bean = (ValueModelBean) item;
                return !isInheritedItem(bean.getValueModel());
            }
        }
        return false;
    }
}
