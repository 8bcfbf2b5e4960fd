/*
 * Hosts the visual layout editor for one screen inside a screen design page. activate parses the
 * screen's processed XML, finds its layout element and any ancestor screen's layout element, and
 * hands them to editModel. editModel builds a model, an editable component tree, the editor tools
 * and a VisualDesigner shown in mainLayout. commit runs the other way: getModel rebuilds a model
 * from the live components, and its XML replaces the layout element in the screen XML. The cached
 * xml field lets activate skip the rebuild when the screen XML is unchanged since the last load or
 * commit. Property-change and visibility listeners are notified through the fire methods.
 */
package com.telsaria.studio.ui.sd.layout;

import com.telsaria.studio.backend.EventBus;
import com.telsaria.studio.backend.sd.DatasourceProcessor;
import com.telsaria.studio.backend.settings.LayoutSettings;
import com.telsaria.studio.common.Pair;
import com.telsaria.studio.common.XmlParser;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.addon.ChartModel;
import com.telsaria.studio.common.model.Screen;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.app.PageNavigator;
import com.telsaria.studio.ui.CodeNavigator;
import com.telsaria.studio.ui.screendesign.ComponentInheritanceUpdater;
import com.telsaria.studio.ui.sd.layout.components.LayoutPlaceHolder;
import com.telsaria.studio.ui.sd.layout.components.PresetSizeField;
import com.telsaria.studio.ui.sd.layout.gui.impl.Layout;
import com.telsaria.studio.ui.sd.layout.model.GuiComponentProperties;
import com.telsaria.studio.ui.sd.layout.model.RootLayoutModel;
import com.telsaria.studio.ui.sd.layout.model.baseprop.ComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.value.SizeValue;
import com.telsaria.studio.ui.sd.layout.resources.IconImageResource;
import com.telsaria.studio.ui.screendesign.ScreenDesignPage;
import com.telsaria.studio.ui.screendesign.ScreenPart;
import com.telsaria.studio.ui.ViewContent;
import com.vaadin.server.VaadinSession;
import com.vaadin.ui.AbstractSplitPanel;
import com.vaadin.ui.Component;
import com.vaadin.ui.ComponentContainer;
import com.vaadin.ui.CssLayout;
import com.vaadin.ui.HasComponents;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.TabSheet;
import com.vaadin.ui.UI;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;

import javax.annotation.Nullable;

