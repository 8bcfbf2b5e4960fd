package com.telsaria.studio.intellij.ui.modelgeneration.selecttables;

import com.intellij.openapi.util.text.StringUtil;
import com.intellij.ui.FilterComponent;

import java.util.function.Predicate;

class TablesChooserStep$5 extends FilterComponent {
    /**
     * Reads getFilter on each call, so the predicate always uses the current text, and matching
     * ignores case.
     */
    private Predicate<MappingEntityTableView> filter = view -> StringUtil.containsIgnoreCase(view.getTable(), this.getFilter());
    final TablesChooserStep step;

    TablesChooserStep$5(TablesChooserStep step, String propertyName, int historySize) {
        super(propertyName, historySize);
        this.step = step;
    }

    public void filter() {
        // Empty filter text removes the model filter so that all loaded rows show. Otherwise only
        // rows whose table name contains the text remain.
        this.step.model.setFilter(StringUtil.isNotEmpty(this.getFilter()) ? this.filter : null);
    }
}
