/*
 * Builds Swing pieces for IntelliJ UI: MigLayout constraint helpers, panel factories and controls
 * with listeners attached. LC and CC helpers turn pixel counts into constraints, mostly scaled for
 * HiDPI, and buildPanel joins an LC with column constraints from AC into a MigLayout JPanel. The
 * JPanel add extensions then append cells in call order. A label cell from labelCC followed by a
 * component cell from wrapCC fills one row, and the wrap starts the next, so adding cells out of
 * pairs shifts every later row.
 */
package com.telsaria.studio.intellij.ui.se.extensions

import com.telsaria.studio.intellij.ui.entity.attr.propertiespanel.fieldfactory.HintPanel
import com.intellij.openapi.ui.DialogWrapper
import com.intellij.ui.components.JBCheckBox
import com.intellij.ui.components.JBLabel
import com.intellij.ui.components.JBPanel
import com.intellij.ui.components.labels.LinkLabel
import com.intellij.ui.components.panels.HorizontalLayout
import com.intellij.ui.components.panels.VerticalLayout
import com.intellij.ui.scale.JBUIScale
import com.intellij.util.ui.JBUI
import com.intellij.util.ui.UIUtil
import com.intellij.util.ui.components.BorderLayoutPanel
import java.awt.Color
import java.awt.Component
import java.awt.Dimension
import java.awt.event.ActionEvent
import javax.swing.Box
import javax.swing.ButtonGroup
import javax.swing.Icon
import javax.swing.JButton
import javax.swing.JComponent
import javax.swing.JEditorPane
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.JRadioButton
import javax.swing.JSeparator
import net.miginfocom.layout.AC
import net.miginfocom.layout.CC
import net.miginfocom.layout.LC
import net.miginfocom.layout.UnitValue
import net.miginfocom.swing.MigLayout

/**
 * JBUI.scale applies the IDE scale factor, so scaledPx(5) gives "10px" at scale 2.0; the string is
 * a MigLayout unit value.
 */
fun scaledPx(value: Int): String = "${JBUI.scale(value)}px"

fun percent(value: Int): String = "$value%"

fun scale(value: Int): Int = JBUIScale.scale(value)

fun LC.withInsets(all: Int): LC = withInsets(all, all)

/**
 * MigLayout insets run top, left, bottom, right, so vertical fills slots 0 and 2 and horizontal
 * fills 1 and 3. The values are not scaled here, so callers such as defaultInsets scale them
 * first.
 */
fun LC.withInsets(vertical: Int, horizontal: Int): LC = apply {
    setInsets(
        arrayOf(
            pixelValue(vertical, false),
            pixelValue(horizontal, true),
            pixelValue(vertical, false),
            pixelValue(horizontal, true),
        )
    )
}

fun withZeroInsets(): LC.() -> LC = { withInsets(0) }

/**
 * The one gap argument is scaled and used for both the column and the row gap.
 */
fun withGridGap(): LC.(Int) -> LC = { gap -> gridGap(scaledPx(gap), scaledPx(gap)) }

fun withDefaultGridGap(): LC.() -> LC = { gridGap(scaledPx(5), scaledPx(5)) }

/**
 * Passes 0 to withGridGap, so both gaps become "0px".
 */
fun withZeroGridGap(): LC.() -> LC = { withGridGap().invoke(this, 0) }

/**
 * The horizontal flag tells MigLayout which axis the pixel value belongs to.
 */
fun pixelValue(value: Int, horizontal: Boolean): UnitValue =
    UnitValue(value.toFloat(), "px", horizontal, 100, null)

private fun wrapCC(): CC = CC().wrap()

/**
 * Leaves a scaled 8px gap before the next component, centers the label vertically and sets the
 * cell's flow to vertical.
 */
private fun labelCC(): CC = CC().gapRight(scaledPx(8)).alignY("center").apply { setFlowX(false) }

fun fill100(): CC.() -> Unit = {
    growX()
    width("100%")
}

/**
 * Scales 10 and 12 before calling withInsets, because withInsets passes its values through
 * unscaled.
 */
fun defaultInsets(): LC.() -> Unit = { withInsets(JBUI.scale(10), JBUI.scale(12)) }

fun zeroInsets(): LC.() -> Unit = { withInsets(0) }

