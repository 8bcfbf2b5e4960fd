package com.telsaria.studio.intellij.ui.sd.designer.analyzer;

import com.telsaria.studio.backend.model.DialogOptions;
import com.telsaria.studio.ui.sd.layout.ModelHelper;
import com.telsaria.studio.ui.sd.layout.RootComponent;
import com.vaadin.server.ComponentSizeValidator;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

/**
 * Finds layout problems of a designed screen. A component whose height or width is relative (in
 * percent) inside a container that leaves that size undefined gets no size of its own: each such
 * component gives a warning, checked with Vaadin's own size validation. No other rule is applied;
 * the dialog options are not consulted by this rule.
 */
public class LayoutAnalyzer {

    public List<LayoutTip> analyze(RootComponent root, @Nullable DialogOptions dialogOptions) {
        List<LayoutTip> tips = new ArrayList<>();
        ModelHelper.acceptChildrenRecursively(root, component -> {
            if (!ComponentSizeValidator.checkHeights(component)) {
                tips.add(LayoutTip.warn(ModelHelper.getPath(component),
                        "Relative height %s%% inside a container with undefined height", component.getHeight()));
            }
            if (!ComponentSizeValidator.checkWidths(component)) {
                tips.add(LayoutTip.warn(ModelHelper.getPath(component),
                        "Relative width %s%% inside a container with undefined width", component.getWidth()));
            }
        });
        return tips;
    }
}
