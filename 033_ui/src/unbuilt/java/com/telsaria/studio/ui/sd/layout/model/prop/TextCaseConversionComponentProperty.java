/*
 * Exposes a component's case-conversion setting as a "caseConversion" property whose strict choice
 * list holds every CaseConversion constant. Reads and writes go through the
 * CaseConversionSupported interface, so other components read as null and ignore writes. Values
 * from XML or from the editor are turned back into a constant by CaseConversion.parse.
 */
package com.telsaria.studio.ui.sd.layout.model.prop;

import com.telsaria.studio.common.model.Screen;
import com.telsaria.studio.ui.sd.layout.gui.impl.CaseConversionSupported;
import com.telsaria.studio.ui.sd.layout.model.baseprop.ComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.baseprop.ComponentProperty.OptionsType;
import com.telsaria.studio.ui.sd.layout.model.baseprop.ComponentProperty.Type;
import com.vaadin.ui.Component;

import java.util.LinkedHashMap;
import java.util.Map;

import org.w3c.dom.Element;

public class TextCaseConversionComponentProperty extends ComponentProperty {

    /**
     * Filled once in the constructor, and the same map is returned by every getOptions call; being
     * a LinkedHashMap, it keeps the enum's declaration order.
     */
    private Map<Object, String> options = new LinkedHashMap<>();

    public TextCaseConversionComponentProperty() {
        super("caseConversion", Type.OBJECT, CaseConversionSupported.CaseConversion.NONE, CaseConversionSupported.class);
        for (CaseConversionSupported.CaseConversion value : CaseConversionSupported.CaseConversion.values()) {
            options.put(value, value.toString());
        }
    }

    @Override
    public Object getValue(Component component) {
        if (component instanceof CaseConversionSupported) {
            return ((CaseConversionSupported) component).getCaseConversion();
        }
        return null;
    }

    @Override
    public void setValue(Component component, Object value) {
        // A null value is skipped, so the component keeps its current conversion; any other value
        // goes through toString first, so both a constant and its plain string form can be set.
        if (component instanceof CaseConversionSupported && value != null) {
            ((CaseConversionSupported) component).setCaseConversion(CaseConversionSupported.CaseConversion.parse(value.toString()));
        }
    }

    @Override
    public CaseConversionSupported.CaseConversion fromXml(Element element) {
        return CaseConversionSupported.CaseConversion.parse(element.getAttribute(getProperty()));
    }

    @Override
    public OptionsType getOptionsType() {
        return OptionsType.STRICT;
    }

    @Override
    public Map<Object, String> getOptions(Component component, Screen screen) {
        return options;
    }

}
