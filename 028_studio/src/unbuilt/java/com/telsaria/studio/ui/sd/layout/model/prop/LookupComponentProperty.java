/*
 * Gives a root window's lookupComponent as a free-text string, with suggestions taken from the ids
 * of selectable components in the window.
 */
package com.telsaria.studio.ui.sd.layout.model.prop;

import com.telsaria.studio.backend.model.Screen;
import com.telsaria.studio.ui.sd.layout.ModelHelper;
import com.telsaria.studio.ui.sd.layout.gui.Identifiable;
import com.telsaria.studio.ui.sd.layout.gui.impl.AbstractTable;
import com.telsaria.studio.ui.sd.layout.gui.impl.Layout;
import com.telsaria.studio.ui.sd.layout.gui.impl.LookupField;
import com.telsaria.studio.ui.sd.layout.gui.impl.OptionsGroup;
import com.telsaria.studio.ui.sd.layout.gui.impl.PickerField;
import com.telsaria.studio.ui.sd.layout.gui.impl.RootWindow;
import com.telsaria.studio.ui.sd.layout.gui.impl.Tree;
import com.telsaria.studio.ui.sd.layout.model.baseprop.StringComponentProperty;
import com.telsaria.studio.ui.util.UiWrapper;
import com.vaadin.ui.Component;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

public class LookupComponentProperty extends StringComponentProperty {
	public LookupComponentProperty() {
		super("lookupComponent", null, RootWindow.class);
	}

	@Override
	public OptionsType getOptionsType() {
		return OptionsType.NON_STRICT;
	}

	/**
	 * Only a RootWindow gets suggestions; any other component gets an empty list.
	 */
	@Override
	public Collection<Object> getOptions(Component component, Screen screen) {
		if (!(component instanceof RootWindow)) {
			return Collections.emptyList();
		}

		Set<Object> options = new LinkedHashSet<>();
		// An empty entry comes first so the lookup component can be cleared.
		options.add("");

		// Walks the whole subtree of the root window's layout inside UiWrapper.runComponent and
		// collects the ids of tables, trees, option groups, lookup fields and picker fields. Blank
		// ids are skipped, the insertion-ordered set keeps the walk order and drops repeats, and
		// nested matches count too, not just direct children.
		Layout layout = ModelHelper.findRootWindowNN(component).getLayout();
		UiWrapper.runComponent(component, () -> ModelHelper.acceptChildrenRecursively(layout, wrapped -> {
			if (wrapped instanceof Identifiable) {
				String componentId = ((Identifiable) wrapped).getComponentId();
				if (StringUtils.isNotBlank(componentId)) {
					if (wrapped instanceof AbstractTable || wrapped instanceof Tree ||
							wrapped instanceof OptionsGroup || wrapped instanceof LookupField ||
							wrapped instanceof PickerField) {
						options.add(((Identifiable) wrapped).getComponentId());
					}
				}
			}
		}));

		return options;
	}
}
