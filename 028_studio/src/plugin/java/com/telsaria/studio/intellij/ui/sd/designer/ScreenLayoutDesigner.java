/*
 * Hosts the visual screen designer inside a Swing panel and keeps it in step with a screen's XML.
 * activate reads the screen's processed root tag and, if present, its ancestor's tag. It then has
 * editModel build a RootWindowModel through ComponentModelMapper, apply InheritanceManager against
 * the ancestor model, and show the result as an editable root window through VisualDesigner and
 * EditorTools. commit runs the reverse path: getModel rebuilds a model from the live components,
 * and the rendered XML replaces the file's root tag only when it differs beyond whitespace. The
 * class also relays property and visibility events to listeners, and finds or creates controller
 * methods for code navigation.
 */
package com.telsaria.studio.intellij.ui.sd.designer;

import com.google.common.base.Strings;
import com.telsaria.studio.backend.model.Screen;
import com.telsaria.studio.backend.model.StudioProject;
import com.telsaria.studio.backend.notifydialog.CubaNotificationsManager;
import com.telsaria.studio.backend.screen.dommodel.ScreenItem;
import com.telsaria.studio.intellij.ui.sd.designer.palette.ComponentPalette;
import com.telsaria.studio.ui.app.MainUi;
import com.telsaria.studio.ui.sd.layout.LayoutDesigner;
import com.telsaria.studio.ui.sd.layout.LayoutDesigner.VisibilityChangeListener;
import com.telsaria.studio.ui.sd.layout.ModelHelper;
import com.telsaria.studio.ui.sd.layout.PropertyChangeManager.ComponentPropertyListener;
import com.telsaria.studio.ui.sd.layout.RootComponent;
import com.telsaria.studio.ui.sd.layout.ScreenWriteCommandAction;
import com.telsaria.studio.ui.sd.layout.components.LayoutPlaceHolder;
import com.telsaria.studio.ui.sd.layout.gui.impl.Layout;
import com.telsaria.studio.ui.sd.layout.gui.impl.RootWindow;
import com.telsaria.studio.ui.sd.layout.model.GuiComponentProperties;
import com.telsaria.studio.ui.sd.layout.model.RootWindowModel;
import com.telsaria.studio.ui.sd.layout.model.baseprop.ComponentProperty;
import com.telsaria.studio.ui.util.CodeNavigator;
import com.telsaria.studio.ui.util.CodeNavigator.Context;
import com.telsaria.studio.ui.util.UiWrapper;
import com.intellij.diff.comparison.ComparisonPolicy;
import com.intellij.diff.comparison.ComparisonUtil;
import com.intellij.openapi.command.WriteCommandAction;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementFactory;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiMethod;
import com.intellij.psi.PsiParameter;
import com.intellij.psi.codeStyle.JavaCodeStyleManager;
import com.intellij.psi.xml.XmlTag;
import com.vaadin.ui.AbstractSplitPanel;
import com.vaadin.ui.Component;
import com.vaadin.ui.HasComponents;
import com.vaadin.ui.TabSheet;

import java.awt.BorderLayout;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicReference;

import javax.annotation.Nullable;
import javax.swing.JPanel;

import lombok.SneakyThrows;
import org.apache.commons.lang.StringUtils;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.util.PsiNavigateUtil;

/**
 * Swing panel using BorderLayout; its center holds the VisualDesigner once it has been activated.
 * The root, tools and designer fields are created lazily by editModel and reused on later
 * activations.
 */
public class ScreenLayoutDesigner extends JPanel implements LayoutDesigner {

    private Logger log = Logger.getInstance(getClass());

    /**
     * Null until the first editModel; it is replaced when an existing instance never loaded its
     * UI.
     */
    protected VisualDesigner designer;

    /**
     * Created once by editModel and shared with tools and designer; later edits only give it a new
     * root window.
     */
    protected RootComponent root;
    protected EditorTools tools;

    protected Clipboard clipboard = new Clipboard();

