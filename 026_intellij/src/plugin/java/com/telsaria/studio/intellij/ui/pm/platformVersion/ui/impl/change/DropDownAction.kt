package com.telsaria.studio.intellij.ui.pm.platformVersion.ui.impl.change

import com.intellij.ui.components.labels.LinkLabel
import javax.swing.Icon

/**
 * A link whose listener, set by the subclass, opens a drop-down of choices.
 */
open class DropDownAction(text: String, icon: Icon?) : LinkLabel<Void>(text, icon)
