// Stand-in for IntelliJ's com.intellij.codeInsight.template.impl.TemplateImpl (not in kotlin-compiler): the template's segments in order (text, variables, end), with its flags and the ids of the contexts it is enabled in.
package com.intellij.codeInsight.template.impl;

import com.intellij.codeInsight.template.Expression;
import com.intellij.codeInsight.template.Template;

import org.jetbrains.annotations.NotNull;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class TemplateImpl extends Template {
    /** One piece of the template: a text, or a variable's expression, or (both null) the end mark. */
    public static final class Segment {
        public final String text;
        public final Expression expression;

        Segment(String text, Expression expression) {
            this.text = text;
            this.expression = expression;
        }
    }

    private final String key;
    private final String group;
    private final List<Segment> segments = new ArrayList<>();
    private final Set<String> contexts = new HashSet<>();
    private boolean toReformat;
    private boolean toIndent = true;
    private boolean toShortenLongNames = true;

    public TemplateImpl(@NotNull String key, @NotNull String group) {
        this.key = key;
        this.group = group;
    }

    @NotNull
    public String getKey() {
        return key;
    }

    @NotNull
    public String getGroupName() {
        return group;
    }

    @NotNull
    public List<Segment> getSegments() {
        return segments;
    }

    /** The ids of the context types the template is enabled in (none: wherever). */
    @NotNull
    Set<String> getContexts() {
        return contexts;
    }

    void addContext(@NotNull String contextId) {
        contexts.add(contextId);
    }

    @Override
    public void addTextSegment(@NotNull String text) {
        segments.add(new Segment(text, null));
    }

    @Override
    public void addVariable(@NotNull Expression expression, boolean isAlwaysStopAt) {
        segments.add(new Segment(null, expression));
    }

    @Override
    public void addEndVariable() {
        segments.add(new Segment(null, null));
    }

    @NotNull
    @Override
    public String getTemplateText() {
        StringBuilder text = new StringBuilder();
        for (Segment segment : segments) {
            if (segment.text != null) {
                text.append(segment.text);
            } else if (segment.expression instanceof VariableNode) {
                text.append('$').append(((VariableNode) segment.expression).getName()).append('$');
            } else if (segment.expression == null) {
                text.append("$END$");
            }
        }
        return text.toString();
    }

    @Override
    public boolean isToReformat() {
        return toReformat;
    }

    @Override
    public void setToReformat(boolean toReformat) {
        this.toReformat = toReformat;
    }

    @Override
    public boolean isToIndent() {
        return toIndent;
    }

    @Override
    public void setToIndent(boolean toIndent) {
        this.toIndent = toIndent;
    }

    @Override
    public boolean isToShortenLongNames() {
        return toShortenLongNames;
    }

    @Override
    public void setToShortenLongNames(boolean toShortenLongNames) {
        this.toShortenLongNames = toShortenLongNames;
    }
}
