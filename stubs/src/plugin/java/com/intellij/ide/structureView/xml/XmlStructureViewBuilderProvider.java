// Stand-in for IntelliJ's com.intellij.ide.structureView.xml.XmlStructureViewBuilderProvider (not in kotlin-compiler): an extension that builds the structure view of an XML file.
package com.intellij.ide.structureView.xml;

import com.intellij.ide.structureView.StructureViewBuilder;
import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.psi.xml.XmlFile;

public interface XmlStructureViewBuilderProvider {
    ExtensionPointName<XmlStructureViewBuilderProvider> EP_NAME =
            ExtensionPointName.create("com.intellij.xmlStructureViewBuilderProvider");

    StructureViewBuilder createStructureViewBuilder(XmlFile file);
}