fun buildPanel(
    layout: LC = defaultLayoutConfig(),
    debug: Boolean = false,
    adjustColumn: AC.() -> AC = { this },
    init: JPanel.() -> Unit = {},
): JPanel {
    // Debug has to be set on the LC before MigLayout is built, so that the layout draws its cell
    // outlines.
    if (debug) {
        layout.debug()
    }
    // adjustColumn gets a fresh AC; the identity default leaves columns without constraints.
    val ac = AC().adjustColumn()
    return JPanel(MigLayout(layout, ac)).apply { init() }
}

fun defaultLayoutConfig(): LC = LC().apply(defaultInsets())

fun zeroInsetLayoutConfig(): LC = LC().apply { withInsets(0) }

/**
 * These overloads call the provider at once and add its result.
 */
fun BorderLayoutPanel.addToLeft(componentProvider: () -> Component) {
    addToLeft(componentProvider())
}

fun BorderLayoutPanel.addToRight(componentProvider: () -> Component) {
    addToRight(componentProvider())
}

fun BorderLayoutPanel.addToCenter(componentProvider: () -> Component) {
    addToCenter(componentProvider())
}

fun horizontalPanel(gap: Int = defaultGap, init: JPanel.() -> Unit = {}): JPanel {
    return JPanel(HorizontalLayout(gap)).apply { init() }
}

fun horizontalPanel(gap: Int, vararg children: Component): JPanel =
    horizontalPanel(gap) { children.forEach { add(it) } }

fun verticalPanel(gap: Int = defaultVerticalGap, init: JPanel.() -> Unit = {}): JPanel =
    JPanel(VerticalLayout(gap)).apply { init() }

fun verticalPanel(gap: Int, vararg children: Component): JPanel =
    JPanel(VerticalLayout(gap)).apply {
        for (child in children) {
            add(child)
        }
    }

fun horizontalGlue(): Component = Box.createHorizontalGlue()

fun buttonGroup(vararg buttons: JRadioButton): ButtonGroup =
    ButtonGroup().apply {
        buttons.forEach { add(it) }
    }

fun hintPanel(text: String): HintPanel = HintPanel().apply { setText(text) }

fun button(
    text: String,
    background: Color? = null,
    foreground: Color? = null,
    action: ActionEvent.() -> Unit = {},
): JButton = JButton(text).apply {
    // The background goes in as a client property for the look and feel to read, instead of
    // through setBackground.
    background?.let { putClientProperty("JButton.backgroundColor", it) }
    foreground?.let { setForeground(it) }
    addActionListener { action(it) }
}

fun <T> linkLabel(
    text: String?,
    icon: Icon? = null,
    data: T,
    action: T.() -> Unit,
): LinkLabel<T> = LinkLabel<T>(text, icon).apply {
    // The listener ignores its own arguments and runs action with the captured data as receiver.
    setListener({ _, _ -> data.action() }, data)
}

fun linkLabel(
    text: String?,
    icon: Icon? = null,
    action: () -> Unit,
): LinkLabel<Any> = linkLabel(text, icon, Any()) { action() }

fun checkBox(
    text: String?,
    selected: Boolean,
    action: ((Boolean) -> Unit)? = null,
): JBCheckBox = JBCheckBox(text, selected).apply {
    if (action != null) {
        // isSelected is read inside the listener, so action gets the state after the click.
        addActionListener { action(isSelected) }
    }
}

fun <T : JComponent> T.withBorder(
    top: Int,
    left: Int,
    bottom: Int,
    right: Int,
): T = apply {
    // JBUI.Borders.empty scales the given insets.
    border = JBUI.Borders.empty(top, left, bottom, right)
}

fun <T : JComponent> T.withRightBorder(right: Int): T = withBorder(0, 0, 0, right)

fun <T : JComponent> T.withBottomBorder(bottom: Int): T = withBorder(0, 0, bottom, 0)

fun <T : JComponent> T.withTopBorder(top: Int): T = withBorder(top, 0, 0, 0)

fun htmlPane(
    text: String? = null,
    init: JEditorPane.() -> Unit = {},
): JEditorPane = JEditorPane().apply {
    // The HTML kit is set before the text is assigned, so the text is parsed as HTML; init runs
    // last and can override any of these settings.
    editorKit = UIUtil.getHTMLEditorKit()
    contentType = "text/html"
    isEditable = false
    isOpaque = false
    text?.let { this.text = it }
    init()
}

