/*
 * Resolves a query's view attribute to a View of the entity named in the same query tag, and
 * writes a View back as its name. Reading first resolves the sibling entity attribute through
 * EntityResolver.
 */
package com.telsaria.studio.backend.dom.query;

import com.telsaria.studio.backend.model.Entity;
import com.telsaria.studio.backend.model.View;
import com.intellij.util.xml.ConvertContext;
import com.intellij.util.xml.Converter;

import org.jetbrains.annotations.Nullable;

public class ViewResolver extends Converter<View> {
    @Nullable
    @Override
    public View fromString(@Nullable String viewName, ConvertContext context) {
        if (viewName == null) {
            return null;
        }

        // The invocation element is the view attribute value, and its parent is cast to QueryItem,
        // so this converter must only be attached to an attribute of a query tag.
        QueryItem query = (QueryItem) context.getInvocationElement().getParent();
        Entity entity = query.getEntity().getValue();
        // With no resolved entity there is nothing to look the view up in.
        if (entity == null) {
            return null;
        }
        return entity.getView(viewName);
    }

    @Nullable
    @Override
    public String toString(@Nullable View view, ConvertContext context) {
        if (view == null) {
            return null;
        }
        return view.getName();
    }
}
