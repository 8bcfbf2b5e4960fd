// Stand-in for IntelliJ's com.intellij.lang.properties.parsing.PropertiesElementTypes (Properties
// plug-in, not in kotlin-compiler): the stub element type of a property (its stub keeps the key), and
// the element that holds a file's properties.
package com.intellij.lang.properties.parsing;

import com.intellij.lang.properties.PropertiesLanguage;
import com.intellij.lang.properties.psi.Property;
import com.intellij.lang.properties.psi.impl.PropertyImpl;
import com.intellij.lang.properties.psi.impl.PropertyStubImpl;
import com.intellij.psi.stubs.IStubElementType;
import com.intellij.psi.stubs.IndexSink;
import com.intellij.psi.stubs.StubElement;
import com.intellij.psi.stubs.StubInputStream;
import com.intellij.psi.stubs.StubOutputStream;
import com.intellij.psi.tree.IElementType;

import java.io.IOException;

/**
 * A property's stub keeps its key, but indexStub records nothing, whereas IntelliJ's property type
 * puts each key into PropertyKeyIndex.
 */
public interface PropertiesElementTypes {

    IElementType PROPERTIES_LIST = new IElementType("PROPERTIES_LIST", PropertiesLanguage.INSTANCE);

    IStubElementType<PropertyStubImpl, Property> PROPERTY = new IStubElementType<PropertyStubImpl, Property>("PROPERTY", PropertiesLanguage.INSTANCE) {
        @Override
        public Property createPsi(PropertyStubImpl stub) {
            return new PropertyImpl(stub, this);
        }

        @Override
        public PropertyStubImpl createStub(Property psi, StubElement parentStub) {
            return new PropertyStubImpl(parentStub, psi.getKey());
        }

        @Override
        public String getExternalId() {
            return "properties.prop";
        }

        @Override
        public void serialize(PropertyStubImpl stub, StubOutputStream dataStream) throws IOException {
            dataStream.writeName(stub.getKey());
        }

        @Override
        public PropertyStubImpl deserialize(StubInputStream dataStream, StubElement parentStub) throws IOException {
            return new PropertyStubImpl(parentStub, dataStream.readNameString());
        }

        @Override
        public void indexStub(PropertyStubImpl stub, IndexSink sink) {
        }
    };
}
