// Stand-in for IntelliJ's com.intellij.openapi.vcs.ui.FontUtil (not in kotlin-compiler): wraps HTML in
// a body styled with the Swing label font, so that it shows in the UI's font.
package com.intellij.openapi.vcs.ui;

import java.awt.Font;

import javax.swing.UIManager;

import org.jetbrains.annotations.NotNull;

public final class FontUtil {
    private FontUtil() {
    }

    @NotNull
    public static String getHtmlWithFonts(@NotNull String input) {
        Font font = UIManager.getFont("Label.font");
        if (font == null) {
            return input;
        }
        String body = input.replaceAll("(?is)</?html>|</?body>", "");
        return "<html><body style=\"font-family: '" + font.getFamily() + "'; font-size: " + font.getSize() + "pt\">"
                + body + "</body></html>";
    }
}
