// Stand-in for the Gradle plug-in's org.jetbrains.plugins.gradle.tooling.ErrorMessageBuilder (not in kotlin-compiler):
// the message of a model builder's failure: its group, the exception and the description the builder adds.
package org.jetbrains.plugins.gradle.tooling;

import org.gradle.api.Project;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ErrorMessageBuilder {
    private final Project project;
    private final Exception exception;
    private final String group;
    private String description;

    private ErrorMessageBuilder(@NotNull Project project, @Nullable Exception exception, @NotNull String group) {
        this.project = project;
        this.exception = exception;
        this.group = group;
    }

    public static ErrorMessageBuilder create(@NotNull Project project, @Nullable Exception exception,
                                             @NotNull String group) {
        return new ErrorMessageBuilder(project, exception, group);
    }

    public ErrorMessageBuilder withDescription(String description) {
        this.description = description;
        return this;
    }

    public String build() {
        return group + ": " + (description == null ? "" : description)
                + (exception == null ? "" : " (" + exception + ")") + " in " + project;
    }
}
