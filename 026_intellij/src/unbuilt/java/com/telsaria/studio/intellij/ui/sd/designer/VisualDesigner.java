/*
 * Shows an embedded web browser that renders a design-time view of a screen layout, with a toolbar
 * above it. The toolbar has size presets, refresh, zoom buttons on non-macOS systems, and a
 * layout-analysis button. The constructor builds the hidden toolbar and a 1px browser. activate()
 * then loads the designer editor into the browser, attaches the root component, and on a later
 * event-thread pass shows the toolbar, stretches the browser to full size and runs
 * analyzeLayout(). analyzeLayout() stores its findings as HTML in analysisText, which
 * createAnalysisPanel() renders. Queued work is skipped once the browser is disposed, through
 * expiredCondition.
 */
package com.telsaria.studio.intellij.ui.sd.designer;

import com.google.common.primitives.Ints;
import com.telsaria.studio.backend.Pair;
import com.telsaria.studio.backend.model.Screen;
import com.telsaria.studio.backend.msg.AppResourceBundle;
import com.telsaria.studio.backend.util.EditorType;
import com.telsaria.studio.intellij.ui.StudioMigLayout;
import com.telsaria.studio.intellij.ui.browser.WebBrowser;
import com.telsaria.studio.intellij.ui.sd.designer.analyzer.LayoutAnalyzer;
import com.telsaria.studio.intellij.ui.sd.designer.analyzer.LayoutProblemType;
import com.telsaria.studio.intellij.ui.sd.designer.analyzer.LayoutTip;
import com.telsaria.studio.ui.app.MainUi;
import com.telsaria.studio.ui.sd.layout.LayoutEditor;
import com.telsaria.studio.ui.sd.layout.PureDesigner;
import com.telsaria.studio.ui.sd.layout.RootComponent;
import com.telsaria.studio.ui.sd.layout.model.prop.value.SizeValue;
import com.telsaria.studio.ui.util.UiWrapper;
import com.intellij.icons.AllIcons;
import com.intellij.openapi.actionSystem.ActionToolbar;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.Presentation;
import com.intellij.openapi.actionSystem.impl.ActionButton;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.ui.ComboBox;
import com.intellij.openapi.util.Condition;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.util.SystemInfo;
import com.intellij.ui.ColorUtil;
import com.intellij.ui.components.JBScrollPane;
import com.intellij.util.ui.JBUI;
import com.intellij.util.ui.UIUtil;
import com.vaadin.server.Sizeable;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JPanel;
import javax.swing.ScrollPaneConstants;

import net.miginfocom.layout.CC;
import net.miginfocom.layout.LC;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@SuppressWarnings("unchecked")
public class VisualDesigner extends JPanel {

    /**
     * Full-size preset: convertToSizeValue maps it, and blank input, to 100% by 100% instead of
     * parsing it.
     */
    public static final String DEFAULT_PRESET_VALUE = "100% x 100%";
    /**
     * Shown in this order in the size combo box; every entry except the default must be
     * "WIDTHxHEIGHT" with integer pixel values, because convertToSizeValue splits on the letter x.
     */
    public static final List<String> PRESET_VALUES = Arrays.asList(
            DEFAULT_PRESET_VALUE,
            "1920x1080",
            "1680x1050",
            "1600x900",
            "1440x900",
            "1366x768",
            "1280x1024",
            "1280x800",
            "1024x768",
            "768x1024");
    private static final Logger log = Logger.getInstance(VisualDesigner.class);
    private static final String LAYOUT_ANALYSIS_NO_PROBLEM = "No layout problems were found";
    private static final String LAYOUT_ANALYSIS_PROBLEM = "Layout problems were found";

    /**
     * Assigned by createSettingsLayout and kept invisible until activation finishes.
     */
    private JPanel topPanel;

    final WebBrowser wysiwygDesigner;
    private final JPanel browserPanel;
    final ScreenLayoutDesigner designer;
    /**
     * Passed to every invokeLater in activate, so queued steps are dropped once the browser
     * component has been disposed.
     */
    private final Condition expiredCondition;

    /**
     * Stays null until the loadEditor callback in activate supplies it; getDesignerUi returns null
     * before then.
     */
    @Nullable
    private PureDesigner pureDesigner;

    private RootComponent root;

    private final LayoutAnalyzer layoutAnalyzer;
    LayoutAnalyzeButton analyzeBtn;
    /**
     * HTML list of layout tips from the last analysis, or null when that analysis found nothing.
     */
    String analysisText;

