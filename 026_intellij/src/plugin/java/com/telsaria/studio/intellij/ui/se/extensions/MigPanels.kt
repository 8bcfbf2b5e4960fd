/*
 * Builds Swing panels and controls for the IDE's dialogs through small Kotlin helpers. MigLayout
 * panels are built from an LC (layout constraints) and an AC (column constraints). Rows are then
 * filled as a label cell made from labelCC followed by a component cell that wraps, so each pair
 * forms one grid row. LC and CC settings are passed around as receiver lambdas that callers apply
 * or invoke on a fresh constraint object. Several helpers have near-identical counterparts under
 * another name, and scaled pixel strings come from JBUI so gaps follow the IDE's HiDPI scale.
 */
package com.telsaria.studio.intellij.ui.se.extensions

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
import java.awt.Dimension

/**
 * Evaluated once when the file's class is initialized, unlike gapValue below, which calls scale()
 * on every read.
 */
private val scaledGap = 5.scale()

/**
 * When debug is true, debug() is switched on in the passed LC itself, so a caller-supplied LC is
 * changed. acSetter receives a fresh AC for the column constraints, and configure runs after the
 * layout is set.
 */
fun createPanel(
    lc: LC = newLayoutConstraints(),
    debug: Boolean = false,
    acSetter: (AC) -> AC = { ac -> ac },
    configure: JPanel.() -> Unit = {}
): JPanel = JPanel(MigLayout(lc.apply { if (debug) debug() }, acSetter(AC())))
    .apply(configure)

/**
 * fillX makes the grid stretch across the panel's full width.
 */
fun newLayoutConstraints(): LC =
    LC().apply(defaultLcConfig())

fun newZeroInsetLC(): LC =
    LC().apply { insets(0) }

fun identityLcFunction(): LC.() -> LC = { this }

fun LC.insets(size: Int): LC = uniformInsets(size, size)

// Top and bottom take the vertical value, left and right the horizontal one.
fun LC.uniformInsets(vertical: Int, horizontal: Int): LC =
    apply { setInsets(arrayOf(pixelValue(vertical, false), pixelValue(horizontal, true), pixelValue(vertical, false), pixelValue(horizontal, true))) }

fun withInsetsFunction(): LC.(Int) -> LC = { insets(it) }

fun noGridLcFunction(): LC.() -> LC = { noGrid() }

fun fillXLcFunction(): LC.() -> LC = {
    fillX()
}

/**
 * The pixel count is used as given, with no JBUI scaling, unlike px and scaledPx. The horizontal
 * flag tells MigLayout which axis the value belongs to.
 */
fun pixelValue(pixels: Int, horizontal: Boolean): UnitValue = UnitValue(pixels.toFloat(), "px", horizontal, 100, null)

private fun wrapCC(): CC = CC().wrap()

/**
 * Label cells get an 8-pixel scaled gap to the right and are centred vertically; setFlowX(false)
 * sets this cell's flow to vertical.
 */
private fun labelCC(): CC = CC().gapRight(8.px).alignY("center").apply { setFlowX(false) }

/**
 * Scales first, then formats: at a 2.0 scale, 8.px gives "16px".
 */
val Int.px: String
    get() = "${JBUI.scale(this)}px"

fun Int.percentString(): String = "$this%"

fun Int.scale(): Int = JBUIScale.scale(this)

fun ccConfigFunction(): CC.() -> Unit = { growX() }

fun defaultLcConfig(): LC.() -> Unit = { fillX() }

fun zeroGapLcConfig(): LC.() -> Unit = {
    fillX()
    gridGap("0", "0")
}

/**
 * The label goes into a labelCC cell and the field into the next cell. The field's default
 * constraints wrap, so the next pair starts a new row. A non-null cc replaces those defaults
 * entirely and must carry its own wrap to end the row.
 */
fun JPanel.addLabeledField(label: String, field: JComponent, cc: Any? = null): JLabel {
    return addLabel(label).also {
        add(field, cc ?: CC().wrap().width(100.percentString()).growX())
    }
}

