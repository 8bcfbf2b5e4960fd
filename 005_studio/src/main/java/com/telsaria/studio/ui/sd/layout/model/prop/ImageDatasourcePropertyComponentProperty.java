/*
 * Offers, for an Image's "property" setting, only those entity attributes whose type is a byte
 * array or the sys$FileDescriptor entity. Options are keyed and labeled by attribute name, and the
 * TreeMap sorts them. When a ResourceViewResourceComponentProperty changes, the field is marked
 * dirty after the inherited handling so that Vaadin repaints it.
 */
package com.telsaria.studio.ui.sd.layout.model.prop;

import com.telsaria.studio.backend.model.Datatype;
import com.telsaria.studio.common.model.Datatypes;
import com.telsaria.studio.common.model.Entity;
import com.telsaria.studio.common.model.EntityAttribute;
import com.telsaria.studio.common.model.Screen;
import com.telsaria.studio.common.model.base.BaseEntity;
import com.telsaria.studio.ui.sd.layout.gui.impl.Image;
import com.telsaria.studio.ui.sd.layout.model.baseprop.ComponentProperty;
import com.vaadin.ui.Component;
import com.vaadin.ui.Field;

import java.util.Map;
import java.util.TreeMap;

public class ImageDatasourcePropertyComponentProperty extends DatasourcePropertyComponentProperty {

	public ImageDatasourcePropertyComponentProperty() {
		super("property", null, Image.class);
	}

	@Override
	protected Map<Object, String> getSuitableAttributes(Entity entity, Component component) {
		Map<Object, String> result = new TreeMap<>();
		for (EntityAttribute attribute : entity.getAllAttributes()) {
			Datatype datatype = attribute.getType();
			// Byte arrays and entities named sys$FileDescriptor qualify; every other type is
			// skipped.
			if (((Datatypes.BasicDatatype.ByteArray == datatype)
					|| ((datatype instanceof BaseEntity) && "sys$FileDescriptor".equals(((BaseEntity) datatype).getName())))) {
				result.put(attribute.getName(), attribute.getName());
			}
		}
		return result;
	}

	@Override
	public void otherPropertyChanged(ComponentProperty otherProperty, Object value, Field field, Component component, Screen screen) {
		super.otherPropertyChanged(otherProperty, value, field, component, screen);
		if (otherProperty instanceof ResourceViewResourceComponentProperty) {
			// The inherited handling runs first, and only a resource property change adds the
			// repaint.
			field.markAsDirty();
		}
	}

}
