/*
 * Turns a property value into file or package references when the property sits outside any
 * message bundle and its key looks like a configuration setting. The unescaped value is passed
 * through NamingUtil.fromAdditiveProperty and split into names with NamingUtil.splitListOfFiles.
 * ${...} placeholders are skipped. Each remaining name is located in the raw value and handed,
 * together with its position, to FileOrPackageReference.divideReferences.
 */
package com.telsaria.studio.intellij.reference.provider;

import com.telsaria.studio.backend.util.NamingUtil;
import com.telsaria.studio.backend.util.message.CubaMessages;
import com.telsaria.studio.intellij.reference.FileOrPackageReference;
import com.intellij.lang.properties.psi.Property;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiReference;
import com.intellij.psi.PsiReferenceProvider;
import com.intellij.util.ProcessingContext;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ConfigurationFileReferenceProvider extends PsiReferenceProvider {
    @NotNull
    @Override
    public PsiReference[] getReferencesByElement(@NotNull PsiElement element, @NotNull ProcessingContext context) {
        PsiReference[] empty = PsiReference.EMPTY_ARRAY;

        // Only elements whose direct parent is a Property are handled; the key and value come from
        // that parent.
        if (element.getParent() != null && element.getParent() instanceof Property) {
            final Property property = (Property) element.getParent();
            final String extractedKey = property.getUnescapedValue();
            String value = property.getValue();
            // Needs a non-empty unescaped value; the raw value is kept as well because reference
            // positions are measured in it.
            if (value != null && extractedKey != null && !extractedKey.isEmpty()) {

                /**
                 * try to detect message file - should not contain any additive or references
                 */
                PsiFile propertyFile = property.getContainingFile();
                if (propertyFile != null) {
                    if (CubaMessages.isMessageBundle(propertyFile)) {
                        return PsiReference.EMPTY_ARRAY;
                    }
                }

                String key = property.getKey();
                // Values of other keys, such as plain text settings, get no file references.
                if (!possibleConfigurationProperty(key)) {
                    return PsiReference.EMPTY_ARRAY;
                }

                List<PsiReference> references = null;
                String unescapedValue = NamingUtil.fromAdditiveProperty(extractedKey);
                String[] configs = NamingUtil.splitListOfFiles(unescapedValue);
                // Offset moves past each found name, so if the list holds a.xml twice in "a.xml
                // a.xml", the first match is at 0, the offset becomes 5, and the second match is
                // at 6.
                int offset = 0;
                for (String config : configs) {
                    if (!(config.startsWith("${") && config.endsWith("}"))) {
                        // Searching the raw value means a name whose escaped form differs from its
                        // unescaped form isn't found (-1) and gets no reference.
                        int position = value.indexOf(config, offset);
                        if (position >= 0) {
                            references = addToResult(references, FileOrPackageReference.divideReferences(config, element, position, true));
                            offset = position + config.length();
                        }
                    }
                }

                // Still null when no name was located, including when every entry was a
                // placeholder.
                if (references == null) {
                    return PsiReference.EMPTY_ARRAY;
                }

                return references.toArray(new PsiReference[references.size()]);
            }
        }

        return empty;
    }

    /**
     * Creates the list on first use so that a value without any located name allocates nothing.
     */
    private List<PsiReference> addToResult(@Nullable List<PsiReference> result, List<PsiReference> items) {
        if (result == null) {
            result = new ArrayList<>();
        }

        result.addAll(items);
        return result;
    }

    private boolean possibleConfigurationProperty(String key) {
        if (StringUtils.isEmpty(key)) {
            return false;
        }

        // "config" matches in any case but "path" only in lower case: "app.configDir" and
        // "upload.path" pass, while "uploadPath" does not.
        return key.toLowerCase().contains("config") || key.contains("path");
    }
}
