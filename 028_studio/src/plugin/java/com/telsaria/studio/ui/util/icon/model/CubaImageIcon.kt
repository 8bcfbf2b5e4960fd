/*
 * Turns an IconInfo resource into a Swing ImageIcon. The public constructor picks a source by
 * resource type. Font glyphs and numeric icon paths are painted to an image with the given font,
 * and file resources are loaded from their file path. Any other resource, or any failure, leaves
 * no image. Callers should check isValid before asking for an icon, because both getters assume an
 * image exists. nullObject is a shared instance that is never valid.
 */
package com.telsaria.studio.ui.util.icon.model

import com.telsaria.studio.ui.sd.layout.model.IconInfo
import com.vaadin.server.FileResource
import com.vaadin.server.FontIcon
import java.awt.Font
import java.awt.RenderingHints
import java.awt.image.BufferedImage
import javax.swing.ImageIcon
import javax.swing.JLabel

class CubaImageIcon {
    private var imageIcon: ImageIcon? = null

    /**
     * Only used to build nullObject, whose image stays null.
     */
    private constructor()

    constructor(iconInfo: IconInfo, iconFont: Font?) {
        try {
            val resource = iconInfo.getResource()
            imageIcon = when (resource) {
                is FontIcon -> {
                    // String(int[], 0, 1) throws on an invalid code point, and the catch below
                    // turns that into a null image.
                    val char = String(intArrayOf(resource.codepoint), 0, 1)
                    val unicodeStr = String.format("%s", char)
                    ImageIcon(buildImage(unicodeStr, iconFont))
                }
                is FileResource -> {
                    ImageIcon(resource.sourceFile.getPath())
                }
                else -> {
                    // the icon path may hold a numeric code point
                    val intCodePoint = iconInfo.getIconPath().toIntOrNull()
                    // A non-numeric path, such as a file name, falls through to no image.
                    if (intCodePoint != null) {
                        val alternativeUnicode =
                            String.format("%s", String(intArrayOf(intCodePoint), 0, 1))
                        ImageIcon(buildImage(alternativeUnicode, iconFont))
                    } else {
                        null
                    }
                }
            }
        } catch (e: Exception) {
            imageIcon = null
        }
    }

    /**
     * Requires isValid: with no image the !! throws.
     */
    fun getScaledImageIcon(w: Int, h: Int, hints: Int): ImageIcon {
        return ImageIcon(imageIcon!!.image.getScaledInstance(w, h, hints))
    }

    val isValid: Boolean
        get() = this != nullObject && imageIcon != null


    fun getImageIcon(): ImageIcon {
        return ImageIcon(imageIcon!!.image)
    }

    companion object {
        val nullObject = CubaImageIcon()

        private fun buildImage(iconUnicode: String?, iconFont: Font?): BufferedImage {
            val label = JLabel(iconUnicode)
            label.font = iconFont
            val size = label.preferredSize
            // Adds one pixel to each dimension of the label's preferred size, so a 16x18 label
            // gives a 17x19 image.
            val width = size.width + 1
            val height = size.height + 1
            // The label is never laid out, so it needs an explicit size before print paints it.
            label.setSize(width, height)
            // With ARGB, pixels the label does not paint stay transparent.
            val img = BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB)
            val g = img.createGraphics()
            g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON)
            g.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON)
            label.print(g)
            g.dispose()
            return img
        }
    }
}
