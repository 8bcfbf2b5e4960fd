/*
 * Maps IDE help topic ids that carry the cuba-studio: prefix to web help URLs, either as a literal
 * URL or as a page under the CUBA documentation base.
 */
package com.telsaria.studio.intellij.help;

import com.intellij.openapi.help.WebHelpProvider;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class CubaHelpProvider extends WebHelpProvider {

    public static String CUBA_HELP_PREFIX = "cuba-studio:";
    public static String CUBA_URL_PREFIX = "url:";
    public static String CUBA_HELP_URL = "https://doc.cuba-platform.com/studio/";

    @NotNull
    @Override
    public String getHelpTopicPrefix() {
        return CUBA_HELP_PREFIX;
    }

    @Nullable
    @Override
    public String getHelpPageUrl(@NotNull String helpTopicId) {
        // The url: form is checked first because it also starts with the plain prefix. For
        // example, cuba-studio:url:abc returns abc, and cuba-studio:intro.html returns the base
        // URL plus intro.html; any other id gives null.
        String urlPrefix = CUBA_HELP_PREFIX + CUBA_URL_PREFIX;
        if (helpTopicId.startsWith(urlPrefix)) {
            return helpTopicId.substring(urlPrefix.length());
        }

        if (helpTopicId.startsWith(CUBA_HELP_PREFIX)) {
            return cubaHelpPage(helpTopicId.substring(CUBA_HELP_PREFIX.length()));
        }

        return null;
    }

    private String cubaHelpPage(@NonNls @NotNull String urlPath) {
        return CUBA_HELP_URL + urlPath;
    }

}
