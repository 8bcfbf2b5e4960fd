/*
 * Root of a views file, holding the "view" tags; findView picks one view by entity and view name.
 */
package com.telsaria.studio.backend.dom.view;

import com.telsaria.studio.backend.model.Entity;
import com.intellij.util.xml.DomElement;
import com.intellij.util.xml.SubTagList;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class Views implements DomElement {

    @SubTagList("view")
    public abstract List<ViewItem> getViews();

    public abstract ViewItem addView();
    public abstract ViewItem addView(int at);

    @Nullable
    public ViewItem findView(@NotNull Entity entity, @NotNull String name) {
        // First view, in file order, whose name equals the given name and whose entity attribute
        // matches entity.getName() or whose class attribute matches entity.getFqn(); null if none
        // matches.
        return getViews().stream()
                .filter(viewItem -> (
                        (viewItem.getEntityByName().exists()
                         && entity.getName().equals(viewItem.getEntityByName().getStringValue()))
                        || (viewItem.getEntityByClass().exists()
                            && entity.getFqn().equals(viewItem.getEntityByClass().getStringValue())))
                 && name.equals(viewItem.getName().getValue())).findFirst().orElse(null);
    }
}
