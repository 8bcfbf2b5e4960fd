/*
 * Connects the properties of a RelatedEntities component to an editor and to XML under the
 * "property" tag. The editor is built from the App plus the LocMessageEditor and Project instances
 * looked up through it, then given the screen and the component. fromXml hands the whole element
 * to a new RelatedEntitiesProperties instead of first finding a child. _toXml removes every
 * "property" child before the value writes itself back.
 */
package com.telsaria.studio.ui.sd.layout.model.prop;

import com.telsaria.studio.common.model.Screen;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.common.LocMessageEditor;
import com.telsaria.studio.ui.NavigationListener;
import com.telsaria.studio.ui.sd.layout.ObjectPropertyHandler;
import com.telsaria.studio.ui.sd.layout.gui.impl.RelatedEntities;
import com.telsaria.studio.ui.sd.layout.model.baseprop.ObjectComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.edit.RelatedEntitiesPropertiesEditor;
import com.telsaria.studio.ui.sd.layout.model.prop.value.RelatedEntitiesProperties;
import com.vaadin.ui.Component;

import java.util.Arrays;
import java.util.List;

import net.sf.practicalxml.DomUtil;

import org.w3c.dom.Element;

public class RelatedEntitiesPropertiesComponentProperty extends ObjectComponentProperty {

	/**
	 * TAG is the property name given to the superclass, the child tag removed before writing and
	 * the tag reported as used, so changing it changes all three at once.
	 */
	private static final String TAG = "property";

	public RelatedEntitiesPropertiesComponentProperty() {
		super(TAG, null, RelatedEntities.class);
	}

	@Override
	public ObjectPropertyHandler createHandler(Component screenComponent, App app, Screen screen,
			NavigationListener navigationListener) {

		// Both collaborators come from app.getInstance, so the editor shares whatever instances
		// the App holds for those types.
		RelatedEntitiesPropertiesEditor handler = new RelatedEntitiesPropertiesEditor(app,
				app.getInstance(LocMessageEditor.class), app.getInstance(Project.class));
		handler.setScreen(screen);
		// Unlike the other object editors in this package, this handler also receives the screen
		// component itself.
		handler.setComponent(screenComponent);

		return handler;
	}

	@Override
	public Object getValue(Component screenComponent) {
		RelatedEntities relatedEntities = (RelatedEntities) screenComponent;

		return relatedEntities.getProperties();
	}

	@Override
	public void setValue(Component screenComponent, Object value) {
		RelatedEntities relatedEntities = (RelatedEntities) screenComponent;

		relatedEntities.setProperties((RelatedEntitiesProperties) value);
	}

	@Override
	public RelatedEntitiesProperties fromXml(Element e) {
		// Only a null element gives null; any other element, even one with no "property" children,
		// yields a non-null value read from it.
		if (e == null)
			return null;

		RelatedEntitiesProperties val = new RelatedEntitiesProperties();
		val.fromXml(e);
		return val;
	}

	@Override
	protected void _toXml(Element element, Object value, App app) {
		// Clearing old "property" children first lets the value's toXml write the current entries
		// without earlier ones staying alongside them.
		List<Element> relatedEntitiesPropetiesElements = DomUtil.getChildren(element, TAG);
		for (Element formulaDetailsElement : relatedEntitiesPropetiesElements) {
			element.removeChild(formulaDetailsElement);
		}

		RelatedEntitiesProperties componentValue = (RelatedEntitiesProperties) value;
		componentValue.toXml(element, app);
	}

	@Override
	public List<String> usedXmlTags() {
		return Arrays.asList(TAG);
	}
}
