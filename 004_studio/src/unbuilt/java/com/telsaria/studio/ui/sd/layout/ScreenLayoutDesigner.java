/*
 * Hosts the visual layout editor for one screen and converts between the screen's XML and an
 * editable component tree. activate parses the processed XML, plus the ancestor screen's if there
 * is one, but only when the raw XML differs from the last copy seen. editModel then builds the
 * model, merges inherited parts, creates the editable container, RootComponent and EditorTools,
 * and places the designer in mainLayout. commit goes the other way: it rebuilds a model from the
 * live components and writes its XML back into the screen.
 */
package com.telsaria.studio.ui.sd.layout;

import com.telsaria.studio.backend.EventBus;
import com.telsaria.studio.backend.parser.ScreenXmlParser;
import com.telsaria.studio.common.XmlUtils;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.Screen;
import com.telsaria.studio.common.model.artifact.ChartDescriptor;
import com.telsaria.studio.ui.NavigationListener;
import com.telsaria.studio.ui.PageView;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.app.PageNavigator;
import com.telsaria.studio.ui.screennavigator.InheritanceManager;
import com.telsaria.studio.ui.screennavigator.ScreenDesignPage;
import com.telsaria.studio.ui.screennavigator.ScreenEditorTab;
import com.telsaria.studio.ui.sd.layout.components.LayoutPlaceHolder;
import com.telsaria.studio.ui.sd.layout.model.GuiComponentProperties;
import com.telsaria.studio.ui.sd.layout.model.RootLayoutModel;
import com.telsaria.studio.ui.sd.layout.model.baseprop.ComponentProperty;
import com.telsaria.studio.ui.sd.layout.resources.IconImageResource;
import com.vaadin.server.VaadinSession;
import com.vaadin.ui.AbstractSplitPanel;
import com.vaadin.ui.Component;
import com.vaadin.ui.ComponentContainer;
import com.vaadin.ui.CssLayout;
import com.vaadin.ui.HasComponents;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.UI;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;

import javax.annotation.Nullable;

