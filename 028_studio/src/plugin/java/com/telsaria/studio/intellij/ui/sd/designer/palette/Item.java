/*
 * Describes one palette entry: a component class and its category fixed at construction, plus a
 * caption, icon, caption provider and module that are set later. Items sort first by their
 * category's position in a fixed category list, then by caption.
 */
package com.telsaria.studio.intellij.ui.sd.designer.palette;

import com.telsaria.studio.ui.sd.layout.LocCaptionProvider;
import com.intellij.openapi.module.Module;

import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;

public class Item implements Comparable<Item> {

    /**
     * A category's index in this list is its rank in the sort, so reordering the entries here
     * reorders the palette groups.
     */
    private static final List<String> CATEGORIES_ORDER = Arrays.asList(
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
    public String caption;
    public Icon icon;
    private LocCaptionProvider locCaptionProvider;
    private Module module;

    public Item(Class<?> clazz, String category) {
        this.clazz = clazz;
        this.category = category;
    }

    @NotNull
    public Class<?> getClazz() {
        return this.clazz;
    }

    @NotNull
    public String getCategory() {
        return this.category;
    }

    /**
     * Categories missing from the list rank last. For example, DATA_CATEGORY gives 2, "Other"
     * gives 7, and an unlisted category gives Integer.MAX_VALUE.
     */
    public Integer getCategoryOrder() {
        int order = CATEGORIES_ORDER.indexOf(getCategory());
        return order < 0 ? Integer.MAX_VALUE : order;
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

    /**
     * Within one category rank, captions compare by String natural order, which is case-sensitive,
     * so "Zoom" sorts before "apply".
     */
    @Override
    public int compareTo(@NotNull Item o) {
        return Comparator
                .comparing(Item::getCategoryOrder)
                .thenComparing(Item::getCaption)
                .compare(this, o);
    }
}
