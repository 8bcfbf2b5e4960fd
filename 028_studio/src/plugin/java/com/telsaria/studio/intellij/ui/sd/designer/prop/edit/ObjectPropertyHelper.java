/*
 * Static helpers for the screen designer's property editors. The three findEntity overloads form a
 * chain: from the component to its data id (or a Filter's data loader), then to the matching
 * datasource, then to its entity, with null returned at any dead end. Other methods fetch typed
 * fields from property forms and read inheritance states to decide whether a table row or form
 * field may be edited.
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
import com.telsaria.studio.ui.sd.layout.gui.impl.nogui.data.AbstractDataDatasource;
import com.telsaria.studio.ui.sd.layout.model.baseprop.PropertyValue;
import com.telsaria.studio.ui.sd.layout.model.prop.DataAwarePropertyUtils;
import com.telsaria.studio.ui.sd.layout.model.prop.value.ValueModel;
import com.intellij.ui.TextAccessor;
import com.vaadin.ui.Component;

import java.util.EventObject;
import java.util.Objects;

import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.table.TableModel;

import one.util.streamex.StreamEx;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ObjectPropertyHelper {
    /**
     * A null screen or a component that is not DataAware gives null. When the data id is blank,
     * only a Filter gets a second chance, through its data loader id.
     */
    @Nullable
    public static Entity findEntity(Screen screen, DataAwarePropertyUtils dataAwarePropertyUtils, @Nullable Component component) {
        if (!(component instanceof DataAware) || screen == null) {
            return null;
        }
        String dataId = ((DataAware) component).getDataId();
        if (StringUtils.isBlank(dataId) && component instanceof Filter) {
            String dataLoader = ((Filter) component).getDataLoader();
            if (StringUtils.isBlank(dataLoader)) {
                return null;
            }
            // The first data set whose loader id matches is used; when none matches, null is
            // passed and the last overload returns null.
            return findEntity(screen,
                    dataAwarePropertyUtils,
                    (AbstractDataDatasource) StreamEx.of(RootWindow.getInstance(component).getAllDataSet())
                            .findFirst(data -> Objects.equals(data.getLoaderId(), dataLoader))
                            .orElse(null));
        } else if (StringUtils.isBlank(dataId)) {
            return null;
        }
        return findEntity(screen, dataAwarePropertyUtils, component, dataId);
    }

    /**
     * Scans the root window's datasources in order and takes the first whose component id equals
     * componentId; with no match the result is null.
     */
    @Nullable
    public static Entity findEntity(Screen screen, DataAwarePropertyUtils dataAwarePropertyUtils,
                                    @NotNull Component component, String componentId) {
        AbstractDataDatasource datasource = null;
        for (AbstractDataDatasource abstractData: RootWindow.getInstance(component).getAllDataDatasources()) {
            if (Objects.equals(abstractData.getComponentId(), componentId)) {
                datasource = abstractData;
                break;
            }
        }
        return findEntity(screen, dataAwarePropertyUtils, datasource);
    }

    /**
     * The datasource's own entity is tried first. Only if that fails and a parent exists is the
     * entity read from the parent attribute named by the datasource property, and only when that
     * attribute is a class or embedded type.
     */
    @Nullable
    public static Entity findEntity(Screen screen, DataAwarePropertyUtils dataAwarePropertyUtils,
                                    @Nullable AbstractDataDatasource datasource) {
        if (datasource == null) {
            return null;
        }
        Entity entity = null;
        StudioProject studioProject = StudioProject.getInstance(screen.getProject());

        entity = dataAwarePropertyUtils.getOriginalEntity(datasource.getEntityObj(studioProject), studioProject);
        if (entity == null && datasource.getDatasourceParent() != null) {
            // nested datasource: resolve the entity through the parent's attribute type
            Entity entityObj = datasource.getDatasourceParent().getEntityObj(studioProject);
            if (entityObj != null && !Strings.isNullOrEmpty(datasource.getProperty())) {
                EntityAttribute attributeEx = entityObj.getAttributeEx(datasource.getProperty());
                if (attributeEx != null && (attributeEx.isClass() || attributeEx.isEmbedded())) {
                    entity = (Entity) attributeEx.getType();
                }
            }
        }
        return entity;
    }

    @NotNull
    public static TextAccessor getTextAccessorField(AbstractPropertyForm abstractPropertyForm, String fieldName) {
        JComponent fieldObject = abstractPropertyForm.getField(fieldName);
        if (fieldObject == null) {
            throw new IllegalStateException(fieldName + " Field not found");
        }
        if (!(fieldObject instanceof TextAccessor)) {
            throw new IllegalStateException(fieldName + " Field has incorrect type: " + fieldObject.getClass());
        }
        return (TextAccessor) fieldObject;
    }

    /**
     * Returns null when the value model has no property value for the attribute.
     */
    public static InheritanceState getInheritanceState(Object attribute, ValueModel valueModel) {
        PropertyValue propertyValue = valueModel.getProperties().get(attribute);
        return propertyValue != null ? propertyValue.getState() : null;
    }

    public static boolean isInheritedItem(AbstractPropertyValueModel item) {
        return isInheritedItem(item.getValueModel());
    }

    /**
     * Both MODIFIED and PARENT count as inherited; any other state, or null, does not.
     */
    public static boolean isInheritedItem(ValueModel valueModel) {
        InheritanceState inheritanceState = valueModel.getInheritanceState();
        return inheritanceState == InheritanceState.MODIFIED || inheritanceState == InheritanceState.PARENT;
    }

    /**
     * Returns false for any event whose source is not a JTable with a selected row, a table model
     * of that kind and a ValueModelBean row; it returns true only for a row that is not inherited.
     */
    public static boolean isEditableCellByInheritanceState(EventObject e) {
        Object source = e.getSource();
        if (!(source instanceof JTable)) {
            return false;
        }
        int selectedRow = ((JTable) source).getSelectedRow();
        if (selectedRow < 0) {
            return false;
        }
        TableModel model = (((JTable) source).getModel());
        if (!(model instanceof CubaAbstractTableModel)) {
            return false;
        }
        Object selectedItem = ((CubaAbstractTableModel) model).getData().get(selectedRow);
        if (!(selectedItem instanceof ValueModelBean)) {
            return false;
        }
        return !isInheritedItem(((ValueModelBean) selectedItem).getValueModel());
    }

    /**
     * Only PARENT disables the field; a MODIFIED property stays editable, even though
     * isInheritedItem treats it as inherited.
     */
    public static void disableInheritanceField (@NotNull String propertyId,
                                           @NotNull FormPresentationModel<? extends AbstractPropertyValueModel> presentationModel,
                                           @NotNull JComponent field) {
        AbstractPropertyValueModel item = presentationModel.getBean();
        InheritanceState state = getInheritanceState(propertyId, item.getValueModel());
        boolean isEnabled = state != InheritanceState.PARENT;
        field.setEnabled(isEnabled);
    }
}