    private LayoutEditor layoutEditor;

    /**
     * Written on the event thread in activate and read through isActivated, hence volatile.
     */
    private volatile boolean activated;

    public VisualDesigner(RootComponent rootComponent, ScreenLayoutDesigner designer) {
        super(new BorderLayout());

        root = rootComponent;
        layoutAnalyzer = new LayoutAnalyzer();
        this.designer = designer;
        layoutEditor = new LayoutEditor(designer);

        // Vertical flow with no insets or gaps, so the toolbar sits directly above the browser.
        browserPanel = new JPanel(new StudioMigLayout(new LC().insets("0px").gridGapY("0px").flowY()));
        add(browserPanel, BorderLayout.CENTER);

        createSettingsLayout();
        browserPanel.add(topPanel, new CC().alignX("right"));

        wysiwygDesigner = new WebBrowser(designer.getProject(), designer);
        // The browser starts at 1px by 1px; activate later rewrites these same constraints to 100%
        // once the editor has loaded.
        browserPanel.add(wysiwygDesigner, new CC().width("1px").height("1px"));

        expiredCondition = o -> Disposer.isDisposed(wysiwygDesigner);
    }

    public LayoutEditor getLayoutEditor() {
        return layoutEditor;
    }

    /**
     * Example: "1366x768" splits into "1366" and "768", giving 1366 px by 768 px. A value with no
     * x throws ArrayIndexOutOfBoundsException, and a non-numeric part makes tryParse return null,
     * so requireNonNull throws NullPointerException.
     */
    public static Pair<SizeValue, SizeValue> convertToSizeValue(String value) {
        if (StringUtils.isBlank(value) || value.equals(DEFAULT_PRESET_VALUE)) {
            return new Pair<>(SizeValue.SIZE_100, SizeValue.SIZE_100);
        } else {
            // The pattern matches only a lowercase x; the trims below let "1920 x 1080" parse as
            // well.
            String[] split = value.split("[x]");

            int width = Objects.requireNonNull(Ints.tryParse(split[0].trim()));
            SizeValue sizeWidth = new SizeValue(width, Sizeable.Unit.PIXELS);

            int height = Objects.requireNonNull(Ints.tryParse(split[1].trim()));
            SizeValue sizeHeight = new SizeValue(height, Sizeable.Unit.PIXELS);
            return new Pair<>(sizeWidth, sizeHeight);
        }
    }

    /**
     * Must run before the constructor adds topPanel, because it assigns both topPanel and
     * analyzeBtn. Controls are added left to right: size box, refresh, zoom buttons, then the
     * analyze button.
     */
    private void createSettingsLayout() {
        topPanel = new JPanel(new StudioMigLayout(
                new LC()
                        .fillX()
                        .gridGap("2px", "0px").insets("0px")
                        .width("26px")));
        topPanel.setBorder(JBUI.Borders.empty());
        topPanel.setVisible(false);

        // Uses root, which the constructor has already assigned before calling this method.
        ComboBox comboBox = createSizeField(root, topPanel);
        topPanel.add(comboBox, new CC().pushX().alignX("right"));

        ActionButton refreshBtn = createSimpleActionBtn(new AnAction() {
            @Override
            public void actionPerformed(@NotNull AnActionEvent e) {
                wysiwygDesigner.reloadPage();
            }
        }, AppResourceBundle.message("Browser.actions.refresh"), AllIcons.Actions.Refresh);
        topPanel.add(refreshBtn);

        // Zoom buttons are not offered on macOS
        if (!SystemInfo.isMac) {
            ActionButton zoomInBtn = createSimpleActionBtn(new AnAction() {
                @Override
                public void actionPerformed(@NotNull AnActionEvent e) {
                    wysiwygDesigner.zoomIn();
                }
            }, AppResourceBundle.message("Browser.actions.zoomIn"), AllIcons.General.ZoomIn);
            topPanel.add(zoomInBtn);

            ActionButton zoomOutBtn = createSimpleActionBtn(new AnAction() {
                @Override
                public void actionPerformed(@NotNull AnActionEvent e) {
                    wysiwygDesigner.zoomOut();
                }
            }, AppResourceBundle.message("Browser.actions.zoomOut"), AllIcons.General.ZoomOut);
            topPanel.add(zoomOutBtn);

            ActionButton zoomResetBtn = createSimpleActionBtn(new AnAction() {
                @Override
                public void actionPerformed(@NotNull AnActionEvent e) {
                    wysiwygDesigner.zoomReset();
                }
            }, AppResourceBundle.message("Browser.actions.zoomReset"), AllIcons.General.Reset);
            topPanel.add(zoomResetBtn);
        }

        // The button starts with the no-problem icon and description; analyzeLayout later replaces
        // them through updateLayoutAnalysisBtn.
        Presentation presentation = new Presentation();
        presentation.setIcon(LayoutProblemType.NONE.getIcon());
        presentation.setDescription(LAYOUT_ANALYSIS_NO_PROBLEM);

        analyzeBtn = new LayoutAnalyzeButton(this, presentation);
        topPanel.add(analyzeBtn);
    }

