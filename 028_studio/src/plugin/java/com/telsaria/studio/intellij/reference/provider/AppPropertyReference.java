/*
 * Resolves a property key to the properties files that define it, leaving out message bundles.
 * When the referring element lies in a file, it also leaves out files outside the
 * CubaAppPropertyScope built from that file. PropertyReferenceBase resolves the key against the
 * list that getPropertiesFiles returns.
 */
package com.telsaria.studio.intellij.reference.provider;

import com.telsaria.studio.backend.util.message.CubaMessages;
import com.telsaria.studio.intellij.usages.CubaAppPropertyScope;
import com.intellij.lang.properties.psi.PropertiesFile;
import com.intellij.lang.properties.psi.Property;
import com.intellij.lang.properties.psi.PropertyKeyIndex;
import com.intellij.lang.properties.references.PropertyReferenceBase;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.search.GlobalSearchScope;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class AppPropertyReference extends PropertyReferenceBase {
    public AppPropertyReference(@NotNull String key, boolean soft, @NotNull PsiElement element, TextRange range) {
        super(key, soft, element, range);
    }

    @Nullable
    @Override
    protected List<PropertiesFile> getPropertiesFiles() {
        List<PropertiesFile> result = new ArrayList<>(5);
        Project project = myElement.getProject();
        GlobalSearchScope projectScope = GlobalSearchScope.allScope(project);
        PropertyKeyIndex index = PropertyKeyIndex.getInstance();

        PsiFile file = myElement.getContainingFile();

        // The scope stays null when the element has no containing file; then no scope filter
        // applies and every non-bundle file holding the key is kept.
        CubaAppPropertyScope scope = null;
        if (file != null) {
            scope = new CubaAppPropertyScope(file, project);
        }

        // Looks the key up in the property key index over allScope, which includes libraries; a
        // file enters the list once for each matching property, so it may appear more than once.
        for (Property property : index.get(myKey, project, projectScope)) {
            PropertiesFile propertiesFile = property.getPropertiesFile();
            VirtualFile virtualFile = propertiesFile.getVirtualFile();
            // The instanceof check guards the cast that isMessageBundle needs; a PropertiesFile
            // that isn't a PsiFile is dropped.
            if (propertiesFile instanceof PsiFile && !CubaMessages.isMessageBundle((PsiFile) propertiesFile)) {
                if (scope == null || scope.isInScope(virtualFile)) {
                    result.add(propertiesFile);
                }
            }
        }

        return result;
    }
}