/**
 * The two setters are applied separately, one to the label cell and one to the wrapping component
 * cell.
 */
fun JPanel.addComponentPair(
    label: JComponent,
    component: JComponent,
    labelCcConfig: CC.() -> Unit = { },
    componentCcConfig: CC.() -> Unit = { }
) {
    addLabelComponent(label, labelCcConfig)
    add(component, wrapCC().apply(componentCcConfig))
}

fun JPanel.addLabeledPair(
    labelText: String,
    component: JComponent,
    labelCcConfig: CC.() -> Unit = { },
    componentCcConfig: CC.() -> Unit = { }
) {
    addLabel(labelText, labelCcConfig)
    add(component, wrapCC().apply(componentCcConfig))
}

/**
 * The empty label fills the first column so the component lines up with the fields of labeled
 * rows. The same ccConfig is applied to both the empty label and the component cell.
 */
fun JPanel.addRow(component: JComponent, ccConfig: CC.() -> Unit = { }) {
    addLabel("", ccConfig)
    add(component, wrapCC().apply(ccConfig))
}

fun JPanel.addLabelDefault(labelText: String): JLabel = JBLabel(labelText).apply { addSpanning(this) }

/**
 * span() with no count spans the rest of the row.
 */
fun JPanel.addSpanning(component: JComponent, ccConfig: CC.() -> Unit = { }) {
    add(component, CC().span().apply(ccConfig))
}

/**
 * componentBuilder is called at once, during this call. ccConfig is applied only when differ is
 * true; otherwise the component is added with a bare span.
 */
fun JPanel.addLazyComponent(differ: Boolean = true, ccConfig: CC.() -> Unit = {}, componentBuilder: () -> JComponent) {
    addSpanning(componentBuilder()) { if (differ) ccConfig() }
}

fun JPanel.addLabel(labelText: String, ccConfig: CC.() -> Unit = { }): JBLabel {
    return JBLabel(labelText).also { label -> addLabelComponent(label, ccConfig) }
}

fun JPanel.addLabelComponent(component: JComponent, ccConfig: CC.() -> Unit = { }) {
    add(component, labelCC().apply(ccConfig))
}

/**
 * The label spans the row at full width, 10 scaled pixels below the previous row. It uses the
 * dialog error colour, and growY lets auto-wrapped text take extra height.
 */
fun JPanel.addErrorLabel(message: String) {
    add(JBLabel(message).apply {
        @Suppress("UnstableApiUsage")
        setCopyable(true)
        @Suppress("UnstableApiUsage")
        setAllowAutoWrapping(true)
        foreground = DialogWrapper.ERROR_FOREGROUND_COLOR
    }, CC().span().width(100.percentString()).gapTop(10.px).growY())
}

/**
 * deriveFont(Float) changes only the size and keeps the style and family.
 */
fun JBLabel.withFontSize(size: Float): JBLabel = apply { font = font.deriveFont(size) }

/**
 * With no title, a full-width separator panel fills the row. With a title, split(2) puts the label
 * and separator into one spanning cell; the separator grows to fill it and wrap ends the row.
 * configuration is applied to both cells.
 */
fun JPanel.addSectionHeader(title: String? = null, configuration: CC.() -> Unit = { }) {
    if (title == null) {
        addSpanning(newSimplePanel()) { fill100().invoke(this); configuration() }
    } else {
        add(JLabel(title), CC().split(2).span().apply(configuration))
        add(JSeparator(), CC().growX().wrap().apply(configuration))
    }
}

fun newSimplePanel(): BorderLayoutPanel = createBorderPanel { addToCenter(JSeparator()) }

fun JPanel.addPlain(component: JComponent, ccConfig: CC.() -> Unit = { }) {
    add(component, CC().apply(ccConfig))
}

fun disabledLabel(title: String): JBLabel = JBLabel(title).apply { isEnabled = false }

fun createBorderPanel(configuration: BorderLayoutPanel.() -> Unit = { }): BorderLayoutPanel =
    JBUI.Panels.simplePanel().apply(configuration)

