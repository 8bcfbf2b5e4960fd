/*
 * Registers a listener on the studio's event engine that records each help context change as
 * page/tab. It then selects the generic UI tab of the navigator's accordion and checks that
 * navigator/generic_ui was recorded.
 */
package com.telsaria.studio.ui.app;

import com.google.common.eventbus.Subscribe;
import com.telsaria.studio.backend.EventEngine;
import com.telsaria.studio.common.events.HelpContextChangeEvent;
import com.telsaria.studio.ui.sd.GenericUiNavigatorContent;
import com.vaadin.ui.Accordion;

import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static com.telsaria.studio.ui.app.StudioSessionFixture.find;
import static org.junit.jupiter.api.Assertions.*;

/**
 * The project's navigator: opening one of its tabs switches the context help to that tab.
 */
class NavigatorTabChangeListenerTest {

    @TempDir
    Path dir;

    @Test
    void selectedTabBecomesTheHelpContext() throws Exception {
        try (StudioSessionFixture studio = new StudioSessionFixture(dir)) {
            // A CopyOnWriteArrayList lets the listener add entries while the test reads them,
            // whatever thread posts the event.
            List<String> tabs = new CopyOnWriteArrayList<>();
            Object helpListener = new Object() {
                @Subscribe
                public void onHelpContextChange(HelpContextChangeEvent event) {
                    tabs.add(event.getPage() + "/" + event.getTab());
                }
            };
            studio.app.getBean(EventEngine.class).register(helpListener);

            studio.ui(() -> {
                Navigator navigator = studio.find(Navigator.class, n -> true);
                find(navigator, Accordion.class, a -> true)
                        .setSelectedTab(find(navigator, GenericUiNavigatorContent.class, c -> true));
            });
            // Checked right after ui returns with no await, so the event must be delivered before
            // the tab selection completes.
            assertTrue(tabs.contains("navigator/generic_ui"), "help contexts: " + tabs);
        }
    }
}
