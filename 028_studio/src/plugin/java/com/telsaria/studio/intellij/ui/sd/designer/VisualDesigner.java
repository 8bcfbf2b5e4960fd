/*
 * Builds the screen designer view: a browser pane hosting the visual designer on the left and the
 * editor tools on the right, with a toolbar above the browser. The toolbar holds a canvas size
 * selector, reload and zoom buttons, and a layout analysis button. activate loads the designer
 * editor into the browser, attaches the root component, runs an optional action, then queues a
 * first layout analysis on the UI event queue. analyzeLayout stores the results as HTML in
 * analysisText and updates the analysis button. Clicking that button shows the stored text in a
 * popup.
 */
package com.telsaria.studio.intellij.ui.sd.designer;

import com.telsaria.studio.common.Pair;
import com.telsaria.studio.backend.model.Screen;
import com.telsaria.studio.backend.msg.AppResourceBundle;
import com.telsaria.studio.backend.msg.SdResourceBundle;
import com.telsaria.studio.backend.util.EditorType;
import com.telsaria.studio.intellij.ui.StudioMigLayout;
import com.telsaria.studio.intellij.ui.browser.WebBrowser;
import com.telsaria.studio.intellij.ui.sd.designer.analyzer.LayoutAnalyzer;
import com.telsaria.studio.intellij.ui.sd.designer.analyzer.LayoutProblemType;
import com.telsaria.studio.intellij.ui.sd.designer.analyzer.LayoutTip;
import com.telsaria.studio.ui.app.MainUi;
import com.telsaria.studio.ui.sd.layout.PureDesigner;
import com.telsaria.studio.ui.sd.layout.RootComponent;
import com.telsaria.studio.ui.sd.layout.model.prop.value.SizeValue;
import com.intellij.icons.AllIcons;
import com.intellij.openapi.actionSystem.ActionToolbar;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.Presentation;
import com.intellij.openapi.actionSystem.impl.ActionButton;
import com.intellij.openapi.actionSystem.impl.ActionButtonWithText;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.ComboBox;
import com.intellij.openapi.ui.popup.JBPopupFactory;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.ui.ColorUtil;
import com.intellij.ui.JBColor;
import com.intellij.ui.OnePixelSplitter;
import com.intellij.ui.components.JBLabel;
import com.intellij.ui.components.JBScrollPane;
import com.intellij.util.ui.UIUtil;
import com.vaadin.server.Sizeable;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.util.Arrays;
import java.util.List;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JPanel;

import net.miginfocom.layout.CC;
import net.miginfocom.layout.LC;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import static com.google.common.primitives.Ints.tryParse;
import static com.telsaria.studio.ui.sd.layout.model.prop.value.SizeValue.SIZE_100;
import static com.telsaria.studio.ui.util.UiWrapper.runComponent;
import static com.intellij.openapi.application.ReadAction.compute;
import static com.intellij.util.ui.JBUI.Borders.customLine;
import static com.intellij.util.ui.JBUI.Borders.empty;
import static com.intellij.util.ui.JBUI.scale;

public class VisualDesigner extends JPanel {

    /**
     * Selecting this entry sets both dimensions to SIZE_100 instead of fixed pixels;
     * convertToSizeValue treats a blank value the same way.
     */
    public static final String DEFAULT_PRESET_VALUE = "100% x 100%";
    /**
     * Entries after the default use the pattern WIDTHxHEIGHT in pixels, which convertToSizeValue
     * splits on 'x'; the combo box lists them in this order.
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
            "768x1024"
    );

    private static final Logger log = Logger.getInstance(VisualDesigner.class);

    /**
     * Used as the analysis button tooltip when no tips are found, and as the popup body when
     * analysisText is empty.
     */
    private static final String LAYOUT_ANALYSIS_NO_PROBLEM = "No layout problems were found";
    private static final String LAYOUT_ANALYSIS_PROBLEM = "Layout problems were found";


    /**
     * Browser that hosts the designer; its reload and zoom methods back the toolbar buttons.
     */
    final WebBrowser wysiwygDesigner;
    final Project project;
    private final JPanel browserPanel;

    /**
     * Stays null until the browser finishes loading the editor in activate, so getDesignerUi
     * returns null before then.
     */
    @Nullable
    private PureDesigner pureDesigner;