/**
 * The builder runs immediately, and its result goes to BorderLayoutPanel's own addToLeft.
 */
fun BorderLayoutPanel.addLeftComponent(componentBuilder: () -> Component) { addToLeft(componentBuilder()) }

fun BorderLayoutPanel.addRightComponent(componentBuilder: () -> Component) { addToRight(componentBuilder()) }

fun BorderLayoutPanel.addCenterComponent(componentBuilder: () -> Component) { addToCenter(componentBuilder()) }

fun createHorizontalPanel(
    gap: Int = scaledGap,
    configuration: JPanel.() -> Unit = {}
): JPanel = JPanel(HorizontalLayout(gap)).apply(configuration)

fun horizontalPanelOf(gap: Int, vararg components: Component): JPanel =
    createHorizontalPanel(gap) { components.forEach { add(it) } }

/**
 * Re-scaled on each read, so it follows the scale in effect when a vertical panel is created.
 */
private val gapValue
    get() = 5.scale()

fun verticalPanelOf(gap: Int, vararg components: Component): JPanel =
    JPanel(VerticalLayout(gap)).apply {
        components.forEach { this.add(it) }
    }

fun createVerticalPanel(
    gap: Int = gapValue,
    configuration: JPanel.() -> Unit = {}
): JPanel = JPanel(VerticalLayout(gap)).apply(configuration)

fun horizontalGlue(): Component = Box.createHorizontalGlue()

fun radioGroup(vararg buttons: JRadioButton): ButtonGroup = ButtonGroup().apply {
    buttons.forEach {
        add(it)
    }
}

fun hintPanel(text: String): HintPanel = HintPanel().apply { setText(text) }

/**
 * The background is stored as a client property rather than set with setBackground; the foreground
 * is set directly. The action receives the raw ActionEvent.
 */
fun createButton(
    text: String,
    bgColor: Color? = null,
    fgColor: Color? = null,
    action: (ActionEvent) -> Unit = {}
): JButton = JButton(text).apply {
    bgColor?.let { putClientProperty("JButton.backgroundColor", it) }
    fgColor?.let { foreground = it }
    addActionListener {
        action(it)
    }
}

/**
 * linkTarget is both handed to the LinkLabel as its listener data and captured by the listener. A
 * click runs config with linkTarget as receiver and ignores the listener's own arguments.
 */
fun <T> createLinkLabel(text: String?, icon: Icon? = null, linkTarget: T, config: T.() -> Unit): LinkLabel<T> =
    LinkLabel<T>(text, icon).apply {
        setListener(LinkListener { _, _ ->
            linkTarget.config()
        }, linkTarget)
    }

/**
 * A fresh Any() serves only as the link's data object; callback never reads it.
 */
fun createActionLinkLabel(text: String?, icon: Icon? = null, callback: () -> Unit): LinkLabel<Any> =
    createLinkLabel(text, icon, Any()) { callback() }

fun createCheckBox(
    text: String?,
    selected: Boolean,
    action: ((Boolean) -> Unit)? = null
): JBCheckBox = JBCheckBox(text, selected).apply {
    // The listener passes isSelected as it stands when the action fires, after the click has
    // toggled it.
    if (action != null) addActionListener { action(isSelected) }
}

/**
 * The arguments follow JBUI.Borders.empty's top, left, bottom, right order; any existing border is
 * replaced.
 */
fun <T : JComponent> T.withBorder(top: Int, left: Int, bottom: Int, right: Int): T =
    apply {
        border = JBUI.Borders.empty(
            top, left, bottom, right
        )
    }

fun <T : JComponent> T.withRightBorder(indent: Int): T = withBorder(
    0, 0, 0, indent
)

fun <T : JComponent> T.withBottomBorder(indent: Int): T = withBorder(
    0, 0, indent, 0
)

fun <T : JComponent> T.withTopBorder(indent: Int): T = withBorder(
    indent, 0, 0, 0
)

