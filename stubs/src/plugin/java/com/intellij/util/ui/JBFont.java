// Stand-in for IntelliJ's com.intellij.util.ui.JBFont (not in kotlin-compiler): a plain font with the
// style helpers the callers use.
package com.intellij.util.ui;

import java.awt.Font;

public class JBFont extends Font {
    private JBFont(Font font) {
        super(font);
    }

    public static JBFont create(Font font) {
        return font instanceof JBFont ? (JBFont) font : new JBFont(font);
    }

    public JBFont asBold() {
        return new JBFont(deriveFont(Font.BOLD));
    }
}
