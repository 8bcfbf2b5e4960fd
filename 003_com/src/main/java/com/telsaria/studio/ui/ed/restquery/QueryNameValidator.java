/*
 * Rejects a REST query name that another query of the same entity in the panel's project already
 * uses.
 */
package com.telsaria.studio.ui.ed.restquery;

import com.telsaria.studio.ui.common.validator.ext.AbstractStringValidatorExt;

import org.apache.commons.lang.ObjectUtils;

class QueryNameValidator extends AbstractStringValidatorExt {

    final RestQueryPropertiesPanel panel;

    public QueryNameValidator(RestQueryPropertiesPanel panel) {
        super(panel.msg.get("RestQueryPropertiesPanel.validation.queryNameExist"));
        this.panel = panel;
    }

    // Query names must be unique among the queries of the same entity
    @Override
    protected boolean isValidNotEmptyValue(String value) {
        // This always fails while restQuery has no entity. Otherwise initialRestQuery is skipped
        // by identity, so keeping the edited query's own name passes.
        return panel.restQuery.getEntity() != null &&
                panel.project.getRestQueries().stream()
                        .filter(q -> ObjectUtils.equals(q.getEntity(), panel.restQuery.getEntity()))
                        .noneMatch(q -> q != panel.initialRestQuery && value.equals(q.getName()));
    }
}
