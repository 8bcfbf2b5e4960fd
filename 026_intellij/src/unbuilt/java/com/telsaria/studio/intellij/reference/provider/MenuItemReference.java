/*
 * Provides a hard reference from an element's value text to a menu item by its id, resolved
 * through the project's MenuSearch index. Completion lists menu item ids across the whole project.
 * Separators are never a target: resolve skips them and completion filters them out. Completion
 * also drops items whose id is blank or equals the id of the item holding the reference.
 */
package com.telsaria.studio.intellij.reference.provider;

import com.telsaria.studio.intellij.completion.CubaLookupElements;
import com.telsaria.studio.intellij.indexing.menu.MenuSearch;
import com.telsaria.studio.intellij.metadata.menu.MenuItem;
import com.intellij.codeInsight.daemon.EmptyResolveMessageProvider;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Ref;
import com.intellij.psi.ElementManipulators;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiReferenceBase;
import com.intellij.psi.search.GlobalSearchScope;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class MenuItemReference extends PsiReferenceBase<PsiElement> implements EmptyResolveMessageProvider {

    @Nullable
    private String itemName;

    /**
     * Id of the menu item that holds this reference, if any; completion leaves it out so an item
     * is not offered as a target for itself.
     */
    @Nullable
    private String referencingItemId;

    public MenuItemReference(@Nullable String itemName, PsiElement element, @Nullable String referencingItemId) {
        // False marks the reference as not soft, so a name that fails to resolve is reported.
        super(element, ElementManipulators.getValueTextRange(element), false);
        this.itemName = itemName;
        this.referencingItemId = referencingItemId;
    }

    @Nullable
    @Override
    public PsiElement resolve() {
        if (StringUtils.isEmpty(itemName)) {
            return null;
        }

        MenuSearch instance = MenuSearch.getInstance(myElement.getProject());

        // The Ref carries the match out of the lambda. If no item has this id, or every one is a
        // separator, it stays empty and resolve returns null.
        final Ref<PsiElement> ref = new Ref<>();
        instance.findById(itemName, menuItem -> {
            if (menuItem.type != MenuItem.Type.SEPARATOR) {
                ref.set(menuItem.tag);
                // Returning false stops the search at the first non-separator item with this id.
                return false;
            }
            return true;
        });
        return ref.get();
    }

    @NotNull
    @Override
    public Object[] getVariants() {
        List<MenuItem> menuItems = new ArrayList<>();
        Project project = myElement.getProject();
        MenuSearch.getInstance(project)
                .processMenuItems(GlobalSearchScope.allScope(project), menuItem -> {
                    if (menuItem.type != MenuItem.Type.SEPARATOR
                            && StringUtils.isNotBlank(menuItem.id)
                            && !menuItem.id.equals(referencingItemId)) {

                        menuItems.add(menuItem);
                    }
                    return true;
                });
        // The result keeps the order in which processMenuItems visited the items.
        Object[] result = new Object[menuItems.size()];
        for (int i = 0; i < menuItems.size(); i++) {
            MenuItem menuItem = menuItems.get(i);

            result[i] = CubaLookupElements.element(menuItem.id, menuItem.menuFile.getName());
        }
        return result;
    }

    @NotNull
    @Override
    public String getUnresolvedMessagePattern() {
        return "Unknown menu or menu item";
    }
}
