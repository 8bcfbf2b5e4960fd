/*
 * Hosts the visual screen layout editor as a Vaadin horizontal layout and keeps it in step with
 * the screen's XML descriptor. activate reads the processed XML, and editModel builds a
 * RootWindowModel from it, merges ancestor-screen inheritance, and pushes the model into an
 * editable RootWindow shown by the VisualDesigner. commit goes the other way: getModel rebuilds a
 * model from the live components, and the rendered XML replaces the screen's root tag only when
 * the text really differs. The class also relays property and visibility events to listeners, runs
 * the layout analyzer behind a popup button, and finds or creates controller methods for code
 * navigation.
 */
package com.telsaria.studio.ui.sd.layout;

import com.google.common.base.Strings;
import com.telsaria.studio.common.Pair;
import com.telsaria.studio.backend.model.Screen;
import com.telsaria.studio.backend.model.StudioProject;
import com.telsaria.studio.backend.msg.SdResourceBundle;
import com.telsaria.studio.backend.notifydialog.CubaNotificationsManager;
import com.telsaria.studio.backend.settings.ScreenSettings;
import com.telsaria.studio.ui.EditorPanel;
import com.telsaria.studio.ui.app.MainUi;
import com.telsaria.studio.ui.sd.InheritanceManager;
import com.telsaria.studio.intellij.ui.sd.designer.analyzer.LayoutAnalyzer;
import com.telsaria.studio.intellij.ui.sd.designer.analyzer.LayoutProblemType;
import com.telsaria.studio.intellij.ui.sd.designer.analyzer.LayoutTip;
import com.telsaria.studio.ui.sd.layout.components.LayoutPlaceHolder;
import com.telsaria.studio.ui.sd.layout.components.PresetSizeField;
import com.telsaria.studio.ui.sd.layout.gui.impl.Layout;
import com.telsaria.studio.ui.sd.layout.gui.impl.RootWindow;
import com.telsaria.studio.ui.sd.layout.model.GuiComponentProperties;
import com.telsaria.studio.ui.sd.layout.model.RootWindowModel;
import com.telsaria.studio.ui.sd.layout.model.baseprop.ComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.value.SizeValue;
import com.telsaria.studio.ui.sd.layout.resources.IconImageResource;
import com.telsaria.studio.ui.util.CodeNavigator;
import com.intellij.diff.comparison.ComparisonPolicy;
import com.intellij.diff.comparison.ComparisonUtil;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.command.WriteCommandAction;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementFactory;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiMethod;
import com.intellij.psi.PsiParameter;
import com.intellij.psi.codeStyle.JavaCodeStyleManager;
import com.intellij.psi.xml.XmlTag;
import com.intellij.util.PsiNavigateUtil;
import com.vaadin.server.VaadinSession;
import com.vaadin.shared.ui.label.ContentMode;
import com.vaadin.ui.AbstractSplitPanel;
import com.vaadin.ui.Component;
import com.vaadin.ui.CssLayout;
import com.vaadin.ui.HasComponents;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.Panel;
import com.vaadin.ui.PopupView;
import com.vaadin.ui.TabSheet;
import com.vaadin.ui.UI;
import com.vaadin.ui.VerticalLayout;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicReference;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Doubles as the editor panel and the LayoutDesigner facade that tools and listeners call back
 * into; root, tools and designer are created lazily on the first editModel call and reused for
 * later screens.
 */
@SuppressWarnings("unchecked")
public class ScreenLayoutDesigner extends HorizontalLayout implements EditorPanel, LayoutDesigner {

    /**
     * Tooltip texts for the analysis button; updateLayoutAnalysisBtn picks one by whether any
     * problem was found.
     */
    private static final String LAYOUT_ANALYSIS_NO_PROBLEM = "No layout problems were found";
    private static final String LAYOUT_ANALYSIS_PROBLEM = "Layout problems were found";

