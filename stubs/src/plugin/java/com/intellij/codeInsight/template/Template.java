// Stand-in for IntelliJ's com.intellij.codeInsight.template.Template (not in kotlin-compiler): the text segments and variables the code puts together, and how to insert them.
package com.intellij.codeInsight.template;

import org.jetbrains.annotations.NotNull;

public abstract class Template {
    public abstract void addTextSegment(@NotNull String text);

    public abstract void addVariable(@NotNull Expression expression, boolean isAlwaysStopAt);

    public abstract void addEndVariable();

    @NotNull
    public abstract String getTemplateText();

    public abstract boolean isToReformat();

    public abstract void setToReformat(boolean toReformat);

    public abstract boolean isToIndent();

    public abstract void setToIndent(boolean toIndent);

    public abstract boolean isToShortenLongNames();

    public abstract void setToShortenLongNames(boolean toShortenLongNames);
}
