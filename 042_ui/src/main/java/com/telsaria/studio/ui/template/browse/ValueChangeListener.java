/*
 * Callback interface that receives a template, which the annotation allows to be null.
 */
package com.telsaria.studio.ui.template.browse;

import com.telsaria.studio.common.model.CommonTemplate;

import javax.annotation.Nullable;

public interface ValueChangeListener {

    void valueChange(@Nullable CommonTemplate template);
}