    private RootComponent root;
    private EditorTools editor;

    private final LayoutAnalyzer layoutAnalyzer;
    LayoutAnalyzeButton analyzeBtn;
    /**
     * HTML list of tips from the last analysis, or null when none were found; the popup falls back
     * to a plain label in that case.
     */
    String analysisText;

    public VisualDesigner(RootComponent root, EditorTools editor) {
        super(new BorderLayout());
        this.root = root;
        this.editor = editor;
        layoutAnalyzer = new LayoutAnalyzer();

        // Horizontal split giving the browser side 68% of the width and the editor tools the rest.
        OnePixelSplitter splitter = new OnePixelSplitter(false, 0.68f);
        add(splitter, BorderLayout.CENTER);

        browserPanel = new JPanel(new BorderLayout());
        ScreenLayoutDesigner designer = editor.getDesigner();
        // Builds the toolbar before the browser exists; its actions read wysiwygDesigner only when
        // clicked, so the field is set by then. This call also assigns analyzeBtn, which
        // analyzeLayout depends on.
        createSettingsLayout(root, browserPanel);

        project = designer.getProject();
        wysiwygDesigner = new WebBrowser(project, project);

        browserPanel.add(wysiwygDesigner, BorderLayout.CENTER);

        // right border separates the browser from the editor
        if (!designer.isPreview()) {
            browserPanel.setBorder(customLine(JBColor.border(), 0, 0, 0, 1));
        }

        splitter.setFirstComponent(browserPanel);
        splitter.setSecondComponent(editor);
    }

    /**
     * Example: '1280x1024' splits into '1280' and '1024', which Guava tryParse turns into pixel
     * sizes 1280 and 1024; the default preset or a blank string gives SIZE_100 for both sides.
     */
    public static Pair<SizeValue, SizeValue> convertToSizeValue(String value) {
        SizeValue width;
        SizeValue height;
        if (StringUtils.isBlank(value) || value.equals(DEFAULT_PRESET_VALUE)) {
            width = SIZE_100;
            height = SIZE_100;
        } else {
            String[] size = value.split("[x]");
            width = new SizeValue(tryParse(size[0].trim()), Sizeable.Unit.PIXELS);
            height = new SizeValue(tryParse(size[1].trim()), Sizeable.Unit.PIXELS);
        }
        return new Pair<>(width, height);
    }

    /**
     * Adds the size combo pushed to the right, then reload, zoom in, zoom out, zoom reset and
     * analysis buttons in that order, and places the row above the browser.
     */
    private void createSettingsLayout(RootComponent root, JPanel contentLayout) {
        JPanel settingsPanel = new JPanel();
        settingsPanel.setLayout(new StudioMigLayout(
                new LC().fillX().gridGap("2px", "0px")
                        .insets("0px").width("26px")
        ));
        settingsPanel.setBorder(empty());
        settingsPanel.add(createSizeField(root, settingsPanel), new CC().pushX().alignX("right"));

        settingsPanel.add(createSimpleActionBtn(new AnAction() {
            @Override
            public void actionPerformed(@NotNull AnActionEvent e) {
                wysiwygDesigner.reload();
            }
        }, AppResourceBundle.message("Browser.actions.refresh"), AllIcons.Actions.Refresh));

        settingsPanel.add(createSimpleActionBtn(new AnAction() {
            @Override
            public void actionPerformed(@NotNull AnActionEvent e) {
                wysiwygDesigner.zoomIn();
            }
        }, AppResourceBundle.message("Browser.actions.zoomIn"), AllIcons.General.ZoomIn));

        settingsPanel.add(createSimpleActionBtn(new AnAction() {
            @Override
            public void actionPerformed(@NotNull AnActionEvent e) {
                wysiwygDesigner.zoomOut();
            }
        }, AppResourceBundle.message("Browser.actions.zoomOut"), AllIcons.General.ZoomOut));

        settingsPanel.add(createSimpleActionBtn(new AnAction() {
            @Override
            public void actionPerformed(@NotNull AnActionEvent e) {
                wysiwygDesigner.zoomReset();
            }
        }, AppResourceBundle.message("Browser.actions.zoomReset"), AllIcons.General.Reset));

        // The analysis button starts with the no-problem icon and tooltip until analyzeLayout
        // runs.
        final Presentation presentation = new Presentation();
        presentation.setIcon(LayoutProblemType.NONE.getIcon());
        presentation.setDescription(LAYOUT_ANALYSIS_NO_PROBLEM);

        analyzeBtn = new LayoutAnalyzeButton(presentation);
        settingsPanel.add(analyzeBtn);
        contentLayout.add(settingsPanel, BorderLayout.NORTH);
    }

