/*
 * Edits the loader id of non-nested AbstractData entries under the generic "id" property. The
 * overrides point it at the "loader" sub-tag, the getLoaderId/setLoaderId accessors and the
 * caption "loaderId". When the entity property of an entry changes and the entry already has a
 * loader id, the id is regenerated from the entity's simple class name. generateDlId builds such
 * ids and is public static.
 */
package com.telsaria.studio.ui.sd.layout.model.prop;

import com.telsaria.studio.backend.model.InheritanceState;
import com.telsaria.studio.backend.model.Screen;
import com.telsaria.studio.backend.util.StudioUtils;
import com.telsaria.studio.ui.common.vaadin.FormHelper;
import com.telsaria.studio.ui.sd.layout.gui.impl.nogui.data.AbstractData;
import com.telsaria.studio.ui.sd.layout.gui.impl.nogui.data.AbstractDataDatasource;
import com.telsaria.studio.ui.sd.layout.model.baseprop.ComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.baseprop.StringComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.nogui.DatasourceEntityComponentProperty;
import com.intellij.openapi.project.Project;
import com.intellij.psi.util.ClassUtil;
import com.vaadin.ui.Component;
import com.vaadin.ui.Field;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.WordUtils;

public class DataLoaderIdProperty extends StringComponentProperty {

    public DataLoaderIdProperty() {
        super("id", null, AbstractData.class);
    }

    /**
     * Together with the next three overrides, redirects the generic "id" property to the loader:
     * sub-tag "loader", accessors getLoaderId/setLoaderId, and caption "loaderId".
     */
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

    /**
     * Acts only when the field holds a String, the changed property is a
     * DatasourceEntityComponentProperty and the target is AbstractData; any other combination
     * leaves the field untouched.
     */
    @Override
    public void otherPropertyChanged(ComponentProperty otherProperty, Object otherPropertyValue, Field field, Component target, Screen screen) {
        if (!String.class.isAssignableFrom(field.getType()))
            return;

        if (!(otherProperty instanceof DatasourceEntityComponentProperty))
            return;

        if (!(target instanceof AbstractData))
            return;

        AbstractData data = (AbstractData) target;
        // Continues only for entries in the NEW state or with no state.
        if (data.getInheritanceState() != InheritanceState.NEW && data.getInheritanceState() != null)
            return;

        String entityFqn = data.getEntity();
        if (entityFqn == null)
            return;

        // defaultString turns null into "", so the blank check below also covers a missing id; an
        // entry with no id yet gets none generated.
        String loaderId = StringUtils.defaultString(data.getLoaderId());

        if (data.getEntity() == null || StringUtils.isBlank(loaderId))
            return;

        // extractClassName keeps the part after the last dot, e.g. "com.example.Order" becomes
        // "Order".
        String entityClassName = ClassUtil.extractClassName(entityFqn);

        FormHelper.setPropertyValue(field, generateDlId(screen.getProject(), data, entityClassName));
    }

    /**
     * Collection datasources use StudioUtils.pluralForm of the name; the result is then
     * uncapitalized and suffixed with "Dl". Example: "Order" on a single-instance entry gives
     * "orderDl", and if pluralForm yields "Orders", a collection gives "ordersDl".
     */
    public static String generateDlId(Project project, AbstractDataDatasource dds, String entityName) {
        if (dds.isCollection())
            entityName = StudioUtils.pluralForm(entityName, project);

        return WordUtils.uncapitalize(entityName) + "Dl";
    }

    /**
     * Hidden for nested data entries, so only top-level ones expose a loader id.
     */
    @Override
    public boolean isValid(Component target) {
        return super.isValid(target) && target instanceof AbstractData && !((AbstractData) target).isNested();
    }

    @Override
    public int getPositionIndex() {
        return 50;
    }

}