    /**
     * Notified in registration order by fireComponentPropertyChange.
     */
    protected List<ComponentPropertyListener> componentPropertyListeners = new LinkedList<>();

    protected ComponentModelMapper modelMapper;
    protected InheritanceManager inheritanceManager;
    /**
     * addListener keeps this list free of duplicates.
     */
    protected List<VisibilityChangeListener> visibilityChangeListeners = new ArrayList<>();

    protected Project project;
    /**
     * When true, the root layout is switched into preview mode after each model refresh.
     */
    private final boolean isPreview;
    protected StudioProject studioProject;
    private final PsiElementFactory elementFactory;
    private final JavaCodeStyleManager javaCodeStyleManager;

    /**
     * Set by each activate call; CodeNavigatorDecorator reads it to find the controller class.
     */
    Screen screen;

    public Screen getScreen() {
        return screen;
    }

    @Override
    public CodeNavigator getCodeNavigator() {
        // Returns a new wrapper on each call; the wrapper defers navigation to the IDE event
        // queue.
        return new CodeNavigatorDecorator(this);
    }

    /**
     * Only sets up project services and the model mapper; the designer, root and editor tools are
     * created on the first editModel.
     */
    public ScreenLayoutDesigner(Project project, boolean isPreview) {
        super(new BorderLayout());
        this.project = project;
        this.isPreview = isPreview;
        this.studioProject = StudioProject.getInstance(project);
        this.elementFactory = PsiElementFactory.SERVICE.getInstance(project);
        this.javaCodeStyleManager = JavaCodeStyleManager.getInstance(project);

        GuiComponentProperties.initialize();

        modelMapper = new ComponentModelMapper(project);
        inheritanceManager = new InheritanceManager(modelMapper);
    }

    @Nullable
    public MainUi getApp() {
        // Null until a VisualDesigner exists and its UI has loaded.
        return designer == null ? null : designer.getDesignerUi();
    }

    public boolean isPreview() {
        return isPreview;
    }

    @SneakyThrows
    public void editModel(XmlTag screenXmlTag, XmlTag ancestorTag) {
        // requireNonNull fails at once with NullPointerException if no screen tag is given.
        RootWindowModel model = (RootWindowModel)modelMapper.createModel(Objects.requireNonNull(screenXmlTag));

        RootWindowModel ancestorModel = null;
        if (ancestorTag != null) {
            ancestorModel = (RootWindowModel)modelMapper.createModel(ancestorTag);

            // The flag is true when reading XML into the model; getModel passes false on the way
            // back.
            inheritanceManager.processInheritance(model, ancestorModel, true);
        }

        RootWindow rootWindow = modelMapper.createEditableRootClass(model);

        if (root == null) {
            root = new RootComponent(model.getClassName(), rootWindow);
        } else {
            root.setRootWindow(rootWindow);
        }

        // EditorTools is registered with the mapper only once; later edits retarget the same
        // instance to the root and refresh it.
        if (tools == null) {
            tools = new EditorTools(root, ancestorModel, this, inheritanceManager);
            modelMapper.setTools(tools);
        } else {
            tools.setAncestorModel(ancestorModel);
            tools.setTargetAndRefresh(root);
        }

        // A designer whose UI never loaded is discarded and rebuilt; its panel is removed first so
        // the center slot holds a single designer.
        if (designer == null || designer.getDesignerUi() == null) {
            if (designer != null) {
                remove(designer);
            }
            designer = new VisualDesigner(root, tools);

            // The Runnable passed to activate cannot throw checked exceptions, so a reflective
            // failure is stored here and rethrown if it is set by the time activate returns.
            AtomicReference<ReflectiveOperationException> exception = new AtomicReference<>();

            designer.activate(() -> {
                try {
                    updateComponentFromModel(model, rootWindow);
                } catch (ReflectiveOperationException e) {
                    exception.set(e);
                }
            });

            if (exception.get() != null) {
                throw exception.get();
            }

            // Reached only when no exception was stored; otherwise the new designer is never added
            // to the panel.
            add(designer, BorderLayout.CENTER);
        } else {
            updateComponentFromModel(model, rootWindow);
        }
    }

