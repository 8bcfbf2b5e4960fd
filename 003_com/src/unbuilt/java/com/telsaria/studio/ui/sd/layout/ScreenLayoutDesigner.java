/*
 * Hosts a visual editor for a screen's layout and converts between the screen's XML and a tree of
 * editable components. activate parses the screen's processed XML and, when the raw XML differs
 * from the copy last seen, passes its layout element and the ancestor screen's layout element to
 * editModel. editModel builds a model, resolves inheritance against the ancestor, creates the
 * component tree, the editor tools and a new VisualDesigner. commit runs the other way: getModel
 * rebuilds a model from the live components and writes it back into the screen XML.
 * Property-change and visibility listeners are fanned out, and analyzeLayout reports checker
 * results through a popup button.
 */
package com.telsaria.studio.ui.sd.layout;

import com.telsaria.studio.backend.EventBus;
import com.telsaria.studio.backend.settings.LayoutSettings;
import com.telsaria.studio.backend.sd.ScreenProcessor;
import com.telsaria.studio.common.Pair;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.XmlHelper;
import com.telsaria.studio.common.model.Screen;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.base.ChartSupport;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.app.PageNavigator;
import com.telsaria.studio.ui.NavigationListener;
import com.telsaria.studio.ui.PageView;
import com.telsaria.studio.ui.screendesigner.ComponentInheritanceUpdater;
import com.telsaria.studio.ui.screendesigner.ScreenDesignPage;
import com.telsaria.studio.ui.screendesigner.ScreenPart;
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

public class ScreenLayoutDesigner extends HorizontalLayout implements PropertyChangeManager, ScreenPart {

    /**
     * Logger named after the runtime class, so subclasses log under their own name.
     */
    private Logger log = LoggerFactory.getLogger(getClass());

    /**
     * Null until editModel first runs; getPresentSize and isPreviewMode check for that before
     * reading it.
     */
    protected RootComponent root;
    protected EditorTools tools;
    protected ComponentModelMapper modelMapper;
    protected ComponentInheritanceUpdater inheritanceManager;

    protected Clipboard clipboard = new Clipboard();

    /**
     * Replaced with a new empty list by every editModel call, so listeners registered for an
     * earlier model are dropped; it is null before the first call.
     */
    protected List<ComponentPropertyListener> componentPropertyListeners;

    /**
     * Kept across models; addListener skips a listener already present, so each one is notified
     * once.
     */
    protected List<VisibilityChangeListener> visibilityChangeListeners = new ArrayList<>();

    protected VisualDesigner designer;
    protected CssLayout mainLayout;

    protected App app;
    protected Project project;

    private Screen screen;
    private ScreenProcessor screenXmlParser;
    private EventBus eventEngine;
    private LayoutChecker layoutAnalyzer;
    private Messages msg;

    private PopupButton layoutAnalysisBtn;
    private Panel contentPanel;

    /**
     * Raw screen XML last loaded or committed; activate compares it with the screen's XML to
     * decide whether the editor must be rebuilt.
     */
    protected String xml;

    private ScreenDesignPage page;

    public interface VisibilityChangeListener {

        void visibilityChanged(boolean visible);
    }

    public Screen getScreen() {
        return screen;
    }

    /**
     * The component argument is not used; the designer comes from the current UI's page navigator.
     * Returns null when there is no UI, the UI is not an App, or the current page is not a
     * ScreenDesignPage.
     */
    public static ScreenLayoutDesigner getCurrent(Component component) {
        UI ui = UI.getCurrent();
        if (ui != null && ui instanceof App) {
            PageNavigator navigator = ((App)ui).getBean(PageNavigator.class);
            PageView currentPage = navigator.getCurrentPage();
            return currentPage instanceof ScreenDesignPage ? ((ScreenDesignPage)currentPage).getLayoutDesigner() : null;
        }
        return null;
    }

