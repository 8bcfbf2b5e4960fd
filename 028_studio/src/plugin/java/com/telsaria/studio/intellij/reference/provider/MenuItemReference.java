/*
 * A reference from a menu item id to the XML tag of the menu item with that id, with completion of
 * the other known ids. It can sit in a menu XML attribute or, through the second constructor, in
 * some other element. Both resolve and getVariants query the project's MenuSearch index and skip
 * separators. Completion leaves out referencingItemId so an item is not offered its own id. The
 * reference is created with soft set to false, so an id that does not resolve is reported using
 * getUnresolvedMessagePattern.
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
import com.intellij.psi.xml.XmlAttributeValue;
import com.intellij.psi.xml.XmlFile;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class MenuItemReference extends PsiReferenceBase<PsiElement> implements EmptyResolveMessageProvider {
    private XmlFile menuFile;
    @Nullable
    private String itemName;
    @Nullable
    private String referencingItemId;

    public MenuItemReference(XmlFile menuFile, @Nullable String itemName, XmlAttributeValue element, @Nullable String referencingItemId) {
        // The range is the value text inside the attribute's quotes, so the quotes are not part of
        // the reference.
        super(element, ElementManipulators.getValueTextRange(element), false);

        this.menuFile = menuFile;
        this.itemName = itemName;
        this.referencingItemId = referencingItemId;
    }

    /**
     * A menu item id written outside a menu file, such as a role's screen access annotation value.
     */
    public MenuItemReference(@Nullable String itemName, PsiElement element, @Nullable String referencingItemId) {
        super(element, ElementManipulators.getValueTextRange(element), false);

        this.itemName = itemName;
        this.referencingItemId = referencingItemId;
    }

    @Nullable
    @Override
    public PsiElement resolve() {
        // A null or empty name resolves to nothing, without querying the index.
        if (StringUtils.isEmpty(itemName)) {
            return null;
        }

        Project project = myElement.getProject();
        MenuSearch menuIndex = MenuSearch.getInstance(project);

        Ref<PsiElement> elementRef = new Ref<>();

        // The processor returns false to stop at the first non-separator item with this id, so
        // that item's tag wins when several share the id. A separator returns true so the search
        // goes on, and if only separators match, elementRef stays empty and the reference is
        // unresolved.
        menuIndex.findById(itemName, menuItem -> {
            if (menuItem.type != MenuItem.Type.SEPARATOR) {
                elementRef.set(menuItem.tag);
                return false;
            }

            return true;
        });

        return elementRef.get();
    }

    @NotNull
    @Override
    public Object[] getVariants() {
        List<MenuItem> variants = new ArrayList<>();
        Project project = myElement.getProject();

        MenuSearch menuIndex = MenuSearch.getInstance(project);
        GlobalSearchScope scope = GlobalSearchScope.allScope(project);
        // The processor always returns true, so every item in the project and library scope is
        // visited before the list is built.
        menuIndex.processMenuItems(scope, menuItem -> {
            // Items with a blank id cannot be typed as a reference and are dropped, as is the item
            // that holds this reference. When referencingItemId is null, no item is dropped on
            // that count.
            if (menuItem.type != MenuItem.Type.SEPARATOR
                    && StringUtils.isNotBlank(menuItem.id)
                    && !menuItem.id.equals(referencingItemId)) {

                variants.add(menuItem);
            }

            return true;
        });

        Object[] items = new Object[variants.size()];

        for (int i = 0; i < variants.size(); i++) {
            MenuItem menuItem = variants.get(i);
            // Each lookup element pairs the item id with the name of the menu file that declares
            // it, so equal ids from different files can be told apart.
            items[i] = CubaLookupElements.element(menuItem.id, menuItem.menuFile.getName());
        }

        return items;
    }

    @NotNull
    @Override
    public String getUnresolvedMessagePattern() {
        return "Unknown menu or menu item";
    }
}
