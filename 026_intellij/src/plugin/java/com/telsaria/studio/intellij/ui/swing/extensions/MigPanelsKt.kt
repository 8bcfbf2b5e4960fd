/*
 * Helpers for building IntelliJ plugin Swing UIs, mostly around MigLayout. buildPanel creates a
 * JPanel with a MigLayout from layout and column constraints, then runs the caller's init block,
 * where the JPanel extensions add cells. addFieldLabel and the addLabeledComponent overloads put a
 * label cell and then a component cell ending with wrap, which gives two-column form rows. Pixel
 * sizes pass through JBUI scaling. The wrap and labelCC getters build a fresh CC on each read, so
 * the extra constraints a caller applies never leak into later cells.
 */
package com.telsaria.studio.intellij.ui.swing.extensions

import com.telsaria.studio.intellij.ui.entity.attr.propertiespanel.fieldfactory.HintPanel
import com.intellij.openapi.ui.DialogWrapper
import com.intellij.ui.components.JBCheckBox
import com.intellij.ui.components.JBLabel
import com.intellij.ui.components.JBPanel
import com.intellij.ui.components.labels.LinkLabel
import com.intellij.ui.components.labels.LinkListener
import com.intellij.ui.components.panels.HorizontalLayout
import com.intellij.ui.components.panels.VerticalLayout
import com.intellij.ui.scale.JBUIScale
import com.intellij.util.ui.JBUI
import com.intellij.util.ui.UIUtil
import com.intellij.util.ui.components.BorderLayoutPanel

import java.awt.Color
import java.awt.Component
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
 * Applies debug to the caller's LC before the layout is built. It runs colConstraints on a fresh
 * AC. init runs last, so its add calls are laid out by this MigLayout.
 */
fun buildPanel(
        lc: LC = defaultLayoutConstraints(),
        debug: Boolean = false,
        colConstraints: AC.() -> AC = { this },
        init: JPanel.() -> Unit = {}
): JPanel {
    if (debug) {
        lc.debug()
    }
    val columnConstraints = AC().colConstraints()
    val panel = JPanel(MigLayout(lc, columnConstraints))
    panel.init()
    return panel
}

/**
 * Runs lcNoopFunction on a new LC, which sets insets of 5 scaled pixels.
 */
fun defaultLayoutConstraints(): LC {
    val lc = LC()
    lcNoopFunction().invoke(lc)
    return lc
}

fun zeroInsetsLC(): LC {
    val lc = LC()
    lc.setInsets(0)
    return lc
}

fun identityLCFunction(): (LC.() -> LC) = { this }

fun LC.setInsets(size: Int): LC {
    return setInsets(size, size)
}

// y gives the top and bottom insets, x the left and right ones
fun LC.setInsets(y: Int, x: Int): LC {
    val w = pixelValue(x, true)
    val h = pixelValue(y, false)
    setInsets(arrayOf(h, w, h, w))
    return this
}


/**
 * The returned function fixes the top and bottom insets at gapSize and sets the left and right
 * insets to its argument.
 */
fun insetsFactory(): (LC.(Int) -> LC) {
    return { size -> setInsets(gapSize, size)  }
}

fun wrapLCFunction(): (LC.() -> LC){
    // Ends each row after its last column, with gapSize insets at top and bottom and none at the
    // sides.
    return { wrap().setInsets(gapSize, 0) }
}

fun hideModeLCFunction(): (LC.() -> LC) {
    // MigLayout hide mode 3 gives invisible components no size and drops their gaps.
    return { hideMode(3) }
}

/**
 * The boolean goes to UnitValue's third argument, which marks the value as horizontal. That is why
 * setInsets passes true for x and false for y.
 */
fun pixelValue(i: Int, const: Boolean): UnitValue {
    val units = "px"
    return UnitValue(i.toFloat(),  units, const, UnitValue.STATIC, null)
}

/**
 * This is a getter, so every read returns a new CC, and callers can apply extras to it freely.
 */
private val wrap: CC get () = CC().wrap()
/**
 * Gives an 8-pixel scaled gap to the right of the label and centers it vertically. A new CC is
 * built on each read.
 */
private val labelCC: CC get() = CC().gapRight(8.px).alignY("center").apply { flowX = false }
/**
 * Scales before formatting: at 200% UI scale, 8.px gives "16px".
 */
val Int.px: String get() = "${JBUI.scale(this)}px"

val Int.percent: String get() = "$this%"

val Int.scale: Int get() = JBUIScale.scale(this)

fun cellNoopFunction(): (CC.() -> Unit) = {}

fun lcNoopFunction(): (LC.() -> Unit) {
    return {insets(5.px)}
}

fun lcDefaultFunction(): (LC.() -> Unit) = {
    insets(5.px)
}