    public ScreenLayoutDesigner(App app, Project project, IconImageResource iconImageResource,
                                ScreenProcessor screenXmlParser, EventBus eventEngine, Messages msg) {
        this.app = app;
        this.project = project;

        this.screenXmlParser = screenXmlParser;
        this.eventEngine = eventEngine;
        this.layoutAnalyzer = new LayoutChecker();
        this.msg = msg;

        setSizeFull();

        // initialize component properties
        GuiComponentProperties.initialize();

        modelMapper = new ComponentModelMapper(app);
        inheritanceManager = new ComponentInheritanceUpdater(modelMapper);

        mainLayout = new CssLayout();
        mainLayout.setStyleName("window-content");
        mainLayout.setSizeFull();

        addComponent(mainLayout);
        setExpandRatio(mainLayout, 1f);

        // Needs a current Vaadin session on this thread; the contains check keeps several
        // designers in one session from registering the icon handler twice.
        VaadinSession session = VaadinSession.getCurrent();
        if (!session.getRequestHandlers().contains(iconImageResource)) {
            session.addRequestHandler(iconImageResource);
        }
    }

    public App getApp() {
        return app;
    }

    /**
     * Each call rebuilds everything from scratch: model, component tree, tools and designer. With
     * an ancestor element, inheritance is resolved with the flag set to true; getModel resolves
     * with false.
     */
    public void editModel(Element rootEl, @Nullable Element ancestorEl) {
        Objects.requireNonNull(rootEl);

        componentPropertyListeners = new LinkedList<>();

        RootLayoutModel rootModel = (RootLayoutModel) modelMapper.createModel(rootEl);
        RootLayoutModel ancestorModel = null;
        if (ancestorEl != null) {
            ancestorModel = (RootLayoutModel) modelMapper.createModel(ancestorEl);

            inheritanceManager.resolveInheritance(rootModel, ancestorModel, true);
        }
        ComponentContainer layout = modelMapper.createEditableLayoutClass(rootModel);
        RootComponent rootComponent = new RootComponent(rootModel.getClassName(), layout);

        EditorTools tools = new EditorTools(
                app, rootComponent, ancestorModel, this,
                eventEngine, inheritanceManager
        );
        // Tools are handed to the mapper before it fills the layout from the model.
        modelMapper.setTools(tools);
        modelMapper.updateComponentFromModel(rootModel, layout);

        root = rootComponent;
        this.tools = tools;

        // Must run before the VisualDesigner is built, because the designer receives this button.
        createLayoutAnalysisBtn();

        initLayoutSettings(rootComponent);

        VisualDesigner designer = new VisualDesigner(rootComponent, tools, layoutAnalysisBtn);
        // Swapping in place keeps the designer at the same position in mainLayout on later
        // rebuilds.
        if (this.designer == null) {
            mainLayout.addComponent(designer);
        } else {
            mainLayout.replaceComponent(this.designer, designer);
        }
        this.designer = designer;

        // After the new designer is in place, the hierarchy's history is cleared and screenChanged
        // is signalled, in that order.
        tools.postInit();
        tools.getComponentHierarchy().clearHistoryStates();
        tools.getComponentHierarchy().screenChanged();
    }

    /**
     * Makes initLayoutSettings act at most once per designer instance.
     */
    protected boolean isFirstActivate = true;

    /**
     * Reads page, so activate must have set it before editModel reaches this. The flag is cleared
     * before the checks, so a first attempt skipped because of unsaved changes, a non-Layout root
     * or missing settings is never retried.
     */
    private void initLayoutSettings(RootComponent rootComponent) {
        if (!isFirstActivate) {
            return;
        }
        isFirstActivate = false;

        if (page.hasUnsavedChanges() || !(rootComponent.getRoot() instanceof Layout)) {
            return;
        }

        LayoutSettings layoutSettings = page.getScreenResource();
        if (layoutSettings == null) {
            return;
        }

        Layout layout = (Layout) rootComponent.getRoot();

        if (StringUtils.isNotBlank(layoutSettings.getSize())) {
            // The size string becomes a pair whose first value is applied as width and whose
            // second is applied as height.
            Pair<SizeValue, SizeValue> values = PresetSizeField.convertToSizeValue(layoutSettings.getSize());
            layout.setWidth(values.first.getSize(), values.first.getSizeUnits());
            layout.setHeight(values.second.getSize(), values.second.getSizeUnits());
        }

        if (layoutSettings.isPreviewMode()) {
            layout.setPreviewMode(true);
        }
    }

    public VisualDesigner getVisualDesigner() {
        return designer;
    }

