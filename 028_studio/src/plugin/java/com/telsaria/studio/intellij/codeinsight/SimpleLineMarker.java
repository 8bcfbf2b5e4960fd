/*
 * Builds right-aligned gutter line markers whose icon navigates to a fixed list of PSI targets and
 * shows a tooltip. The single-target overload wraps its target in a list and delegates to the list
 * overload.
 */
package com.telsaria.studio.intellij.codeinsight;

import com.intellij.codeInsight.daemon.LineMarkerInfo;
import com.intellij.codeInsight.navigation.NavigationGutterIconBuilder;
import com.intellij.openapi.editor.markup.GutterIconRenderer;
import com.intellij.psi.PsiElement;
import com.intellij.util.ConstantFunction;
import com.intellij.util.containers.ContainerUtil;

import java.util.List;

import javax.swing.Icon;

//CHECKSTYLE:OFF
public class SimpleLineMarker {
    public static LineMarkerInfo create(PsiElement e, PsiElement targetElement, Icon icon, String s) {
        // createMaybeSingletonList gives an empty list for a null target, so such a marker has no
        // navigation targets.
        return create(e, icon, s, ContainerUtil.createMaybeSingletonList(targetElement));
    }

    public static LineMarkerInfo create(PsiElement e, Icon icon, String s, List<PsiElement> targets) {
        NavigationGutterIconBuilder<PsiElement> builder =
                NavigationGutterIconBuilder.create(icon, new ConstantFunction<>(targets));
        builder.setTarget(e);
        builder.setTooltipText(s);
        builder.setAlignment(GutterIconRenderer.Alignment.RIGHT);
        return builder.createLineMarkerInfo(e);
    }


}
