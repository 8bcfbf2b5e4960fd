// Stand-in for IntelliJ's com.intellij.lang.properties.psi.impl.PropertyStubImpl (Properties plug-in,
// not in kotlin-compiler): the stub of a property, which keeps its key.
package com.intellij.lang.properties.psi.impl;

import com.intellij.lang.properties.parsing.PropertiesElementTypes;
import com.intellij.lang.properties.psi.Property;
import com.intellij.psi.stubs.StubBase;
import com.intellij.psi.stubs.StubElement;

public class PropertyStubImpl extends StubBase<Property> {

    private final String key;

    public PropertyStubImpl(StubElement parent, String key) {
        super(parent, PropertiesElementTypes.PROPERTY);
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
