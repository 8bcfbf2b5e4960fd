/*
 * Adds file or package references to the values of properties whose keys suggest a configuration
 * or path setting. Values inside message bundles are skipped. The unescaped value is split into
 * file entries, and each entry is then located in the raw text so that its references land on the
 * right characters of the element. Entries written as ${...} placeholders get no references.
 */
package com.telsaria.studio.intellij.reference.provider;

import com.telsaria.studio.backend.util.NamingUtil;
import com.telsaria.studio.backend.util.message.CubaMessages;
import com.telsaria.studio.intellij.reference.FileOrPackageReference;
import com.telsaria.studio.intellij.reference.SPsiReferenceProvider;
import com.intellij.lang.properties.psi.Property;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiReference;
import com.intellij.util.ProcessingContext;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ConfigurationFileReferenceProvider extends SPsiReferenceProvider {

    public ConfigurationFileReferenceProvider() {
    }

    @NotNull
    @Override
    protected PsiReference[] doGetReferencesByElement(@NotNull PsiElement element, @NotNull ProcessingContext context) {
        // Only elements sitting directly under a Property are handled.
        if (element.getParent() == null || !(element.getParent() instanceof Property)) {
            return PsiReference.EMPTY_ARRAY;
        }

        Property property = (Property) element.getParent();
        // File names are split from the unescaped value, but their offsets are looked up in the
        // raw text.
        String escapedValue = property.getUnescapedValue();
        String textValue = property.getValue();
        if (textValue == null || escapedValue == null || escapedValue.isEmpty()) {
            return PsiReference.EMPTY_ARRAY;
        }

        PsiFile propertiesFile = property.getContainingFile();
        // Message bundles hold messages rather than file lists, so their values are never linked.
        if (propertiesFile != null && CubaMessages.isMessageBundle(propertiesFile)) {
            return PsiReference.EMPTY_ARRAY;
        }

        if (possibleConfigurationProperty(property.getKey())) {
            List<PsiReference> references = null;
            String value = NamingUtil.fromAdditiveProperty(escapedValue);
            String[] files = NamingUtil.splitListOfFiles(value);
            int lastIdx = 0;
            for (String file : files) {
                // Placeholders are left to other reference providers.
                if (file.startsWith("${") && file.endsWith("}")) {
                    continue;
                }

                // Searching from lastIdx maps repeated names to successive occurrences. An entry
                // not found verbatim in the raw text, for example because unescaping changed it,
                // gets no reference.
                int fileIdx = textValue.indexOf(file, lastIdx);
                if (fileIdx >= 0) {
                    references = addToResult(references,
                            FileOrPackageReference.divideReferences(file, element, fileIdx, true));
                    lastIdx = fileIdx + file.length();
                }
            }

            if (references == null) {
                return PsiReference.EMPTY_ARRAY;
            }
            return references.toArray(new PsiReference[0]);
        }

        return PsiReference.EMPTY_ARRAY;
    }

    private List<PsiReference> addToResult(@Nullable List<PsiReference> references,
                                              List<PsiReference> newPsiReferences) {
        // Created on first use, so a value with no matching entries allocates no list.
        if (references == null) {
            references = new ArrayList<>();
        }
        references.addAll(newPsiReferences);

        return references;
    }


    private boolean possibleConfigurationProperty(String propertyName) {
        if (StringUtils.isEmpty(propertyName)) {
            return false;
        }

        // "config" is matched without regard to case, "path" only in lowercase: "app.configDir"
        // qualifies, while "classPath" does not.
        return propertyName.toLowerCase().contains("config") || propertyName.contains("path");
    }

}
