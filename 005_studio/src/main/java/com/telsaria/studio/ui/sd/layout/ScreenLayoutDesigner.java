/*
 * Runs the visual editor for a screen's layout and moves it between screen XML and an editable
 * Vaadin component tree. `activate` parses the screen's processed XML and its ancestor's, and
 * rebuilds through `editModel` only when the raw XML differs from the cached `xml`. `editModel`
 * builds models with `ComponentModelMapper`, merges in the ancestor through `InheritanceManager`,
 * and creates the root component, `EditorTools` and `VisualDesigner`. `commit` turns the edited
 * tree back into a model, writes it into the screen XML and refreshes the processed XML and
 * attributes. Property and visibility changes go out to registered listeners, and `analyzeLayout`
 * shows `LayoutChecker` results on a popup button.
 */
package com.telsaria.studio.ui.sd.layout;

import com.telsaria.studio.backend.EventEngine;
import com.telsaria.studio.backend.pm.BaseProjectVersions;
import com.telsaria.studio.backend.sd.ScreenXmlParser;
import com.telsaria.studio.backend.settings.ScreenSettings;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.Pair;
import com.telsaria.studio.common.StudioXml;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.Screen;
import com.telsaria.studio.common.model.base.ChartsProject;
import com.telsaria.studio.ui.CodeNavigator;
import com.telsaria.studio.ui.Page;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.app.PageContainer;
import com.telsaria.studio.ui.sd.InheritanceManager;
import com.telsaria.studio.ui.sd.ScreenDesignPage;
import com.telsaria.studio.ui.sd.ScreenDesignPanel;
import com.telsaria.studio.ui.sd.validation.LayoutChecker;
import com.telsaria.studio.ui.sd.validation.Severity;
import com.telsaria.studio.ui.sd.validation.ValidationMessage;
import com.telsaria.studio.ui.sd.layout.components.LayoutPlaceHolder;
import com.telsaria.studio.ui.sd.layout.components.PresetSizeField;
import com.telsaria.studio.ui.sd.layout.gui.impl.Layout;
import com.telsaria.studio.ui.sd.layout.model.GuiComponentProperties;
import com.telsaria.studio.ui.sd.layout.model.RootLayoutModel;
import com.telsaria.studio.ui.sd.layout.model.baseprop.ComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.value.SizeValue;
import com.telsaria.studio.ui.sd.layout.resources.IconImageResource;
import com.vaadin.server.FontAwesome;
import com.vaadin.server.Sizeable;
import com.vaadin.server.VaadinSession;
import com.vaadin.shared.ui.label.ContentMode;
import com.vaadin.ui.AbstractSplitPanel;
import com.vaadin.ui.Component;
import com.vaadin.ui.ComponentContainer;
import com.vaadin.ui.CssLayout;
import com.vaadin.ui.HasComponents;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.Panel;
import com.vaadin.ui.TabSheet;
import com.vaadin.ui.UI;
import com.vaadin.ui.VerticalLayout;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;

import javax.annotation.Nullable;

