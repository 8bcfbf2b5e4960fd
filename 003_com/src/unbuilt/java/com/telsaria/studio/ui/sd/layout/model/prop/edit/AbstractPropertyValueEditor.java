/*
 * Shared base for tabular editors whose rows edit a ValueModel that may inherit from an ancestor
 * model. Subclasses call addPropertyListener on cells. On each change, the row is rebuilt into a
 * ValueModel through writeItem, resolved against its ancestor, and written back into the row's
 * "_ITEM_" property. writeProperty copies one cell into the model. Booleans are compared with the
 * ancestor value, or with the default when there is no ancestor.
 */
package com.telsaria.studio.ui.sd.layout.model.prop.edit;

import com.google.common.base.Strings;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.common.vaadin.FormHelper;
import com.telsaria.studio.ui.screendesigner.ComponentInheritanceUpdater;
import com.telsaria.studio.ui.sd.layout.ObjectPropertyHandler;
import com.telsaria.studio.ui.sd.layout.model.prop.value.ValueModel;
import com.vaadin.data.Item;
import com.vaadin.data.Property;
import com.vaadin.server.Sizeable.Unit;

import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang.ObjectUtils;

public abstract class AbstractPropertyValueEditor extends AttributeDataAwarePropertyEditor implements ObjectPropertyHandler {
	/**
	 * Subclasses set this once the rows are filled; until then, cell changes do not trigger
	 * inheritance resolution.
	 */
	protected boolean editorInitialized = false;
	protected ValueModel ancestorValue;

	public AbstractPropertyValueEditor(App app, String prefix) {
		super(app, prefix);
		setWidth(800, Unit.PIXELS);
	}
	
	protected void updateInheritanceState(final int itemId) {
		// This does nothing unless the subclass has both finished initializing and supplied an
		// ancestor value.
		if (editorInitialized && ancestorValue != null) {
			Item item = container.getItem(itemId);
			ValueModel value = writeItem(item);
			if (value.getAncestorModel() != null) {
					Set<String> newProperties = new HashSet<String>();
					ComponentInheritanceUpdater.resolveValueInheritance(value, 
							   										value.getAncestorModel(), 
							   										newProperties);
					// The flag is lowered while the resolved value is written back, so a
					// value-change event raised by that write returns early instead of recursing.
					editorInitialized = false;
					FormHelper.setPropertyValue(container.getItem(itemId).getItemProperty("_ITEM_"), value);
					table.markAsDirty();
					editorInitialized = true;
			}		
		}
	}
	
	protected void addPropertyListener(String property, final int itemId) {   			
		((Property.ValueChangeNotifier)this.container.getContainerProperty(itemId, property)).addValueChangeListener(new Property.ValueChangeListener() {
					
					@Override
					public void valueChange(Property.ValueChangeEvent event) {
						updateInheritanceState(itemId);
					}
				});		
	}
	
	protected void writeProperty(String property, Item item, ValueModel value, Object defaultValue) {
		Object propObj = item.getItemProperty(property).getValue();
		Object ancestorValue = null;
		if (value.getAncestorModel() != null) {
					ancestorValue = value.getAncestorModel().getPropertyValue(property);
		}
				
		if (propObj != null) {
			if (propObj instanceof Boolean) {
				Boolean defaultVal = (Boolean)defaultValue;
				Boolean val = (Boolean)propObj;
				
				// Boolean.valueOf treats any ancestor text other than "true" (in any letter case)
				// as false.
				Boolean ancestorVal = (ancestorValue == null)
				   								      ? null : Boolean.valueOf(ancestorValue.toString());				
				 // Example with no ancestor and a default of true: a true cell removes the
				 // property, and a false cell stores "false".
				 if (ancestorVal == null) {
					 	if (!ObjectUtils.equals(val, defaultVal)) {
				 			value.setPropertyValue(property, val.toString());
				 		} else {
				 			value.getProperties().remove(property);	
				 		}
				 } else {
					 	// With an ancestor, the property is always set: to the cell value when it
					 	// differs, otherwise to the ancestor's own string.
					 	if (!ObjectUtils.equals(ancestorVal, val)) {
					 		value.setPropertyValue(property, val.toString());
					 	} else {
					 		value.setPropertyValue(property, ancestorValue.toString());
					 	}
				 } 
			} else {
				// Non-boolean cells are stored as text, and an empty string becomes null.
				value.setPropertyValue(property, Strings.emptyToNull(ObjectUtils.toString(propObj)));	
			}
		} else {
			value.getProperties().remove(property);
		}
	}
	
	protected abstract ValueModel writeItem(Item item);
}
