/*
 * Points the IntelliJ platform to the bundled resource /liveTemplates/Cuba.xml as default live
 * templates and declares no hidden template files.
 */
package com.telsaria.studio.intellij.livetemplate;

import com.intellij.codeInsight.template.impl.DefaultLiveTemplatesProvider;

import org.jetbrains.annotations.Nullable;

public class CubaTemplatesProvider implements DefaultLiveTemplatesProvider {
    @Override
    public String[] getDefaultLiveTemplateFiles() {
        return new String[]{"/liveTemplates/Cuba.xml"};
    }

    @Nullable
    @Override
    public String[] getHiddenLiveTemplateFiles() {
        return new String[0];
    }
}