/**
 * The receiver is added to a new JBPanel with that panel's default layout.
 */
fun JComponent.wrapPanel(): JBPanel<JBPanel<*>> = JBPanel<JBPanel<*>>().apply {
    add(this@wrapPanel)
}

fun simplePanel(init: BorderLayoutPanel.() -> Unit = {}): BorderLayoutPanel =
    JBUI.Panels.simplePanel().apply { init() }

fun JPanel.addLabel(text: String, init: CC.() -> Unit = {}): JBLabel =
    JBLabel(text).also { addLabelCell(it, init) }

fun JPanel.addLabeled(
    label: String,
    component: JComponent,
    cc: Any? = null,
): JLabel {
    val jLabel = addLabel(label)
    // cc is Any? so callers can pass a CC or a constraint string. Without one, the component fills
    // the rest of the row at full width and ends it.
    add(component, cc ?: CC().wrap().width(percent(100)).growX())
    return jLabel
}

fun JPanel.addComponent(component: JComponent, init: CC.() -> Unit = {}) {
    // The empty label keeps the label column aligned; init is applied to both the label cell and
    // the component cell.
    addLabel("", init)
    add(component, wrapCC().apply(init))
}

fun JPanel.addPair(
    label: JComponent,
    component: JComponent,
    labelInit: CC.() -> Unit = {},
    componentInit: CC.() -> Unit = {},
) {
    addLabelCell(label, labelInit)
    add(component, wrapCC().apply(componentInit))
}

fun JPanel.addLabeledPair(
    label: String,
    component: JComponent,
    labelInit: CC.() -> Unit = {},
    componentInit: CC.() -> Unit = {},
) {
    addLabel(label, labelInit)
    add(component, wrapCC().apply(componentInit))
}

fun JPanel.addSpanningLabel(text: String): JLabel =
    JBLabel(text).also { addSpanning(it) }

fun JPanel.addSpanning(
    component: JComponent,
    init: CC.() -> Unit = {},
) {
    // span() with no count spans the rest of the row.
    add(component, CC().span().apply(init))
}

fun JPanel.addConditional(
    condition: Boolean = true,
    init: CC.() -> Unit = {},
    builder: () -> JComponent,
) {
    // builder always runs and its component is always added; condition only decides whether
    // fill100 is applied.
    addSpanning(builder()) {
        if (condition) {
            fill100().invoke(this)
        }
        init()
    }
}

fun JPanel.addLabelCell(component: JComponent, init: CC.() -> Unit = {}) {
    add(component, labelCC().apply(init))
}

fun JPanel.addHint(text: String) {
    // The hint spans the row in the error color, with a scaled 10px gap above it.
    add(
        JBLabel(text).apply {
            setCopyable(true)
            setAllowAutoWrapping(true)
            setForeground(DialogWrapper.ERROR_FOREGROUND_COLOR)
        },
        CC().span().width("100%").gapTop(scaledPx(10)).growY()
    )
}

fun JBLabel.withFontSize(size: Float): JBLabel = apply {
    font = font.deriveFont(size)
}

fun JPanel.addSection(label: String? = null, init: CC.() -> Unit = {}) {
    if (label == null) {
        // With no label, a full-width separator panel spans the row.
        addSpanning(separatorPanel()) {
            fill100().invoke(this)
            init()
        }
        return
    }
    // split(2) puts the label and the separator in one spanning cell; init is applied to both
    // constraints.
    add(JLabel(label), CC().split(2).span().apply(init))
    add(JSeparator(), CC().growX().wrap().apply(init))
}

fun JPanel.addCell(component: JComponent, init: CC.() -> Unit = {}) {
    add(component, CC().apply(init))
}

fun disabledLabel(text: String): JBLabel =
    JBLabel(text).apply { isEnabled = false }

/**
 * defaultGap is computed once when the file loads, while defaultVerticalGap is computed again on
 * every read.
 */
private val defaultGap = scale(5)

private val defaultVerticalGap: Int
    get() = scale(5)

fun separatorPanel(): BorderLayoutPanel = simplePanel {
    // A minimum height of 4 keeps the separator visible when its row is squeezed.
    minimumSize = Dimension(0, 4)
    addToCenter {
        JSeparator()
    }
}
