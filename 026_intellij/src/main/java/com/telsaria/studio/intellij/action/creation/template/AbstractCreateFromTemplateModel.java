/*
 * Holds the template the user has chosen so that wizard steps can share it. It is a plain field
 * with a getter and a setter.
 */
package com.telsaria.studio.intellij.action.creation.template;

import com.telsaria.studio.backend.model.CommonTemplate;

public class AbstractCreateFromTemplateModel implements CreateFromTemplateModel {

    private CommonTemplate template;

    @Override
    public CommonTemplate getTemplate() {
        return template;
    }

    @Override
    public void setTemplate(CommonTemplate template) {
        this.template = template;
    }
}
