// Stand-in for IntelliJ's com.intellij.openapi.fileChooser.FileChooserDescriptorFactory (not in
// kotlin-compiler): the common descriptors.
package com.intellij.openapi.fileChooser;

public class FileChooserDescriptorFactory {
    public static FileChooserDescriptor createSingleFolderDescriptor() {
        return new FileChooserDescriptor(false, true, false, false, false, false);
    }
}