    /**
     * CSS style names for the analysis button; exactly one of the three status styles is kept on
     * it, and getLayoutAnalysisStatus reads the current one back.
     */
    private static final String LAYOUT_ANALYSIS = "layout-analysis";
    private static final String ANALYSIS_OK = "analysis-ok";
    private static final String ANALYSIS_WARN = "analysis-warn";
    private static final String ANALYSIS_ERROR = "analysis-error";

    /**
     * Project services used by createNavigateMethod to parse generated method text and shorten its
     * type references.
     */
    private final PsiElementFactory elementFactory;
    private final JavaCodeStyleManager javaCodeStyleManager;

    /**
     * Screen most recently passed to activate; analyzeLayout does nothing while it is null, and
     * the code navigator reads its controller class.
     */
    Screen screen;

    public Screen getScreen() {
        return screen;
    }

    public CodeNavigator getCodeNavigator() {
        // Each call wraps this designer in a new navigator rather than caching one.
        return new CodeNavigatorDecorator(this);
    }

    private Logger log = LoggerFactory.getLogger(getClass());

    /**
     * Holds the editable root window; editModel creates it once and later only swaps in a new
     * RootWindow.
     */
    protected RootComponent root;
    protected EditorTools tools;
    protected ComponentModelMapper modelMapper;
    protected InheritanceManager inheritanceManager;
    protected CssLayout mainLayout;
    protected VisualDesigner designer;
    private PopupView layoutAnalysisBtn;
    private Panel contentPanel;
    /**
     * Clipboard kept per designer, so copy and paste work only within this editor instance.
     */
    protected Clipboard clipboard = new Clipboard();
    /**
     * Makes initLayoutSettings apply stored screen settings only on the first editModel call.
     */
    protected boolean isFirstActivate = true;
    private boolean onlyPreviewMode = false;

    /**
     * Finds the designer in the current Vaadin UI by scanning the main content, returning the
     * first match, or null when the UI is not a MainUi or holds no designer.
     */
    @Nullable
    public static ScreenLayoutDesigner getCurrent() {
        UI current = UI.getCurrent();
        if (current instanceof MainUi) {
            for (Component component : ((MainUi) current).getMainContent()) {
                if (component instanceof ScreenLayoutDesigner) {
                    return (ScreenLayoutDesigner) component;
                }
            }
        }
        return null;
    }

    /**
     * Property listeners may be added more than once and are then notified once per registration,
     * unlike the visibility listeners below.
     */
    protected List<ComponentPropertyListener> componentPropertyListeners = new LinkedList<>();

    protected List<VisibilityChangeListener> visibilityChangeListeners = new ArrayList<>();

    protected MainUi app;
    protected Project project;
    protected StudioProject studioProject;

    private LayoutAnalyzer layoutAnalyzer;

    /**
     * Sets up model mapping and inheritance support for one IDE project and places an empty
     * content area that the VisualDesigner fills on the first editModel call.
     */
    public ScreenLayoutDesigner(Project project, MainUi app) {
        this.app = app;
        this.project = project;
        this.layoutAnalyzer = new LayoutAnalyzer();
        this.studioProject = StudioProject.getInstance(project);

        elementFactory = PsiElementFactory.SERVICE.getInstance(project);

        javaCodeStyleManager = JavaCodeStyleManager.getInstance(project);

        setSizeFull();

        // Property metadata is initialized before the mapper is built, since mapping models to
        // components relies on it.
        GuiComponentProperties.initialize();
        modelMapper = new ComponentModelMapper(app, project);
        inheritanceManager = new InheritanceManager(modelMapper);

        mainLayout = new CssLayout();
        mainLayout.setStyleName("window-content");
        mainLayout.setSizeFull();
        addComponent(mainLayout);
        // An expand ratio of 1 lets the content area take all the space this horizontal layout
        // offers.
        setExpandRatio(mainLayout, 1);

        // Register the icon resource as a request handler of the VaadinSession
        IconImageResource iconResource = IconImageResource.getInstance(project);
        VaadinSession session = VaadinSession.getCurrent();
        // The contains check keeps repeated designer construction in one session from adding the
        // same handler twice.
        if (!session.getRequestHandlers().contains(iconResource)) {
            session.addRequestHandler(iconResource);
        }
    }

