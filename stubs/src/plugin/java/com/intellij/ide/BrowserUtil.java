// Stand-in for IntelliJ's com.intellij.ide.BrowserUtil (not in kotlin-compiler): opens a URL (or
// mailto:) in the system's browser through java.awt.Desktop; where the desktop cannot, it logs the URL.
package com.intellij.ide;

import com.intellij.openapi.diagnostic.Logger;

import java.awt.Desktop;
import java.net.URI;
import java.net.URL;

import org.jetbrains.annotations.NotNull;

public class BrowserUtil {
    private static final Logger LOG = Logger.getInstance(BrowserUtil.class);

    public static void browse(@NotNull String url) {
        try {
            browse(new URI(url.trim()));
        } catch (Exception e) {
            LOG.warn("cannot open " + url, e);
        }
    }

    public static void browse(@NotNull URL url) {
        browse(url.toExternalForm());
    }

    public static void browse(@NotNull URI uri) {
        try {
            if (Desktop.isDesktopSupported()) {
                Desktop desktop = Desktop.getDesktop();
                if ("mailto".equals(uri.getScheme()) && desktop.isSupported(Desktop.Action.MAIL)) {
                    desktop.mail(uri);
                    return;
                }
                if (desktop.isSupported(Desktop.Action.BROWSE)) {
                    desktop.browse(uri);
                    return;
                }
            }
            LOG.info("no browser to open " + uri);
        } catch (Exception e) {
            LOG.warn("cannot open " + uri, e);
        }
    }
}