    @Nullable
    public String getPresentSize() {
        if (root != null && root.getRoot() instanceof Layout) {
            String value = PresetSizeField.convertToStringValue((Layout) root.getRoot());
            if (value != null && !"DEFAULT (100% x 100%)".equals(value)) {
                return value;
            }
        }
        return null;
    }

    public boolean isPreviewMode() {
        return root != null && root.getRoot() instanceof Layout && (((Layout) root.getRoot()).isPreviewMode());
    }

    @Nullable
    public RootLayoutModel getModel() {
        if (root.getRoot() == null)
            return null;

        ComponentContainer layout = root.getRoot();

        if (!checkSplitPanels(layout)) {
            return null;
        }

        RootLayoutModel rootModel = (RootLayoutModel) modelMapper.createModel(layout);
        // Inheritance is resolved against the ancestor model held by the tools, with the flag
        // false.
        inheritanceManager.resolveInheritance(rootModel, tools.getAncestorModel(), false);

        return rootModel;
    }

    /**
     * Every TabSheet at any depth that has at least one tab gets its first tab selected; empty
     * sheets are skipped because index 0 does not exist for them.
     */
    private void selectFirstTabFromTabSheet(HasComponents layout) {
        ModelHelper.acceptChildrenRecursively(layout, component -> {
            if (component instanceof TabSheet) {
                if (((TabSheet) component).getComponentCount() > 0) {
                    ((TabSheet) component).setSelectedTab(0);
                }
            }
        });
    }

    /**
     * Depth-first check that stops at the first split panel whose first slot is empty while its
     * second holds a real component. A panel with an empty first slot and a button in the second
     * fails; one with a LayoutPlaceHolder in the second, or both slots empty, passes.
     */
    private boolean checkSplitPanels(HasComponents component) {
        for (Component child : component) {
            if (child instanceof AbstractSplitPanel
                    && ((AbstractSplitPanel) child).getFirstComponent() == null
                    && ((AbstractSplitPanel) child).getSecondComponent() != null
                    && !(((AbstractSplitPanel) child).getSecondComponent() instanceof LayoutPlaceHolder)) {
                // The path is shown so the offending panel can be found in the tree.
                String errorPathMsg = ModelHelper.getPath(child);
                app.showError(
                        "Split panel doesn't contains first component. Path: " + errorPathMsg
                );
                return false;
            }
            if (child instanceof HasComponents) {
                if (!checkSplitPanels((HasComponents) child))
                    return false;
            }
        }
        return true;
    }

    @Override
    public void setComponentProperty(Component component, ComponentProperty property, Object value) {
        fireComponentPropertyChange(component, property, value);
    }

    @Override
    public void addListener(ComponentPropertyListener componentPropertyListener) {
        componentPropertyListeners.add(componentPropertyListener);
    }

    @Override
    public void removeListener(ComponentPropertyListener componentPropertyListener) {
        componentPropertyListeners.remove(componentPropertyListener);
    }

