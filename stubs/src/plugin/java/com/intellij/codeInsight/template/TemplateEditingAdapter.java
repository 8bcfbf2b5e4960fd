// Stand-in for IntelliJ's com.intellij.codeInsight.template.TemplateEditingAdapter (not in kotlin-compiler): a template listener that ignores what the code does not override.
package com.intellij.codeInsight.template;

import com.intellij.codeInsight.template.impl.TemplateState;

public abstract class TemplateEditingAdapter implements TemplateEditingListener {
    @Override
    public void beforeTemplateFinished(TemplateState state, Template template) {
    }

    @Override
    public void templateFinished(Template template, boolean brokenOff) {
    }

    @Override
    public void templateCancelled(Template template) {
    }
}