    public MainUi getApp() {
        return app;
    }

    /**
     * Runs at most once per designer; the flag is cleared before the null check, so a missing
     * settings object also uses up the one attempt.
     */
    private void initLayoutSettings(RootComponent component) {
        if (!isFirstActivate)
            return;

        isFirstActivate = false;
        ScreenSettings screenSettings = getScreenSettings();

        if (screenSettings == null)
            return;

        Layout layout = component.getLayout();
        // A stored preset size string is split into a width and a height, each with its own units,
        // and applied to the root layout.
        if (StringUtils.isNotBlank(screenSettings.getPresentSize())) {
            Pair<SizeValue, SizeValue> pair =
                    PresetSizeField.convertToSizeValue(screenSettings.getPresentSize());
            layout.setWidth(pair.first.getSize(), pair.first.getSizeUnits());
            layout.setHeight(pair.second.getSize(), pair.second.getSizeUnits());
        }

        if (screenSettings.isPreviewMode()) {
            layout.setPreviewMode(true);
        }
    }

    /**
     * Rebuilds the editor for a screen tag. The order matters: the model is read, inheritance from
     * the ancestor is merged in, the editable window is created, given its tools and then filled
     * from the model. UI-side steps run synchronously on the Vaadin session.
     */
    public void editModel(final @NotNull XmlTag screenTag, final @Nullable XmlTag ancestorTag) {
        Objects.requireNonNull(screenTag);

        RootWindowModel parentModel = null;

        RootWindowModel model = null;
        // Model creation reads PSI, so it runs inside a read action.
        model = ReadAction.compute(() -> (RootWindowModel) modelMapper.createModel(screenTag));
        if (ancestorTag != null) {
            parentModel = (RootWindowModel) modelMapper.createModel(ancestorTag);
            // Merges the ancestor screen's model into this one; getModel later calls the same
            // method with false for the way back to XML.
            inheritanceManager.processInheritance(model, parentModel, true);
        }

        RootWindow window = modelMapper.createEditableRootClass(model);

        if (root == null)
            root = new RootComponent(model.getClassName(), window);
        else
            root.setRootWindow(window);

        // Tools are built once and linked to the mapper; later screens only get a new ancestor
        // model and a refreshed target.
        if (tools == null) {
            tools = new EditorTools(root, parentModel, this, inheritanceManager);
            modelMapper.setTools(tools);
        }
        else {
            tools.setAncestorModel(parentModel);
            tools.setTargetAndRefresh(root);
        }

        // The window must have its tools before updateComponentFromModel fills it from the model.
        window.setTools(tools);
        modelMapper.updateComponentFromModel(model, window);

        root.updateComposition();

        initLayoutSettings(root);

        // The designer and analysis button are created only on the first call; the button must
        // exist before analyzeLayout or updateLayoutAnalysisBtn can run.
        if (designer == null) {
            app.accessSynchronously(() -> {
                createLayoutAnalysisBtn();
                designer = new VisualDesigner(root, tools, layoutAnalysisBtn);

                mainLayout.addComponent(designer);
            });
        }

        // Clearing the hierarchy's history states here means undo cannot step back into the
        // previously edited screen.
        app.accessSynchronously(() -> {
            tools.postInit();
            tools.getComponentHierarchy().clearHistoryStates();
            tools.getComponentHierarchy().screenChanged();
        });
    }

    /**
     * Supplies stored per-screen settings for initLayoutSettings; null means nothing is applied.
     */
    private ScreenSettings getScreenSettings() {
        return null;
    }

    public VisualDesigner getVisualDesigner() {
        return designer;
    }