import net.sf.practicalxml.DomUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class ScreenLayoutDesigner extends HorizontalLayout implements PropertyChangeManager, ScreenEditorTab {
    private ScreenDesignPage page;
    private Screen screen;

    public Screen getScreen() {
        return screen;
    }

    private Logger log = LoggerFactory.getLogger(getClass());

    protected RootComponent root;
    protected EditorTools tools;
    protected ComponentModelMapper modelMapper;
    protected InheritanceManager inheritanceManager;
    protected CssLayout mainLayout;
    protected HasComponents designer;

    /**
     * One clipboard per designer instance, reached through getClipboard.
     */
    protected Clipboard clipboard = new Clipboard();

    protected boolean internalOperationInProgress = false;
    /**
     * Null until editModel runs, so property listeners can only be added after the first model is
     * built. Each editModel call starts a new list, which drops earlier listeners.
     */
    protected List<ComponentPropertyListener> componentPropertyListeners;
    protected List<VisibilityChangeListener> visibilityChangeListeners = new ArrayList<>();

    protected App app;
    protected Project project;
    private ScreenXmlParser screenXmlParser;
    private EventBus eventEngine;

    /**
     * The last raw XML, either loaded by activate or written by commit. activate compares against
     * it to skip rebuilding an unchanged screen.
     */
    protected String xml;

    /**
     * Resolves the designer through the current UI's page navigator. Returns null outside an App
     * UI, or when the current page is not a screen design page.
     */
    public static ScreenLayoutDesigner getCurrent(Component component) {
        UI ui = UI.getCurrent();
        if (ui != null && ui instanceof App) {
            PageView pageView = ((App) ui)
                    .getRequiredBean(PageNavigator.class)
                    .getCurrentPage();
            if (pageView instanceof ScreenDesignPage) {
                return ((ScreenDesignPage) pageView).getLayoutDesigner();
            } else {
                return null;
            }
        } else {
            return null;
        }
    }

    public ScreenLayoutDesigner(App app, Project project,
                                IconImageResource iconImageResource,
                                ScreenXmlParser screenXmlParser, EventBus eventEngine) {
        this.app = app;
        this.project = project;
        this.screenXmlParser = screenXmlParser;
        this.eventEngine = eventEngine;

        setSizeFull();
        GuiComponentProperties.initialize();

        modelMapper = new ComponentModelMapper(app);
        inheritanceManager = new InheritanceManager(modelMapper);

        mainLayout = new CssLayout();
        mainLayout.setStyleName("window-content");
        mainLayout.setSizeFull();
        addComponent(mainLayout);
        // mainLayout takes all the horizontal space. editModel later places the designer content
        // inside it.
        setExpandRatio(mainLayout, 1);

        // Needs a current VaadinSession, so this must be constructed on a request thread. The
        // handler is registered only once per session.
        VaadinSession session = VaadinSession.getCurrent();
        if (!session.getRequestHandlers().contains(iconImageResource)) {
            session.addRequestHandler(iconImageResource);
        }
    }

    public App getApp() {
        return app;
    }

    /**
     * layout must be non-null. ancestorLayout is null for a screen without a parent. Order
     * matters: RootComponent needs the container, EditorTools needs the RootComponent, and the
     * mapper is given the tools before updateComponentFromModel fills the container from the
     * model.
     */
    public void editModel(Element layout, Element ancestorLayout) {
        Objects.requireNonNull(layout);

        RootLayoutModel ancestorModel = null;
        componentPropertyListeners = new LinkedList<>();
        RootLayoutModel model = (RootLayoutModel) modelMapper.createModel(layout);
        if (ancestorLayout != null) {
            ancestorModel = (RootLayoutModel) modelMapper.createModel(ancestorLayout);
            // The third argument is true here, when loading. getModel passes false when turning
            // the live components back into a model.
            inheritanceManager.apply(model, ancestorModel, true);
        }
        ComponentContainer container = modelMapper.createEditableLayoutClass(model);
        root = new RootComponent(model.getClassName(), container);
        tools = new EditorTools(app, root, ancestorModel, this, eventEngine,
                inheritanceManager);
        modelMapper.setTools(tools);
        modelMapper.updateComponentFromModel(model, container);

        HasComponents designer = createContent(root, tools, model);
        // On later calls the old designer is replaced in place, so mainLayout keeps a single
        // child. The first call adds it.
        if (this.designer != null) {
            mainLayout.replaceComponent(this.designer, designer);
        } else {
            mainLayout.addComponent(designer);
        }
        this.designer = designer;
        // Runs last, after the designer content is attached to mainLayout.
        tools.postInit();
    }

    /**
     * Overridable factory for the designer content. The default wraps the root and tools in a
     * VisualDesigner.
     */
    protected HasComponents createContent(RootComponent root, EditorTools tools, RootLayoutModel model) {
        return new VisualDesigner(root, tools, model);
    }

    /**
     * Needs editModel to have set root. Returns null when the root has no container or a split
     * panel check fails, and commit treats null as nothing to save.
     */
    @Nullable
    public RootLayoutModel getModel() {
        if (root.getRoot() == null) {
            return null;
        }
        ComponentContainer layout = root.getRoot();
        if (!checkSplitPanels(layout)) {
            return null;
        }
        RootLayoutModel model = modelMapper.createModel(layout);
        inheritanceManager.apply(model, tools.getAncestorModel(), false);
        return model;
    }

    private boolean checkSplitPanels(HasComponents container) {
        for (Component component : container) {
            // A split panel is rejected when its first slot is empty but its second holds a real
            // component, meaning anything other than a LayoutPlaceHolder. Empty or
            // placeholder-only panels pass. The check recurses depth-first and stops at the first
            // offender, showing its dotted path.
            if (component instanceof AbstractSplitPanel
                    && ((AbstractSplitPanel) component).getFirstComponent() == null
                    && ((AbstractSplitPanel) component).getSecondComponent() != null
                    && !(((AbstractSplitPanel) component).getSecondComponent() instanceof LayoutPlaceHolder)) {
                String path = ModelHelper.getPath(component);
                app.showTrayMessage("Split panel doesn't contains first component. Path: " + path);
                return false;
            }
            if (component instanceof HasComponents) {
                if (!checkSplitPanels((HasComponents) component)) {
                    return false;
                }
            }
        }
        return true;
    }

    @Override
    public void setComponentProperty(Component component, ComponentProperty property, Object value) {
        // Applies nothing itself; the change is only passed on to the registered property
        // listeners.
        fireComponentPropertyChange(component, property, value);
    }

    @Override
    public void addListener(ComponentPropertyListener listener) {
        // Unlike the visibility listeners, there is no duplicate check here, so a listener added
        // twice is notified twice.
        componentPropertyListeners.add(listener);

    }

    @Override
    public void removeListener(ComponentPropertyListener componentPropertyListener) {
        componentPropertyListeners.remove(componentPropertyListener);
    }

    protected void fireComponentPropertyChange(Component component, ComponentProperty property,
                                               Object newValue) {
        // Listeners are notified in registration order. A listener must not add or remove property
        // listeners during notification, or the LinkedList iterator fails.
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

    public void addListener(VisibilityChangeListener listener) {
        // Duplicates are ignored, so each visibility listener gets one call per change.
        if (!visibilityChangeListeners.contains(listener)) {
            visibilityChangeListeners.add(listener);
        }
    }

    public void removeListener(VisibilityChangeListener listener) {
        visibilityChangeListeners.remove(listener);
    }

    private void fireVisibilityChanged(boolean visible) {
        for (VisibilityChangeListener listener : visibilityChangeListeners) {
            listener.visibilityChanged(visible);
        }
    }

    @Override
    public void activate(ScreenDesignPage page, Screen screen) {
        this.page = page;
        this.screen = screen;
        // Objects.equals covers the first call, when xml is still null. If the XML is the same,
        // the existing editor and its state are kept.
        if (!Objects.equals(xml, screen.getXml())) {
            log.debug("XML changed, refreshing layout");
            xml = screen.getXml();
            // The comparison and the stored copy use the raw XML, but the editor is built from the
            // processed XML.
            Element docElement = XmlUtils.parseDocument(screen.getProcessedXml()).getDocumentElement();
            Element layout = DomUtil.getChild(docElement, "layout");
            Element ancestorLayout = null;
            if (screen.getAncestorScreen() != null) {
                ancestorLayout = DomUtil.getChild(
                        XmlUtils.parseDocument(screen.getAncestorScreen().getProcessedXml()).getDocumentElement(),
                        "layout");
            }
            if (layout == null) {
                // if layout is missing => add a new one
                layout = DomUtil.appendChild(docElement, "layout");
            }

            // Any failure while building the editor is rethrown unchecked.
            try {
                editModel(layout, ancestorLayout);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
        // tools stays null until editModel has run. The palette settings are refreshed on every
        // activation, even without a rebuild, because the screen id and the project's artifacts
        // are read again.
        if (tools != null) {
            tools.getComponentPalette().setIncludeMainWindowComponents("mainWindow".equals(screen.getId())
                    || "loginWindow".equals(screen.getId()));

            // True when any artifact group is a ChartDescriptor; only then are chart components
            // offered.
            boolean hasChartDependencies = project.getArtifactGroups().stream().filter(artifactGroup -> artifactGroup instanceof ChartDescriptor).findFirst().isPresent();
            tools.getComponentPalette().setIncludeChartComponents(hasChartDependencies);
            tools.getComponentPalette().initSearchComponents();
        }
        // Fired on every activation, including when nothing was rebuilt.
        fireVisibilityChanged(true);
    }

    @Override
    public boolean commit(Screen screen) {
        // An invalid split panel layout gives null, so commit returns false and leaves the screen
        // untouched.
        RootLayoutModel model = getModel();
        if (model == null)
            return false;

        // prepare and finish bracket the update. Between them, the layout element is written and
        // the processed XML is regenerated from the new raw XML.
        screenXmlParser.prepare(screen);

        Document doc = XmlUtils.parseDocument(screen.getXml());
        Element docElement = doc.getDocumentElement();
        Element layout = DomUtil.getChild(docElement, model.getXmlName());
        // The element is looked up by the model's own XML name. If it exists, replaceChild swaps
        // in the new element at the same position among its siblings.
        if (layout != null) {
            docElement.replaceChild(model.toXml(docElement, app), layout);
        } else {
            model.toXml(docElement, app);
        }
        // Storing the committed text means the next activate with this screen sees no change and
        // skips rebuilding the editor.
        xml = XmlUtils.toXml(doc, project);
        screen.setXml(xml);
        screen.setProcessedXml(screenXmlParser.processXml(screen));

        screenXmlParser.finish(screen);
        return true;
    }

    @Override
    public void deactivate() {
        fireVisibilityChanged(false);
    }

    @Override
    public void openingFocus() {
        //focus on component tree
        if (tools != null) {
            // Focus goes to the component tree. If tools exist but have no hierarchy, nothing is
            // focused.
            ComponentHierarchy componentHierarchy = tools.getComponentHierarchy();
            if (componentHierarchy != null) {
                componentHierarchy.focus();
            }
        } else {
            focus();
        }
    }

    /**
     * activate must have run first, since that is where page is set.
     */
    public NavigationListener getCodeNavigator() {
        return page.createControllerNavigator();
    }
}