import net.sf.practicalxml.DomUtil;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.vaadin.hene.popupbutton.PopupButton;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class ScreenLayoutDesigner extends HorizontalLayout implements ScreenDesignPanel, PropertyChangeManager {

    /**
     * Holds the screen passed to the latest `activate`, so it is null before the first activation.
     */
    public Screen getScreen() {
        return screen;
    }

    /**
     * The three `analysis-*` style names below also store the button's state:
     * `getLayoutAnalysisStatus` reads the current severity back from them.
     */
    private static final String LAYOUT_ANALYSIS_NO_PROBLEM = "No layout problems were found";
    private static final String LAYOUT_ANALYSIS_PROBLEM = "Layout problems were found";
    private static final String LAYOUT_ANALYSIS = "layout-analysis";
    private static final String ANALYSIS_OK = "analysis-ok";
    private static final String ANALYSIS_WARN = "analysis-warn";
    private static final String ANALYSIS_ERROR = "analysis-error";
    /**
     * Set by `activate`; `initLayoutSettings` and `getCodeNavigator` dereference it, so they need
     * an earlier activation.
     */
    private ScreenDesignPage page;
    private Screen screen;
    private Logger log = LoggerFactory.getLogger(getClass());

    protected RootComponent root;
    protected EditorTools tools;

    protected ComponentModelMapper modelMapper;
    protected InheritanceManager inheritanceManager;

    protected CssLayout mainLayout;
    protected VisualDesigner designer;

    private PopupButton layoutAnalysisBtn;
    private Panel contentPanel;

    protected Clipboard clipboard = new Clipboard();

    /**
     * Cleared by the first `initLayoutSettings` call, even when that call returns early, so saved
     * size and preview settings are applied at most once per designer.
     */
    protected boolean isFirstActivate = true;

    /**
     * Replaced with a new empty list on each `editModel`, so listeners registered against a
     * previous tree are dropped; `addListener` needs `editModel` to have run first.
     */
    protected List<ComponentPropertyListener> componentPropertyListeners;
    /**
     * Unlike property listeners, these survive rebuilds, and `addListener` skips a listener that
     * is already present.
     */
    protected List<VisibilityChangeListener> visibilityChangeListeners = new ArrayList<>();

    protected App app;
    protected Project project;
    private ScreenXmlParser screenXmlParser;
    private EventEngine eventEngine;
    private LayoutChecker layoutAnalyzer;
    private Messages msg;
    /**
     * Raw screen XML this designer last built from or wrote. `activate` rebuilds only when
     * `screen.getXml()` differs, and `commit` stores its output here so reactivating after a
     * commit does not rebuild.
     */
    protected String xml;

    /**
     * Ignores its argument and resolves the designer through the current UI's `PageContainer`; it
     * returns null when there is no UI, the UI is not an `App`, or the open page is not a
     * `ScreenDesignPage`.
     */
    public static ScreenLayoutDesigner getCurrent(Component component) {
        UI currentUi = UI.getCurrent();
        if (currentUi != null && currentUi instanceof App) {
            PageContainer pageContainer = ((App) currentUi).getBean(PageContainer.class);
            Page currentPage = pageContainer.getPage();
            return currentPage instanceof ScreenDesignPage ? ((ScreenDesignPage) currentPage).getLayoutDesigner() : null;
        }
        return null;
    }

    /**
     * Needs a current `VaadinSession`. `GuiComponentProperties` is initialized before the mapper
     * is created, and the icon request handler is added only if the session lacks it, so designers
     * sharing a session register it once.
     */
    public ScreenLayoutDesigner(App app, Project project, IconImageResource iconImageResource,
                                ScreenXmlParser screenXmlParser, EventEngine eventEngine,
                                Messages msg) {
        this.app = app;
        this.project = project;
        this.screenXmlParser = screenXmlParser;
        this.eventEngine = eventEngine;
        layoutAnalyzer = new LayoutChecker();
        this.msg = msg;

        setSizeFull();
        GuiComponentProperties.initialize();
        modelMapper = new ComponentModelMapper(app);
        inheritanceManager = new InheritanceManager(modelMapper);

        mainLayout = new CssLayout();
        mainLayout.setStyleName("window-content");
        mainLayout.setSizeFull();
        addComponent(mainLayout);
        setExpandRatio(mainLayout, 1);
        VaadinSession session = VaadinSession.getCurrent();
        if (!session.getRequestHandlers().contains(iconImageResource)) {
            session.addRequestHandler(iconImageResource);
        }
    }

    public App getApp() {
        return app;
    }

    /**
     * The ancestor model is built and merged with the `true` flag only when an ancestor element is
     * given. The mapper receives the new tools before `updateComponentFromModel` fills the layout.
     * The `root` and `tools` fields change only after that succeeds, but the property listener
     * list has already been reset.
     */
    public void editModel(Element layoutEl, Element ancestorLayoutEl) throws Exception {
        Objects.requireNonNull(layoutEl);

        RootLayoutModel ownModel, ancestorModel = null;
        componentPropertyListeners = new LinkedList<>();

        ownModel = (RootLayoutModel) modelMapper.createModel(layoutEl);
        if (ancestorLayoutEl != null) {
            ancestorModel = (RootLayoutModel) modelMapper.createModel(ancestorLayoutEl);
            inheritanceManager.processInheritance(ownModel, ancestorModel, true);
        }

        ComponentContainer layout = modelMapper.createEditableLayoutClass(ownModel);
        RootComponent root = new RootComponent(ownModel.getClassName(), layout);
        final EditorTools tools = new EditorTools(app, root, ancestorModel, this,
                eventEngine, inheritanceManager);
        modelMapper.setTools(tools);
        modelMapper.updateComponentFromModel(ownModel, layout);

        this.root = root;
        this.tools = tools;

        // Recreates the button and its panel on every rebuild, and must run before the
        // `VisualDesigner` below is created because the designer is handed that button.
        createLayoutAnalysisBtn();
        initLayoutSettings(root);

        VisualDesigner designer = new VisualDesigner(root, tools, layoutAnalysisBtn);
        // Swapping in place keeps the designer at the same spot in `mainLayout` instead of adding
        // a second one.
        if (this.designer != null)
            mainLayout.replaceComponent(this.designer, designer);
        else
            mainLayout.addComponent(designer);

        this.designer = designer;

        tools.postInit();
        // Cleared so the newly loaded tree starts with an empty hierarchy history.
        tools.getComponentHierarchy().clearHistoryStates();
        tools.getComponentHierarchy().screenChanged();
    }

    /**
     * Skips new pages, roots that are not a `Layout`, and pages without stored settings. A stored
     * preset-size string is converted into a width/height pair of `SizeValue`s, and each is
     * applied with its own units.
     */
    private void initLayoutSettings(RootComponent root) {
        if (!isFirstActivate)
            return;

        isFirstActivate = false;

        if (page.isNew() || !(root.getRoot() instanceof Layout))
            return;

        ScreenSettings screenSettings = page.getScreenSettings();
        if (screenSettings == null)
            return;

        Layout rootLayout = (Layout) root.getRoot();

        if (StringUtils.isNotBlank(screenSettings.getPresentSize())) {
            Pair<SizeValue, SizeValue> sizeValue = PresetSizeField.convertToSizeValue(screenSettings.getPresentSize());
            rootLayout.setWidth(sizeValue.first.getSize(), sizeValue.first.getSizeUnits());
            rootLayout.setHeight(sizeValue.second.getSize(), sizeValue.second.getSizeUnits());
        }

        if (screenSettings.isPreviewMode())
            rootLayout.setPreviewMode(true);
    }

    public VisualDesigner getVisualDesigner() {
        return designer;
    }

    /**
     * Returns null when there is no `Layout` root or when the size converts to the literal
     * `"DEFAULT (100% x 100%)"`, so the default size is reported as no preset.
     */
    @Nullable
    public String getPresentSize() {
        if (root == null || !(root.getRoot() instanceof Layout))
            return null;

        Layout rootLayout = (Layout) root.getRoot();
        String presentSize = PresetSizeField.convertToStringValue(rootLayout);
        if (presentSize == null || "DEFAULT (100% x 100%)".equals(presentSize))
            presentSize = null;
        return presentSize;
    }

    public boolean isPreviewMode() {
        return root != null && root.getRoot() instanceof Layout && ((Layout) root.getRoot()).isPreviewMode();
    }

    /**
     * Needs `editModel` to have set `root`. Returns null for an empty root or when
     * `checkSplitPanels` rejects the tree, in which case the user has already been notified;
     * otherwise it applies inheritance processing against the ancestor model with the `false`
     * flag.
     */
    @Nullable
    public RootLayoutModel getModel() {
        if (root.getRoot() == null)
            return null;

        ComponentContainer editableLayout = root.getRoot();
        if (!checkSplitPanels(editableLayout))
            return null;

        RootLayoutModel model = modelMapper.createModel(editableLayout);
        inheritanceManager.processInheritance(model, tools.getAncestorModel(), false);
        return model;
    }

    /**
     * Visits every descendant and selects index 0 on each `TabSheet` that has tabs; the count
     * check avoids selecting a tab that does not exist.
     */
    private void selectFirstTabFromTabSheet(HasComponents editableLayout) {
        ModelHelper.acceptChildrenRecursively(editableLayout, component -> {
            if (component instanceof TabSheet) {
                if (((TabSheet) component).getComponentCount() > 0) {
                    ((TabSheet) component).setSelectedTab(0);
                }
            }
        });
    }

    /**
     * Depth-first, it stops at the first split panel whose first slot is empty while the second
     * holds something other than a `LayoutPlaceHolder`. For example, a split panel with no first
     * component and a button second triggers a notification with its path and returns false. A
     * placeholder second component passes and is searched like any container.
     */
    private boolean checkSplitPanels(HasComponents editableLayout) {
        for (Component childComponent : editableLayout) {
            if (childComponent instanceof AbstractSplitPanel &&
                    ((AbstractSplitPanel) childComponent).getFirstComponent() == null &&
                    ((AbstractSplitPanel) childComponent).getSecondComponent() != null &&
                    !(((AbstractSplitPanel) childComponent).getSecondComponent() instanceof LayoutPlaceHolder)) {
                String componentPath = ModelHelper.getPath(childComponent);
                app.showWrapNotification("Split panel doesn't contains first component. Path: " + componentPath);
                return false;
            } else if (childComponent instanceof HasComponents) {
                boolean checkChild = checkSplitPanels((HasComponents) childComponent);
                if (!checkChild)
                    return false;
            }
        }

        return true;
    }

    /**
     * Does not apply the value itself; it only broadcasts the change to the registered property
     * listeners.
     */
    @Override
    public void setComponentProperty(Component component, ComponentProperty property, Object newValue) {
        fireComponentPropertyChange(component, property, newValue);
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
     * Calls listeners in registration order, with no filtering by component or property.
     */
    protected void fireComponentPropertyChange(Component component, ComponentProperty property, Object newValue) {
        for (ComponentPropertyListener listener : componentPropertyListeners) {
            listener.componentPropertyChange(component, property, newValue);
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

    // VisibilityChangeListener

    public void addListener(VisibilityChangeListener listener) {
        // The contains check keeps one entry per listener, so each is notified once per event.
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

    // Events

    @Override
    public void activate(ScreenDesignPage page, Screen screen) {
        this.page = page;
        this.screen = screen;
        modelMapper.setScreen(screen);
        if (!Objects.equals(xml, screen.getXml())) {
            log.debug("XML changed, refreshing layout");
            Document document;
            String processedXml = screen.getProcessedXml();
            document = StudioXml.parse(processedXml);
            Element rootEl = document.getDocumentElement();
            // Looks up `layout` as a direct child of the root element, both here and in the
            // ancestor document.
            Element layoutEl = DomUtil.getChild(rootEl, "layout");
            Element ancestorLayoutEl = null;
            if (screen.getAncestorScreen() != null) {
                Document ancestorDocument = StudioXml.parse(screen.getAncestorScreen().getProcessedXml());
                Element ancestorRootEl = ancestorDocument.getDocumentElement();
                ancestorLayoutEl = DomUtil.getChild(ancestorRootEl, "layout");
            }

            if (layoutEl == null) {
                layoutEl = DomUtil.appendChild(rootEl, "layout");
            }

            // On failure the notification uses the exception message, falling back to its cause's
            // message when blank. The error is rethrown wrapped, and `xml` stays unchanged, so the
            // next `activate` tries the rebuild again.
            try {
                editModel(layoutEl, ancestorLayoutEl);
            } catch (Exception e) {
                log.error("Validation error", e);
                String message = e.getMessage();
                if (StringUtils.isBlank(message) && e.getCause() != null) {
                    message = e.getCause().getMessage();
                }
                app.showWrapNotification("Validation error", message);
                throw new RuntimeException(e);
            }

            xml = screen.getXml();
        }
        // Main-window components are offered only for the `mainWindow` and `loginWindow` screen
        // ids. Chart components are offered when any base project is a `ChartsProject`, or is
        // named `charts` and `BaseProjectVersions.isTrial` reports it as a trial.
        if (tools != null) {
            ComponentPalette componentPalette = tools.getComponentPalette();
            componentPalette.setIncludeMainWindowComponents("mainWindow".equals(screen.getId()) ||
                    "loginWindow".equals(screen.getId()));

            final boolean chartsAvailable = project.allBaseProjects().stream()
                    .anyMatch(baseProject -> baseProject instanceof ChartsProject ||
                            "charts".equals(baseProject.getName()) && BaseProjectVersions.isTrial(baseProject));
            componentPalette.setIncludeChartComponents(chartsAvailable);
            componentPalette.initSearchComponents();
            tools.openPaletteTab();
            if (root != null)
                selectFirstTabFromTabSheet(root.getRoot());
        }

        fireVisibilityChanged(true);
    }

    /**
     * Returns false and leaves the screen untouched when `getModel` yields null. `attributesToXml`
     * runs first so the parsed XML reflects the current attributes before the layout element is
     * replaced, or added when the screen has none.
     */
    @Override
    public boolean commit(Screen screen) {
        RootLayoutModel rootModel = getModel();
        if (rootModel == null)
            return false;

        screenXmlParser.attributesToXml(screen);
        Document document = StudioXml.parse(screen.getXml());
        Element rootEl = document.getDocumentElement();

        Element layout = DomUtil.getChild(rootEl, rootModel.getXmlName());
        if (layout != null)
            rootEl.replaceChild(rootModel.toXml(rootEl, app), layout);
        else
            rootModel.toXml(rootEl, app);

        // Caching the printed XML makes the next `activate` see matching XML and skip a rebuild;
        // the processed XML and attributes are then regenerated from it, in that order.
        xml = StudioXml.print(document, project);
        screen.setXml(xml);

        String processedXml = screenXmlParser.processXmlInheritance(screen);
        screen.setProcessedXml(processedXml);

        screenXmlParser.xmlToAttributes(screen);

        return true;
    }

    /**
     * Notifies visibility listeners with false, pairing with the true sent at the end of
     * `activate`.
     */
    @Override
    public void deactivate() {
        fireVisibilityChanged(false);
    }

    /**
     * Focuses the component hierarchy when tools exist; before any model is loaded it focuses the
     * designer itself.
     */
    @Override
    public void openingFocus() {
        if (tools != null) {
            ComponentHierarchy hierarchy = tools.getComponentHierarchy();
            if (Objects.nonNull(hierarchy)) {
                hierarchy.focus();
            }
        } else {
            focus();
        }
    }

    public CodeNavigator getCodeNavigator() {
        return page.getCodeNavigator();
    }

    /**
     * Does nothing before `activate`. Severity starts as `NONE` for an empty list and `WARN`
     * otherwise, and becomes `ERROR` if any message is an error. For example, two messages, one an
     * error, give caption "(2)", the error style, an enabled button, and an HTML label of label,
     * message, break, details, two breaks each.
     */
    public void analyzeLayout() {
        if (screen == null) {
            return;
        }
        List<ValidationMessage> tipList = layoutAnalyzer.check(root, screen.getDialogOptions());
        Severity problemType = tipList.isEmpty() ? Severity.NONE : Severity.WARN;
        StringBuilder sb = new StringBuilder();
        for (ValidationMessage tip : tipList) {
            sb.append(tip.getLabel())
                    .append(tip.getMessage())
                    .append("</br>")
                    .append(tip.getDetails())
                    .append("</br></br>");
            if (tip.getLevel() == Severity.ERROR) {
                problemType = Severity.ERROR;
            }
        }
        final String analysisResult = sb.toString().trim();
        updateLayoutAnalysisBtn(problemType, tipList.size());
        boolean enabled = problemType != Severity.NONE;
        layoutAnalysisBtn.setEnabled(enabled);
        if (enabled) {
            Label label = new Label(analysisResult);
            label.addStyleName("analysis");
            label.setContentMode(ContentMode.HTML);
            contentPanel.setContent(label);
        } else {
            // With no messages the button is disabled and the panel emptied, so older findings are
            // not shown.
            contentPanel.setContent(null);
        }
    }

    /**
     * The popup holds a message label above a panel fixed at 300 pixels, and the button starts in
     * the ok state with the no-problem tooltip.
     */
    private void createLayoutAnalysisBtn() {
        VerticalLayout contentBox = new VerticalLayout();
        contentBox.setSpacing(true);
        Label message = new Label(msg.get("ScreenLayoutDesigner.layoutAnalysisMessage"));
        contentBox.addComponent(message);
        contentPanel = new Panel();
        contentPanel.setHeight(300, Sizeable.Unit.PIXELS);
        contentBox.addComponent(contentPanel);

        layoutAnalysisBtn = new PopupButton();
        layoutAnalysisBtn.setContent(contentBox);
        layoutAnalysisBtn.setDescription(LAYOUT_ANALYSIS_NO_PROBLEM);

        layoutAnalysisBtn.addStyleName(LAYOUT_ANALYSIS);
        layoutAnalysisBtn.addStyleName(ANALYSIS_OK);
        layoutAnalysisBtn.addStyleName("borderless");
        layoutAnalysisBtn.addStyleName("popup-indicator-less");
        layoutAnalysisBtn.setIcon(FontAwesome.EXCLAMATION_TRIANGLE);
    }

    /**
     * Removes the style of the current state before adding the new one, so exactly one severity
     * style stays on the button. A count of zero clears the caption.
     */
    private void updateLayoutAnalysisBtn(Severity problemType, int count) {
        Severity currentStatus = getLayoutAnalysisStatus();
        layoutAnalysisBtn.removeStyleName(getLayoutAnalysisBtnStyle(currentStatus));
        layoutAnalysisBtn.addStyleName(getLayoutAnalysisBtnStyle(problemType));
        layoutAnalysisBtn.setDescription(problemType == Severity.NONE
                ? LAYOUT_ANALYSIS_NO_PROBLEM : LAYOUT_ANALYSIS_PROBLEM);
        String caption = count > 0 ? String.format("(%d)", count) : null;
        layoutAnalysisBtn.setCaption(caption);
    }

    /**
     * Derives the state from substring matches on the style name string, checking warn before
     * error, and treats anything else as `NONE`.
     */
    private Severity getLayoutAnalysisStatus() {
        if (StringUtils.contains(layoutAnalysisBtn.getStyleName(), ANALYSIS_WARN)) {
            return Severity.WARN;
        } else if (StringUtils.contains(layoutAnalysisBtn.getStyleName(), ANALYSIS_ERROR)) {
            return Severity.ERROR;
        }
        return Severity.NONE;
    }

    /**
     * Maps each severity to the style name that `getLayoutAnalysisStatus` recognizes.
     */
    private String getLayoutAnalysisBtnStyle(Severity problemType) {
        switch (problemType) {
            case NONE:
                return ANALYSIS_OK;
            case WARN:
                return ANALYSIS_WARN;
            case ERROR:
                return ANALYSIS_ERROR;
            default:
                return "";
        }
    }

    /**
     * Receives true when the designer is activated and false when it is deactivated.
     */
    public interface VisibilityChangeListener {
        void visibilityChanged(boolean visible);
    }
}
