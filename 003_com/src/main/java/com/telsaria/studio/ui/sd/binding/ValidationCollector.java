/*
 * Visitor used at commit to collect error messages across the whole datasource tree. It holds the
 * ids seen so far, so one instance serves one traversal. Datasources in the PARENT state are
 * skipped entirely and their ids are not recorded.
 */
package com.telsaria.studio.ui.sd.binding;

import com.google.common.base.Strings;
import com.telsaria.studio.common.model.Datasource;
import com.telsaria.studio.common.model.InheritanceState;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

class ValidationCollector implements DatasourceVisitor {
    Set<String> ids;
    final Collection errors;
    final DatasourcePanel panel;

    ValidationCollector(DatasourcePanel panel, Collection errors) {
        this.panel = panel;
        this.errors = errors;
        ids = new HashSet<>();
    }

    @Override
    public void accept(Datasource datasource) {
        if (datasource.getInheritanceState() == InheritanceState.PARENT) {
            return;
        }

        String id = datasource.getId();
        // The first datasource with a given id is accepted; each later one with the same id adds
        // an error, and repeats merge in the caller's set.
        if (ids.contains(id)) {
            errors.add("Several datasources with id " + id);
        } else {
            ids.add(id);
        }

        // Nested datasources need a property, and key-value ones have no rule here. Every other
        // type except runtimePropsDatasource needs either an entity object or an entity class
        // name.
        if (datasource.isNested() || datasource.isKeyValueDs()) {
            if (datasource.isNested() && Strings.isNullOrEmpty(datasource.getProperty())) { // property is required
                errors.add("Datasource " + datasource.getId() + ": Property field is empty");
            }
        } else {
            if (datasource.getEntity() == null && Strings.isNullOrEmpty(datasource.getEntityClassName())) {
                if (!"runtimePropsDatasource".equals(datasource.getTagName())) {
                    errors.add("Datasource " + datasource.getId() + ": Entity field is empty");
                }
            }
        }
    }
}