    @NotNull
    private ComboBox<String> createSizeField(RootComponent root, JPanel settingsPanel) {
        ComboBox<String> sizeComboBox = new ComboBox<>();
        sizeComboBox.setMinimumSize(new Dimension(200, 0));
        for (String value : PRESET_VALUES) {
            sizeComboBox.addItem(value);
        }
        sizeComboBox.setSelectedItem(DEFAULT_PRESET_VALUE);
        // Each selection change resizes the designed root inside runComponent. Swing fires this
        // listener for both the deselected and the selected item, but both calls read the current
        // selection, so they apply the same size.
        sizeComboBox.addItemListener(e -> {
            Object item = sizeComboBox.getSelectedItem();
            if (item instanceof String) {
                runComponent(root, () -> {
                    Pair<SizeValue, SizeValue> sizeValues = convertToSizeValue((String) item);
                    root.getRoot().setWidth(sizeValues.first.getSize(), sizeValues.first.getSizeUnits());
                    root.getRoot().setHeight(sizeValues.second.getSize(), sizeValues.second.getSizeUnits());
                });
            }
        });
        sizeComboBox.setBorder(empty());
        sizeComboBox.setBackground(settingsPanel.getBackground());
        return sizeComboBox;
    }

    /**
     * Wraps the action in an icon-only button with the given tooltip and the default toolbar
     * button size.
     */
    private ActionButton createSimpleActionBtn(AnAction action, String description, Icon icon) {
        final Presentation presentation = new Presentation();
        presentation.setIcon(icon);
        presentation.setDescription(description);

        return new ActionButton(action, presentation, "unknown", ActionToolbar.DEFAULT_MINIMUM_BUTTON_SIZE);
    }

    public JPanel getBrowserPanel() {
        return browserPanel;
    }

    /**
     * Works asynchronously: the lambda runs once the browser has loaded the pure designer editor,
     * which then receives the root component and layout editor. The optional action runs after
     * that attachment. The first analysis is queued with invokeLater, and failures there are only
     * logged.
     */
    public void activate(@Nullable Runnable action) {
        wysiwygDesigner.loadEditor(project, EditorType.PURE_DESIGNER, designerPanel -> {
            pureDesigner = (PureDesigner) designerPanel;
            pureDesigner.addRootComponent(this.root, editor.getLayoutEditor());
            if (action != null) {
                action.run();
            }

            ApplicationManager.getApplication().invokeLater(() -> {
                try {
                    analyzeLayout();
                } catch (Exception e) {
                    log.warn("Exception during analyze layout", e);
                }
            });
        });
    }

    @Nullable
    public MainUi getDesignerUi() {
        return pureDesigner == null ? null : pureDesigner.getApp();
    }

    /**
     * Does nothing until the editor has a screen and a root. Otherwise the analyzer runs under a
     * read action inside runComponent, and its tips become an HTML list. The button's icon, count
     * and enabled state follow the worst tip type.
     */
    public void analyzeLayout() {
        Screen screen = editor.getScreen();

        if (screen == null || root == null) {
            return;
        }

        runComponent(root, () -> {
            List<LayoutTip> tips = compute(() -> layoutAnalyzer.analyze(root, screen.getDialogOptions()));
            boolean empty = tips.isEmpty();
            // Starts at WARN when any tip exists, and the loop raises it to ERROR if any tip has
            // that type; for example, tips of WARN and ERROR give ERROR with the label '(2)'.
            LayoutProblemType problemType = empty ? LayoutProblemType.NONE : LayoutProblemType.WARN;

            StringBuilder descriptionBuilder = new StringBuilder(empty ? "" : "<ul>");
            for (LayoutTip tip : tips) {
                descriptionBuilder.append("<li>")
                        .append(tip.getProblemTypePrefix())
                        .append(tip.getComponentPath())
                        .append("<br>")
                        .append(tip.getMessage())
                        .append("</li>");

                if (tip.getProblemType() == LayoutProblemType.ERROR) {
                    problemType = LayoutProblemType.ERROR;
                }
            }
            descriptionBuilder.append(empty ? "" : "</ul>");

            String description = descriptionBuilder.toString().trim();

            updateLayoutAnalysisBtn(problemType, tips.size());

            // The button is disabled when there are no problems, so the popup can only be opened
            // when there is text to show.
            boolean enabled = problemType != LayoutProblemType.NONE;
            analyzeBtn.setEnabled(enabled);
            analysisText = enabled ? description : null;
        });
    }

