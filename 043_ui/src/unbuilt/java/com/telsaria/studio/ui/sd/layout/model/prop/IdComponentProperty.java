/*
 * Defines the special "id" property. isValid decides which component kinds may carry an id, _toXml
 * writes it as an escaped attribute, and getValue and setValue refuse to work. When a datasource's
 * entity property changes, otherPropertyChanged may rename the datasource. It derives the new id
 * from the entity's simple class name, pluralised for collections and suffixed "Dc" or "Ds", and
 * sets it through the holder.
 */
package com.telsaria.studio.ui.sd.layout.model.prop;

import com.telsaria.studio.backend.model.InheritanceState;
import com.telsaria.studio.backend.model.Screen;
import com.telsaria.studio.backend.util.CubaXmlUtil;
import com.telsaria.studio.backend.util.StudioUtils;
import com.telsaria.studio.ui.sd.layout.gui.IdNotSupported;
import com.telsaria.studio.ui.sd.layout.gui.impl.Layout;
import com.telsaria.studio.ui.sd.layout.gui.impl.RootWindow;
import com.telsaria.studio.ui.sd.layout.gui.impl.nogui.Actions;
import com.telsaria.studio.ui.sd.layout.gui.impl.nogui.DialogMode;
import com.telsaria.studio.ui.sd.layout.gui.impl.nogui.Facets;
import com.telsaria.studio.ui.sd.layout.gui.impl.nogui.Timers;
import com.telsaria.studio.ui.sd.layout.gui.impl.nogui.data.AbstractData;
import com.telsaria.studio.ui.sd.layout.gui.impl.nogui.data.AbstractDataDatasource;
import com.telsaria.studio.ui.sd.layout.gui.impl.nogui.data.Data;
import com.telsaria.studio.ui.sd.layout.gui.impl.nogui.ds.DsContext;
import com.telsaria.studio.ui.sd.layout.model.baseprop.ComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.nogui.DatasourceEntityComponentProperty;
import com.intellij.openapi.project.Project;
import com.intellij.psi.util.ClassUtil;
import com.intellij.psi.xml.XmlTag;
import com.vaadin.ui.Component;

import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.text.StringEscapeUtils;
import org.apache.commons.text.WordUtils;

public class IdComponentProperty extends ComponentProperty {
    public IdComponentProperty() {
        super("id", Type.SPECIAL);
    }

    @Override
    public boolean isValid(Class componentClass) {
        // isAssignableFrom also excludes every subclass or implementor of these types, not just
        // the exact classes.
        return super.isValid(componentClass)
                && !Layout.class.isAssignableFrom(componentClass)
                && !RootWindow.class.isAssignableFrom(componentClass)
                && !DialogMode.class.isAssignableFrom(componentClass)
                && !DsContext.class.isAssignableFrom(componentClass)
                && !Data.class.isAssignableFrom(componentClass)
                && !Timers.class.isAssignableFrom(componentClass)
                && !Actions.class.isAssignableFrom(componentClass)
                && !Facets.class.isAssignableFrom(componentClass)
                && !IdNotSupported.class.isAssignableFrom(componentClass);
    }

    @Override
    public boolean isValid(Component component) {
        // Repeats the IdNotSupported test on the instance's runtime class, so a component whose
        // actual class implements that marker is rejected even when the declared class passed.
        return super.isValid(component)
                && !IdNotSupported.class.isAssignableFrom(component.getClass());
    }

    @Override
    public String getGetterName() {
        return null;
    }

    @Override
    public String getValue(Component component) {
        // Both accessors throw, so any generic path that reads or writes property values through
        // them fails with IllegalArgumentException for the id.
        throw new IllegalArgumentException("Getting the name through ComponentProperty.getValue() is not supported");
    }

    @Override
    public void setValue(Component component, Object value) {
        throw new IllegalArgumentException("Setting the name through ComponentProperty.setValue() is not supported");
    }

    @Override
    public void otherPropertyChanged(ComponentProperty otherProperty, Object otherNewValue, Object otherValue,
                                     ComponentProperty.ValueHolder holder, Component component, Screen screen) {
        // Reacts only to a change of the datasource entity property on a datasource component;
        // every other change leaves the id alone.
        if (!(otherProperty instanceof DatasourceEntityComponentProperty)) {
            return;
        }
        if (!(component instanceof AbstractDataDatasource)) {
            return;
        }
        AbstractDataDatasource datasource = (AbstractDataDatasource) component;
        // Only datasources in the NEW state or with no inheritance state are renamed; any other
        // state keeps its id.
        if (datasource.getInheritanceState() != InheritanceState.NEW && datasource.getInheritanceState() != null) {
            return;
        }
        String newEntityFqn = (String) otherNewValue;
        // A cleared entity (null) leaves the id unchanged.
        if (newEntityFqn == null) {
            return;
        }
        // defaultString turns a null id into "", so the comparisons below never see null.
        String currentId = StringUtils.defaultString(datasource.getComponentId());
        // Rebuilds the id the previous entity would have produced. For example,
        // "demo.entity.Customer" on a non-collection, non-AbstractData datasource gives
        // "customerDs". If the current id still equals that, the user hasn't renamed it.
        String generatedId = otherValue != null ?
                generateDsIdByFqn((String) otherValue, screen.getProject(), datasource) : "";
        // only replace ids that are empty, auto-generated from the previous entity, or placeholders
        if (datasource.getEntity() != null && (StringUtils.isBlank(currentId)
                || Objects.equals(currentId, generatedId) || currentId.contains("newDs"))) {
            // Also requires getEntity() to be non-null before a new id is set.
            holder.setValue(generateDsIdByFqn(newEntityFqn, screen.getProject(), datasource));
        }
    }

    private String generateDsIdByFqn(String fqn, Project project, AbstractDataDatasource component) {
        // Takes the part after the last dot, for example "demo.entity.Order" becomes "Order".
        String className = ClassUtil.extractClassName(fqn);
        return generateDsId(project, component, className);
    }

    public static String generateDsId(Project project, AbstractDataDatasource datasource, String entityName) {
        // Collections use StudioUtils.pluralForm of the name before the suffix is added.
        if (datasource.isCollection()) {
            entityName = StudioUtils.pluralForm(entityName, project);
        }
        // Lower-cases the first letter and adds "Dc" for AbstractData containers or "Ds" for the
        // others, for example "Order" becomes "orderDc" or "orderDs".
        return WordUtils.uncapitalize(entityName) + (datasource instanceof AbstractData ? "Dc" : "Ds");
    }

    /**
     * Null and "" both pass null to setAttribute; any other value is HTML4-escaped first, so "a<b"
     * is written as "a&lt;b".
     */
    @Override
    protected void _toXml(XmlTag component, Object value) {
        String val = value == null || value instanceof String && ((String) value).length() == 0 ? null :
                StringEscapeUtils.escapeHtml4(value.toString());
        CubaXmlUtil.setAttribute(component, getProperty(), val, true);
    }

    @Override
    public int getPositionIndex() {
        return 10;
    }

    @Override
    public boolean isId() {
        return true;
    }
}
