/*
 * Edits the case conversion of any component that implements CaseConversionSupported, as a strict
 * choice among every CaseConversion constant. Reads and writes go through that interface rather
 * than a concrete class, so every supporting text component shares this property. Writes convert
 * the value through its string form and parse it. Reading XML passes the attribute straight to
 * CaseConversion.parse, with no fallback attribute.
 */
package com.telsaria.studio.ui.sd.layout.model.prop;

import com.telsaria.studio.common.model.Screen;
import com.telsaria.studio.ui.sd.layout.gui.impl.CaseConversionSupported;
import com.telsaria.studio.ui.sd.layout.model.baseprop.ComponentProperty;
import com.vaadin.ui.Component;

import java.lang.reflect.InvocationTargetException;
import java.util.LinkedHashMap;
import java.util.Map;

import org.w3c.dom.Element;

public class TextCaseConversionComponentProperty extends ComponentProperty {

    /**
     * Built once in the constructor in enum declaration order, with each constant's toString as
     * its label; getOptions returns this same instance for every component and screen.
     */
    private Map<Object, String> options = new LinkedHashMap<>();

    public TextCaseConversionComponentProperty() {
        super("caseConversion", Type.OBJECT, CaseConversionSupported.CaseConversion.NONE, CaseConversionSupported.class);
        for (CaseConversionSupported.CaseConversion caseConversion : CaseConversionSupported.CaseConversion.values()) {
            options.put(caseConversion, caseConversion.toString());
        }
    }

    @Override
    public Object getValue(Component component) {
        if (component instanceof CaseConversionSupported) {
            CaseConversionSupported textComponent = (CaseConversionSupported) component;
            return textComponent.getCaseConversion();
        }
        // Components without case conversion support read as null.
        return null;
    }

    @Override
    public void setValue(Component component, Object value) throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        // A null value is ignored, so the current conversion is kept rather than reset.
        if ((component instanceof CaseConversionSupported) && (value != null)) {
            CaseConversionSupported textComponent = (CaseConversionSupported) component;
            // Going through toString lets both text from the editor and an enum constant reach the
            // same parse call.
            CaseConversionSupported.CaseConversion caseConversion = CaseConversionSupported.CaseConversion.parse(value.toString());
            textComponent.setCaseConversion(caseConversion);
        }
    }

    @Override
    public CaseConversionSupported.CaseConversion fromXml(Element element) {
        // An absent attribute comes back from getAttribute as "", so parse decides what a missing
        // value means.
        return CaseConversionSupported.CaseConversion.parse(element.getAttribute(getProperty()));
    }

    @Override
    public ComponentProperty.OptionsType getOptionsType() {
        return ComponentProperty.OptionsType.STRICT;
    }

    @Override
    public Map<Object, String> getOptions(Component component, Screen screen) {
        return options;
    }
}
