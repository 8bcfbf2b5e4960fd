/*
 * Describes one entry of the designer palette: a component class with its category, an optional
 * pointer to its PSI class, and mutable display data (caption, icon, localization caption
 * provider, module, description). Items sort by a fixed category rank first and then by caption.
 * An HTML tooltip is built only when a description has been set.
 */
package com.telsaria.studio.intellij.ui.sd.designer.palette;

import com.telsaria.studio.ui.sd.layout.LocCaptionProvider;
import com.intellij.openapi.module.Module;
import com.intellij.psi.PsiClass;
import com.intellij.psi.SmartPsiElementPointer;

import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import javax.swing.Icon;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class Item implements Comparable<Item> {
    /**
     * A category's position in this list is its sort rank. "Other" ranks after every named
     * category, and categories not in the list rank after "Other".
     */
    private static final List<String> CATEGORIES_ORDER =
            Arrays.asList(
                    ItemComponentsStore.CONTAINERS_CATEGORY,
                    ItemComponentsStore.COMPONENTS_CATEGORY,
                    ItemComponentsStore.DATA_CATEGORY,
                    ItemComponentsStore.DATASOURCE_CATEGORY,
                    ItemComponentsStore.NO_GUI_CATEGORY,
                    ItemComponentsStore.MAIN_WINDOW_CATEGORY,
                    ItemComponentsStore.CHARTS_CATEGORY,
                    "Other"
            );
    private final Class<?> clazz;
    public final String category;

    private SmartPsiElementPointer<PsiClass> psiClassPointer;

    public String caption;
    public Icon icon;

    private LocCaptionProvider locCaptionProvider;
    private Module module;
    private String description;

    public Item(Class<?> clazz, String category) {
        this(clazz, category, null);
    }

    public Item(Class<?> clazz, String category, @Nullable SmartPsiElementPointer<PsiClass> psiClassPointer) {
        this.clazz = clazz;
        this.category = category;
        this.psiClassPointer = psiClassPointer;
    }

    public @NotNull
    Class<?> getClazz() {
        return clazz;
    }

    public @NotNull
    String getCategory() {
        return category;
    }

    public @Nullable
    PsiClass getPsiClass() {
        // Resolves the smart pointer on each call. Returns null when no pointer was given, or when
        // the pointer no longer resolves to an element.
        return psiClassPointer != null ? psiClassPointer.getElement() : null;
    }

    /**
     * For example, a category at index 1 of the list yields 1. An unlisted category yields
     * Integer.MAX_VALUE, so it sorts last.
     */
    public Integer getCategoryOrder() {
        int indexOf = CATEGORIES_ORDER.indexOf(getCategory());

        return indexOf < 0 ? Integer.MAX_VALUE : indexOf;
    }

    public String getCaption() {
        return caption;
    }

    public Icon getIcon() {
        return icon;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    public void setIcon(Icon icon) {
        this.icon = icon;
    }

    public LocCaptionProvider getLocCaptionProvider() {
        return locCaptionProvider;
    }

    public void setLocCaptionProvider(LocCaptionProvider locCaptionProvider) {
        this.locCaptionProvider = locCaptionProvider;
    }

    public Module getModule() {
        return module;
    }

    public void setModule(Module module) {
        this.module = module;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public @Nullable
    String getTooltipText() {
        // A null or blank description gives no tooltip. Otherwise the caption is shown in bold,
        // followed by a line break and then the description.
        if (StringUtils.isNotBlank(description)) {
            return String.format("<b>%s</b>: <br/>%s", caption, description);
        }

        return null;
    }

    @Override
    public int compareTo(@NotNull Item o) {
        // When two items have the same category rank, their captions are compared by natural
        // String order. Both captions must therefore be non-null, or the comparison throws.
        return Comparator.comparing(Item::getCategoryOrder).thenComparing(Item::getCaption).compare(this, o);
    }
}