    /**
     * Fills the components from the model, then recomputes the root's composition, then runs the
     * tools' postInit on the resulting tree; preview mode is applied last, and only when the root
     * has a layout.
     */
    private void updateComponentFromModel(RootWindowModel model, RootWindow rootWindow) throws ReflectiveOperationException {
        UiWrapper.runComponent(root, () -> modelMapper.updateComponentFromModel(model, rootWindow));

        root.updateComposition();

        tools.postInit();

        if (isPreview()) {
            Layout layout = root.getLayout();
            if (layout != null) {
                layout.setPreviewMode(true);
            }
        }
    }

    public VisualDesigner getVisualDesigner() {
        return designer;
    }

    /** The visual designer has loaded its page (its UI exists). */
    public boolean isVisualDesignerActivated() {
        return designer != null && designer.getDesignerUi() != null;
    }

    /**
     * Requires editModel to have created the designer first.
     */
    public JPanel getBrowserPanel() {
        return designer.getBrowserPanel();
    }

    /**
     * Returns null when there is no root window, or when checkSplitPanels rejects a panel (the
     * user is notified in that case). Otherwise it builds a model from the live components and
     * runs inheritance with the flag false against the ancestor model held by tools.
     */
    @Nullable
    public RootWindowModel getModel() {
        if (root.getRoot() == null) {
            return null;
        }

        RootWindow rootWindow = root.getRoot();

        if (!checkSplitPanels(rootWindow)) {
            return null;
        }

        RootWindowModel model = modelMapper.createModel(rootWindow);

        inheritanceManager.processInheritance(model, tools.getAncestorModel(), false);

        return model;
    }

    /**
     * Walks every descendant and selects tab 0 of each non-empty TabSheet, then makes the root
     * window the active component in tools.
     */
    private void selectFirstTabFromTabSheet(HasComponents parentComponent) {
        ModelHelper.acceptChildrenRecursively(parentComponent, component -> {
            if (component instanceof TabSheet && ((TabSheet) component).getComponentCount() > 0) {
                ((TabSheet) component).setSelectedTab(0);
            }
        });
        if (root.getRoot() != null) {
            tools.setActiveComponent(root.getRoot());
        }
    }

