// Stand-in for the Kotlin IDE plug-in's org.jetbrains.kotlin.idea.KotlinIcons (not in kotlin-compiler):
// the icons the callers show for Kotlin files and classes. The plug-in's images are not here: each is a
// blank 16x16 icon.
package org.jetbrains.kotlin.idea

import java.awt.image.BufferedImage
import javax.swing.Icon
import javax.swing.ImageIcon

object KotlinIcons {
    @JvmField
    val FILE: Icon = ImageIcon(BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB))

    @JvmField
    val CLASS: Icon = ImageIcon(BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB))
}
