/*
 * Reads, writes and serializes a component's width as a SizeValue. getValue and setValue keep the
 * user's presentation text beside the numeric width in the component's user data under
 * "widthPresentationValue", so that text survives a round trip. A component inside a Panel reports
 * an undefined width and is not offered the property. On export, container-like models pass 100%
 * and the source code editor passes 300px to specialCaseToXml; every other model uses the
 * inherited serialization.
 */
package com.telsaria.studio.ui.sd.layout.model.prop;

import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.common.vaadin.FormHelper;
import com.telsaria.studio.ui.sd.layout.gui.WidthNotSupported;
import com.telsaria.studio.ui.sd.layout.gui.impl.GroupBox;
import com.telsaria.studio.ui.sd.layout.gui.impl.VerticalScrollBox;
import com.telsaria.studio.ui.sd.layout.model.AccordionModel;
import com.telsaria.studio.ui.sd.layout.model.ComponentModel;
import com.telsaria.studio.ui.sd.layout.model.FilterModel;
import com.telsaria.studio.ui.sd.layout.model.GroupBoxModel;
import com.telsaria.studio.ui.sd.layout.model.HtmlBoxModel;
import com.telsaria.studio.ui.sd.layout.model.IFrameModel;
import com.telsaria.studio.ui.sd.layout.model.RuntimePropertiesFrameModel;
import com.telsaria.studio.ui.sd.layout.model.ScrollBoxLayoutModel;
import com.telsaria.studio.ui.sd.layout.model.SourceCodeEditorModel;
import com.telsaria.studio.ui.sd.layout.model.TabSheetModel;
import com.telsaria.studio.ui.sd.layout.model.VBoxModel;
import com.telsaria.studio.ui.sd.layout.model.baseprop.PropertyValue;
import com.telsaria.studio.ui.sd.layout.model.prop.value.SizeValue;
import com.vaadin.server.Sizeable.Unit;
import com.vaadin.ui.AbstractComponent;
import com.vaadin.ui.Component;
import com.vaadin.ui.Panel;

import org.apache.commons.lang.StringUtils;
import org.w3c.dom.Element;

public class WidthComponentProperty extends AbstractSizeComponentProperty {
	public static final String PROPERTY_NAME = "width";
	
	private static final long serialVersionUID = 6489734321266107514L;	 
	
	public WidthComponentProperty() {
		super(PROPERTY_NAME);
	}
	
	@Override
	public Object getValue(Component component) {
		// A child of a Panel always reads as undefined, whatever width it actually has.
		Object parent = component.getParent();
		if (parent instanceof Panel) {
			return SizeValue.SIZE_UNDEFINED;
		}
		Float size = component.getWidth();
		SizeValue value = new SizeValue(size, component.getWidthUnits());
    	// Only a String stored under this key is attached; other user data is ignored.
    	Object presentationValue = FormHelper.getUserData((AbstractComponent)component, "widthPresentationValue");
    	if (presentationValue instanceof String) {
    		value.setPresentationValue((String)presentationValue);
    	}
    	return value;
	}
	
    @Override	
	public void setValue(Component component, Object value) {
		if (value instanceof SizeValue) {
			SizeValue val = (SizeValue)value;
			// A blank presentation string clears the stored one, so a stale text cannot outlive a
			// new numeric width.
			if (StringUtils.isNotBlank(val.getPresentationValue())) {
				FormHelper.putUserData((AbstractComponent)component, "widthPresentationValue", val.getPresentationValue());
			} else {
				FormHelper.removeUserData((AbstractComponent)component, "widthPresentationValue");
			}
			component.setWidth(val.getSize(), val.getSizeUnits());
		} else if (value instanceof String || value == null) {
			component.setWidth((String)value);
			FormHelper.removeUserData((AbstractComponent)component, WIDTH_PRESENTATION_VALUE);
		}
		
		// Only a positive percentage width triggers checkExpandParent; for example 50% does, while
		// 200px or an undefined width (reported as -1) does not.
		if (component.getWidth() > 0 && component.getWidthUnits() == Unit.PERCENTAGE) {
			checkExpandParent(component.getParent(), component, false);
		}
	}
    
    @Override
    public boolean isValid(Component component) {
    	boolean isValid = super.isValid(component);
    	if (isValid) {
    		// This keeps the property hidden for exactly the components whose getValue returns
    		// SIZE_UNDEFINED.
    		isValid = !(component.getParent() instanceof Panel);
    	}
    	return isValid;
    }
    
    @Override
    public boolean isValid(Class componentClass) {
    	return super.isValid(componentClass) &&
    			!(WidthNotSupported.class.isAssignableFrom(componentClass));
    }   
    
    @Override
    public void toXml(Element xml, PropertyValue val, ComponentModel model, App app) {
        // GroupBoxModel and ScrollBoxLayoutModel qualify only when their component class is
        // exactly GroupBox or VerticalScrollBox, not a subclass or sibling.
        if ((model instanceof VBoxModel ||
		        (model instanceof GroupBoxModel && model.getComponentClass() == GroupBox.class) ||
                model instanceof TabSheetModel ||
                (model instanceof ScrollBoxLayoutModel && model.getComponentClass() == VerticalScrollBox.class) ||
		        model instanceof IFrameModel ||
		        model instanceof RuntimePropertiesFrameModel ||
                model instanceof FilterModel ||
                model instanceof HtmlBoxModel ||
                model instanceof AccordionModel)) {
            specialCaseToXml(xml, val, SizeValue.SIZE_100, app);
        } else if (model instanceof SourceCodeEditorModel) {
            specialCaseToXml(xml, val, new SizeValue("300px"), app);
        } else {
            super.toXml(xml, val, model, app);
        }
    }
}