    /**
     * Returns the root's size as a preset string, or null when there is no root or the size is the
     * default "DEFAULT (100% x 100%)", so the default is never stored.
     */
    @Nullable
    public String getPresentSize() {
        if (root == null)
            return null;

        String presentSize = PresetSizeField.convertToStringValue(root.getRoot());
        return presentSize == null || "DEFAULT (100% x 100%)".equals(presentSize) ?
               null : presentSize;
    }

    public boolean isPreviewMode() {
        return root != null && root.getLayout().isPreviewMode();
    }

    /**
     * Builds a model from the live component tree for writing back to XML; returns null when there
     * is no root window or a split panel fails checkSplitPanels. It reads this.root, so it must
     * only be called after editModel.
     */
    @Nullable
    public RootWindowModel getModel() {
        if (this.root.getRoot() == null)
            return null;

        RootWindow root = this.root.getRoot();
        if (! checkSplitPanels(root))
            return null;

        RootWindowModel model = modelMapper.createModel(root);

        // Passing false runs the inheritance merge in the direction that prepares the model for
        // saving, against the ancestor model held by the tools.
        inheritanceManager.processInheritance(model, tools.getAncestorModel(), false);
        return model;
    }

    /**
     * Walks every descendant and selects tab 0 of each non-empty TabSheet, so a freshly loaded
     * screen shows its first tabs.
     */
    private void selectFirstTabFromTabSheet(HasComponents owner) {
        ModelHelper.acceptChildrenRecursively(owner, component -> {
            if (component instanceof TabSheet
                    && ((TabSheet) component).getComponentCount() > 0)
                ((TabSheet) component).setSelectedTab(0);
        });
    }

    /**
     * Depth-first check that no split panel has an empty first slot while its second slot holds a
     * real component; a placeholder in the second slot passes. The first failure shows a
     * notification with the component path and stops the whole walk.
     */
    private boolean checkSplitPanels(HasComponents owner) {
        for (Component child : owner) {
            if (child instanceof AbstractSplitPanel
                    && ((AbstractSplitPanel) child).getFirstComponent() == null
                    && ((AbstractSplitPanel) child).getSecondComponent() != null
                    && ! (((AbstractSplitPanel) child).getSecondComponent() instanceof LayoutPlaceHolder)) {
                String path = ModelHelper.getPath(child);
                CubaNotificationsManager.showNotification("Split panel doesn't contains first component. Path: " + path);
                return false;
            }

            if (child instanceof HasComponents) {
                if (!checkSplitPanels((HasComponents) child))
                    return false;
            }
        }

        return true;
    }

    /**
     * Does not change the component itself; it only broadcasts the change to the registered
     * property listeners.
     */
    @Override
    public void setComponentProperty(Component component, ComponentProperty propertyName, Object value) {
        fireComponentPropertyChange(component, propertyName, value);
    }

    @Override
    public void addListener(ComponentPropertyListener listener) {
        componentPropertyListeners.add(listener);
    }

    @Override
    public void removeListener(ComponentPropertyListener listener) {
        componentPropertyListeners.remove(listener);
    }

    /**
     * Listeners run in registration order on the calling thread.
     */
    protected void fireComponentPropertyChange(Component component, ComponentProperty propertyName, Object value) {
        for (ComponentPropertyListener componentPropertyListener : componentPropertyListeners) {
            componentPropertyListener.componentPropertyChange(component, propertyName, value);
        }
    }

    public EditorTools getEditorTools() {
        return tools;
    }

    public ComponentModelMapper getComponentModelMapper() {
        return modelMapper;
    }

    public Clipboard getClipboard() {
        return clipboard;
    }

    @Override
    public void setHierarchyValue(Collection<Component> selected) {
        tools.getComponentHierarchy().setValue(new HashSet<>(selected));
    }

    @Override
    public void copyComponentsToClipboard(Collection<Component> selected) {
        tools.getComponentHierarchy().copyComponentsToClipboard(selected);
    }

    @Override
    public void pasteComponentsFromClipboard(Component dropTarget) {
        tools.getComponentHierarchy().pasteComponentsFromClipboard(dropTarget);
    }