    /**
     * The combo box resizes the designed root component to the chosen preset.
     */
    @NotNull
    private ComboBox<String> createSizeField(RootComponent rootComponent, JPanel topPanel) {
        ComboBox<String> comboBox = new ComboBox<>();
        // Only the minimum width is fixed at 200 px; a zero height leaves height to the layout.
        comboBox.setMinimumSize(new Dimension(200, 0));
        for (String presetValue : PRESET_VALUES) {
            comboBox.addItem(presetValue);
        }
        // Selected before the listener is attached, so this initial choice does not resize the
        // root.
        comboBox.setSelectedItem(DEFAULT_PRESET_VALUE);
        // The listener ignores the event's own item and reads the combo box's current selection.
        // For a selection change, Swing delivers both a deselect event and a select event, and
        // each one applies the same current value.
        comboBox.addItemListener(event -> {
            Object selectedObject = comboBox.getSelectedItem();

            if (selectedObject instanceof String) {
                // The resize runs through UiWrapper.runComponent with the root, not directly on
                // the Swing thread.
                UiWrapper.runComponent(rootComponent, () -> {
                    Pair<SizeValue, SizeValue> pair = convertToSizeValue(((String) selectedObject));
                    rootComponent.getRoot().setWidth(pair.first.getSize(), pair.first.getSizeUnits());
                    rootComponent.getRoot().setHeight(pair.second.getSize(), pair.second.getSizeUnits());
                });
            }
        });
        comboBox.setBorder(JBUI.Borders.empty());
        comboBox.setBackground(topPanel.getBackground());
        return comboBox;
    }

    /**
     * The title serves as both tooltip description and text. The buttons come from ActionButton
     * directly, with "unknown" as the place string, not from an action toolbar.
     */
    private ActionButton createSimpleActionBtn(AnAction action, String title, Icon icon) {
        Presentation presentation = new Presentation();
        presentation.setIcon(icon);
        presentation.setDescription(title);
        presentation.setText(title);
        return new ActionButton(action, presentation, "unknown", ActionToolbar.DEFAULT_MINIMUM_BUTTON_SIZE);
    }

    public JPanel getBrowserPanel() {
        return browserPanel;
    }

    /**
     * Sequence: on the event thread, load the designer editor into the browser. When it is ready,
     * attach root with layoutEditor and run onActivated. Then, on a later event-thread pass, do
     * the Swing changes and the first analysis.
     */
    public void activate(@Nullable Runnable onActivated) {
        ApplicationManager.getApplication().invokeLater(() ->
                wysiwygDesigner.loadEditor(designer.getProject(), EditorType.PURE_DESIGNER, o -> {
                    // The callback argument is cast through Object before the cast to
                    // PureDesigner.
                    pureDesigner = (PureDesigner) (Object) o;
                    pureDesigner.addRootComponent(root, layoutEditor);
                    if (onActivated != null) {
                        onActivated.run();
                    }

                    // Queued again, so the toolbar and size changes happen on a later event-thread
                    // pass after the editor is attached.
                    ApplicationManager.getApplication().invokeLater(() -> {
                        activated = true;
                        topPanel.setVisible(true);

                        StudioMigLayout studioMigLayout = (StudioMigLayout) browserPanel.getLayout();
                        // Fetches the same CC object the browser was added with in the constructor
                        // and changes it in place; invalidate and repaint make the new 100% size
                        // take effect.
                        CC c = (CC) studioMigLayout.getComponentConstraints().get(wysiwygDesigner);

                        c.width("100%").height("100%");

                        browserPanel.invalidate();
                        browserPanel.repaint();

                        designer.invalidateLayout();

                        // Failures are only logged, so activation still counts as complete;
                        // activated is already true at this point.
                        try {
                            analyzeLayout();
                        } catch (Exception ex) {
                            log.warn("Exception during analyze layout", ex);
                        }
                    }, expiredCondition);
                }), expiredCondition);
    }

