package com.telsaria.studio.intellij.help;

import com.telsaria.studio.backend.Studio;
import com.intellij.openapi.help.WebHelpProvider;

import java.util.UUID;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Sends every topic under its prefix to the documentation root.
 */
public class CubaTopHelpProvider extends WebHelpProvider {

    /**
     * Random topic prefix used instead of "top" when not running as CUBA Studio.
     */
    private static final String RANDOM_HELP_TOPIC_PREFIX = UUID.randomUUID().toString();

    @NotNull
    @Override
    public String getHelpTopicPrefix() {
        // Outside CUBA Studio, the random prefix keeps this provider from matching "top" topics.
        return Studio.isCubaStudio() ? "top" : RANDOM_HELP_TOPIC_PREFIX;
    }

    // static URL for all CUBA help entries
    @Nullable
    @Override
    public String getHelpPageUrl(@NotNull String helpTopicId) {
        return CubaHelpProvider.CUBA_HELP_URL;
    }

}