    /**
     * Adding a listener that is already registered is ignored.
     */
    public void addListener(VisibilityChangeListener listener) {
        if (!visibilityChangeListeners.contains(listener))
            visibilityChangeListeners.add(listener);
    }

    public void removeListener(VisibilityChangeListener listener) {
        visibilityChangeListeners.remove(listener);
    }

    private void fireVisibilityChanged(boolean visible) {
        for (VisibilityChangeListener listener : visibilityChangeListeners) {
            listener.visibilityChanged(visible);
        }
    }

    public void accessSynchronously(Runnable runnable) {
        app.accessSynchronously(runnable);
    }

    /**
     * Reloads a screen while keeping the properties tab open if it was open before, since activate
     * switches the tools to the palette tab.
     */
    public void reActivate(Screen screenItem) {
        accessSynchronously(() -> {
            boolean propertiesActivated = false;
            if (tools != null)
            propertiesActivated = tools.isPropertiesActivate();

            activate(screenItem);
            if (propertiesActivated)
                tools.openPropertiesTab();
        });
    }

    /**
     * Loads a screen into the editor inside an IDE read action. A missing layout tag is created
     * first, the processed tag gets an extends attribute when an ancestor screen exists, and the
     * model is built. The palette is then tuned for the screen and visibility listeners are told
     * it is shown.
     */
    public void activate(Screen screen) {
        ApplicationManager.getApplication().runReadAction(() -> {
            this.screen = screen;
            modelMapper.setScreen(screen);

            log.debug("XML changed, refreshing layout");
            XmlTag rootXmlTag = screen.getRootTag();

            // The layout tag is added through a write command so that it is in the XML before the
            // processed root tag is read.
            if (rootXmlTag.findFirstSubTag("layout") == null) {
                ScreenWriteCommandAction.run(project, "Create new layout tag", () -> {
                        XmlTag xmlTag = rootXmlTag.createChildTag("layout", "", null, false);
                        rootXmlTag.addSubTag(xmlTag, false);
                });
            }

            XmlTag processedRootTag = screen.getProcessedRootTag();

            if (processedRootTag == null)
                throw new IllegalStateException("Root element not found for screen: " + screen.getReference());

            XmlTag parentProcessedRootTag = null;

            if (screen.getAncestorScreen() != null) {
                parentProcessedRootTag = screen.getAncestorScreen().getProcessedRootTag();
            }

            // Only an ancestor with a processed root tag leads to the extends attribute, which is
            // taken from the screen item's ancestor reference.
            if (parentProcessedRootTag != null) {
                processedRootTag.setAttribute("extends", screen.getScreenItem().getAncestorScreen().getStringValue());
            }

            try {
                editModel(processedRootTag, parentProcessedRootTag);
            }
            catch (Exception e) {
                String message = e.getMessage();
                if (StringUtils.isBlank(message) && e.getCause() != null)
                    message = e.getCause().getMessage();

                CubaNotificationsManager.error("Validation error", message, e, project);

                throw new RuntimeException(e);
            }

            if (tools != null) {
                ComponentPalette palette = tools.getComponentPalette();
                // Main window components are offered only for screens whose id is exactly
                // mainWindow or loginWindow.
                palette.setIncludeMainWindowComponents("mainWindow".equals(screen.getId())
                        || "loginWindow".equals(screen.getId()));

                // Chart components are offered only when some base project has the artifact group
                // com.telsaria.charts.
                palette.setIncludeChartComponents(studioProject.allBaseProjects().stream().anyMatch(
                        project -> "com.telsaria.charts".equals(project.getArtifactGroup())));

                palette.initSearchComponents();

                tools.openPaletteTab();
                if (root != null)
                    selectFirstTabFromTabSheet(root.getRoot());
            }
            fireVisibilityChanged(true);
        });
    }

