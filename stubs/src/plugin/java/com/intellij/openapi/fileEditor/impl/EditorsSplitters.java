// Stand-in for IntelliJ's com.intellij.openapi.fileEditor.impl.EditorsSplitters (not in kotlin-compiler): the editor area, which holds the composite of each open file.
package com.intellij.openapi.fileEditor.impl;

import com.intellij.openapi.vfs.VirtualFile;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JPanel;

public class EditorsSplitters extends JPanel {
    final List<EditorWithProviderComposite> composites = new ArrayList<>();

    public List<EditorWithProviderComposite> findEditorComposites(VirtualFile file) {
        List<EditorWithProviderComposite> found = new ArrayList<>();
        for (EditorWithProviderComposite composite : composites) {
            if (composite.getFile().equals(file)) {
                found.add(composite);
            }
        }
        return found;
    }
}
