/*
 * Tracks a GenerationOptions object. The TrackedModel constructor records it with its source and
 * starts a change tracker on it.
 */
package com.telsaria.studio.common.events;

import com.telsaria.studio.backend.settings.GenerationOptions;

/**
 * A tracked {@link GenerationOptions} event.
 */
public class ResultEvent extends TrackedModel<GenerationOptions> {

    public ResultEvent(GenerationOptions options, Object source) {
        super(options, source);
    }
}
