// Stand-in for IntelliJ's com.intellij.codeInsight.template.Macro (not in kotlin-compiler): a named function of live templates, computed from its argument expressions; plug-ins declare theirs on liveTemplateMacro.
package com.intellij.codeInsight.template;

import com.intellij.codeInsight.lookup.LookupElement;
import com.intellij.openapi.extensions.ExtensionPointName;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class Macro {
    public static final ExtensionPointName<Macro> EP_NAME = ExtensionPointName.create("com.intellij.liveTemplateMacro");

    public abstract String getName();

    public String getPresentableName() {
        return getName() + "()";
    }

    @Nullable
    public abstract Result calculateResult(@NotNull Expression[] params, ExpressionContext context);

    @Nullable
    public Result calculateQuickResult(@NotNull Expression[] params, ExpressionContext context) {
        return null;
    }

    @Nullable
    public LookupElement[] calculateLookupItems(@NotNull Expression[] params, ExpressionContext context) {
        return null;
    }
}