    /**
     * Writes the edited layout back into the screen XML and returns true only when the root tag
     * was actually replaced. It returns false when the screen does not extend another, when the
     * project is neither initialized nor the default project, when getModel or the root tag is
     * null, or when the new XML equals the old apart from whitespace.
     */
    public boolean commit(Screen screen) {
        // Focusing the hierarchy first moves focus out of any field that is still being edited.
        tools.getComponentHierarchy().focus();

        if (!screen.isExtends())
            return false;

        if (project.isInitialized() || project.isDefault()) {
            RootWindowModel rootWindowModel = getModel();
            if (rootWindowModel == null)
                return false;

            XmlTag rootTag = screen.getRootTag();
            if (rootTag == null)
                return false;

            // The write-command lambda cannot assign a local variable, so the replace result goes
            // out through this holder.
            final AtomicReference<Boolean> ref = new AtomicReference<>(false);
            ScreenWriteCommandAction.run(project, "Commit screen", () -> {
                // The model renders into a copy of the tag, so the file is left alone when nothing
                // changed or rendering gives null.
                XmlTag copy = (XmlTag) rootTag.copy();
                XmlTag xmlTag = rootWindowModel.toXml(copy);
                if (xmlTag == null)
                    return;

                if (ComparisonUtil.isEquals(copy.getText(), xmlTag.getText(), ComparisonPolicy.IGNORE_WHITESPACES))
                    return;

                rootTag.replace(xmlTag);
                ref.set(true);
                // Commits the cached document of the new root tag's file, if there is one, so the
                // text document matches the PSI change.
                commitDocumentIfNeeded(screen.getRootTag());
            });
            return ref.get();
        }

        return false;
    }

    /**
     * Only a document that is already cached is committed; a file with no cached document or no
     * containing file is skipped.
     */
    private void commitDocumentIfNeeded(XmlTag document) {
        PsiDocumentManager documentManager = PsiDocumentManager.getInstance(project);

        PsiFile psiFile = document.getContainingFile();
        if (psiFile != null) {
            Document cachedDocument = documentManager.getCachedDocument(psiFile);
            if (cachedDocument != null) {
                documentManager.commitDocument(cachedDocument);
            }
        }
    }

    public void deactivate() {
        fireVisibilityChanged(false);
    }

    /**
     * Prefers focusing the component hierarchy; the designer itself is focused only when no tools
     * have been created yet.
     */
    public void openingFocus() {
        if (tools != null) {
            ComponentHierarchy hierarchy = tools.getComponentHierarchy();
            if (hierarchy != null) {
                hierarchy.focus();
            }
        }
        else {
            focus();
        }
    }

    /**
     * Runs the layout analyzer on the current root and shows the findings in the popup. The status
     * starts as WARN when any tip exists and is raised to ERROR by any error tip; for example, two
     * tips with one error give ERROR and the label "(2)". The button stays disabled while no
     * problem is found.
     */
    public void analyzeLayout() {
        if (screen == null)
            return;

        // The analyzer reads PSI-backed state, so it runs inside a read action.
        List<LayoutTip> layoutTips = ReadAction.compute(() -> layoutAnalyzer.analyze(root, screen.getDialogOptions()));

        LayoutProblemType type = layoutTips.isEmpty() ? LayoutProblemType.NONE : LayoutProblemType.WARN;

        StringBuilder values = new StringBuilder();
        for (LayoutTip layoutTip : layoutTips) {
            // Each tip becomes HTML: the type prefix and component path, a break, the message,
            // then a blank line; trim removes trailing whitespace, though the closing break tags
            // stay.
            values.append(layoutTip.getProblemTypePrefix())
                    .append(layoutTip.getComponentPath())
                    .append("</br>")
                    .append(layoutTip.getMessage())
                    .append("</br></br>");

            if (layoutTip.getProblemType() == LayoutProblemType.ERROR)
                type = LayoutProblemType.ERROR;

        }

        String value = values.toString().trim();

        updateLayoutAnalysisBtn(type, layoutTips.size());

        boolean enabled = !type.equals(LayoutProblemType.NONE);
        layoutAnalysisBtn.setEnabled(enabled);

        if (enabled) {
            Label content = new Label(value);
            content.addStyleName("analysis");
            content.setContentMode(ContentMode.HTML);
            contentPanel.setContent(content);
        }
        else {
            contentPanel.setContent(null);
        }
    }

