/*
 * Treats a message-bundle key of the form "permission-config.<id>" as used when the permission
 * index reports at least one item for that id; keys outside a message bundle or without the prefix
 * are never treated as used.
 */
package com.telsaria.studio.intellij.usages;

import com.telsaria.studio.backend.util.message.CubaMessages;
import com.telsaria.studio.intellij.indexing.permission.PermissionSearch;
import com.telsaria.studio.intellij.metadata.permissions.PermissionItem;
import com.intellij.codeInspection.unused.ImplicitPropertyUsageProvider;
import com.intellij.lang.properties.psi.Property;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Ref;
import com.intellij.psi.PsiFile;
import com.intellij.util.Processor;

import org.apache.commons.lang.StringUtils;

public class PermissionCaptionImplicitUsagesProvider extends ImplicitPropertyUsageProvider {
    @Override
    protected boolean isUsed(Property property) {
        String propertyKey = property.getKey();
        if (StringUtils.isBlank(propertyKey)) {
            return false;
        }

        PsiFile psiFile = property.getPropertiesFile().getContainingFile();
        if (!CubaMessages.isMessageBundle(psiFile)) {
            return false;
        }

        if (propertyKey != null && propertyKey.startsWith("permission-config.")) {
            // The id is whatever follows the prefix; a bare "permission-config." searches for the
            // empty id.
            return existsPermissionItem(propertyKey.substring("permission-config.".length()), property.getProject());
        }
        return false;
    }

    private boolean existsPermissionItem(String id, Project project) {
        PermissionSearch search = PermissionSearch.getInstance(project);
        Ref<Boolean> ref = new Ref<>(false);
        // Any reported item counts, with no filtering by item kind, and returning false stops the
        // search after the first one.
        search.findPermissions(id, new Processor<PermissionItem>() {
            @Override
            public boolean process(PermissionItem permissionItem) {
                ref.set(true);
                return false;
            }
        });
        // Stays false when the search reports no item.
        return ref.get();
    }
}