    /**
     * Also sets the disabled icon, because a NONE result disables the button and it should still
     * show the result icon. A count of zero clears the text so only the icon shows.
     */
    private void updateLayoutAnalysisBtn(@NotNull LayoutProblemType problemType, int problemCount) {
        Presentation presentation = analyzeBtn.getPresentation();
        presentation.setIcon(problemType.getIcon());
        presentation.setDisabledIcon(problemType.getIcon());
        presentation.setDescription(
                problemType == LayoutProblemType.NONE
                        ? LAYOUT_ANALYSIS_NO_PROBLEM
                        : LAYOUT_ANALYSIS_PROBLEM);

        presentation.setText(problemCount > 0 ? String.format("(%d)", problemCount) : null);
    }

    @NotNull
    final JComponent createAnalysisPanel() {
        // Caps the preferred viewport height at 400 scaled pixels, so a long tip list scrolls
        // inside the popup instead of growing it.
        JEditorPane content = new JEditorPane(UIUtil.HTML_MIME, "") {
            @Override
            public Dimension getPreferredScrollableViewportSize() {
                final Dimension size = super.getPreferredScrollableViewportSize();
                size.height = Math.min(size.height, scale(400));
                return size;
            }
        };

        // Wraps the stored list in a document using the label font and the table background
        // colour, fixed at 400px wide since horizontal scrolling is turned off below.
        final String text = "<html><head>" +
                UIUtil.getCssFontDeclaration(UIUtil.getLabelFont(), null, null, null) +
                "<style>body {background: #" + ColorUtil.toHex(UIUtil.getTableBackground()) + ";}</style>" +
                "</head><body>" + "<div style='padding-right: 5px; width: 400px;'>" + analysisText + "</div></body></html>";

        content.setBackground(UIUtil.getTableBackground());
        content.setBorder(empty());
        content.setText(text);
        // Moves the view to the top of the text after it is set.
        content.setCaretPosition(0);
        content.setEditable(false);

        final JBScrollPane scrollPane = new JBScrollPane(content, JBScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JBScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        scrollPane.setBorder(empty());

        return scrollPane;
    }

    /**
     * Text-capable button whose click opens a popup beneath itself with the analysis panel, or a
     * plain label when there is no analysis text.
     */
    class LayoutAnalyzeButton extends ActionButtonWithText {

        public LayoutAnalyzeButton(Presentation presentation) {
            super(new AnAction() {
                      @Override
                      public void actionPerformed(@NotNull AnActionEvent e) {
                          @NotNull JComponent component;

                          if (StringUtil.isNotEmpty(VisualDesigner.this.analysisText)) {
                              component = VisualDesigner.this.createAnalysisPanel();
                          } else {
                              component = new JBLabel(LAYOUT_ANALYSIS_NO_PROBLEM);
                          }

                          JBPopupFactory.getInstance()
                                  .createComponentPopupBuilder(component, component)
                                  .setProject(VisualDesigner.this.project)
                                  .setModalContext(false)
                                  .setBorderColor(JBColor.border())
                                  .setRequestFocus(true)
                                  .setTitle(
                                          "<html><b>" +
                                                  SdResourceBundle.message("ScreenLayoutDesigner.layoutAnalysisMessage") +
                                                  "</b></html>")
                                  .setCancelKeyEnabled(true)
                                  .createPopup()
                                  .showUnderneathOf(VisualDesigner.this.analyzeBtn);
                      }
                  },
                    presentation, "analyzeBtn", ActionToolbar.DEFAULT_MINIMUM_BUTTON_SIZE);
        }

        // exposes the button presentation to the outer class
        public Presentation getPresentation() {
            // analyzeLayout changes the icon, tooltip and count text through this object.
            return myPresentation;
        }
    }

}