    /**
     * Builds the popup behind the analysis button: a heading label over a 300-pixel-high panel
     * whose content analyzeLayout replaces on each run. The button starts in the OK style with the
     * no-problem tooltip.
     */
    private void createLayoutAnalysisBtn() {
        VerticalLayout layout = new VerticalLayout();
        layout.setSpacing(true);

        Label label = new Label(SdResourceBundle.message("ScreenLayoutDesigner.layoutAnalysisMessage"));
        layout.addComponent(label);

        contentPanel = new Panel();
        contentPanel.setHeight(300, Unit.PIXELS);
        layout.addComponent(contentPanel);
        layoutAnalysisBtn = new PopupView(new LayoutAnalysisContent("", layout));
        layoutAnalysisBtn.setDescription(LAYOUT_ANALYSIS_NO_PROBLEM);
        layoutAnalysisBtn.addStyleName(LAYOUT_ANALYSIS);
        layoutAnalysisBtn.addStyleName(ANALYSIS_OK);
        layoutAnalysisBtn.addStyleName("borderless");
        layoutAnalysisBtn.addStyleName("popup-indicator-less");

    }

    /**
     * Swaps the status style by removing the one derived from the button's current styles before
     * adding the new one, so only one status style stays. The minimized text shows the problem
     * count in parentheses, or nothing when the count is zero.
     */
    private void updateLayoutAnalysisBtn(LayoutProblemType currentType, int problemCount) {
        LayoutProblemType oldType = getLayoutAnalysisStatus();
        layoutAnalysisBtn.removeStyleName(getLayoutAnalysisBtnStyle(oldType));
        layoutAnalysisBtn.addStyleName(getLayoutAnalysisBtnStyle(currentType));

        layoutAnalysisBtn.setDescription(currentType == LayoutProblemType.NONE ? LAYOUT_ANALYSIS_NO_PROBLEM : LAYOUT_ANALYSIS_PROBLEM);
        String minimizedValue = problemCount > 0 ? String.format("(%d)", problemCount) : null;
        ((LayoutAnalysisContent) layoutAnalysisBtn.getContent()).setMinimizedValueAsHTML(minimizedValue);
    }

    /**
     * Reads the status back from the button's style names; WARN is checked before ERROR, and
     * anything else counts as NONE.
     */
    private LayoutProblemType getLayoutAnalysisStatus() {
        if (StringUtils.contains(layoutAnalysisBtn.getStyleName(), ANALYSIS_WARN))
            return LayoutProblemType.WARN;
        else if (StringUtils.contains(layoutAnalysisBtn.getStyleName(), ANALYSIS_ERROR))
            return LayoutProblemType.ERROR;
        else
            return LayoutProblemType.NONE;
    }

    private String getLayoutAnalysisBtnStyle(LayoutProblemType type) {
        switch (type) {
            case NONE:
                return ANALYSIS_OK;
            case WARN:
                return ANALYSIS_WARN;
            case ERROR:
                return ANALYSIS_ERROR;
        }
        return "";
    }

    public Project getProject() {
        return project;
    }

