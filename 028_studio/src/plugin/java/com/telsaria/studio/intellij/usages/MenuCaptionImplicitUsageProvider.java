/*
 * Treats a message-bundle key of the form "menu-config.<id>" as used when the menu index holds an
 * item with that id that is not a separator; keys outside a message bundle or without the prefix
 * are never treated as used.
 */
package com.telsaria.studio.intellij.usages;

import com.telsaria.studio.backend.util.message.CubaMessages;
import com.telsaria.studio.intellij.indexing.menu.MenuSearch;
import com.telsaria.studio.intellij.metadata.menu.MenuItem;
import com.intellij.codeInspection.unused.ImplicitPropertyUsageProvider;
import com.intellij.lang.properties.psi.Property;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Ref;
import com.intellij.psi.PsiFile;

import org.apache.commons.lang.StringUtils;

public class MenuCaptionImplicitUsageProvider extends ImplicitPropertyUsageProvider {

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

        if (!propertyKey.startsWith("menu-config.")) {
            return false;
        }

        // Strips the prefix, e.g. "menu-config.orders" searches for id "orders".
        return existsMenuItem(propertyKey.substring("menu-config.".length()), property.getProject());
    }

    private boolean existsMenuItem(String menuId, Project project) {
        MenuSearch menuSearch = MenuSearch.getInstance(project);
        Ref<Boolean> ref = new Ref<>(false);
        // Returning false stops the search at the first non-separator match. Separators return
        // true so the search goes on, and a menu holding only separators under this id leaves the
        // result false. The Ref carries the result out of the lambda.
        menuSearch.findById(menuId, menuItem -> {
            if (menuItem.type != MenuItem.Type.SEPARATOR) {
                ref.set(true);
                return false;
            }
            return true;
        });
        return ref.get();
    }
}
