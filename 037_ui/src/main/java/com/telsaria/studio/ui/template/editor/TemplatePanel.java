/*
 * Contract for editor tabs: load shows a template, and save writes edits back and returns whether
 * it succeeded.
 */
package com.telsaria.studio.ui.template.editor;

import com.telsaria.studio.common.model.CommonTemplate;

public interface TemplatePanel {
    void load(CommonTemplate template);

    boolean save(CommonTemplate template);
}