    /**
     * Listeners are called in registration order on the calling thread.
     */
    protected void fireComponentPropertyChange(Component component, ComponentProperty property, Object value) {
        for (ComponentPropertyListener componentPropertyListener : componentPropertyListeners) {
            componentPropertyListener.componentPropertyChange(component, property, value);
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

    public void addListener(VisibilityChangeListener visibilityChangeListener) {
        if (!visibilityChangeListeners.contains(visibilityChangeListener)) {
            visibilityChangeListeners.add(visibilityChangeListener);
        }
    }

    public void removeListener(VisibilityChangeListener visibilityChangeListener) {
        visibilityChangeListeners.remove(visibilityChangeListener);
    }

    private void fireVisibilityChanged(boolean visible) {
        for (VisibilityChangeListener changeListener : visibilityChangeListeners) {
            changeListener.visibilityChanged(visible);
        }
    }

    @Override
    public void activate(ScreenDesignPage screenDesignPage, Screen screen) {
        this.page = screenDesignPage;
        this.screen = screen;
        modelMapper.setScreen(screen);

        if (!Objects.equals(xml, screen.getXml())) {
            log.debug("XML changed, refreshing layout");

            Element xmlRoot = XmlHelper.parseDocument(screen.getProcessedXml())
                    .getDocumentElement();

            Element layoutEl = DomUtil.getChild(xmlRoot, "layout");
            Element ancestorEl = null;
            // The ancestor's layout is parsed from its processed XML, the same as the screen's
            // own.
            if (screen.getAncestorScreen() != null) {
                ancestorEl = DomUtil.getChild(XmlHelper.parseDocument(screen.getAncestorScreen().getProcessedXml()).getDocumentElement(), "layout");
            }
            // A missing layout element is appended, so editModel always receives a non-null root.
            if (layoutEl == null) {
                layoutEl = DomUtil.appendChild(xmlRoot, "layout");
            }

            // On failure the message falls back to the cause's message when blank, and the
            // exception is rethrown wrapped; xml stays unchanged, so the next activate tries the
            // rebuild again.
            try {
                editModel(layoutEl, ancestorEl);
            } catch (Exception e) {
                log.error("Validation error", e);
                String errMsg = e.getMessage();
                if (StringUtils.isBlank(errMsg) && e.getCause() != null) {
                    errMsg = e.getCause().getMessage();
                }
                app.showError("Validation error",
                        errMsg
                );
                throw new RuntimeException(e);
            }

            xml = screen.getXml();
        }

        // The palette is reconfigured on every activate, even when no rebuild happened.
        // Main-window components are offered only for screens with the id mainWindow or
        // loginWindow, and chart components only if some app component implements ChartSupport.
        if (tools != null) {
            ComponentPalette palette = tools.getComponentPalette();
            palette.setIncludeMainWindowComponents("mainWindow".equals(screen.getId()) || "loginWindow".equals(screen.getId()));
            palette.setIncludeChartComponents(project.getAppComponents().stream()
                    .filter(component -> (Object) component instanceof ChartSupport).findFirst().isPresent());

            palette.initSearchComponents();

            tools.openPaletteTab();

            if (root != null) {
                selectFirstTabFromTabSheet(root.getRoot());
            }
        }

        fireVisibilityChanged(true);
    }

    @Override
    public boolean commit(Screen screen) {
        RootLayoutModel rootModel = getModel();
        if (rootModel == null) {
            return false;
        }

        // beforeCommit runs before the raw XML is read, and afterCommit runs after the processed
        // XML is regenerated.
        screenXmlParser.beforeCommit(screen);

        Document document = XmlHelper.parseDocument(screen.getXml());
        Element rootElement = document.getDocumentElement();

        Element oldElement = DomUtil.getChild(rootElement, rootModel.getXmlName());
        if (oldElement != null) {
            Element newElement = rootModel.toXml(rootElement, app);

            rootElement.replaceChild(newElement, oldElement);
        } else {
            rootModel.toXml(rootElement, app);
        }

        // Storing the written XML means a later activate of this unchanged screen skips the
        // rebuild.
        xml = XmlHelper.toXmlString(document, project);
        screen.setXml(xml);
        // Processed XML is regenerated only after setXml, so it reflects the new layout.
        screen.setProcessedXml(screenXmlParser.processXml(screen));

        screenXmlParser.afterCommit(screen);

        return true;
    }

    @Override
    public void deactivate() {
        fireVisibilityChanged(false);
    }

    @Override
    public void openingFocus() {
        if (tools != null) {
            ComponentHierarchy hierarchy = tools.getComponentHierarchy();
            if (hierarchy != null) {
                hierarchy.focus();
            }
        } else {
            focus();
        }
    }

    public NavigationListener getCodeNavigator() {
        return page.createControllerNavigator();
    }

    /**
     * Does nothing before activate has set a screen, and relies on the button and panel created by
     * editModel. Severity starts at NONE for no messages or WARN otherwise, and rises to ERROR if
     * any message is an error; three messages with one error give ERROR and the caption "(3)".
     */
    public void analyzeLayout() {
        if (screen == null) {
            return;
        }
        List<ValidationMessage> messages = layoutAnalyzer.check(root, screen.getDialogOptions());
        Severity severity = messages.isEmpty() ? Severity.NONE : Severity.WARN;

        StringBuilder builder = new StringBuilder();
        for (ValidationMessage message : messages) {
            // The pieces are joined as HTML, because the label below uses HTML content mode.
            builder.append(message.getLabel())
                    .append(message.getMessage())
                    .append("</br>")
                    .append(message.getDetails())
                    .append("</br></br>");

            if (message.getLevel() == Severity.ERROR) {
                severity = Severity.ERROR;
            }
        }

        String analysisText = builder.toString().trim();
        updateLayoutAnalysisBtn(severity, messages.size());

        boolean problemsFound = (severity != Severity.NONE);
        // The popup can be opened only when problems were found.
        layoutAnalysisBtn.setEnabled(problemsFound);

        if (problemsFound) {
            Label contentLabel = new Label(analysisText);
            contentLabel.addStyleName("analysis");
            contentLabel.setContentMode(ContentMode.HTML);
            contentPanel.setContent(contentLabel);
        } else {
            contentPanel.setContent(null);
        }
    }

    /**
     * Style names for the button; exactly one of the ok, warn and error names is present at a
     * time, which is how getLayoutAnalysisStatus reads the current state back.
     */
    private static final String LAYOUT_ANALYSIS = "layout-analysis";
    private static final String ANALYSIS_OK = "analysis-ok";
    private static final String ANALYSIS_WARN = "analysis-warn";
    private static final String ANALYSIS_ERROR = "analysis-error";

    private static final String LAYOUT_ANALYSIS_NO_PROBLEM = "No layout problems were found";
    private static final String LAYOUT_ANALYSIS_PROBLEM = "Layout problems were found";

    /**
     * Each editModel call creates a fresh button and panel that start in the ok state with no
     * caption.
     */
    private void createLayoutAnalysisBtn() {
        VerticalLayout content = new VerticalLayout();
        content.setSpacing(true);
        Label message = new Label(msg.getMessage("ScreenLayoutDesigner.layoutAnalysisMessage"));
        content.addComponent(message);
        contentPanel = new Panel();
        contentPanel.setHeight(300f, Sizeable.Unit.PIXELS);
        content.addComponent(contentPanel);

        layoutAnalysisBtn = new PopupButton();
        layoutAnalysisBtn.setContent(content);
        layoutAnalysisBtn.setDescription(LAYOUT_ANALYSIS_NO_PROBLEM);
        layoutAnalysisBtn.addStyleName(LAYOUT_ANALYSIS);
        layoutAnalysisBtn.addStyleName(ANALYSIS_OK);
        layoutAnalysisBtn.addStyleName("borderless");
        layoutAnalysisBtn.addStyleName("popup-indicator-less");
        layoutAnalysisBtn.setIcon(FontAwesome.EXCLAMATION_TRIANGLE);
    }

    /**
     * Removes the style for the current state, read back from the style string, then adds the
     * style for the new severity. The caption is "(n)" for n messages and null when there are
     * none.
     */
    private void updateLayoutAnalysisBtn(Severity severity, int count) {
        Severity oldStyle = getLayoutAnalysisStatus();
        layoutAnalysisBtn.removeStyleName(getLayoutAnalysisBtnStyle(oldStyle));
        layoutAnalysisBtn.addStyleName(getLayoutAnalysisBtnStyle(severity));
        layoutAnalysisBtn.setDescription(severity == Severity.NONE ? LAYOUT_ANALYSIS_NO_PROBLEM : LAYOUT_ANALYSIS_PROBLEM);
        String messagesCount = count > 0 ? String.format("(%d)", count) : null;
        layoutAnalysisBtn.setCaption(messagesCount);
    }

    private Severity getLayoutAnalysisStatus() {
        // Warn is checked before error, and any string without either style counts as NONE.
        if (StringUtils.contains(layoutAnalysisBtn.getStyleName(), ANALYSIS_WARN)) {
            return Severity.WARN;
        } else if (StringUtils.contains(layoutAnalysisBtn.getStyleName(), ANALYSIS_ERROR)) {
            return Severity.ERROR;
        } else {
            return Severity.NONE;
        }
    }


    private String getLayoutAnalysisBtnStyle(Severity status) {
        switch (status) {
            case NONE: return ANALYSIS_OK;
            case WARN: return ANALYSIS_WARN;
            case ERROR: return ANALYSIS_ERROR;
            // Any other severity maps to an empty style name.
            default: return "";
        }
    }
}
