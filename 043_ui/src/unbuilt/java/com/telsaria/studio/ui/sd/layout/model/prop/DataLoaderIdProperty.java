/*
 * Edits the id of a data set's loader, stored as the id attribute of a loader subtag and accessed
 * through getLoaderId and setLoaderId. When the data set's entity property changes,
 * otherPropertyChanged regenerates the id from the new class name. It does so only if the current
 * id still equals the one generated from the old entity, so an id typed by hand is kept.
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

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.text.WordUtils;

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
    public void otherPropertyChanged(ComponentProperty property, Object newValue, Object oldValue, ValueHolder holder, Component component, Screen screen) {
        if (!(property instanceof DatasourceEntityComponentProperty)) {
            return;
        }
        if (!(component instanceof AbstractData)) {
            return;
        }
        AbstractData data = (AbstractData) component;
        // Only data sets that are new, or have no inheritance state, get a regenerated id.
        if (data.getInheritanceState() != InheritanceState.NEW &&
                data.getInheritanceState() != null) {
            return;
        }

        String newFqn = (String) newValue;
        if (newFqn == null) {
            return;
        }

        String realDlId = StringUtils.defaultString(data.getLoaderId());
        // With no old entity the generated id is empty, so an empty or missing loader id counts as
        // generated and is replaced once the data set has an entity.
        String generatedDlId = oldValue != null ? generateDlIdByFqn((String) oldValue, screen.getProject(), data) : "";

        if (data.getEntity() != null && Objects.equals(realDlId, generatedDlId)) {
            holder.setValue(generateDlIdByFqn(newFqn, screen.getProject(), data));
        }
    }

    private String generateDlIdByFqn(String fqn, Project project, AbstractDataDatasource data) {
        return generateDlId(project, data, ClassUtil.extractClassName(fqn));
    }

    public static String generateDlId(Project project,
                                      AbstractDataDatasource data,
                                      String className) {
        // Collections use pluralForm before uncapitalizing. For example, class Customer gives
        // customerDl for a single instance, and for a collection gives the uncapitalized plural
        // followed by Dl.
        if (data.isCollection()) {
            className = StudioUtils.pluralForm(className, project);
        }
        return WordUtils.uncapitalize(className) + "Dl";
    }

    @Override
    public boolean isValid(Component component) {
        // Nested data sets do not get this property.
        return super.isValid(component) && component instanceof AbstractData
                && !((AbstractData)component).isNested();
    }

    @Override
    public int getPositionIndex() {
        return 50;
    }
}
