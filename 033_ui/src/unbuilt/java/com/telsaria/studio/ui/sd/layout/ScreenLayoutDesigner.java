/*
 * Visual layout editor for a single screen, shown inside a Page. activate stores the page and
 * screen, and rebuilds the editor through editModel only when the screen's XML differs from the
 * cached xml field. editModel builds a model from the layout element, merges in the ancestor
 * layout, and creates editable components, EditorTools and a VisualDesigner inside mainLayout.
 * commit runs the other way: it rebuilds a model from the live components, writes it into the
 * screen XML and regenerates the processed XML. Property-change and visibility listeners are
 * fanned out through two separate lists.
 */
package com.telsaria.studio.ui.sd.layout;

import com.telsaria.studio.backend.EventBus;
import com.telsaria.studio.backend.sd.ScreenXmlParser;
import com.telsaria.studio.backend.settings.ModelPair;
import com.telsaria.studio.common.SizePair;
import com.telsaria.studio.common.XmlUtils;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.chart.ChartModel;
import com.telsaria.studio.common.model.Screen;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.app.ViewProvider;
import com.telsaria.studio.ui.common.vaadin.StudioButton;
import com.telsaria.studio.ui.ValueBinding;
import com.telsaria.studio.ui.sd.analysis.LayoutAnalyzer;
import com.telsaria.studio.ui.sd.InheritanceManager;
import com.telsaria.studio.ui.sd.layout.components.LayoutPlaceHolder;
import com.telsaria.studio.ui.sd.layout.components.PresetSizeField;
import com.telsaria.studio.ui.sd.layout.gui.impl.Layout;
import com.telsaria.studio.ui.sd.layout.model.GuiComponentProperties;
import com.telsaria.studio.ui.sd.layout.model.RootLayoutModel;
import com.telsaria.studio.ui.sd.layout.model.baseprop.ComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.value.SizeValue;
import com.telsaria.studio.ui.sd.layout.resources.IconImageResource;
import com.telsaria.studio.ui.sd.Page;
import com.telsaria.studio.ui.sd.ScreenView;
import com.telsaria.studio.ui.StudioComponent;
import com.vaadin.server.FontAwesome;
import com.vaadin.server.VaadinSession;
import com.vaadin.ui.AbstractSplitPanel;
import com.vaadin.ui.Button;
import com.vaadin.ui.Component;
import com.vaadin.ui.ComponentContainer;
import com.vaadin.ui.CssLayout;
import com.vaadin.ui.HasComponents;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.TabSheet;
import com.vaadin.ui.UI;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;

import javax.annotation.Nullable;

import lombok.Getter;

