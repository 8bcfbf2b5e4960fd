/*
 * Leaf tree node wrapping one install point. Speed search matches its component id, delegate short
 * class name and subject; null parts are dropped, so a point with no component id still matches on
 * the other two.
 */
package com.telsaria.studio.intellij.ui.codegeneration.installdelegate;

import com.telsaria.studio.intellij.generator.ui.InstallPoint;
import com.telsaria.studio.intellij.ui.TreeChooser;

import java.util.List;

import one.util.streamex.StreamEx;

class MemberNode extends TreeChooser.Node {

    private static final long serialVersionUID = -3144779542353510876L;

    final InstallPoint delegate;

    public MemberNode(InstallPoint delegate) {
        this.delegate = delegate;
    }

    @Override
    protected List<String> getSpeedSearchMatchingParts() {
        return StreamEx.of(delegate.getComponentId(),
                delegate.getDelegateShortClassName(),
                delegate.getSubject())
                .nonNull()
                .toList();
    }
}
