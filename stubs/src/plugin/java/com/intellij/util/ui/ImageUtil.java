// Stand-in for IntelliJ's com.intellij.util.ui.ImageUtil (not in kotlin-compiler): images need no HiDPI
// wrapping on this host, so the image is returned as it is.
package com.intellij.util.ui;

import java.awt.Image;

public class ImageUtil {
    public static Image ensureHiDPI(Image image, Object scaleContext) {
        return image;
    }
}
