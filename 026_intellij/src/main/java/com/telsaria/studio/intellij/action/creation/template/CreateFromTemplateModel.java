/*
 * Gives wizard steps one shared place to read and change the chosen template.
 */
package com.telsaria.studio.intellij.action.creation.template;

import com.telsaria.studio.backend.model.CommonTemplate;

public interface CreateFromTemplateModel {
    CommonTemplate getTemplate();
    void setTemplate(CommonTemplate template);
}
