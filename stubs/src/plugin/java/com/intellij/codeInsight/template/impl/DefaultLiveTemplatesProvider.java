// Stand-in for IntelliJ's com.intellij.codeInsight.template.impl.DefaultLiveTemplatesProvider (not in kotlin-compiler): names the live-template files a plug-in brings (declared on defaultLiveTemplatesProvider).
package com.intellij.codeInsight.template.impl;

import com.intellij.openapi.extensions.ExtensionPointName;

import org.jetbrains.annotations.Nullable;

public interface DefaultLiveTemplatesProvider {
    ExtensionPointName<DefaultLiveTemplatesProvider> EP_NAME = ExtensionPointName.create("com.intellij.defaultLiveTemplatesProvider");

    String[] getDefaultLiveTemplateFiles();

    @Nullable
    String[] getHiddenLiveTemplateFiles();
}