/**
 * The HTML editor kit and content type are set before the text, so content is parsed as HTML. The
 * pane is read-only and non-opaque. configuration runs last and can override any of these
 * settings.
 */
fun createHtmlPane(
    content: String? = null,
    configuration: JEditorPane.() -> Unit = {}
): JEditorPane = JEditorPane().apply {
    editorKit = UIUtil.getHTMLEditorKit()
    contentType = "text/html"
    isEditable = false
    isOpaque = false
    content?.let { text = it }
    configuration()
}

fun JComponent.wrapInPanel(): JBPanel<JBPanel<*>> = JBPanel<JBPanel<*>>().apply { add(this@wrapInPanel) }

/**
 * Same result as Int.px: scaledPx(5) at a 2.0 scale gives "10px".
 */
fun scaledPx(value: Int): String = "${JBUI.scale(value)}px"

fun percent(value: Int): String = "$value%"

// Same JVM signature as Int.scale() above, so it takes another JVM name.
@JvmName("scaleValue")
fun scale(value: Int): Int = JBUIScale.scale(value)

/**
 * Like insets, these values are raw pixels; callers that want scaling pass JBUI.scale results, as
 * defaultInsets does.
 */
fun LC.withInsets(all: Int): LC = withInsets(all, all)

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
 * The returned lambda uses one scaled gap for both axes, for example 4 at a 2.0 scale gives "8px"
 * horizontally and vertically.
 */
fun withGridGap(): LC.(Int) -> LC = { gap -> gridGap(scaledPx(gap), scaledPx(gap)) }

fun withDefaultGridGap(): LC.() -> LC = { gridGap(scaledPx(5), scaledPx(5)) }

/**
 * Invokes withGridGap's lambda with this LC as receiver and 0, which yields "0px" gaps.
 */
fun withZeroGridGap(): LC.() -> LC = { withGridGap().invoke(this, 0) }

/**
 * growX together with a 100% width makes the cell take the whole available width.
 */
fun fill100(): CC.() -> Unit = {
    growX()
    width("100%")
}

/**
 * Scales first because withInsets does not: 10 vertical and 12 horizontal become 20 and 24 pixels
 * at a 2.0 scale.
 */
fun defaultInsets(): LC.() -> Unit = { withInsets(JBUI.scale(10), JBUI.scale(12)) }

fun zeroInsets(): LC.() -> Unit = { withInsets(0) }

/**
 * debug() is turned on in the given layout object itself. adjustColumn works on a fresh AC, and
 * init runs after the MigLayout is installed.
 */
fun buildPanel(
    layout: LC = defaultLayoutConfig(),
    debug: Boolean = false,
    adjustColumn: AC.() -> AC = { this },
    init: JPanel.() -> Unit = {},
): JPanel {
    if (debug) {
        layout.debug()
    }
    val ac = AC().adjustColumn()
    return JPanel(MigLayout(layout, ac)).apply { init() }
}

fun defaultLayoutConfig(): LC = LC().apply(defaultInsets())

fun zeroInsetLayoutConfig(): LC = LC().apply { withInsets(0) }

/**
 * The call resolves to BorderLayoutPanel's member addToLeft(Component), because a member wins over
 * an extension for a Component argument, so this does not recurse.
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

/**
 * defaultGap is fixed at file initialization, whereas verticalPanel's default is re-scaled on each
 * call.
 */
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

fun buttonGroup(vararg buttons: JRadioButton): ButtonGroup =
    ButtonGroup().apply {
        buttons.forEach { add(it) }
    }

fun button(
    text: String,
    background: Color? = null,
    foreground: Color? = null,
    action: ActionEvent.() -> Unit = {},
): JButton = JButton(text).apply {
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
        addActionListener { action(isSelected) }
    }
}

fun htmlPane(
    text: String? = null,
    init: JEditorPane.() -> Unit = {},
): JEditorPane = JEditorPane().apply {
    editorKit = UIUtil.getHTMLEditorKit()
    contentType = "text/html"
    isEditable = false
    isOpaque = false
    text?.let { this.text = it }
    init()
}

