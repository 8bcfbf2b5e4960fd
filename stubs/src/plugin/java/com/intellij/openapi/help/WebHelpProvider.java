// Stand-in for IntelliJ's com.intellij.openapi.help.WebHelpProvider (not in kotlin-compiler): turns a help topic id with the provider's prefix into the URL of its web page.
package com.intellij.openapi.help;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class WebHelpProvider {
    @NotNull
    public abstract String getHelpTopicPrefix();

    @Nullable
    public abstract String getHelpPageUrl(@NotNull String helpTopicId);
}