    @Nullable
    public MainUi getDesignerUi() {
        return pureDesigner == null ? null : pureDesigner.getApp();
    }

    /**
     * Does nothing when there is no screen or root. Example: two WARN tips and one ERROR tip give
     * type ERROR and the text "(3)", enable the button, and store a three-item list in
     * analysisText.
     */
    public void analyzeLayout() {
        Screen screen = designer.getScreen();
        if (screen != null && root != null) {
            UiWrapper.runComponent(root, () -> {
                // The analyzer runs inside a read action, within the UiWrapper call for root.
                List<LayoutTip> tips = ReadAction.compute(() -> layoutAnalyzer.analyze(root, screen.getDialogOptions()));

                boolean noProblem = tips.isEmpty();
                LayoutProblemType type = noProblem ? LayoutProblemType.NONE : LayoutProblemType.WARN;

                // With no tips the builder stays empty and no <ul> wrapper is added.
                StringBuilder sb = new StringBuilder(noProblem ? "" : "<ul>");
                for (LayoutTip tip : tips) {
                    sb.append("<li>")
                            .append(tip.getProblemTypePrefix())
                            .append(tip.getComponentPath())
                            .append("<br>")
                            .append(tip.getMessage())
                            .append("</li>");

                    // Any ERROR tip raises the overall type to ERROR; otherwise a non-empty list
                    // stays at WARN.
                    if (tip.getProblemType() == LayoutProblemType.ERROR) {
                        type = LayoutProblemType.ERROR;
                    }
                }

                sb.append(noProblem ? "" : "</ul>");
                String newBodyContent = sb.toString().trim();

                updateLayoutAnalysisBtn(type, tips.size());

                // The button is enabled only when a problem exists; with no problems, analysisText
                // is cleared to null.
                boolean enableAnalyze = type != LayoutProblemType.NONE;
                analyzeBtn.setEnabled(enableAnalyze);
                analysisText = enableAnalyze ? newBodyContent : null;
            });
        }
    }

    /**
     * The icon is also set as the disabled icon, so a disabled button in the no-problem state
     * still shows the NONE icon. The text is "(n)" for n problems and null for none.
     */
    private void updateLayoutAnalysisBtn(@NotNull LayoutProblemType problemType, int problemsCount) {
        Presentation presentation = analyzeBtn.getPresentation();
        presentation.setIcon(problemType.getIcon());
        presentation.setDisabledIcon(problemType.getIcon());
        presentation.setDescription(problemType == LayoutProblemType.NONE
                ? LAYOUT_ANALYSIS_NO_PROBLEM
                : LAYOUT_ANALYSIS_PROBLEM);
        presentation.setText(problemsCount > 0 ? String.format("(%d)", problemsCount) : null);
    }

    @NotNull
    final JComponent createAnalysisPanel() {
        JEditorPane editorPane = new JEditorPane("text/html", "") {
            @Override
            public Dimension getPreferredSize() {
                return new Dimension(
                        (int) Math.min(800, super.getPreferredSize().width),
                        (int) Math.min(600, super.getPreferredSize().height));
            }
        };
        String message = "<html><head>" +
                UIUtil.getCssFontDeclaration(UIUtil.getLabelFont(), null, null, null) +
                "<style>body {" +
                "background: #" + ColorUtil.toHex(UIUtil.getTableBackground()) + ";" +
                "}</style></head><body><div style='padding-right: 5px; width: 400px;'>" +
                analysisText +
                "</div></body></html>";

        editorPane.setBackground(UIUtil.getTableBackground());
        editorPane.setBorder(JBUI.Borders.empty());
        editorPane.setText(message);
        // Caret at the start so the scroll view opens at the top of the report.
        editorPane.setCaretPosition(0);
        editorPane.setEditable(false);

        // Horizontal scrolling is off; the 400px-wide div makes long lines wrap instead.
        JBScrollPane scrollPane = new JBScrollPane(editorPane,
                ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED,
                ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        scrollPane.setBorder(JBUI.Borders.empty());
        return scrollPane;
    }

    /**
     * Becomes true only in the delayed event-thread step of activate, after the editor is loaded
     * and attached.
     */
    public boolean isActivated() {
        return activated;
    }
}
