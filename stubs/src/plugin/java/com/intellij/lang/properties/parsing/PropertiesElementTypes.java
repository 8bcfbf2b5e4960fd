// Stand-in for IntelliJ's com.intellij.lang.properties.parsing.PropertiesElementTypes (Properties
// plug-in, not in kotlin-compiler): the stub element type of a property (its stub keeps the key).
package com.intellij.lang.properties.parsing;

import com.intellij.lang.Language;
import com.intellij.lang.properties.psi.Property;
import com.intellij.lang.properties.psi.impl.PropertyImpl;
import com.intellij.lang.properties.psi.impl.PropertyStubImpl;
import com.intellij.psi.stubs.IStubElementType;
import com.intellij.psi.stubs.IndexSink;
import com.intellij.psi.stubs.StubElement;
import com.intellij.psi.stubs.StubInputStream;
import com.intellij.psi.stubs.StubOutputStream;

import java.io.IOException;

public interface PropertiesElementTypes {

    IStubElementType<PropertyStubImpl, Property> PROPERTY = new IStubElementType<PropertyStubImpl, Property>("PROPERTY", Language.ANY) {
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
