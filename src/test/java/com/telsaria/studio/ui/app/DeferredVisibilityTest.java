package com.telsaria.studio.ui.app;

import com.telsaria.studio.backend.EventEngine;
import com.telsaria.studio.common.events.FtsToggleEvent;
import com.telsaria.studio.ui.md.OtherNavigatorContent;
import com.vaadin.ui.Accordion;
import com.vaadin.ui.TabSheet;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static com.telsaria.studio.ui.app.StudioSessionFixture.find;

/**
 * The project's navigator: when full-text search comes into or leaves the project (FtsConfigLoader
 * posts FtsToggleEvent), the navigator shows or hides its "other" tab, under the project's app lock.
 */
class DeferredVisibilityTest {

    @TempDir
    Path dir;

    @Test
    void ftsToggleShowsAndHidesTheOtherTab() throws Exception {
        try (StudioSessionFixture studio = new StudioSessionFixture(dir)) {
            TabSheet.Tab other = studio.ui(() -> {
                Navigator navigator = studio.find(Navigator.class, n -> true);
                return find(navigator, Accordion.class, a -> true)
                        .getTab(find(navigator, OtherNavigatorContent.class, c -> true));
            });
            boolean shown = studio.ui(() -> other.isVisible());
            EventEngine events = studio.app.getBean(EventEngine.class);

            events.post(new FtsToggleEvent(!shown));
            studio.await(() -> other.isVisible() == !shown);
            events.post(new FtsToggleEvent(shown));
            studio.await(() -> other.isVisible() == shown);
        }
    }
}