import net.sf.practicalxml.DomUtil;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class ScreenLayoutDesigner extends HorizontalLayout implements PropertyChangeManager, ScreenPart {
    protected App app;
    protected Project project;
    private DatasourceProcessor screenXmlParser;
    private EventBus eventEngine;

    private Screen screen;

    public Screen getScreen() {
        return screen;
    }

    /**
     * root, tools and designer stay null until the first editModel call, so the accessors and
     * getModel must not be relied on before a screen has been activated.
     */
    private Logger log = LoggerFactory.getLogger(getClass());
    protected RootComponent root;
    protected EditorTools tools;
    protected ComponentModelMapper modelMapper;
    protected ComponentInheritanceUpdater inheritanceManager;
    protected CssLayout mainLayout;
    protected VisualDesigner designer;
    protected Clipboard clipboard;
    protected boolean isFirstActivate;

    /**
     * Holds the screen XML last loaded by activate or written by commit; activate compares it with
     * screen.getXml() to decide whether to rebuild.
     */
    protected String xml;
    protected List<ComponentPropertyListener> componentPropertyListeners;
    protected List<VisibilityChangeListener> visibilityChangeListeners;
    private ScreenDesignPage page;

    /**
     * Finds the designer through the current UI's page navigator. It returns null when the UI is
     * not an App or the current page is not a ScreenDesignPage.
     */
    public static ScreenLayoutDesigner getCurrent(Component component) {
        UI ui = UI.getCurrent();
        if (ui != null && ui instanceof App) {
            ViewContent view = ((App) ui).getBean(PageNavigator.class).getCurrentPage();
            if (view instanceof ScreenDesignPage)
                return ((ScreenDesignPage) view).getLayoutDesigner();
        }
        return null;
    }

    public ScreenLayoutDesigner(App app, Project project, IconImageResource iconImageResource,
                                DatasourceProcessor screenXmlParser, EventBus eventEngine) {
        this.visibilityChangeListeners = new ArrayList<>();
        this.isFirstActivate = true;
        this.clipboard = new Clipboard();
        this.app = app;
        this.project = project;
        this.screenXmlParser = screenXmlParser;
        this.eventEngine = eventEngine;
        setSizeFull();
        GuiComponentProperties.initialize();
        modelMapper = new ComponentModelMapper(app);
        inheritanceManager = new ComponentInheritanceUpdater(modelMapper);

        mainLayout = new CssLayout();
        mainLayout.setStyleName("window-content");
        mainLayout.setSizeFull();
        addComponent(mainLayout);
        setExpandRatio(mainLayout, 1);

        VaadinSession session = VaadinSession.getCurrent();
        // The contains check registers the shared icon resource handler at most once per session,
        // even when several designers are constructed.
        if (!session.getRequestHandlers().contains(iconImageResource)) {
            session.addRequestHandler(iconImageResource);
        }
    }

    public App getApp() {
        return app;
    }

    /**
     * Each call replaces the edited tree completely and recreates componentPropertyListeners, so
     * any property listeners registered earlier are dropped.
     */
    public void editModel(Element element, Element ancestorElement) {
        Objects.requireNonNull(element);
        componentPropertyListeners = new LinkedList<>();
        RootLayoutModel ancestorModel = null;
        RootLayoutModel rootModel = (RootLayoutModel) modelMapper.createModel(element);
        if (ancestorElement != null) {
            ancestorModel = (RootLayoutModel) modelMapper.createModel(ancestorElement);
            // The ancestor model is used only to mark inherited state on the new root model;
            // getModel later calls the same method with false when reading the model back.
            inheritanceManager.updateInheritanceState(rootModel, ancestorModel, true);
        }
        ComponentContainer rootLayout = modelMapper.createEditableLayoutClass(rootModel);
        RootComponent componentRoot = new RootComponent(rootModel.getClassName(), rootLayout);
        EditorTools editingState = new EditorTools(app, componentRoot, ancestorModel, this, eventEngine, inheritanceManager);
        // The mapper needs the new tools before updateComponentFromModel fills the editable
        // layout, so these two steps must stay in this order.
        modelMapper.setTools(editingState);
        modelMapper.updateComponentFromModel(rootModel, rootLayout);
        // root and tools are assigned before initLayoutSettings and VisualDesigner run, because
        // both read them.
        this.root = componentRoot;
        this.tools = editingState;
        initLayoutSettings(componentRoot);
        VisualDesigner designer = new VisualDesigner(componentRoot, tools);

        // Replacing the old designer in place keeps mainLayout holding exactly one designer across
        // repeated edits.
        if (this.designer != null) {
            mainLayout.replaceComponent(this.designer, designer);
        } else {
            mainLayout.addComponent(designer);
        }
        this.designer = designer;
        // postInit runs last, once the designer is attached and the fields point to the new tree.
        editingState.postInit();
    }

    /**
     * Saved preset size and preview mode are applied only on the first editModel of this
     * designer's life. New screens and roots that are not a Layout are skipped, and page must
     * already have been set by activate.
     */
    private void initLayoutSettings(RootComponent componentRoot) {
        if (!isFirstActivate) {
            return;
        }
        isFirstActivate = false;
        if (page.isNewScreen() || !(componentRoot.getRoot() instanceof Layout)) {
            return;
        }

        LayoutSettings layoutSettings = page.loadDescriptor();
        if (layoutSettings == null) {
            return;
        }

        Layout layout = (Layout) componentRoot.getRoot();
        if (StringUtils.isNotBlank(layoutSettings.getPresetSize())) {
            // The preset string is converted into a width and height pair, each with its own
            // units, which are applied separately.
            Pair<SizeValue, SizeValue> sizeWithUnits = PresetSizeField.convertToSizeValue(layoutSettings.getPresetSize());
            layout.setWidth(sizeWithUnits.a.getSize(), sizeWithUnits.a.getSizeUnits());
            layout.setHeight(sizeWithUnits.b.getSize(), sizeWithUnits.b.getSizeUnits());
        }
        if (layoutSettings.isPreviewMode()) {
            layout.setPreviewMode(true);
        }
    }

    public VisualDesigner getVisualDesigner() {
        return designer;
    }

    /**
     * Returns null both when no Layout root exists and when the size equals the default "DEFAULT
     * (100% x 100%)". This way only a non-default preset is reported.
     */
    @Nullable
    public String getPresentSize() {
        if (root != null && root.getRoot() instanceof Layout) {
            Layout mainLayout = (Layout) root.getRoot();
            String result = PresetSizeField.convertToStringValue(mainLayout);

            if (result == null || "DEFAULT (100% x 100%)".equals(result)) {
                return null;
            } else {
                return result;
            }
        } else {
            return null;
        }
    }

    public boolean isPreviewMode() {
        return root != null
                && root.getRoot() instanceof Layout
                && ((Layout) root.getRoot()).isPreviewMode();
    }

    @Nullable
    public RootLayoutModel getModel() {
        // root must already exist, which means editModel has run, because it is dereferenced
        // without a check.
        if (root.getRoot() == null) {
            return null;
        }

        // if container has splitPanels, they should have first components
        ComponentContainer mainContainer = root.getRoot();
        // A failed split panel check has already shown a notification, and the null return makes
        // commit abort without touching the screen.
        if (!checkSplitPanels(mainContainer)) {
            return null;
        }

        RootLayoutModel model = modelMapper.createModel(mainContainer);
        inheritanceManager.updateInheritanceState(model, tools.getAncestorModel(), false);

        return model;
    }

    /**
     * Walks the whole tree and selects the first tab of every TabSheet that has at least one tab.
     */
    private void selectFirstTabFromTabSheet(HasComponents layout) {
        ModelHelper.acceptChildrenRecursively(layout, component -> {
            if (component instanceof TabSheet && ((TabSheet) component).getComponentCount() > 0) {
                ((TabSheet) component).setSelectedTab(0);
            }
        });
    }

    /**
     * Depth-first search that stops at the first split panel whose first slot is empty while its
     * second slot holds a real component. For example, an empty first slot with a Label second
     * fails, while a LayoutPlaceHolder second or two empty slots pass.
     */
    private boolean checkSplitPanels(HasComponents layout) {
        for (Component component : layout) {
            if (component instanceof AbstractSplitPanel &&
                    ((AbstractSplitPanel) component).getFirstComponent() == null &&
                    ((AbstractSplitPanel) component).getSecondComponent() != null &&
                    !(((AbstractSplitPanel) component).getSecondComponent() instanceof LayoutPlaceHolder)) {
                String currentComponentPath = ModelHelper.getPath(component);
                app.showTrayNotification("Split panel doesn't contains first component. Path: " + currentComponentPath);
                return false;
            }
            // Recursively call for child nodes
            if (component instanceof HasComponents &&
                    !checkSplitPanels((HasComponents) component)) {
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
    public void addListener(ComponentPropertyListener listener) {
        // Unlike visibility listeners, property listeners are not de-duplicated, so adding one
        // twice makes it fire twice.
        componentPropertyListeners.add(listener);
    }

    @Override
    public void removeListener(ComponentPropertyListener listener) {
        componentPropertyListeners.remove(listener);
    }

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

    /**
     * Duplicates are ignored, so a listener is notified once per visibility change.
     */
    public void addListener(VisibilityChangeListener listener) {
        if (!visibilityChangeListeners.contains(listener))
            visibilityChangeListeners.add(listener);
    }

    public void removeListener(VisibilityChangeListener listener) {
        visibilityChangeListeners.remove(listener);
    }

    private void fireVisibilityChanged(boolean b) {
        for (VisibilityChangeListener visibilityChangeListener : visibilityChangeListeners) {
            visibilityChangeListener.visibilityChanged(b);
        }
    }

    @Override
    public void activate(ScreenDesignPage page, Screen screen) {
        this.page = page;
        this.screen = screen;
        modelMapper.setScreen(screen);
        // Rebuilding happens only when the raw XML differs from the cached copy, while the parsing
        // uses the processed XML.
        if (!Objects.equals(xml, screen.getXml())) {
            log.debug("XML changed, refreshing layout");
            Document document = XmlParser.parse(screen.getProcessedXml());
            Element rootElement = document.getDocumentElement();
            Element layout = DomUtil.getChild(rootElement, "layout");
            Element ancestorLayout = null;
            if (screen.getAncestorScreen() != null) {
                // ancestorLayout stays null when the ancestor has no layout element, and editModel
                // then applies no inheritance.
                ancestorLayout = DomUtil.getChild(XmlParser.parse(screen.getAncestorScreen().getProcessedXml()).getDocumentElement(), "layout");
            }
            if (layout == null) {
                // A screen without a layout element gets an empty one, so editModel always
                // receives a non-null element.
                layout = DomUtil.appendChild(rootElement, "layout");
            }
            try {
                editModel(layout, ancestorLayout);
            } catch (Exception e) {
                String message = e.getMessage();
                // When the exception has a blank message, the cause's message is shown instead.
                // After the notification the error is rethrown, and xml is left unchanged, so the
                // next activate tries again.
                if (StringUtils.isBlank(message) && e.getCause() != null) {
                    message = e.getCause().getMessage();
                }
                app.showTrayNotificationWithDescription("Validation error", message);
                throw new RuntimeException(e);
            }
            xml = screen.getXml();
        }
        if (tools != null) {
            ComponentPalette componentPalette = tools.getComponentPalette();
            // Main window components are offered only for the mainWindow and loginWindow screens,
            // and chart components only when at least one project addon is a ChartModel.
            componentPalette.setIncludeMainWindowComponents("mainWindow".equals(screen.getId()) || "loginWindow".equals(screen.getId()));
            componentPalette.setIncludeChartComponents(project.getAddons().stream()
                    .filter(c -> ((Object) c instanceof ChartModel))
                    .findFirst().isPresent());
            componentPalette.initSearchComponents();
            tools.openPaletteTab();
            if (root != null) {
                selectFirstTabFromTabSheet(root.getRoot());
            }
        }
        // Visibility listeners are told the designer is shown on every activation, including ones
        // that skipped the rebuild.
        fireVisibilityChanged(true);
    }

    @Override
    public boolean commit(Screen screen) {
        RootLayoutModel rootLayout = getModel();
        if (rootLayout == null) {
            return false;
        }
        // beforeCommit is called before the screen XML is read, so the XML parsed below is the one
        // it leaves on the screen.
        screenXmlParser.beforeCommit(screen);
        Document document = XmlParser.parse(screen.getXml());
        Element rootElement = document.getDocumentElement();
        Element layoutElement = DomUtil.getChild(rootElement, rootLayout.getXmlName());
        if (layoutElement != null) {
            // Replacing the existing element keeps the layout at its original position among its
            // siblings.
            rootElement.replaceChild(rootLayout.toXml(rootElement, app), layoutElement);
        } else {
            rootLayout.toXml(rootElement, app);
        }
        // The written XML is also cached, so a following activate on the same screen skips the
        // rebuild.
        xml = XmlParser.writeXml(document, project);
        screen.setXml(xml);
        // Processed XML is recomputed only after setXml, so it reflects the new layout.
        screen.setProcessedXml(screenXmlParser.getProcessedXml(screen));
        screenXmlParser.afterCommit(screen);

        return true;
    }

    @Override
    public void deactivate() {
        fireVisibilityChanged(false);
    }

    @Override
    public void openingFocus() {
        // When tools exist but have no component hierarchy, nothing receives focus; the designer
        // itself is focused only before any model has been loaded.
        if (tools != null) {
            ComponentHierarchy componentHierarchy = tools.getComponentHierarchy();
            if (componentHierarchy != null) {
                componentHierarchy.focus();
            }
        } else {
            focus();
        }
    }

    /**
     * page is set only by activate, so this needs a prior activation.
     */
    public CodeNavigator getCodeNavigator() {
        return page.createCallback();
    }

    public static interface VisibilityChangeListener {
        void visibilityChanged(boolean visible);
    }
}
