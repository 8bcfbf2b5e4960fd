// Stand-in for IntelliJ's com.intellij.codeInsight.template.impl.DefaultLiveTemplatesProvider (not in kotlin-compiler): names the live-template files a plug-in brings.
package com.intellij.codeInsight.template.impl;

import org.jetbrains.annotations.Nullable;

public interface DefaultLiveTemplatesProvider {
    String[] getDefaultLiveTemplateFiles();

    @Nullable
    String[] getHiddenLiveTemplateFiles();
}
