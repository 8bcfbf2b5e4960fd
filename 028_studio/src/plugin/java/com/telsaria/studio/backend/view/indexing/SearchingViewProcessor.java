/*
 * Scans view items for one view name and records, separately, the last accepted match for an
 * entity, for the entity that replaces it and for the entity it replaces. Each item is matched
 * both on its class attribute, against qualified names, and on its entity attribute, against
 * entity names. An optional filter must accept each match. An instance holds its results between
 * calls, so it must be fed every item first and only then read with getPrioritizedView.
 */
package com.telsaria.studio.backend.view.indexing;

import com.telsaria.studio.backend.dom.view.ViewItem;
import com.telsaria.studio.backend.util.MetadataUtil;
import com.intellij.psi.PsiClass;
import com.intellij.util.BooleanFunction;
import com.intellij.util.Processor;

import org.jetbrains.annotations.Nullable;

class SearchingViewProcessor implements Processor<ViewItem> {

    private final String name;

    private final String qname;
    private final String entityName;

    /**
     * These are null when there is no replaced class, and String.equals(null) is false, so the
     * branches for a missing class never fire.
     */
    private final String replacedQname;
    private final String replacedEntityName;

    private final String replacingQname;
    private final String replacingEntityName;

    private final BooleanFunction<ViewItem> filter;

    /**
     * Each slot is overwritten by every later accepted item, so within a slot the last matching
     * item in scan order wins.
     */
    private ViewItem view;
    private ViewItem replacedView;
    private ViewItem replacingView;

    public SearchingViewProcessor(String name, PsiClass entityClass,
                                  @Nullable PsiClass replacer, @Nullable PsiClass replaced,
                                  @Nullable BooleanFunction<ViewItem> filter) {
        this.name = name;
        this.filter = filter;

        qname = entityClass.getQualifiedName();
        entityName = MetadataUtil.getEntityName(entityClass);

        replacedQname = replaced != null ? replaced.getQualifiedName() : null;
        replacedEntityName = replaced != null ? MetadataUtil.getEntityName(replaced) : null;

        replacingQname = replacer != null ? replacer.getQualifiedName() : null;
        replacingEntityName = replacer != null ? MetadataUtil.getEntityName(replacer) : null;
    }

    @Override
    public boolean process(ViewItem viewItem) {
        //skip view with another name
        if (!viewItem.getName().getValue().equals(name))
            return true;

        // The class check runs before the name check. An item with both attributes can therefore
        // be stored twice, possibly in different slots, for example by class as the entity's view
        // and by name as the replaced entity's view.
        if (viewItem.getEntityByClass().exists()) {
            if (viewItem.getEntityByClass().getStringValue().equals(qname)) {
                if (checkFilter(viewItem))
                    view = viewItem;
            } else if (viewItem.getEntityByClass().getStringValue().equals(replacedQname)) {
                if (checkFilter(viewItem))
                    replacedView = viewItem;
            } else if (viewItem.getEntityByClass().getStringValue().equals(replacingQname)) {
                if (checkFilter(viewItem))
                    replacingView = viewItem;
            }
        }

        if (viewItem.getEntityByName().exists()) {
            if (viewItem.getEntityByName().getStringValue().equals(entityName)) {
                if (checkFilter(viewItem))
                    view = viewItem;
            } else if (viewItem.getEntityByName().getStringValue().equals(replacedEntityName)) {
                if (checkFilter(viewItem))
                    replacedView = viewItem;
            } else if (viewItem.getEntityByName().getStringValue().equals(replacingEntityName)) {
                if (checkFilter(viewItem))
                    replacingView = viewItem;
            }
        }
        // This always returns true so the scan never stops early and every candidate item is
        // considered before a choice is made.
        return true;
    }

    private boolean checkFilter(ViewItem viewItem) {
        // A null filter accepts every item.
        return filter == null || filter.fun(viewItem);
    }

    // the replacing entity's view wins over the entity's own, which wins over the replaced one's
    @Nullable
    public ViewItem getPrioritizedView() {
        if (replacingView != null) {
            return replacingView;
        } else if (view != null) {
            return view;
        } else {
            return replacedView;
        }
    }
}
