// Stand-in for IntelliJ's com.intellij.lang.properties.psi.PropertyKeyIndex (Properties plug-in, not in
// kotlin-compiler): finds the properties of a key. Without the plug-in's stub index it looks the key up
// in the .properties files of the scope that the host's PSI shows as PropertiesFile.
package com.intellij.lang.properties.psi;

import com.intellij.lang.properties.IProperty;
import com.intellij.lang.properties.PropertiesFileType;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.intellij.psi.search.FileTypeIndex;
import com.intellij.psi.search.GlobalSearchScope;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class PropertyKeyIndex {

    private static final PropertyKeyIndex INSTANCE = new PropertyKeyIndex();

    public static PropertyKeyIndex getInstance() {
        return INSTANCE;
    }

    public Collection<Property> get(String key, Project project, GlobalSearchScope scope) {
        List<Property> result = new ArrayList<>();
        PsiManager manager = PsiManager.getInstance(project);
        for (VirtualFile file : FileTypeIndex.getFiles(PropertiesFileType.INSTANCE, scope)) {
            PsiFile psiFile = manager.findFile(file);
            if (psiFile instanceof PropertiesFile) {
                for (IProperty property : ((PropertiesFile) psiFile).findPropertiesByKey(key)) {
                    if (property instanceof Property) {
                        result.add((Property) property);
                    }
                }
            }
        }
        return result;
    }
}
