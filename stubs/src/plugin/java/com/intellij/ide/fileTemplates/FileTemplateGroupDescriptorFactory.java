// Stand-in for IntelliJ's com.intellij.ide.fileTemplates.FileTemplateGroupDescriptorFactory (not in kotlin-compiler): an extension that describes a plug-in's group of file templates.
package com.intellij.ide.fileTemplates;

public interface FileTemplateGroupDescriptorFactory {
    FileTemplateGroupDescriptor getFileTemplatesDescriptor();
}
