/*
 * Creates a PluginHost on a temporary folder before each test so that UrlManager can be looked up.
 * The test then checks how UrlManager orders three mirror URLs under a Russian default locale,
 * first as is and then after a zone is marked as preferred.
 */
package com.telsaria.studio.backend;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.util.Disposer;
import com.telsaria.studio.host.PluginHost;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The plug-in's application service UrlManager, created by the host example from plugin.xml: it
 * orders a resource's mirrors by the locale's country, and a zone marked as preferred comes first.
 */
@Tag("ide")
class UrlManagerTest {
    @TempDir
    Path projectDir;

    private final Disposable root = Disposer.newDisposable();
    /**
     * Saves the default locale when the instance is built, before the test changes it; tearDown
     * restores it because the default is global to the JVM.
     */
    private final Locale locale = Locale.getDefault();

    @BeforeEach
    void openProject() throws Exception {
        new PluginHost(projectDir, root);
    }

    @AfterEach
    void tearDown() {
        Locale.setDefault(locale);
        Disposer.dispose(root);
    }

    @Test
    void preferredZoneComesBeforeTheLocalesOrder() {
        Locale.setDefault(new Locale("ru", "RU"));
        UrlManager urlManager = UrlManager.getInstance();
        // getInstance returns one shared object, so the zone marked below still holds for the
        // second lookup.
        assertSame(urlManager, UrlManager.getInstance());

        // With country RU, the Russian mirror ranks first, then the default mirror, then China.
        List<ResourceUrl> urls = urlManager.getPreferredDependingOnCountryCode("https://default", "https://cn", "https://ru");
        assertEquals(Arrays.asList(
                new ResourceUrl(ResourceZone.RUSSIA, "https://ru"),
                new ResourceUrl(ResourceZone.DEFAULT, "https://default"),
                new ResourceUrl(ResourceZone.CHINA, "https://cn")), urls);

        // Marking CHINA as preferred puts China ahead of the locale's order, which then follows:
        // Russia, then default.
        urlManager.markZoneAsPreferred(ResourceZone.CHINA);
        urls = urlManager.getPreferredDependingOnCountryCode("https://default", "https://cn", "https://ru");
        assertEquals(Arrays.asList(
                new ResourceUrl(ResourceZone.CHINA, "https://cn"),
                new ResourceUrl(ResourceZone.RUSSIA, "https://ru"),
                new ResourceUrl(ResourceZone.DEFAULT, "https://default")), urls);
    }
}