import net.sf.practicalxml.DomUtil;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class ScreenLayoutDesigner extends HorizontalLayout implements PropertyChangeManager, ScreenView {

    /**
     * Tooltip texts for the analysis button. Its on/off state is held only in its style names; see
     * isLayoutAnalysisDisabled.
     */
    private static final String LAYOUT_ANALYSIS_ENABLED = "Layout analysis enabled";
    private static final String LAYOUT_ANALYSIS_DISABLED = "Layout analysis disabled";
    private Page page;
    @Getter
    private Screen screen;
    private Logger log = LoggerFactory.getLogger(getClass());
    //Root
    protected RootComponent root;
    protected EditorTools tools;
    protected ComponentModelMapper modelMapper;
    protected InheritanceManager inheritanceManager;
    protected CssLayout mainLayout;
    protected VisualDesigner designer;

    private Button layoutAnalysisBtn;
    //Clipboard
    protected Clipboard clipboard = new Clipboard();

    /**
     * Makes initLayoutSettings apply the page's stored layout settings only once, to the first
     * model built.
     */
    protected boolean isFirstActivate = true;

    /**
     * Recreated empty by each editModel call, so addListener needs editModel to have run, and
     * listeners added earlier are dropped on rebuild.
     */
    protected List<PropertyChangeManager.ComponentPropertyListener> componentPropertyListeners;
    protected List<ScreenLayoutDesigner.VisibilityChangeListener> visibilityChangeListeners = new ArrayList<>();

    protected App app;
    protected Project project;
    private ScreenXmlParser screenXmlParser;
    private EventBus eventEngine;

    private LayoutAnalyzer layoutAnalyzer;
    /**
     * Last screen XML that was loaded or written by commit. activate compares it with the screen's
     * XML to skip rebuilding an unchanged screen.
     */
    protected String xml;

    /**
     * Resolves the designer through the current UI's ViewProvider. Returns null when the UI is not
     * an App or the current view is not a Page.
     */
    public static ScreenLayoutDesigner getCurrent(Component component) {
        UI ui = UI.getCurrent();
        if (ui instanceof App) {
            ViewProvider viewProvider = ((App) ui).getBean(ViewProvider.class);
            StudioComponent currentView = viewProvider.getCurrentView();
            if (currentView instanceof Page) {
                return ((Page) currentView).getDesigner();
            }
        }
        return null;
    }

    public ScreenLayoutDesigner(App app, Project project, IconImageResource resource, ScreenXmlParser screenXmlParser, EventBus eventEngine) {
        this.app = app;
        this.project = project;
        this.screenXmlParser = screenXmlParser;
        this.eventEngine = eventEngine;

        this.layoutAnalyzer = new LayoutAnalyzer();

        setSizeFull();

        GuiComponentProperties.initialize();

        modelMapper = new ComponentModelMapper(app);
        inheritanceManager = new InheritanceManager(modelMapper);
        mainLayout = new CssLayout();
        mainLayout.setStyleName("window-content");
        mainLayout.setSizeFull();
        addComponent(mainLayout);
        // An expand ratio of 1 gives mainLayout all of the horizontal space.
        setExpandRatio(mainLayout, 1.0f);

        // The icon resource is served as a session request handler. The contains check stops
        // several designers in one session from registering it twice.
        VaadinSession session = VaadinSession.getCurrent();
        if (!session.getRequestHandlers().contains(resource)) {
            session.addRequestHandler(resource);
        }
    }

    public App getApp() {
        return app;
    }

    //Model

    public void editModel(Element root, Element ancestorRoot) {
        Objects.requireNonNull(root);

        RootLayoutModel ancestorModel = null;
        componentPropertyListeners = new LinkedList<>();

        // root is required, while ancestorRoot is null for screens without an ancestor. Loading
        // merges with the flag true; getModel passes false when turning components back into a
        // model.
        RootLayoutModel model = (RootLayoutModel) modelMapper.createModel(root);
        if (ancestorRoot != null) {
            ancestorModel = (RootLayoutModel) modelMapper.createModel(ancestorRoot);
            inheritanceManager.merge(model, ancestorModel, true);
        }

        ComponentContainer rootLayout = modelMapper.createEditableLayoutClass(model);
        RootComponent rootComponent = new RootComponent(model.getClassName(), rootLayout);

        EditorTools tools = new EditorTools(app, rootComponent, ancestorModel, this, eventEngine, inheritanceManager);
        // Tools must be on the mapper before updateComponentFromModel fills the components.
        modelMapper.setTools(tools);
        modelMapper.updateComponentFromModel(model, rootLayout);

        // The fields are assigned only after the components are built. A failure above leaves the
        // previous root and tools in place, though the listener list has already been replaced.
        this.root = rootComponent;
        this.tools = tools;

        // A new button each rebuild starts in the enabled state, "preview-mode-on", before
        // initLayoutSettings may switch it off.
        createLayoutAnalysisBtn();

        initLayoutSettings(rootComponent);

        VisualDesigner visualDesigner = new VisualDesigner(rootComponent, tools, layoutAnalysisBtn);
        if (this.designer != null) {
            // Replacing the old designer in place keeps its position in mainLayout.
            mainLayout.replaceComponent(this.designer, visualDesigner);
        } else {
            mainLayout.addComponent(visualDesigner);
        }
        this.designer = visualDesigner;

        tools.postInit();
        // History is cleared and a single state is saved, so the freshly loaded layout is the
        // first history entry.
        tools.getComponentHierarchy().clearHistoryStates();
        tools.getComponentHierarchy().saveHistoryState();
    }

    private void initLayoutSettings(RootComponent rootComponent) {
        // The first call takes the settings path even when it returns early. Embedded pages, roots
        // that are not a Layout, and missing settings all skip the stored settings for good.
        if (!isFirstActivate) {
            return;
        }
        isFirstActivate = false;
        if (page.isEmbedded() || !(rootComponent.getRoot() instanceof Layout)) {
            return;
        }

        ModelPair layoutSettings = page.getLayoutSettings();
        if (layoutSettings == null) {
            return;
        }
        Layout layout = (Layout) rootComponent.getRoot();

        if (StringUtils.isNotBlank(layoutSettings.getSize())) {
            SizePair sizes = PresetSizeField.convertToSizeValue(layoutSettings.getSize());

            // The preset string is converted into a width and height pair. Both are cast to
            // SizeValue to read their number and unit.
            layout.setWidth(((SizeValue) sizes.width).getSize(), ((SizeValue) sizes.width).getSizeUnits());
            layout.setHeight(((SizeValue) sizes.height).getSize(), ((SizeValue) sizes.height).getSizeUnits());
        }
        if (layoutSettings.isPreview()) {
            layout.setPreviewMode(true);
        }
        // The button starts enabled, so the check is false and this switches only when the stored
        // settings disable analysis. Settings disabled gives false == false, so the switch runs
        // and analysis turns off. Settings enabled gives true == false, so nothing changes.
        if (layoutSettings.isAnalysisEnabled() == isLayoutAnalysisDisabled()) {
            switchLayoutAnalysisBtn();
        }
    }

    public VisualDesigner getVisualDesigner() {
        return designer;
    }

    @Nullable
    public String getPresentSize() {
        if (root == null) {
            return null;
        }
        if (root.getRoot() instanceof Layout) {
            String presetSize = PresetSizeField.convertToStringValue((Layout) root.getRoot());
            // Only a non-default preset is reported. The default "DEFAULT (100% x 100%)" and an
            // unconvertible layout both give null.
            return (presetSize == null || "DEFAULT (100% x 100%)".equals(presetSize)) ? null : presetSize;
        } else {
            return null;
        }
    }

    public boolean isPreviewMode() {
        return root != null && (root.getRoot() instanceof Layout) && ((Layout) root.getRoot()).isPreviewMode();
    }

    @Nullable
    public RootLayoutModel getModel() {
        // Assumes editModel has set root. Returns null without a container or when the split-panel
        // check fails, and that check has already shown a notification.
        ComponentContainer component = root.getRoot();
        if (component == null) {
            return null;
        }
        if (!checkSplitPanels(component)) {
            return null;
        }
        RootLayoutModel layoutModel = (RootLayoutModel) modelMapper.createModel(component);
        inheritanceManager.merge(layoutModel, tools.getAncestorModel(), false);
        return layoutModel;
    }

    private void selectFirstTabFromTabSheet(HasComponents container) {
        // Every non-empty TabSheet in the tree is reset to its first tab.
        ModelHelper.acceptChildrenRecursively(container, (c) -> {
            if (c instanceof TabSheet && ((TabSheet) c).getComponentCount() > 0) {
                ((TabSheet) c).setSelectedTab(0);
            }
        });
    }

    /**
     * Depth-first walk that stops at the first split panel whose first slot is empty while its
     * second holds a real component. Panels that are fully empty, or whose second component is a
     * LayoutPlaceHolder, pass. Only one notification is shown.
     */
    private boolean checkSplitPanels(HasComponents container) {
        for (Component c : container) {
            if (c instanceof AbstractSplitPanel &&
                    ((AbstractSplitPanel) c).getFirstComponent() == null &&
                    ((AbstractSplitPanel) c).getSecondComponent() != null &&
                    !(((AbstractSplitPanel) c).getSecondComponent() instanceof LayoutPlaceHolder)) {

                String path = ModelHelper.getPath((Component) c);
                app.showNotification("Split panel doesn't contains first component. Path: " + path);
                return false;
            }
            if (c instanceof HasComponents && !checkSplitPanels((HasComponents) c)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Fires a property change event for the given component to all registered listeners.
     */
    @Override
    public void setComponentProperty(Component component, ComponentProperty componentProperty, Object value) {
        fireComponentPropertyChange(component, componentProperty, value);
    }

    @Override
    public void addListener(PropertyChangeManager.ComponentPropertyListener listener) {
        componentPropertyListeners.add(listener);
    }

    @Override
    public void removeListener(PropertyChangeManager.ComponentPropertyListener listener) {
        componentPropertyListeners.remove(listener);
    }

    protected void fireComponentPropertyChange(Component component, ComponentProperty componentProperty, Object value) {
        // Listeners are called in order of registration; unlike visibility listeners, duplicates
        // are not filtered.
        for (PropertyChangeManager.ComponentPropertyListener listener : componentPropertyListeners) {
            listener.componentPropertyChange(component, componentProperty, value);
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

    //Listeners

    public void addListener(ScreenLayoutDesigner.VisibilityChangeListener listener) {
        // Adding the same listener twice leaves a single entry, so it is notified once.
        if (!visibilityChangeListeners.contains(listener)) {
            visibilityChangeListeners.add(listener);
        }
    }

    public void removeListener(ScreenLayoutDesigner.VisibilityChangeListener listener) {
        visibilityChangeListeners.remove(listener);
    }

    private void fireVisibilityChanged(boolean visible) {
        for (ScreenLayoutDesigner.VisibilityChangeListener listener : visibilityChangeListeners) {
            listener.visibilityChanged(visible);
        }
    }

    @Override
    public void activate(Page page, Screen screen) {
        this.page = page;
        this.screen = screen;
        modelMapper.setScreen(screen);

        // Objects.equals makes the first activation, where xml is null, always rebuild. The
        // comparison uses the raw XML, while the parse below uses the processed XML.
        if (!Objects.equals(xml, screen.getXml())) {
            log.debug("XML changed, refreshing layout");
            Document processedDoc = XmlUtils.parse(screen.getProcessedXml());
            Element processedRoot = processedDoc.getDocumentElement();
            Element layout = DomUtil.getChild(processedRoot, "layout");

            Element ancestorRoot = null;

            // The ancestor's layout element is passed only when the ancestor screen exists; it may
            // still be null if that XML has no layout.
            if (screen.getAncestorScreen() != null) {
                Document ancestorDoc = XmlUtils.parse(screen.getAncestorScreen().getProcessedXml());
                Element ancestorEl = ancestorDoc.getDocumentElement();
                ancestorRoot = DomUtil.getChild(ancestorEl, "layout");
            }
            if (layout == null) {
                // A missing layout element is appended to the parsed copy, so editModel always
                // gets an element.
                layout = DomUtil.appendChild(processedRoot, "layout");
            }

            try {
                editModel(layout, ancestorRoot);
            } catch (Exception rx) {
                log.error("Validation error", rx);
                String msg = rx.getMessage();

                if (StringUtils.isBlank(msg) && rx.getCause() != null) {
                    msg = rx.getCause().getMessage();
                }
                app.showNotification("Validation error", msg);
                throw new RuntimeException(rx);
            }
            xml = screen.getXml();
        }
        if (tools != null) {
            ComponentPalette componentPalette = tools.getComponentPalette();
            // Main-window components are offered only for screens with id "mainWindow" or
            // "loginWindow". Chart components are offered when any project item is a ChartModel.
            componentPalette.setIncludeMainWindowComponents("mainWindow".equals(screen.getId()) || "loginWindow".equals(screen.getId()));
            componentPalette.setIncludeChartComponents(project.getProjectItems().stream()
                    .filter(i -> (Object) i instanceof ChartModel)
                    .findFirst()
                    .isPresent());
            componentPalette.initSearchComponents();
            tools.openPaletteTab();

            if (root != null) {
                selectFirstTabFromTabSheet(root.getRoot());
            }
        }

        fireVisibilityChanged(true);
    }

    @Override
    public boolean commit(Screen screen) {
        // Returns false and leaves the screen untouched when the components cannot form a valid
        // model.
        RootLayoutModel layoutModel = getModel();
        if (layoutModel == null) {
            return false;
        }
        screenXmlParser.beforeSave(screen);

        // The raw XML is reparsed, not the processed XML. An existing element with the model's XML
        // name is replaced; otherwise toXml is called with root as the parent.
        Document doc = XmlUtils.parse(screen.getXml());
        Element root = doc.getDocumentElement();

        Element layoutEl = DomUtil.getChild(root, layoutModel.getXmlName());
        if (layoutEl != null) {
            root.replaceChild(layoutModel.toXml(root, app), layoutEl);
        } else {
            layoutModel.toXml(root, app);
        }


        // Caching the saved text means the next activate of this screen does not rebuild the
        // editor.
        xml = XmlUtils.serialize(doc, project);
        screen.setXml(xml);

        // The processed XML is built from the screen that now holds the new raw XML.
        String processedXml = screenXmlParser.buildProcessedXml(screen);
        screen.setProcessedXml(processedXml);

        screenXmlParser.afterSave(screen);

        return true;
    }

    @Override
    public void deactivate() {
        fireVisibilityChanged(false);
    }

    @Override
    public void openingFocus() {
        // Focus goes to the component hierarchy once a model exists; before any editModel, the
        // designer itself takes focus.
        if (tools != null) {
            ComponentHierarchy componentHierarchy = tools.getComponentHierarchy();
            if (componentHierarchy != null) {
                componentHierarchy.focus();
            }
        } else {
            focus();
        }
    }

    public ValueBinding getCodeNavigator() {
        return page.getValueBinding();
    }

    public String analyzeLayout() {
        // Returns an empty string before any activate has set the screen.
        if (screen == null) {
            return "";
        }
        return layoutAnalyzer.analyze(root, screen.getDialogOptions());
    }

    private void createLayoutAnalysisBtn() {
        layoutAnalysisBtn = new StudioButton();
        layoutAnalysisBtn.setDescription(LAYOUT_ANALYSIS_ENABLED);
        layoutAnalysisBtn.addStyleName("preview-mode-on");
        layoutAnalysisBtn.addClickListener((Button.ClickListener & Serializable) (clickEvent) -> switchLayoutAnalysisBtn());
        layoutAnalysisBtn.addStyleName("borderless");
        layoutAnalysisBtn.setIcon(FontAwesome.EXCLAMATION_TRIANGLE);
    }


    /**
     * Flips the state by swapping the style names and tooltip. It returns !isDisabled, so it is
     * true when analysis was on before the call and is now off.
     */
    public boolean switchLayoutAnalysisBtn() {
        boolean isDisabled = isLayoutAnalysisDisabled();
        String oldStyleName = isDisabled ? "preview-mode-off" : "preview-mode-on";
        String newStyleName = isDisabled ? "preview-mode-on" : "preview-mode-off";

        layoutAnalysisBtn.removeStyleName(oldStyleName);
        layoutAnalysisBtn.addStyleName(newStyleName);
        layoutAnalysisBtn.setDescription(isDisabled ? LAYOUT_ANALYSIS_ENABLED : LAYOUT_ANALYSIS_DISABLED);

        return !isDisabled;
    }

    public boolean isLayoutAnalysisDisabled() {
        // Reads the state from a substring match on the style names. Before any button exists,
        // analysis counts as enabled.
        return layoutAnalysisBtn != null && StringUtils.contains(layoutAnalysisBtn.getStyleName(), "preview-mode-off");
    }
}
