/*
 * Models the case conversion of components implementing CaseConversionSupported as a strict choice
 * among the CaseConversion constants, with NONE as the default. The value is read from the
 * "caseConversion" attribute and parsed, and it is applied to a component by parsing its string
 * form.
 */
package com.telsaria.studio.ui.sd.layout.model.prop;

import com.telsaria.studio.common.model.Screen;
import com.telsaria.studio.ui.sd.layout.gui.impl.CaseConversionSupported;
import com.telsaria.studio.ui.sd.layout.gui.impl.CaseConversionSupported.CaseConversion;
import com.telsaria.studio.ui.sd.layout.model.baseprop.ComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.baseprop.ComponentProperty.OptionsType;
import com.telsaria.studio.ui.sd.layout.model.baseprop.ComponentProperty.Type;
import com.vaadin.ui.Component;

import java.util.LinkedHashMap;
import java.util.Map;

import org.w3c.dom.Element;

public class TextCaseConversionComponentProperty extends ComponentProperty {

    /**
     * Built once in the constructor in the enum's declared order; getOptions hands out this same
     * map each time.
     */
    private Map<Object, String> options = new LinkedHashMap<>();

    public TextCaseConversionComponentProperty() {
        super("caseConversion", Type.OBJECT, CaseConversion.NONE, CaseConversionSupported.class);

        for (CaseConversion caseConversion : CaseConversion.values()) {
            options.put(caseConversion, caseConversion.toString());
        }
    }

    @Override
    public Object getValue(Component component) {
        if (component instanceof CaseConversionSupported) {
            CaseConversionSupported ts = (CaseConversionSupported)component;
            return ts.getCaseConversion();
        }

        return null;
    }

    @Override
    public void setValue(Component component, Object value) {
        // A null value leaves the component's conversion unchanged; any other value passes through
        // toString and CaseConversion.parse.
        if (component instanceof CaseConversionSupported && value != null) {
            ((CaseConversionSupported) component).setCaseConversion(CaseConversion.parse(value.toString()));
        }
    }

    @Override
    public CaseConversion fromXml(Element componentElement) {
        // A missing attribute comes back from getAttribute as an empty string, which is handed to
        // parse unchanged.
        String caseConversion = componentElement.getAttribute(getProperty());

        return CaseConversion.parse(caseConversion);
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
