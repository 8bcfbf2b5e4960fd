/*
 * Maps a component's validator between the live component, a property editor and the layout XML.
 * fromXml reads the "validator" child element into a ValidatorValue. _toXml removes every existing
 * "validator" child and then lets the value write itself into the element. getValue and setValue
 * reach the component through its reflected getter and a setter that takes a ValidatorValue. The
 * property is offered only to classes the base check accepts that do not implement
 * ValidatorUnsupported.
 */
package com.telsaria.studio.ui.sd.layout.model.prop;

import com.telsaria.studio.common.model.Screen;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.NavigationListener;
import com.telsaria.studio.ui.sd.layout.ObjectPropertyHandler;
import com.telsaria.studio.ui.sd.layout.gui.ValidatorUnsupported;
import com.telsaria.studio.ui.sd.layout.model.baseprop.ObjectComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.edit.ValidatorPropertyEditor;
import com.telsaria.studio.ui.sd.layout.model.prop.value.ValidatorValue;
import com.vaadin.ui.Component;

import java.util.Arrays;
import java.util.List;

import lombok.SneakyThrows;
import net.sf.practicalxml.DomUtil;

import org.w3c.dom.Element;

public class ValidatorComponentProperty extends ObjectComponentProperty {
	public static final String TAG = "validator";
	public ValidatorComponentProperty(Class<?> componentClass) {
		// The default value is null, so there is no fallback validator.
		super(TAG, null, componentClass);
	}

	@Override
	public ObjectPropertyHandler createHandler(Component component, App app, Screen screen, NavigationListener navigationListener) {
		return new ValidatorPropertyEditor(app);
	}

	@Override
	public ValidatorValue fromXml(Element xml) {
		if (xml != null) {
			// Both a null xml and a missing "validator" child give null rather than an empty
			// ValidatorValue.
			Element element = DomUtil.getChild(xml, TAG);
			if (element != null) {
				ValidatorValue value = new ValidatorValue();
				value.fromXml(element);
				return value;
			}
			else {
				return null;
			}
		}
		return null;
	}	
	
	@Override
	public ValidatorValue getValue(Component component) {
		return (ValidatorValue) invokeGetter(this, component);
	}

	@Override
	@SneakyThrows
	public void setValue(Component component, Object value) {
		// The setter is found by exact signature with a ValidatorValue parameter; a component
		// without it throws NoSuchMethodException, rethrown unchecked by @SneakyThrows.
		component.getClass().getMethod(getSetterName(), ValidatorValue.class).invoke(component, value);
	}
	
    @Override
    protected void _toXml(Element xml, Object value, App app) {
    	// Old validator children are removed first, so after the write only what v.toXml adds is
    	// left.
    	List<Element> elements = DomUtil.getChildren(xml, TAG);
    	for (Element element: elements) {
    		xml.removeChild(element);
    	}
    	ValidatorValue v = (ValidatorValue)value;
    	v.toXml(xml, app);
    }

    @Override
    public List<String> usedXmlTags() {
        return Arrays.asList(new String[]{TAG});
    }	
    
    @Override
    public boolean isValid(Class componentClass) {
    	return super.isValid(componentClass) && !(ValidatorUnsupported.class.isAssignableFrom(componentClass));
    }
}
