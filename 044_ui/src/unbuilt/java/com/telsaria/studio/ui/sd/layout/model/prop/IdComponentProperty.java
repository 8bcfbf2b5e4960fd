/*
 * Handles the special "id" property of designer components. It is valid for whatever the base
 * class accepts, except layouts, root windows, dialog mode, datasource context, data, timer and
 * action nodes. The value can't be read or written through getValue or setValue, as both throw.
 * When a data source's entity property changes, otherPropertyChanged may put a generated id into
 * the editor field. _toXml writes the id as an HTML-escaped attribute.
 */
package com.telsaria.studio.ui.sd.layout.model.prop;

import com.telsaria.studio.backend.model.InheritanceState;
import com.telsaria.studio.backend.model.Screen;
import com.telsaria.studio.backend.util.StudioUtils;
import com.telsaria.studio.ui.sd.layout.gui.impl.Layout;
import com.telsaria.studio.ui.sd.layout.gui.impl.RootWindow;
import com.telsaria.studio.ui.sd.layout.gui.impl.nogui.Actions;
import com.telsaria.studio.ui.sd.layout.gui.impl.nogui.DialogMode;
import com.telsaria.studio.ui.sd.layout.gui.impl.nogui.Timers;
import com.telsaria.studio.ui.sd.layout.gui.impl.nogui.data.AbstractData;
import com.telsaria.studio.ui.sd.layout.gui.impl.nogui.data.AbstractDataDatasource;
import com.telsaria.studio.ui.sd.layout.gui.impl.nogui.data.Data;
import com.telsaria.studio.ui.sd.layout.gui.impl.nogui.ds.DsContext;
import com.telsaria.studio.ui.sd.layout.model.baseprop.ComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.baseprop.ComponentProperty.Type;
import com.telsaria.studio.ui.sd.layout.model.nogui.DatasourceEntityComponentProperty;
import com.telsaria.studio.ui.util.CubaXmlUtil;
import com.intellij.openapi.project.Project;
import com.intellij.psi.util.ClassUtil;
import com.intellij.psi.xml.XmlTag;
import com.vaadin.ui.Component;
import com.vaadin.ui.Field;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.WordUtils;

public class IdComponentProperty extends ComponentProperty<String> {
    public IdComponentProperty() {
        super("id", Type.SPECIAL);
    }

    @Override
    public boolean isValid(Class componentClass) {
        // isAssignableFrom is used, so subclasses of each excluded type are rejected as well.
        return super.isValid(componentClass) && !Layout.class.isAssignableFrom(componentClass)
                && !RootWindow.class.isAssignableFrom(componentClass)
                && !DialogMode.class.isAssignableFrom(componentClass)
                && !DsContext.class.isAssignableFrom(componentClass)
                && !Data.class.isAssignableFrom(componentClass)
                && !Timers.class.isAssignableFrom(componentClass)
                && !Actions.class.isAssignableFrom(componentClass);
    }

    @Override
    public String getGetterName() {
        return null;
    }

    @Override
    public String getValue(Component component) {
        throw new IllegalArgumentException("Getting the name through ComponentProperty.getValue() is not supported");
    }

    @Override
    public void setValue(Component component, Object v) {
        throw new IllegalArgumentException("Setting the name through ComponentProperty.setValue() is not supported");
    }

    @Override
    public void otherPropertyChanged(ComponentProperty<?> property, Object value, Field f, Component component, Screen screen) {
        // This reacts only when the edited field holds strings and the property that changed is
        // the datasource entity property.
        if (String.class.isAssignableFrom(f.getType()) && property instanceof DatasourceEntityComponentProperty) {
            if (!(component instanceof AbstractDataDatasource))
                return;

            AbstractDataDatasource dc = (AbstractDataDatasource)component;

            // Sources in any inheritance state other than NEW keep their id, while a null state is
            // treated like NEW.
            if (dc.getInheritanceState() != InheritanceState.NEW && dc.getInheritanceState() != null)
                return;

            String entity = dc.getEntity();

            if (entity == null)
                return;

            String currentId = StringUtils.defaultString(dc.getComponentId());

            // A new id is proposed only when the current one is blank or contains "newDs"; any
            // other id is left as it is.
            if (dc.getEntity() != null && (StringUtils.isBlank(currentId) || currentId.contains("newDs"))) {
                // extractClassName keeps the part after the last dot, so "com.example.Order"
                // becomes "Order".
                String className = ClassUtil.extractClassName(entity);

                f.setValue(generateDsId(screen.getProject(), dc, className));
            }
        }
    }

    /**
     * Collections first get the plural form of the class name. The name's first letter is then
     * lower-cased, and "Dc" is appended for AbstractData subclasses or "Ds" for the rest. For
     * example, a single-item data container of "Order" gives "orderDc", and a collection
     * datasource gives the uncapitalized plural followed by "Ds".
     */
    public static String generateDsId(Project project, AbstractDataDatasource ds, String className) {
        if (ds.isCollection())
            className = StudioUtils.pluralForm(className, project);

        return WordUtils.uncapitalize(className) + (ds instanceof AbstractData ? "Dc" : "Ds");
    }

    @Override
    protected void _toXml(XmlTag cTag, Object value) {
        String strValue = null;

        // An empty string stays null. Any other value is converted with toString and HTML-escaped
        // before it is written as the attribute.
        if (!(value instanceof String) || ((String)value).length() > 0)
            strValue = StringEscapeUtils.escapeHtml(value.toString());

        CubaXmlUtil.setAttribute(cTag, getProperty(), strValue, true);
    }

    @Override
    public int getPositionIndex() {
        return 10;
    }
}
