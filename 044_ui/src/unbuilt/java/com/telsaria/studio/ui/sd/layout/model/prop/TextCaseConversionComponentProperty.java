/*
 * Edits the case conversion setting of any component that implements CaseConversionSupported.
 * Every CaseConversion constant is offered as a strict choice, with NONE as the default. The
 * options map is built once in the constructor. getValue and setValue work through the interface,
 * and fromXml parses the raw attribute text.
 */
package com.telsaria.studio.ui.sd.layout.model.prop;

import com.telsaria.studio.backend.model.Screen;
import com.telsaria.studio.ui.sd.layout.gui.impl.CaseConversionSupported;
import com.telsaria.studio.ui.sd.layout.model.baseprop.ComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.baseprop.ComponentProperty.OptionsType;
import com.telsaria.studio.ui.sd.layout.model.baseprop.ComponentProperty.Type;
import com.intellij.psi.xml.XmlTag;
import com.vaadin.ui.Component;

import java.util.LinkedHashMap;
import java.util.Map;

public class TextCaseConversionComponentProperty extends ComponentProperty {

    private Map<Object, String> options = new LinkedHashMap<>();

    public TextCaseConversionComponentProperty() {
        super("caseConversion", Type.OBJECT, CaseConversionSupported.CaseConversion.NONE,
                CaseConversionSupported.class);

        for (CaseConversionSupported.CaseConversion conversion : CaseConversionSupported.CaseConversion.values()) {
            options.put(conversion, conversion.toString());
        }
    }

    @Override
    public Object getValue(Component component) {
        // Other component types give null rather than throwing.
        if (component instanceof CaseConversionSupported) {
            CaseConversionSupported caseConversion = (CaseConversionSupported) component;
            return caseConversion.getCaseConversion();
        }

        return null;
    }

    @Override
    public void setValue(Component component, Object value) {
        // The value goes through toString and CaseConversion.parse. A null value or an unsupported
        // component is skipped.
        if (component instanceof CaseConversionSupported && value != null) {
            CaseConversionSupported caseConversion = (CaseConversionSupported) component;
            caseConversion.setCaseConversion(CaseConversionSupported.CaseConversion.parse(value.toString()));
        }
    }

    @Override
    public CaseConversionSupported.CaseConversion fromXml(XmlTag tag) {
        // A missing attribute passes null straight to parse; unlike setValue, this path has no
        // null check.
        return CaseConversionSupported.CaseConversion.parse(tag.getAttributeValue(getProperty()));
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
