/*
 * Offers a picker field's or table's metaClass as a free-text string with suggestions.
 */
package com.telsaria.studio.ui.sd.layout.model.prop;

import com.telsaria.studio.backend.model.Screen;
import com.telsaria.studio.backend.util.EntityUtil;
import com.telsaria.studio.ui.sd.layout.gui.impl.AbstractTable;
import com.telsaria.studio.ui.sd.layout.gui.impl.PickerField;
import com.telsaria.studio.ui.sd.layout.model.baseprop.StringComponentProperty;
import com.vaadin.ui.Component;

import java.util.Collection;
import java.util.LinkedHashSet;

public class MetaClassComponentProperty extends StringComponentProperty {
	public MetaClassComponentProperty() {
		super("metaClass", null, PickerField.class, AbstractTable.class);
	}

	@Override
	public OptionsType getOptionsType() {
		return OptionsType.NON_STRICT;
	}

	/**
	 * The suggestions are the project's non-embeddable entities, copied into a new
	 * insertion-ordered set on each call, so duplicates are dropped and the order is kept.
	 */
	@Override
	public Collection<Object> getOptions(Component component, Screen screen) {
		return new LinkedHashSet<>(EntityUtil.findNotEmbeddableEntities(screen.getProject()));
	}
}
