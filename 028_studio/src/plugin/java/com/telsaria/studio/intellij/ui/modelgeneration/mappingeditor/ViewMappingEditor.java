/*
 * Mapping editor for database views that reuses the table mapping editor under its own title. It
 * adds one extra validation rule: if any attribute of the entity being edited counts as new
 * according to DbMappingHelper, an extra error is added to the inherited ones. As a result, the
 * dialog's validation fails while such attributes remain.
 */
package com.telsaria.studio.intellij.ui.modelgeneration.mappingeditor;

import com.telsaria.studio.backend.dbfirst.DbMappingHelper;
import com.telsaria.studio.backend.model.MappingEntity;
import com.telsaria.studio.backend.msg.DbFirstResourceBundle;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.ValidationInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ViewMappingEditor extends TableMappingEditor {

    public ViewMappingEditor(@Nullable Project project, MappingEntity entity) {
        super(project, entity);
        setTitle(DbFirstResourceBundle.message("ViewMappingEditor.caption"));
    }

    @NotNull
    @Override
    protected List<ValidationInfo> doValidateAll() {
        List<ValidationInfo> errors = super.doValidateAll();

        // Checks every attribute of the edited copy, stopping at the first new one.
        boolean hasNewAttrs = StreamEx.of(editableEntity.getAllAttributes())
                .anyMatch(it -> DbMappingHelper.attributeIsNew(editableEntity, it));

        if (hasNewAttrs) {
            // Copies the inherited errors into a new list, sized one larger for the added message,
            // instead of changing the list returned by the parent.
            List<ValidationInfo> res = new ArrayList<>(errors.size() + 1);
            res.addAll(errors);
            res.add(new ValidationInfo(DbFirstResourceBundle.message("ViewMappingEditor.hasNewAttrs")));
            // The combined list is returned read-only; when there are no new attributes, the
            // inherited list is returned as it is.
            return Collections.unmodifiableList(res);
        }
        return errors;
    }

}