fun JComponent.wrapPanel(): JBPanel<JBPanel<*>> = JBPanel<JBPanel<*>>().apply {
    add(this@wrapPanel)
}

fun simplePanel(init: BorderLayoutPanel.() -> Unit = {}): BorderLayoutPanel =
    JBUI.Panels.simplePanel().apply { init() }

fun JPanel.addLabeled(
    label: String,
    component: JComponent,
    cc: Any? = null,
): JLabel {
    val jLabel = addLabel(label)
    add(component, cc ?: CC().wrap().width(percent(100)).growX())
    return jLabel
}

// The row's component cell wraps and takes its constraints from the given setter.
fun JPanel.addLabeled(label: String, component: JComponent, constraints: (CC) -> Unit): JLabel =
    addLabeled(label, component, CC().wrap().also(constraints))

/**
 * As in addRow, the empty label keeps the component in the second column, and init is applied to
 * both cells.
 */
fun JPanel.addComponent(component: JComponent, init: CC.() -> Unit = {}) {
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

fun JPanel.addSpanningLabel(text: String): JLabel =
    JBLabel(text).also { addSpanning(it) }

/**
 * Unlike addLazyComponent, condition gates only fill100; init is applied in every case.
 */
fun JPanel.addConditional(
    condition: Boolean = true,
    init: CC.() -> Unit = {},
    builder: () -> JComponent,
) {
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

/**
 * Built the same way as addErrorLabel: a copyable, auto-wrapping label in the error colour that
 * spans the row 10 scaled pixels below.
 */
fun JPanel.addHint(text: String) {
    add(
        JBLabel(text).apply {
            setCopyable(true)
            setAllowAutoWrapping(true)
            setForeground(DialogWrapper.ERROR_FOREGROUND_COLOR)
        },
        CC().span().width("100%").gapTop(scaledPx(10)).growY()
    )
}

/**
 * The early return keeps the titled branch from also adding a separator panel after a null label.
 */
fun JPanel.addSection(label: String? = null, init: CC.() -> Unit = {}) {
    if (label == null) {
        addSpanning(separatorPanel()) {
            fill100().invoke(this)
            init()
        }
        return
    }
    add(JLabel(label), CC().split(2).span().apply(init))
    add(JSeparator(), CC().growX().wrap().apply(init))
}

fun JPanel.addCell(component: JComponent, init: CC.() -> Unit = {}) {
    add(component, CC().apply(init))
}

/**
 * Computed once at initialization; it is read only when horizontalPanel is called, after the
 * file's properties are set.
 */
private val defaultGap = scale(5)

private val defaultVerticalGap: Int
    get() = scale(5)

/**
 * The 0-by-4 minimum size is unscaled and lets the row shrink horizontally. The addToCenter call
 * takes the lambda overload defined above.
 */
fun separatorPanel(): BorderLayoutPanel = simplePanel {
    minimumSize = Dimension(0, 4)
    addToCenter {
        JSeparator()
    }
}

/**
 * Uses addFieldLabel rather than labelCC, so the label sits at the top of its cell with a 20-pixel
 * scaled gap; this suits taller components.
 */
fun JPanel.addLabeledComponent(label: String, component: JComponent, cc: Any? = null) {
    addFieldLabel(label)
    add(component, cc ?: CC().wrap().width(100.percentString()).growX())
}

/**
 * A null value adds nothing, not even the label, so no row appears. copyText only becomes the
 * tooltip; the label's text is always value.
 */
fun JPanel.addLabeledField(label: String, value: String?, copyText: String? = null, cc: Any? = null) {
    value?.let {
        JBLabel(value).run {
            alignmentX = 1.0f
            copyText?.let { text -> toolTipText = text }
            addLabeledComponent(label, this, cc)
        }
    }
}

fun JPanel.addFieldLabel(text: String) = add(JBLabel(text), CC().gapRight(20.px).alignY("top"))
