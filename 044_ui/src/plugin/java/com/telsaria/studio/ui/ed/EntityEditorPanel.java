/*
 * Contract for editor panels that load an entity model with its PSI class and commit edits back.
 */
package com.telsaria.studio.ui.ed;

import com.telsaria.studio.backend.model.EntityModel;
import com.telsaria.studio.ui.EditorPanel;
import com.intellij.psi.PsiClass;

public interface EntityEditorPanel extends EditorPanel {
    void activate(EntityModel entityModel, PsiClass psiClass);
    boolean commit(EntityModel entityModel, PsiClass psiClass);
}
