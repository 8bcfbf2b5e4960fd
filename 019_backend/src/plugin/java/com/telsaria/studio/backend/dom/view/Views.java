/*
 * DOM root of a views file, holding view elements; the abstract addView methods are implemented by
 * the IntelliJ DOM framework and add a view sub-tag, the indexed form at the given position.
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

    public abstract ViewItem addView(int index);

    @Nullable
    public ViewItem findView(@NotNull Entity entity, @NotNull String viewName) {
        // A view matches when its entity attribute equals the entity's name or its class attribute
        // equals the entity's fqn, and its name equals viewName; the first match in tag order
        // wins, otherwise null.
        return getViews().stream().filter(viewItem ->
                ((viewItem.getEntityByName().exists() &&
                        entity.getName() != null &&
                        entity.getName().equals(viewItem.getEntityByName().getStringValue())) ||
                        (viewItem.getEntityByClass().exists() &&
                                entity.getFqn().equals(viewItem.getEntityByClass().getStringValue())))
                        && viewName.equals(viewItem.getName().getValue())
        ).findFirst().orElse(null);
    }
}
