/*
 * Offers case conversion as a strict choice among every CaseConversion enum constant, for any
 * component that implements CaseConversionSupported. Values move to and from the component through
 * that interface's getter and setter. Incoming values are turned into text and parsed back into
 * the enum. XML reads parse the caseConversion attribute in the same way.
 */
package com.telsaria.studio.ui.sd.layout.model.prop;

import com.telsaria.studio.backend.model.Screen;
import com.telsaria.studio.ui.sd.layout.gui.impl.CaseConversionSupported;
import com.telsaria.studio.ui.sd.layout.model.baseprop.ComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.baseprop.ComponentProperty.OptionsType;
import com.telsaria.studio.ui.sd.layout.model.baseprop.ComponentProperty.Type;
import com.intellij.psi.xml.XmlTag;
import com.vaadin.ui.Component;

import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

public class TextCaseConversionComponentProperty extends ComponentProperty {

    /**
     * Built once per instance, in the enum's declaration order; getOptions returns this same set
     * on every call.
     */
    private Set<Object> options = new LinkedHashSet<>(Arrays.asList(CaseConversionSupported.CaseConversion.values()));

    public TextCaseConversionComponentProperty() {
        super("caseConversion", Type.OBJECT, CaseConversionSupported.CaseConversion.NONE, CaseConversionSupported.class);
    }

    @Override
    public Object getValue(Component component) {
        // A component without case conversion support yields null rather than an exception.
        if (component instanceof CaseConversionSupported) {
            CaseConversionSupported textArea = (CaseConversionSupported) component;
            return textArea.getCaseConversion();
        }
        return null;
    }

    @Override
    public void setValue(Component component, Object value) {
        // A null value or an unsupported component is ignored, and the current conversion stays as
        // it is.
        if (component instanceof CaseConversionSupported && value != null) {
            CaseConversionSupported textArea = (CaseConversionSupported) component;
            textArea.setCaseConversion(CaseConversionSupported.CaseConversion.parse(value.toString()));
        }
    }

    @Override
    public CaseConversionSupported.CaseConversion fromXml(XmlTag xml) {
        // The raw attribute value, which is null when the attribute is absent, goes straight to
        // parse.
        return CaseConversionSupported.CaseConversion.parse(xml.getAttributeValue(getProperty()));
    }

    @Override
    public OptionsType getOptionsType() {
        return OptionsType.STRICT;
    }

    @Override
    public Collection<Object> getOptions(Component component, Screen screen) {
        return options;
    }
}
