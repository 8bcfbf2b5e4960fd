/*
 * Supplies the "id" property for designer components, but refuses direct reads and writes through
 * getValue and setValue. Its real job is keeping a datasource id in step with the datasource's
 * entity. When the entity property changes, otherPropertyChanged builds a new id from the entity's
 * short class name and writes it through the value holder. It does this only for new or state-less
 * datasources, and only if the current id is blank, was generated from the old entity, or contains
 * "newDs". When saved, empty ids are written as null and all other ids are HTML-escaped.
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
import com.telsaria.studio.ui.sd.layout.model.nogui.DatasourceEntityComponentProperty;
import com.telsaria.studio.ui.util.CubaXmlUtil;
import com.intellij.openapi.project.Project;
import com.intellij.psi.util.ClassUtil;
import com.intellij.psi.xml.XmlTag;
import com.vaadin.ui.Component;

import java.util.Objects;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.WordUtils;

public class IdComponentProperty extends ComponentProperty {

	public IdComponentProperty() {
		super("id", Type.SPECIAL);
	}

	/**
	 * The id is offered for every class the base accepts, except layouts, root windows, dialog
	 * modes, datasource contexts, data containers, timers and actions, including their subclasses.
	 */
	@Override
	public boolean isValid(Class componentClass) {
		return super.isValid(componentClass) && !(
				Layout.class.isAssignableFrom(componentClass) ||
				RootWindow.class.isAssignableFrom(componentClass) ||
				DialogMode.class.isAssignableFrom(componentClass) ||
				DsContext.class.isAssignableFrom(componentClass) ||
				Data.class.isAssignableFrom(componentClass) ||

				Timers.class.isAssignableFrom(componentClass) ||
				Actions.class.isAssignableFrom(componentClass)
		);
	}

	/**
	 * Returns null instead of a method name; getValue and setValue below also refuse direct
	 * access.
	 */
	@Override
	public String getGetterName() {
		return null;
	}

	@Override
	public String getValue(Component component) {
		throw new IllegalArgumentException("Getting the name through ComponentProperty.getValue() is not supported");
	}

	@Override
	public void setValue(Component component, Object value) {
		throw new IllegalArgumentException("Setting the name through ComponentProperty.setValue() is not supported");
	}

	/**
	 * Reacts only when a DatasourceEntityComponentProperty changes on an AbstractDataDatasource
	 * whose inheritance state is NEW or null, and only when the new value, an entity FQN, is not
	 * null.
	 */
	@Override
	public void otherPropertyChanged(ComponentProperty property, Object newValue, Object oldValue,
									 ComponentProperty.ValueHolder valueHolder,
									 Component component, Screen screen) {
		if (!(property instanceof DatasourceEntityComponentProperty)) {
			return;
		}

		if (!(component instanceof AbstractDataDatasource)) {
			return;
		}

		AbstractDataDatasource datasource = (AbstractDataDatasource) component;
		if (!(datasource.getInheritanceState() == InheritanceState.NEW
				|| datasource.getInheritanceState() == null)) {
			return;
		}

		String fqn = (String) newValue;
		if (fqn == null) {
			return;
		}

		// regenerate the id only if it is blank or still the one generated for the previous entity
		String currentId = StringUtils.defaultString(datasource.getComponentId());
		// The id that the old entity would have produced, so an id the user never edited can be
		// told apart from a custom one; with no old entity this is "", which only matches a blank
		// id.
		String oldGeneratedId = oldValue != null ? generateDsIdByFqn((String) oldValue, screen.getProject(), datasource) : "";
		if (datasource.getEntity() != null
				&& (StringUtils.isBlank(currentId) || Objects.equals(currentId, oldGeneratedId)
						|| currentId.contains("newDs"))) {
			valueHolder.setValue(generateDsIdByFqn(fqn, screen.getProject(), datasource));
		}
	}

	private String generateDsIdByFqn(String fqn, Project project, AbstractDataDatasource datasource) {
		String className = ClassUtil.extractClassName(fqn);
		return generateDsId(project, datasource, className);
	}

	@SuppressWarnings("WeakerAccess")
	public static String generateDsId(Project project, AbstractDataDatasource datasource, String className) {
		if (datasource.isCollection()) {
			className = StudioUtils.pluralForm(className, project);
		}

		StringBuilder result = new StringBuilder(WordUtils.uncapitalize(className));
		result.append(datasource instanceof AbstractData ? "Dc" : "Ds");
		return result.toString();
	}

	@Override
	protected void _toXml(XmlTag tag, Object value) {
		// An empty string is passed as null, not as an empty attribute. Other values are
		// HTML-escaped, so "a<b" is written as "a&lt;b".
		String strValue = value instanceof String && ((String) value).length() == 0 ?
				null : StringEscapeUtils.escapeHtml(value.toString());
		CubaXmlUtil.setAttribute(tag, getProperty(), strValue, true);
	}

	@Override
	public int getPositionIndex() {
		return 10;
	}
}
