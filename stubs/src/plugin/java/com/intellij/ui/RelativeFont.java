// Stand-in for IntelliJ's com.intellij.ui.RelativeFont (not in kotlin-compiler): bold or smaller fonts
// that the code installs on a component, derived from the component's own font.
package com.intellij.ui;

import java.awt.Component;
import java.awt.Font;

public class RelativeFont {
    public static final RelativeFont BOLD = new RelativeFont(Font.BOLD, 1f);
    public static final RelativeFont TINY = new RelativeFont(-1, 0.85f);

    private final int style;
    private final float scale;

    private RelativeFont(int style, float scale) {
        this.style = style;
        this.scale = scale;
    }

    public <T extends Component> T install(T component) {
        Font font = component.getFont();
        if (font != null) {
            component.setFont(font.deriveFont(style < 0 ? font.getStyle() : style, font.getSize2D() * scale));
        }
        return component;
    }
}