/**
 * Read by insetsFactory and wrapLCFunction. It is scaled once, when this file's properties are
 * initialized.
 */
private val gapSize = 5.scale

/**
 * A non-null cc replaces the default entirely. If it lacks wrap, the next label shares this row.
 */
fun JPanel.addLabeledComponent(label: String, component: JComponent, cc: Any? = null): JLabel {
    val l = addFieldLabel(label)
    add(component, cc ?: wrap.width(100.percent).growX())
    return l
}

/**
 * The label cell gets labelCC plus labelExtraCC. The component cell gets wrap plus
 * componentExtraCC.
 */
fun JPanel.addLabeledComponent(
        labelComponent: JComponent,
        component: JComponent,
        labelExtraCC: CC.() -> Unit = {},
        componentExtraCC: CC.() -> Unit = {}): Unit {
    addLabelComponent(labelComponent, labelExtraCC)
    add(component, wrap.apply(componentExtraCC))
}


fun JPanel.addLabeledComponent(
        label: String,
        component: JComponent,
        labelExtraCC: CC.() -> Unit = {},
        componentExtraCC: CC.() -> Unit = {}) {
    addFieldLabel(label, labelExtraCC)

    add(component, wrap.apply(componentExtraCC))
}

/**
 * The empty label keeps the component in the second column. extraCC is applied to both the label
 * cell and the component cell.
 */
fun JPanel.addNonLabeledComponent(component: JComponent, extraCC: CC.() -> Unit = {}) {
    addFieldLabel("", extraCC)
    add(component, wrap.apply(extraCC))
}

fun JPanel.addSpanLabel(text: String): JLabel {
    val label = JBLabel(text)
    addSpanComponent(label)
    return label
}

fun JPanel.addSpanComponent(component: JComponent, extraConstraints: CC.() -> Unit = {}) {
    add(component, CC().span().apply(extraConstraints))
}

/**
 * When enabled is false, only the extra constraints are skipped. The component is still added,
 * with a plain span.
 */
fun JPanel.row(enabled: Boolean = true, extraConstraints: (CC.() -> Unit) = {}, component: () -> JComponent) {
    addSpanComponent(component(), extraConstraints = { if (enabled) extraConstraints() })
}

fun JPanel.addFieldLabel(text: String, extraCC: CC.() -> Unit = {}): JBLabel {
    val label = JBLabel(text)
    addLabelComponent(label, extraCC)
    return label
}

fun JPanel.addLabelComponent(component: JComponent, extraCC: CC.() -> Unit = {}) {
    add(component, labelCC.apply(extraCC))
}

/**
 * The label spans the rest of the row at full width, with 10 scaled pixels above it. It can be
 * copied and wraps long text.
 */
fun JPanel.addErrorLabel(text: String) {
    val label = JBLabel(text).apply {
        setCopyable(true)
        setAllowAutoWrapping(true)
        setForeground(DialogWrapper.ERROR_FOREGROUND_COLOR)
    }
    add(label, CC()
            .span()
            .width(100.percent)
            .gapTop(10.px)
            .growY())
}

/**
 * Float deriveFont sets the size in points and keeps the style.
 */
fun JBLabel.withFontSize(size: Float): JBLabel {
    font = font.deriveFont(size)
    return this
}

/**
 * With text, the label and separator share one cell split in two. The separator grows to fill the
 * row and ends it. extraConstraints is applied to both pieces.
 */
fun JPanel.addSeparator(text: String? = null, extraConstraints: CC.() -> Unit = {}) {
    if (text != null) {
        add(JLabel(text), CC()
                .split(2)
                .span()
                .apply(extraConstraints)
        )
        add(JSeparator(), CC()
                .growX()
                .wrap()
                .apply(extraConstraints)
        )
    } else {
        // Without text, an empty bordered panel spans and ends the row, acting as 7 pixels of
        // space above and 2 below.
        val panel = simpleBorderPanel()
        addSpanComponent(panel, { wrap(); extraConstraints() })
    }
}

fun simpleBorderPanel() =
        borderLayoutPanel {
            withBorder(JBUI.Borders.empty(7, 0, 2, 0))
        }

fun JPanel.addWithCC(component: JComponent, configureCC: CC.() -> Unit = {}) {
    add(component, CC().apply(configureCC))
}

fun disabledLabel(text: String): JBLabel {
    val label = JBLabel(text)
    label.setEnabled(false)
    return label
}

fun borderLayoutPanel(init: BorderLayoutPanel.() -> Unit = {}): BorderLayoutPanel {
    val panel = JBUI.Panels.simplePanel()
    panel.init()
    return panel
}

fun BorderLayoutPanel.left(componentSupplier: () -> Component) {
    addToLeft(componentSupplier())
}

fun BorderLayoutPanel.right(componentSupplier: () -> Component) {
    addToRight(componentSupplier())
}

