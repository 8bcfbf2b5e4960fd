/*
 * Receives each newly selected template; the argument is declared nullable.
 */
package com.telsaria.studio.ui.template.browse;

import com.telsaria.studio.common.model.CommonTemplate;

import javax.annotation.Nullable;

public interface TemplateSelectionListener {

    void valueChange(@Nullable CommonTemplate commonTemplate);
}
