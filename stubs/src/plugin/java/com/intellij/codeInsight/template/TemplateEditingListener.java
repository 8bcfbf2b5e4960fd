// Stand-in for IntelliJ's com.intellij.codeInsight.template.TemplateEditingListener (not in kotlin-compiler): told when a started template is finished or cancelled.
package com.intellij.codeInsight.template;

import com.intellij.codeInsight.template.impl.TemplateState;

public interface TemplateEditingListener {
    void beforeTemplateFinished(TemplateState state, Template template);

    void templateFinished(Template template, boolean brokenOff);

    void templateCancelled(Template template);
}