    /**
     * Depth-first walk that stops at the first failure. A split panel fails when its first slot is
     * empty but its second slot holds a real component. For example, first null and second a
     * Button gives false plus a notification with the panel's path, while first null and second a
     * LayoutPlaceHolder passes.
     */
    private boolean checkSplitPanels(HasComponents container) {
        for (Component component : container) {
            if (component instanceof AbstractSplitPanel) {
                if (((AbstractSplitPanel) component).getFirstComponent() == null
                        && ((AbstractSplitPanel) component).getSecondComponent() != null
                        && !(((AbstractSplitPanel) component).getSecondComponent() instanceof LayoutPlaceHolder)) {
                    final String path = ModelHelper.getPath(component);
                    CubaNotificationsManager.showNotification("Split panel doesn't contains first component. Path: " + path);

                    return false;
                }
            }
            // Recurses into every container, split panels included, so nested panels are checked
            // as well.
            if (component instanceof HasComponents
                    && !checkSplitPanels((HasComponents) component)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void setComponentProperty(Component component, ComponentProperty prop, Object value) {
        fireComponentPropertyChange(component, prop, value);
    }

    @Override
    public void addListener(ComponentPropertyListener l) {
        componentPropertyListeners.add(l);
    }

    public void removeListener(ComponentPropertyListener l) {
        componentPropertyListeners.remove(l);
    }

    protected void fireComponentPropertyChange(Component component, ComponentProperty prop, Object oldValue) {
        for (ComponentPropertyListener l : componentPropertyListeners) {
            l.componentPropertyChange(component, prop, oldValue);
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
     * A listener already present (by equals) is ignored, so each one is notified at most once per
     * event.
     */
    public void addListener(VisibilityChangeListener l) {
        if (!visibilityChangeListeners.contains(l))
            visibilityChangeListeners.add(l);
    }

    public void removeListener(VisibilityChangeListener l) {
        visibilityChangeListeners.remove(l);
    }

    private void fireVisibilityChanged(boolean isActive) {
        for (VisibilityChangeListener l : visibilityChangeListeners) {
            l.visibilityChanged(isActive);
        }
    }

    /**
     * Captures the selected tab component and the hierarchy selection rows before activate
     * rebuilds the designer, then restores them. On the first activation tools is null, so nothing
     * is captured or restored.
     */
    public void activateWithSavedState(Screen screen) {
        java.awt.Component selectedComponent =
                tools == null ? null : tools.getSelectedComponentFromTabSheet();
        int[] rows = tools == null ? null : tools.getComponentHierarchy().getSelectionRows();

        activate(screen);

        if (selectedComponent != null) {
            tools.openComponentInTabSheet(selectedComponent);
        }
        if (rows != null && rows.length > 0) {
            tools.getComponentHierarchy().setSelectionRows(rows);
        }
    }

    /**
     * Errors during activation are shown as notifications; see the two-argument form.
     */
    public void activate(Screen screen) {
        activate(screen, false);
    }

    /**
     * Reloads the designer from the screen's XML. It ensures a layout tag exists, reads the
     * processed tags of the screen and its ancestor, and runs editModel on the designer UI. It
     * then configures the palette and fires visibility true. A failure in editModel is reported,
     * or only logged when disableNotifications is true, and ends the call before the palette setup
     * and the visibility event.
     */
    public void activate(Screen screen, boolean disableNotifications) {
        this.screen = screen;

        modelMapper.setScreen(screen);

        log.debug("XML changed, refreshing layout");

        XmlTag rootTag = screen.getRootTag();
        if (rootTag == null)
            throw new IllegalStateException("Root tag for screen '" + screen.getId() + "' is null");
        // A missing layout sub-tag is first written into the file under a screen write command,
        // before the processed tag is read.
        XmlTag layoutTag = rootTag.findFirstSubTag("layout");
        if (layoutTag == null) {
            ScreenWriteCommandAction.run(project, "Create new layout tag",
                    () -> rootTag.addSubTag(rootTag.createChildTag("layout", "", null, false), false));
        }

        XmlTag xmlTag = screen.getProcessedRootTag();

        if (xmlTag == null) {
            throw new IllegalStateException("Root element not found for screen: " + screen.getReference());
        }

        XmlTag ancestorTag = null;

        if (screen.getAncestorScreen() != null) {
            ancestorTag = screen.getAncestorScreen().getProcessedRootTag();
        }

        final ScreenItem screenItem = screen.getScreenItem();

        // The extends attribute is set on the processed tag, using the ancestor reference held by
        // the screen item.
        if (ancestorTag != null && screenItem != null) {
            xmlTag.setAttribute("extends", screenItem.getAncestorScreen().getStringValue());
        }
        try {
            final XmlTag ancestor = ancestorTag;

            // getApp is null on the first activation, before any designer UI exists.
            UiWrapper.run(getApp(), () -> editModel(xmlTag, ancestor));
        } catch (Exception e) {
            String errorMessage = e.getMessage();

            // Falls back to the cause's message when the top-level message is blank, such as for a
            // wrapped exception.
            if (StringUtils.isBlank(errorMessage) && e.getCause() != null) {
                errorMessage = e.getCause().getMessage();
            }

            if (disableNotifications) {
                log.debug("Exception during Screen Designer activation", e);

            } else {
                CubaNotificationsManager.error("Exception during Screen Designer activation. See log for details",
                        errorMessage, e, project);
            }
            return;
        }
        // Skipped when editModel never created tools.
        if (tools != null) {
            ComponentPalette componentPalette = tools.getComponentPalette();
            // Main window components are offered only for the screens with ids mainWindow and
            // loginWindow. Chart components are offered only when some base project has the
            // artifact group com.telsaria.charts.
            componentPalette.setIncludeMainWindowComponents("mainWindow".equals(screen.getId())
                    || "loginWindow".equals(screen.getId()));
            componentPalette.setIncludeChartComponents(studioProject.allBaseProjects().stream()
                    .anyMatch(p -> "com.telsaria.charts".equals(p.getArtifactGroup())));

            componentPalette.initSearchComponents(true);
            tools.openPaletteTab();

            if (root != null) {
                // Selects the first tab of each TabSheet on the designer UI after the reload.
                UiWrapper.run(getApp(), () -> selectFirstTabFromTabSheet(root.getRoot()));
            }
        }

        fireVisibilityChanged(true);
    }

    /**
     * Writes the designer state back into the screen XML and returns true only when the file's tag
     * was replaced. It returns false without writing in any of these cases: screen.isExtends() is
     * false, the project is neither initialized nor default, getModel yields null, there is no
     * root tag, toXml returns null, or the new XML matches the current XML apart from whitespace.
     */
    public boolean commit(Screen screen) {
        if (tools != null) {
            // Ends any open cell edit in the properties table before the model is read.
            tools.stopPropertiesCellEditingIfNeeded();
        }

        if (!screen.isExtends()) {
            return false;
        }

        if (!project.isInitialized() && !project.isDefault())
            return false;

        // getModel reads the designer components, so it runs through UiWrapper against the root
        // component.
        final RootWindowModel model = UiWrapper.computeComponent(root, this::getModel);

        if (model == null) {
            return false;
        }

        final XmlTag currentTag = screen.getRootTag();

        if (currentTag == null) {
            return false;
        }

        // Lets the write lambda report back; the value stays false on every early return inside
        // it.
        AtomicReference<Boolean> changeFlag = new AtomicReference<>(false);

        ScreenWriteCommandAction.run(project, "Commit screen", () -> {
            // The model is rendered into a copy, so the file's tag is left untouched unless the
            // texts differ.
            XmlTag xmlTagInFile = (XmlTag) currentTag.copy();

            XmlTag newComponentXml = model.toXml(xmlTagInFile);

            if (newComponentXml == null) {
                return;
            }

            String xml1 = xmlTagInFile.getText();
            String xml2 = newComponentXml.getText();

            // Whitespace-only differences, such as re-indentation, produce no write.
            if (ComparisonUtil.isEquals(xml1, xml2, ComparisonPolicy.IGNORE_WHITESPACES)) {
                return;
            }

            currentTag.replace(newComponentXml);
            changeFlag.set(true);
            // Reads screen.getRootTag() again because currentTag has just been replaced.
            commitDocumentIfNeeded(screen.getRootTag());
        });
        return changeFlag.get();
    }

    /**
     * Does nothing when the tag has no containing file, or when that file has no cached document.
     */
    private void commitDocumentIfNeeded(XmlTag tag) {
        PsiDocumentManager psiDocumentManager = PsiDocumentManager.getInstance(project);

        PsiFile psiFile = tag.getContainingFile();

        if (psiFile != null) {
            Document document = psiDocumentManager.getCachedDocument(psiFile);
            if (document != null) {
                psiDocumentManager.commitDocument(document);
            }
        }
    }

    public Project getProject() {
        return project;
    }

    /**
     * Looks up a controller method, inherited ones included, whose name and parameter types match
     * the context's first signature. If none matches and the context asks to create one, a new
     * method is added to the class. Returns null for non-method contexts, or when nothing is found
     * or created. Example: the name onSave with signature [java.lang.String] matches onSave(String
     * s), because canonical type text is compared.
     */
    final @Nullable PsiElement createNavigateMethod(PsiClass controllerClass, Context context) {
        log.debug("Navigating to " + context);

        if (!context.isMethod())
            return null;

        PsiMethod[] handlers = controllerClass.findMethodsByName(context.getName(), true);

        AtomicReference<PsiMethod> article = new AtomicReference<>();

        // With no signatures, a zero-argument method is searched for and, if needed, created.
        String[] methodSignature = context.getSignatures().isEmpty() ? new String[0] : context.getSignatures().get(0);

        // The first handler whose parameter count and every canonical type match is taken.
        for (PsiMethod handler : handlers) {
            PsiParameter[] parameters = handler.getParameterList().getParameters();
            if (parameters.length == methodSignature.length){
                boolean paramTypesMatched = true;

                for (int i = 0; i < parameters.length; i ++) {
                    PsiParameter parameter = parameters[i];
                    if (!methodSignature[i].equals(parameter.getType().getCanonicalText())) {
                        paramTypesMatched = false;
                        break;
                    }
                }

                if (paramTypesMatched) {
                    article.set(handler);
                    break;
                }
            }
        }
        if (article.get() == null && context.isCreate()) {
            // Defaults to the public modifier and a void return type when the context leaves them
            // empty.
            String modifier_ = !Strings.isNullOrEmpty(context.getModifier())
                    ? context.getModifier()
                    : "public";
            String type_ = StringUtil.isEmpty(context.getType())
                    ? "void"
                    : context.getType();

            // Runs inside a write command. The method is built from text, its class references are
            // shortened, and it is added to the class; the added element is what gets returned.
            WriteCommandAction.writeCommandAction(project).run(() -> {
                String newMethod = createMethod(modifier_ + " " + type_, context.getName(), methodSignature, context.getParamNames());
                PsiMethod method = elementFactory.createMethodFromText(newMethod, null);
                article.set((PsiMethod) controllerClass.add(javaCodeStyleManager.shortenClassReferences(method)));
            });
        }
        return article.get();
    }

    /**
     * Builds method source text. Example: ("public void", "onSave", ["String"], ["s"]) gives
     * public void onSave(String s) with an empty body. A return null body is added whenever
     * modifierAndType contains an upper-case letter, as in "public String".
     */
    public String createMethod(String modifierAndType, String name, String[] signature, String[] parameterNames) {
        StringBuilder sb = new StringBuilder();

        sb.append(modifierAndType)
                .append(" ")
                .append(name)
                .append("(");

        fillMethodSignature(signature, parameterNames, sb);

        sb.append(") {\n");

        if (!modifierAndType.equals(modifierAndType.toLowerCase())) {
            sb.append("\t\treturn null;\n");
        }
        sb.append("    }");

        return sb.toString();
    }

    /**
     * Joins type and name pairs with a comma and a space; parameterNames must be at least as long
     * as signature.
     */
    protected void fillMethodSignature(String[] signature, String[] parameterNames, StringBuilder sb) {
        for (int i = 0; i < signature.length; i++) {
            sb.append(signature[i])
                    .append(" ")
                    .append(parameterNames[i]);
            if (i < signature.length - 1)
                sb.append(", ");
        }
    }

    /**
     * Requires tools to exist, as do the two clipboard methods below.
     */
    public void setHierarchyValue(Collection<Component> components) {
        tools.getComponentHierarchy().selectValue(components.toArray(new Component[0]));
    }

    public void copyComponentsToClipboard(Collection<Component> components) {
        tools.getComponentHierarchy().copyComponentsToClipboard(components);
    }

    public void pasteComponentsFromClipboard(Component component) {
        tools.getComponentHierarchy().pasteComponentsFromClipboard(component);
    }

    /**
     * Does nothing before tools exists.
     */
    public void openPropertiesTab() {
        if (tools != null) {
            tools.openComponentInTabSheet(tools.getPropertiesEditor());
        }
    }

    /**
     * Posts navigation with invokeLater, so the controller lookup and any method creation run
     * later on the IDE event thread. Nothing happens when the screen has no single controller, or
     * when no method is found or created.
     */
    static class CodeNavigatorDecorator implements CodeNavigator {
        final ScreenLayoutDesigner designer;

        CodeNavigatorDecorator(ScreenLayoutDesigner designer) {
            this.designer = designer;
        }

        @Override
        public void navigate(Context context) {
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
