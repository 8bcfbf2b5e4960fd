/*
 * Checks that a RestQueryLoader built on a test project's event engine answers a ViewsLoadedEvent
 * by posting one RestQueriesLoadedEvent even when the project has no queries. A listener
 * registered after the loader counts the events that arrive.
 */
package com.telsaria.studio.backend.rest;

import com.google.common.eventbus.Subscribe;
import com.telsaria.studio.backend.StudioTestProject;
import com.telsaria.studio.common.events.RestQueriesLoadedEvent;
import com.telsaria.studio.common.events.ViewsLoadedEvent;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

class RestQueryLoaderTest {

    @TempDir
    Path dir;

    @Test
    void loadingNoQueriesStillTellsTheyAreLoaded() {
        StudioTestProject p = new StudioTestProject(dir);
        // The instance is not kept; the test expects construction alone to link the loader to the
        // event engine.
        new RestQueryLoader(p.eventEngine, p.project, null, null, null, null, null);
        List<Object> loaded = new ArrayList<>();
        // The anonymous subscriber records each RestQueriesLoadedEvent it receives, so the count
        // shows how many were posted.
        p.eventEngine.register(new Object() {
            @Subscribe
            public void onRestQueriesLoaded(RestQueriesLoadedEvent event) {
                loaded.add(event);
            }
        });
        p.eventEngine.post(new ViewsLoadedEvent());
        assertEquals(1, loaded.size(), "RestQueriesLoadedEvent posts after the views load");
    }
}
