package com.telsaria.studio.backend.project;

import com.google.common.base.Function;
import com.telsaria.studio.backend.script.ScriptNode;

import javax.annotation.Nullable;

final class DeepOperandFunction implements Function<ScriptNode, ScriptNode> {

    public ScriptNode extract(@Nullable ScriptNode input) {
        // Climbs five levels, one more than NestedArgumentFunction. Null input returns null.
        return input == null ? null : input.getParent().getParent().getParent().getParent().getParent();
    }

    @Override
    public ScriptNode apply(@Nullable ScriptNode input) {
        return extract(input);
    }
}
