/*
 * One model serves both vertical and horizontal group boxes, chosen by the orientation attribute.
 * After the shared parsing, fromXml sets componentClass to HorizontalGroupBox when orientation is
 * horizontal, and otherwise to GroupBox with width defaulting to SIZE_100. _toXml writes the
 * attribute back in the horizontal case, and castTo drops the unknown property that holds exactly
 * orientation=horizontal.
 */
package com.telsaria.studio.ui.sd.layout.model;

import com.google.common.base.Strings;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.sd.layout.ComponentModelFactory;
import com.telsaria.studio.ui.sd.layout.gui.impl.GroupBox;
import com.telsaria.studio.ui.sd.layout.gui.impl.HorizontalGroupBox;
import com.telsaria.studio.ui.sd.layout.model.baseprop.ComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.baseprop.PropertyValue;
import com.telsaria.studio.ui.sd.layout.model.prop.UnknownComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.value.SizeValue;

import java.util.Map;
import java.util.Set;

import org.w3c.dom.Element;

@ForComponent(classes = {GroupBox.class, HorizontalGroupBox.class}, name = "groupBox")
public class GroupBoxModel extends ComponentModel {
	public final static String HORIZONTAL = "horizontal";
	public final static String ORIENTATION = "orientation";
		
	// Must be set by fromXml or setComponentClass before getClassName or castTo runs, because both
	// dereference it.
	private Class<?> componentClass;
	
	@Override
	public Class<?> getComponentClass() {
		return componentClass;
	}
	
	@Override
	public void setComponentClass(Class<?> componentClass) {
		this.componentClass = componentClass;
	}

	@Override
	public String getClassName() {
		return componentClass.getName();
	}
	
	@Override
	protected Element _toXml(Element element, App app) {
		Element res = super._toXml(element, app);
		// Compared by identity, so setComponentClass with any other class writes a plain group
		// box.
		if (componentClass == HorizontalGroupBox.class)
			res.setAttribute(ORIENTATION, HORIZONTAL);
		return res;
	}
	
	@Override
	public void fromXml(Element element, ComponentModelFactory modelFactory, Set<String> componentIds) {		
		super.fromXml(element, modelFactory, componentIds);
		String horizontal = element.getAttribute(ORIENTATION);
		if (HORIZONTAL.equals(horizontal))
			componentClass = HorizontalGroupBox.class;
		else{
			componentClass = GroupBox.class;
			//Default width for GroupBox must be 100%
			String width = Strings.emptyToNull(element.getAttribute("width"));
			if (width == null)
				GuiComponentProperties.WIDTH.setInModel(this, SizeValue.SIZE_100);
		}			

	}	
	
	// For a horizontal box only, this removes from the copy an UnknownComponentProperty whose
	// value is exactly orientation=horizontal; an unknown property that holds other attributes
	// alongside it is kept.
	@Override
	public ComponentModel castTo(Class<? extends ComponentModel> modelClass) {
		ComponentModel model = super.castTo(modelClass);
		if (componentClass.equals(HorizontalGroupBox.class)){
			ComponentProperty orientationProperty = null; 
						
			for (Map.Entry<ComponentProperty, PropertyValue> entry : model.properties.entrySet()){
				if (entry.getKey() instanceof UnknownComponentProperty 
				&& entry.getValue().getValue().equals(String.format("%s=%s", ORIENTATION, HORIZONTAL))){
					orientationProperty = entry.getKey();
					break;
				}
			}
			if (orientationProperty != null)
				model.properties.remove(orientationProperty);
		}
		
		return model;
	}
}
