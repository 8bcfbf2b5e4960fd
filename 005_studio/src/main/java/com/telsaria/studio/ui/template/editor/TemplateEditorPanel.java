/*
 * Tab contract: activate loads a template, and commit writes it back, returning false to abort
 * saving.
 */
package com.telsaria.studio.ui.template.editor;

import com.telsaria.studio.common.model.CommonTemplate;

public interface TemplateEditorPanel {

    void activate(CommonTemplate commonTemplate);

    boolean commit(CommonTemplate commonTemplate);
}
