/*
 * Builds the shared Swing pieces of the premium license UI. These are a header panel with the
 * studio icon and a two-line HTML title, and two link labels that open external pages in the
 * system browser. The header takes an optional component. When it is given, it is wrapped in a
 * vertical panel in the right slot; otherwise the right slot stays empty.
 */
package com.telsaria.studio.intellij.appcomponents.install.ui

import com.telsaria.studio.intellij.CubaIcons
import com.telsaria.studio.intellij.account.util.AccountBundle
import com.telsaria.studio.intellij.ui.se.extensions.addToCenter
import com.telsaria.studio.intellij.ui.se.extensions.addToLeft
import com.telsaria.studio.intellij.ui.se.extensions.addToRight
import com.telsaria.studio.intellij.ui.se.extensions.linkLabel
import com.telsaria.studio.intellij.ui.se.extensions.scale
import com.telsaria.studio.intellij.ui.se.extensions.simplePanel
import com.telsaria.studio.intellij.ui.se.extensions.verticalPanel
import com.telsaria.studio.intellij.ui.se.extensions.withBottomBorder
import com.intellij.icons.AllIcons.Ide
import com.intellij.ide.BrowserUtil
import com.intellij.ui.components.JBLabel
import com.intellij.ui.components.labels.LinkLabel
import com.intellij.util.ui.UIUtil
import javax.swing.JComponent
import javax.swing.JEditorPane

const val AboutStudioPremiumUrl = "https://www.cuba-platform.com/license-pricing/"

fun cubaStudioLogoPanel(topRightComponent: JComponent? = null) = simplePanel {
    addToLeft { JBLabel(CubaIcons.CubaStudio_40).withBottomBorder(scale(10)) }

    addToCenter {
        JEditorPane().apply {
            val kit = UIUtil.getHTMLEditorKit()
            // The font size goes through scale so the title keeps its size relative to the rest of
            // the UI on high-DPI screens. The rule is added before the kit is installed on the
            // pane.
            kit.styleSheet.addRule("p { font-size: ${scale(15)}px }")
            editorKit = kit
            contentType = "text/html"
            isEditable = false
            // The pane is read-only and transparent so it looks like a label over the panel
            // background.
            isOpaque = false
            font = UIUtil.getToolTipFont()
            text = "<html>" +
                    "<p>CUBA Studio<br/>Premium</p>" +
                    "</html>"
        }
    }

    topRightComponent?.let { it ->
        addToRight {
            verticalPanel {
                add(it)
            }
        }
    }
}

fun buySubscriptionLink() = LinkLabel<Void?>(
    AccountBundle.message("marketplace.commercial.addon.installation.buy.license.link"),
    Ide.External_link_arrow
).apply {
    // The second argument to setListener is the link's data object. It is null here, which the
    // label's Void? type parameter allows.
    setListener({ _, _ ->
        BrowserUtil.browse("https://www.cuba-platform.com/store/#/store/studio")
    }, null)
}

/**
 * The link's action opens the page named by AboutStudioPremiumUrl.
 */
fun aboutLicenseLink(): LinkLabel<Any> {
    return linkLabel("About", Ide.External_link_arrow) {
        BrowserUtil.browse(AboutStudioPremiumUrl)
    }
}
