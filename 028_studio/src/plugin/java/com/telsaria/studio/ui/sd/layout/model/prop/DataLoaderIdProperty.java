/*
 * Models a data element's loader id. It is stored as the "id" attribute of the "loader" sub tag,
 * accessed through getLoaderId and setLoaderId, and captioned loaderId. Its main job is to keep a
 * generated id in step with the entity. When the datasource entity property changes on a new
 * element, the id is regenerated from the new class name, but only if it still equals the id
 * generated from the old one. Nested data elements have no loader id.
 */
package com.telsaria.studio.ui.sd.layout.model.prop;

import com.telsaria.studio.backend.model.InheritanceState;
import com.telsaria.studio.backend.model.Screen;
import com.telsaria.studio.backend.util.StudioUtils;
import com.telsaria.studio.ui.sd.layout.gui.impl.nogui.data.AbstractData;
import com.telsaria.studio.ui.sd.layout.gui.impl.nogui.data.AbstractDataDatasource;
import com.telsaria.studio.ui.sd.layout.model.baseprop.ComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.baseprop.StringComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.nogui.DatasourceEntityComponentProperty;
import com.intellij.openapi.project.Project;
import com.intellij.psi.util.ClassUtil;
import com.vaadin.ui.Component;

import java.util.Objects;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.WordUtils;

public class DataLoaderIdProperty extends StringComponentProperty {

    public DataLoaderIdProperty() {
        super("id", null, AbstractData.class);
    }

    @Override
    public String getSubTagName() {
        return "loader";
    }

    @Override
    public String getGetterName() {
        return "getLoaderId";
    }

    @Override
    public String getSetterName() {
        return "setLoaderId";
    }

    @Override
    public String getPropertyCaption() {
        return "loaderId";
    }

    @Override
    public void otherPropertyChanged(ComponentProperty property, Object newValue, Object oldValue, ComponentProperty.ValueHolder holder, Component component, Screen screen) {
        if (!(property instanceof DatasourceEntityComponentProperty)) return;
        if (!(component instanceof AbstractData)) return;

        AbstractData data = (AbstractData) component;

        // Only elements whose inheritance state is NEW or null are renamed; any other state keeps
        // its id.
        if (data.getInheritanceState() != InheritanceState.NEW && data.getInheritanceState() != null
        ) return;

        String newFqn = (String) newValue;
        if (newFqn == null) return;

        String currentDLId = StringUtils.defaultString(data.getLoaderId());
        // With no old entity the old generated id is empty, so only an element whose loader id is
        // null or empty, which defaultString turns into empty, gets renamed. Example: old value
        // com.example.Customer on an instance gives customerDl. If the current id is still
        // customerDl, switching to com.example.Order yields orderDl. A hand-edited id does not
        // match and is kept.
        String oldGeneratedId = oldValue == null ? "" : generateDlIdByFqn((String) oldValue, screen.getProject(), data);

        // Also requires a set entity. The new id goes into the holder, not straight onto the
        // component.
        if (data.getEntity() != null && Objects.equals(currentDLId, oldGeneratedId)) {
            String newDlId = generateDlIdByFqn(newFqn, screen.getProject(), data);
            holder.setValue(newDlId);
        }
    }

    private String generateDlIdByFqn(String fqn, Project project, AbstractDataDatasource data) {
        String className = ClassUtil.extractClassName(fqn);
        return generateDlId(project, data, className);
    }

    /**
     * For a collection, the class name is first passed through StudioUtils.pluralForm. Then its
     * first letter is lowercased and "Dl" appended.
     */
    public static String generateDlId(Project project, AbstractDataDatasource data, String className) {
        if (data.isCollection()) className = StudioUtils.pluralForm(className, project);
        return WordUtils.uncapitalize(className) + "Dl";
    }

    @Override
    public boolean isValid(Component component) {
        // Base check plus a non-nested AbstractData; nested elements get no loader id.
        return super.isValid(component) && component instanceof AbstractData
                && !((AbstractData) component).isNested();
    }

    @Override
    public int getPositionIndex() {
        return 50;
    }
}