fun BorderLayoutPanel.center(componentSupplier: () -> Component) {
    addToCenter(componentSupplier())
}

fun horizontalPanel(gap: Int = gapSize, init: JPanel.() -> Unit = {}): JPanel {
    val panel = JPanel(HorizontalLayout(gap))
    panel.init()
    return panel
}

/**
 * Adds the components in the given order through the init-block overload.
 */
fun horizontalPanel(gap: Int, vararg components: Component): JPanel
        = horizontalPanel(gap, { components.forEach { add(it) } })

fun verticalPanel(gap: Int, vararg components: Component): JPanel {
    val panel = JPanel(VerticalLayout(gap))
    for (component in components) {
        panel.add(component)
    }
    return panel
}

fun verticalPanelInit(gap: Int = defaultGap(), init: JPanel.() -> Unit = {}): JPanel {
    val panel = JPanel(VerticalLayout(gap))
    panel.init()
    return panel
}

/**
 * Same value as gapSize, but recomputed on each call.
 */
private fun defaultGap() = 5.scale


fun horizontalGlue(): Component {
    return Box.createHorizontalGlue()
}

fun groupButtons(vararg buttons: JRadioButton): ButtonGroup {
    val group = ButtonGroup()
    buttons.forEach { group.add(it) }
    return group
}

fun hintPanel(text: String): HintPanel {
    val hintPanel = HintPanel()
    hintPanel.setText(text)
    return hintPanel
}

/**
 * The background is stored as a client property under buttonBackgroundKey. The foreground is set
 * directly.
 */
fun createButton(
        text: String,
        background: Color? = null,
        foreground: Color? = null,
        onClickHandler: (ActionEvent) -> Unit = {}
) : JButton {
    val result = JButton(text)
    if (background != null) result.putClientProperty(buttonBackgroundKey, background)
    if (foreground != null) result.setForeground(foreground)
    // On every click, both colors are first restored to the values given at creation, then the
    // handler runs. Changes the handler makes therefore last until the next click. A null
    // background removes the client property.
    result.addActionListener { e ->
        val button = e.source
        if (button is JButton) {
            button.putClientProperty(buttonBackgroundKey, background)
            button.foreground = foreground
        }
        onClickHandler(e)
    }
    return result
}

private const val buttonBackgroundKey  = "JButton.backgroundColor"



@Suppress("unused")
fun <T> createLinkLabel(text: String?, icon: Icon? = null, data: T, linkListener: (T) -> Unit): LinkLabel<T> {
    val link = LinkLabel<T>(text, icon)
    val listener = LinkListener<T> { _, _ -> linkListener(data) }
    link.setListener(listener, data)
    return link
}

/**
 * Passes a fresh Any() as data and drops it, so the callback takes no argument.
 */
fun createLinkLabelAction(tooltip: String?, icon: Icon? = null, linkListener: () -> Unit): LinkLabel<Any> {
    return createLinkLabel(tooltip, icon, Any(), { linkListener() })
}


/**
 * The callback, if given, receives the selection state read after each action event.
 */
fun createCheckBox(text: String?, selected: Boolean, onSelectionChanged: ((Boolean) -> Unit)? = null): JBCheckBox {
    val checkbox = JBCheckBox(text, selected)
    if (onSelectionChanged != null) {
        checkbox.addActionListener { onSelectionChanged(checkbox.isSelected) }
    }
    return checkbox
}

/**
 * Replaces any existing border. JBUI.Borders.empty scales the four values.
 */
fun <T : JComponent> T.withMargin(top: Int, left: Int, bottom: Int, right: Int): T{
    border = JBUI.Borders.empty(top, left, bottom, right)
    return this
}

@Suppress("unused")
fun <T : JComponent> T.withMarginRight(right: Int): T = withMargin(0, 0, 0, right)

fun <T : JComponent> T.withMarginBottom(bottom: Int): T = withMargin(0, 0, bottom, 0)

fun <T : JComponent> T.withMarginTop(top: Int): T = withMargin(top, 0, 0, 0)

/**
 * Uses IntelliJ's HTML editor kit in a read-only, transparent pane. The text is set before init,
 * so init can replace it.
 */
fun createHtmlPane(tooltip: String?= null, init: JEditorPane.() -> Unit = {}): JEditorPane {
    val pane = JEditorPane()
    pane.editorKit = UIUtil.getHTMLEditorKit()
    pane.contentType = "text/html"
    pane.isEditable = false
    pane.isOpaque = false
    if (tooltip != null) {
        pane.text = tooltip
    }
    pane.init()
    return pane
}


fun wrapInPanel(component: JComponent): JBPanel<JBPanel<*>> {
   val panel = JBPanel<JBPanel<*>>()
    panel.add(component)
    return  panel
}