    /**
     * Looks up a controller method by name, including inherited ones, whose parameter types match
     * the context's first signature by canonical text, in declared order. If none matches and the
     * context asks for creation, it adds a stub method to the class. Returns null when the context
     * is not a method or nothing is found or created.
     */
    @Nullable
    final PsiElement createNavigateMethod(PsiClass psiClass, CodeNavigator.Context context) {
        log.debug("Navigating to " + context);
        if (!context.isMethod())
            return null;

        PsiMethod[] methods = psiClass.findMethodsByName(context.getName(), true);
        AtomicReference<PsiElement> ref = new AtomicReference<>();
        // With no signatures the search matches only methods with no parameters.
        String[] params = context.getSignatures().isEmpty() ? new String[0] : context.getSignatures().get(0);
        for (PsiMethod method : methods) {
            PsiParameter[] psiParams = method.getParameterList().getParameters();
            if (psiParams.length == params.length) {
                boolean match = true;
                for (int i = 0; i < psiParams.length; i++) {
                    PsiParameter psiParam = psiParams[i];
                    if (!params[i].equals(psiParam.getType().getCanonicalText())) {
                        match = false;
                        break;
                    }
                }
                if (match) {
                    ref.set(method);
                    break;
                }
            }
        }

        if (ref.get() == null && context.isCreate()) {
            // An empty modifier becomes public. The return type keeps only the text after the last
            // dot, so java.lang.String becomes String; a missing type gives void.
            String modifier = Strings.isNullOrEmpty(context.getModifier()) ? "public" : context.getModifier();
            String returnType;
            if (!Strings.isNullOrEmpty(context.getType())) {
                int pos = context.getType().lastIndexOf('.');
                if (pos > 0)
                    returnType = context.getType().substring(pos + 1);
                else
                    returnType = context.getType();
            } else {
                returnType = "void";
            }

            // Adding the method changes the PSI, so it runs in a write command; full parameter
            // type names are then shortened into imports or simple names.
            WriteCommandAction.writeCommandAction(project).run(() -> {
                String entityControllerMethod = createMethod(
                        modifier + " " + returnType, context.getName(), params, context.getParamNames());
                PsiMethod controllerMethod = (PsiMethod) psiClass.add(
                        elementFactory.createMethodFromText(entityControllerMethod, null));

                javaCodeStyleManager.shortenClassReferences(controllerMethod);
                ref.set(controllerMethod);
            });
        }
        return ref.get();
    }

    /**
     * Builds method source from a type and modifier prefix, a name and a parameter list. A body
     * with return null is added whenever the prefix has an uppercase letter: "public String" gets
     * it, while "public void" and "public int" do not.
     */
    public String createMethod(String type, String methodName,
                               String[] fullTypeNames, String[] names) {
        StringBuilder sb = new StringBuilder();
        sb.append(type).append(" ").append(methodName);
        sb.append("(");
        fillMethodSignature(fullTypeNames, names, sb);
        sb.append(") {\n");
        if (!type.equals(type.toLowerCase())) {
            sb.append("\t\treturn null;\n");
        }
        sb.append("    }");
        return sb.toString();
    }

    /**
     * Joins types and names pairwise with comma separators, for example String a, int b; names
     * must have at least as many entries as types, or indexing fails.
     */
    protected void fillMethodSignature(String[] types, String[] names, StringBuilder sb) {
        for (int i = 0; i < types.length; i++) {
            sb.append(types[i]);
            sb.append(" ");
            sb.append(names[i]);
            if (i < types.length - 1)
                sb.append(", ");
        }
    }

    public void setOnlyPreviewMode(boolean onlyPreviewMode) {
        this.onlyPreviewMode = onlyPreviewMode;
    }

    public boolean isOnlyPreviewMode() {
        return this.onlyPreviewMode;
    }

    /**
     * Navigator handed out by getCodeNavigator that jumps to, or creates, the controller method
     * named in a navigation context.
     */
    static class CodeNavigatorDecorator implements CodeNavigator {
        final ScreenLayoutDesigner designer;

        CodeNavigatorDecorator(ScreenLayoutDesigner designer) {
            this.designer = designer;
        }

        @Override
        public void navigate(CodeNavigator.Context context) {
            // The lookup runs later on the IDE event thread; a screen without a single controller
            // class, or a method that cannot be found or created, gives no navigation.
            ApplicationManager.getApplication().invokeLater(() -> {
                PsiClass controllerClass = this.designer.screen.getSingleController();
                if (controllerClass != null) {
                    PsiElement element = this.designer.createNavigateMethod(controllerClass, context);
                    if (element != null) {
                        PsiNavigateUtil.navigate(element);
                    }
                }
            });
        }
    }
}
