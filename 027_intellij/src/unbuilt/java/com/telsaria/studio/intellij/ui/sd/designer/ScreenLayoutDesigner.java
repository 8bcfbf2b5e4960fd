/*
 * Swing panel that hosts the visual screen designer: it turns a screen's XML root tag into an
 * editable window model, shows it, and writes edits back. activate rebuilds only when the XML
 * changed, ignoring whitespace, and editModel merges any ancestor screen's model through the
 * inheritance manager. The component update runs later on the application event queue and
 * publishes ScreenLayoutListener messages. commit goes the other way: getModel rebuilds a model
 * from the live component tree, which is serialized into a copy of the root tag that replaces the
 * real one only if the text differs.
 */
package com.telsaria.studio.intellij.ui.sd.designer;

import com.google.common.base.Strings;
import com.telsaria.studio.backend.model.Screen;
import com.telsaria.studio.backend.model.StudioProject;
import com.telsaria.studio.backend.msg.SdResourceBundle;
import com.telsaria.studio.backend.notifydialog.CubaNotificationsManager;
import com.telsaria.studio.backend.screen.dommodel.ScreenItem;
import com.telsaria.studio.backend.sd.ScreenWriteCommandAction;
import com.telsaria.studio.backend.su.AppStudioUtils;
import com.telsaria.studio.intellij.ui.sd.ScreenDesignerEditor;
import com.telsaria.studio.intellij.ui.sd.designer.toolwindow.ComponentHierarchyManager;
import com.telsaria.studio.intellij.ui.sd.designer.toolwindow.ComponentToolWindowManager;
import com.telsaria.studio.intellij.ui.sd.designer.toolwindow.ObjectInspectorManager;
import com.telsaria.studio.ui.app.MainUi;
import com.telsaria.studio.ui.sd.layout.LayoutDesigner;
import com.telsaria.studio.ui.sd.layout.LayoutDesigner.VisibilityChangeListener;
import com.telsaria.studio.ui.sd.layout.LayoutEditor;
import com.telsaria.studio.ui.sd.layout.ModelHelper;
import com.telsaria.studio.ui.sd.layout.PropertyChangeManager.ComponentPropertyListener;
import com.telsaria.studio.ui.sd.layout.RootComponent;
import com.telsaria.studio.ui.sd.layout.components.LayoutPlaceHolder;
import com.telsaria.studio.ui.sd.layout.gui.impl.RootWindow;
import com.telsaria.studio.ui.sd.layout.model.GuiComponentProperties;
import com.telsaria.studio.ui.sd.layout.model.RootWindowModel;
import com.telsaria.studio.ui.sd.layout.model.baseprop.ComponentProperty;
import com.telsaria.studio.ui.util.CodeNavigator;
import com.telsaria.studio.ui.util.CodeNavigator.Context;
import com.telsaria.studio.ui.util.UiWrapper;
import com.intellij.diff.comparison.ComparisonPolicy;
import com.intellij.diff.comparison.ComparisonUtil;
import com.intellij.ide.actions.ShowFilePathAction;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.PathManager;
import com.intellij.openapi.command.WriteCommandAction;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementFactory;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiMethod;
import com.intellij.psi.PsiParameter;
import com.intellij.psi.PsiParameterList;
import com.intellij.psi.codeStyle.JavaCodeStyleManager;
import com.intellij.psi.xml.XmlTag;
import com.vaadin.ui.AbstractSplitPanel;
import com.vaadin.ui.Component;
import com.vaadin.ui.HasComponents;

import java.awt.BorderLayout;
import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicReference;

import javax.annotation.Nullable;
import javax.swing.JPanel;

import org.apache.commons.lang.StringUtils;

public class ScreenLayoutDesigner extends JPanel implements LayoutDesigner, Disposable {
    private final PsiElementFactory elementFactory;
    private final JavaCodeStyleManager javaCodeStyleManager;
    private final ObjectInspectorManager objectInspectorManager;
    private final ComponentHierarchyManager componentHierarchyManager;

    private ScreenDesignerEditor screenDesignerEditor;

    public Screen getScreen() {
        return screen;
    }

    public void setScreen(Screen screen) {
        this.screen = screen;
    }

    Screen screen;

    /**
     * Ancestor screen model set by editModel, or null when the screen extends nothing; getModel
     * hands it back to the inheritance manager when converting edits to XML.
     */
    protected RootWindowModel ancestorModel;

    /**
     * Root tag text from the last successful activation, compared with the current text to skip
     * rebuilding; clearActivateState sets it to null to force a rebuild.
     */
    protected volatile String activatedXml;

    @Override
    public CodeNavigator getCodeNavigator() {
        // A new decorator wrapping this designer is created on each call.
        return new ScreenLayoutDesigner.CodeNavigatorDecorator(this);
    }

    private Logger log = Logger.getInstance(getClass());

    protected RootComponent root;
    protected ComponentModelMapper modelMapper;
    protected InheritanceManager inheritanceManager;
    protected VisualDesigner visualDesigner;
    protected Clipboard clipboard = new Clipboard();
    /**
     * Property listeners are not checked for duplicates, unlike the visibility listeners below.
     */
    protected List<ComponentPropertyListener> componentPropertyListeners = new LinkedList<>();
    protected List<VisibilityChangeListener> visibilityChangeListeners = new ArrayList<>();

    protected Project project;
    protected StudioProject studioProject;

    /**
     * GuiComponentProperties is initialized before the mapper and inheritance manager are built;
     * registering with the given parent disposable ties this designer's disposal to the parent's.
     */
    public ScreenLayoutDesigner(Project project, @Nullable ScreenDesignerEditor screenDesignerEditor, Disposable disposable) {
        super(new BorderLayout());
        this.project = project;
        this.studioProject = StudioProject.getInstance(project);

        elementFactory = PsiElementFactory.SERVICE.getInstance(project);
        javaCodeStyleManager = JavaCodeStyleManager.getInstance(project);

        objectInspectorManager = ObjectInspectorManager.getInstance(project);
        componentHierarchyManager = ComponentHierarchyManager.getInstance(project);

        this.screenDesignerEditor = screenDesignerEditor;

        GuiComponentProperties.initialize();
        modelMapper = new ComponentModelMapper(project);
        inheritanceManager = new InheritanceManager(modelMapper);

        Disposer.register(disposable, this);
    }

    @Nullable
    public MainUi getApp() {
        // Null until editModel has created the visual designer.
        return visualDesigner == null ? null : visualDesigner.getDesignerUi();
    }

    public LayoutEditor getLayoutEditor() {
        // Requires editModel to have run first, since visualDesigner is null before that.
        return visualDesigner.getLayoutEditor();
    }

    /**
     * Builds the model from layoutElement, applying inheritance when ancestorElement is given,
     * then creates a fresh editable window. An existing RootComponent is reused with the new
     * window, so references obtained from getRoot stay valid.
     */
    public void editModel(XmlTag layoutElement, @Nullable XmlTag ancestorElement, boolean silent) {
        Objects.requireNonNull(layoutElement);

        RootWindowModel model = (RootWindowModel) modelMapper.createModel(layoutElement);

        RootWindowModel ancestorModel = null;
        if (ancestorElement != null) {
            ancestorModel = (RootWindowModel) modelMapper.createModel(ancestorElement);
            // Called with true here, when reading XML into a model, and with false in getModel,
            // which converts the other way.
            inheritanceManager.processInheritance(model, ancestorModel, true);
        }
        this.ancestorModel = ancestorModel;

        RootWindow window = modelMapper.createEditableRootClass(model);

        if (root == null) {
            root = new RootComponent(model.getClassName(), window);
        } else {
            root.setRootWindow(window);
        }

        // A new visual designer is built only when none exists or the current one has no UI; a
        // stale one is removed first so the panel never holds two.
        if (visualDesigner == null || visualDesigner.getDesignerUi() == null) {
            if (visualDesigner != null) {
                remove(visualDesigner);
            }
            visualDesigner = new VisualDesigner(root, this);

            // The model update is passed as a callback, so it runs only after the new visual
            // designer finishes activating.
            visualDesigner.activate(() ->
                    updateComponentFromModel(model, window, silent));
            add(visualDesigner, BorderLayout.CENTER);
        } else {
            updateComponentFromModel(model, window, silent);
        }
    }

    public RootComponent getRoot() {
        return root;
    }

    /**
     * Runs through invokeLater, so callers return before the component is filled. The activated
     * message is published first, so listeners hear it even when the update then fails and
     * exceptionDuringActivating follows.
     */
    private void updateComponentFromModel(RootWindowModel model, RootWindow window,
                                          boolean silent) {
        ApplicationManager.getApplication().invokeLater(() -> {
            fireDesignerActivatedMessage();

            try {
                // Model values are applied and the composition refreshed inside UiWrapper bound to
                // root; the hierarchy view is initialized only after that succeeds.
                UiWrapper.runComponent(root,
                        () -> {
                            modelMapper.updateComponentFromModel(model, window);
                            root.updateComposition();
                        }
                );

                ComponentHierarchy.getInstance(project).postInit(root);

            } catch (Exception e) {
                processException(e, silent);
                project.getMessageBus().syncPublisher(ScreenLayoutListener.TOPIC).exceptionDuringActivating(ScreenLayoutDesigner.this, e);
            }
        });
    }

    private void fireDesignerActivatedMessage() {
        project.getMessageBus().syncPublisher(ScreenLayoutListener.TOPIC).designerActivated(ScreenLayoutDesigner.this);
    }

    public VisualDesigner getVisualDesigner() {
        return visualDesigner;
    }

    /**
     * Returns null when no window is set or the split panel check fails. Otherwise it maps the
     * live window back to a model and reapplies inheritance against ancestorModel; commit calls it
     * through UiWrapper.
     */
    @Nullable
    public RootWindowModel getModel() {
        if (this.root.getRoot() == null) {
            return null;
        }

        RootWindow rootWindow = (RootWindow) this.root.getRoot();

        if (!checkSplitPanels(rootWindow)) {
            return null;
        }

        RootWindowModel model = (RootWindowModel) modelMapper.createModel(rootWindow);

        inheritanceManager.processInheritance(model, ancestorModel, false);

        return model;
    }

    /**
     * Depth-first walk that rejects a split panel whose first slot is empty while its second holds
     * a real component. The first offender triggers a notification with its path and stops the
     * walk. For example, an empty first slot with a placeholder second passes, but an empty first
     * slot with a button second fails.
     */
    private boolean checkSplitPanels(HasComponents hasComponent) {
        Iterator<Component> iter = hasComponent.iterator();
        while (iter.hasNext()) {
            Component component = iter.next();

            if (component instanceof AbstractSplitPanel
                    && ((AbstractSplitPanel) component).getFirstComponent() == null
                    && ((AbstractSplitPanel) component).getSecondComponent() != null
                    && !(((AbstractSplitPanel) component).getSecondComponent() instanceof LayoutPlaceHolder)) {
                String path = ModelHelper.getPath(component);
                CubaNotificationsManager.showNotification("Split panel doesn't contains first component. Path: " + path);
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
    public void setComponentProperty(Component component, ComponentProperty descriptor, Object value) {
        fireComponentPropertyChange(component, descriptor, value);
    }

    @Override
    public void addListener(ComponentPropertyListener listener) {
        componentPropertyListeners.add(listener);
    }

    @Override
    public void removeListener(ComponentPropertyListener listener) {
        componentPropertyListeners.remove(listener);
    }

    protected void fireComponentPropertyChange(Component component, ComponentProperty descriptor, Object value) {
        for (ComponentPropertyListener propertyListener : componentPropertyListeners) {
            propertyListener.componentPropertyChange(component, descriptor, value);
        }
    }

    public ObjectInspector getEditorTools() {
        return objectInspectorManager.getDesignerComponentNN();
    }

    public ComponentModelMapper getComponentModelMapper() {
        return modelMapper;
    }

    public Clipboard getClipboard() {
        return clipboard;
    }

    /**
     * Adding the same visibility listener twice has no effect.
     */
    public void addListener(VisibilityChangeListener listener) {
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


    /**
     * Does nothing unless isNeedToActivate holds. It rebuilds when force is set, on the first
     * activation, or when the root tag text differs from activatedXml in more than whitespace;
     * otherwise it only republishes the activated message and reinitializes the hierarchy.
     */
    public void activate(Screen screen, boolean silently, boolean force) {
        if (!isNeedToActivate()) {
            return;
        }
        this.screen = screen;
        modelMapper.setScreen(screen);

        XmlTag rootTag = screen.getRootTag();
        if (rootTag == null) {
            // A screen without a root tag is treated as an error here, whereas commit simply
            // returns false in that case.
            throw new IllegalStateException("Root tag for screen '" + screen.getId() + "' is null");
        }
        String screenXml = rootTag.getText();

        if (force || activatedXml == null || !ComparisonUtil.isEquals(activatedXml, screenXml, ComparisonPolicy.IGNORE_WHITESPACES)) {

            // The processed root tag is preferred, with the raw root tag as a fallback.
            XmlTag element = screen.getProcessedRootTag();
            element = element != null ? element : rootTag;

            XmlTag ancestorElement = null;
            if (screen.getAncestorScreen() != null) {
                ancestorElement = (XmlTag) screen.getAncestorScreen().getProcessedRootTag();
            }

            ScreenItem calcItem = screen.getScreenItem();
            // With an ancestor present, the element's extends attribute is set from the screen
            // item before modelling, so the model carries the link.
            if (ancestorElement != null && calcItem != null) {
                element.setAttribute("extends", calcItem.getAncestorScreen().getStringValue());
            }
            try {
                XmlTag finalElement = element;
                XmlTag finalAncestorElement = ancestorElement;
                // The current app is null on the first activation, before any visual designer
                // exists.
                UiWrapper.run(getApp(),
                        () -> editModel(finalElement, finalAncestorElement, silently)
                );

            } catch (Exception e) {
                // A failure here stops activation before visibility listeners are told and before
                // activatedXml changes, so the next call tries again; failures in the deferred
                // component update are handled there instead.
                processException(e, silently);
                return;
            }

            fireVisibilityChanged(true);

            // Stored only after a successful editModel; identical XML on the next call then takes
            // the cheap branch.
            activatedXml = screenXml;

        } else {
            fireDesignerActivatedMessage();
            ComponentHierarchy.getInstance(project).postInit(root);
        }
    }

    /**
     * Activation needs both tool window components present and no multi-file opening in progress;
     * when an editor is attached, AppStudioUtils.b() must also hold.
     */
    private boolean isNeedToActivate() {
        return objectInspectorManager.getDesignerComponent() != null
                && componentHierarchyManager.getDesignerComponent() != null
                && !ComponentToolWindowManager.getInstance(project).isMultipleFileOpening()
                && (screenDesignerEditor == null || AppStudioUtils.b());
    }

    /**
     * Messages from com.vaadin.ui exceptions are read inside UiWrapper bound to the app, and a
     * blank message falls back to the cause's message. In silent mode the error is only logged at
     * debug level; otherwise an error notification appears whose link opens idea.log in the IDE
     * log folder.
     */
    private void processException(Exception e, boolean silent) {
        String details = StringUtil.startsWith(e.getClass().getName(), "com.vaadin.ui.") ?
                UiWrapper.compute(getApp(), e::getMessage)
                : e.getMessage();

        if (StringUtils.isBlank(details) && e.getCause() != null) {
            details = e.getCause().getMessage();
        }

        if (silent) {
            log.debug(SdResourceBundle.message("ScreenLayoutDesigner.exceptionDuringActivation"), e);
        } else {
            CubaNotificationsManager.error(
                    SdResourceBundle.message("ScreenLayoutDesigner.exceptionDuringActivationWithLog"),
                    details,
                    e,
                    project,
                    (notification, hyperlinkEvent) -> {
                        ShowFilePathAction.openFile(new File(PathManager.getLogPath(), "idea.log"));
                    });
        }
    }

    /**
     * Returns true only when the XML actually changed. It returns false without writing when the
     * project is neither initialized nor the default project, when getModel yields null (including
     * a failed split panel check), or when the screen has no root tag.
     */
    public boolean commit(Screen screen) {
        if (!project.isInitialized() && !project.isDefault()) {
            return false;
        }

        RootWindowModel rootModel = UiWrapper.computeComponent(root, this::getModel);

        if (rootModel == null) {
            return false;
        }

        XmlTag rootTag = screen.getRootTag();
        if (rootTag == null) {
            return false;
        }

        // The flag is carried out of the lambda in an AtomicReference because a local boolean
        // cannot be assigned inside it.
        AtomicReference<Boolean> result = new AtomicReference<>(false);
        ScreenWriteCommandAction.run(rootTag, "Commit screen",
                () -> {
                    // Serializing into a copy allows the old and new text to be compared before
                    // the real tag is touched; text equal apart from whitespace leaves the
                    // document unchanged.
                    XmlTag copyOfRootTag = (XmlTag) rootTag.copy();

                    XmlTag mappedTag = rootModel.toXml(copyOfRootTag);

                    // A null result from toXml abandons the commit, leaving the result false.
                    if (mappedTag == null) {
                        return;
                    }

                    if (!ComparisonUtil.isEquals(copyOfRootTag.getText(), mappedTag.getText(), ComparisonPolicy.IGNORE_WHITESPACES)) {
                        rootTag.replace(mappedTag);
                        result.set(true);

                        // The root tag is fetched again from the screen after the replace, and its
                        // file's cached document is committed.
                        commitDocumentIfNeeded(screen.getRootTag());
                    }
                });

        return result.get();
    }

    /**
     * Does nothing when the tag has no containing file or that file has no cached document.
     */
    private void commitDocumentIfNeeded(XmlTag currentContainer) {
        PsiDocumentManager psiDocumentManager = PsiDocumentManager.getInstance(project);

        PsiFile currentFile = currentContainer.getContainingFile();
        if (currentFile != null) {
            Document document = psiDocumentManager.getCachedDocument(currentFile);
            if (document != null) {
                psiDocumentManager.commitDocument(document);
            }
        }
    }

    public Project getProject() {
        return project;
    }

    /**
     * No resources are held; the constructor's Disposer registration only links this designer's
     * lifetime to its parent's.
     */
    @Override
    public void dispose() {
    }

    /**
     * Returns null for non-method contexts. Methods named in ctx, inherited ones included, are
     * scanned for the first whose parameter types match the first signature by canonical text,
     * position by position. If none matches and ctx asks for creation, a stub is built by
     * createMethod, with modifier defaulting to public and type to void, then added to pc in a
     * write command with class references shortened.
     */
    @Nullable
    final PsiElement createNavigateMethod(PsiClass pc, Context ctx) {
        log.debug("Navigating to " + ctx);

        if(!ctx.isMethod())
            return null;

        PsiMethod[] methods = pc.findMethodsByName(ctx.getName(), true);
        AtomicReference<PsiMethod> e = new AtomicReference<>();
        // With no signatures the expected list is empty, so only a parameterless method matches.
        String[] paramTypes = ctx.getSignatures().isEmpty() ? new String[0] : ctx.getSignatures().get(0);

        for(PsiMethod m : methods) {
            PsiParameterList pl = m.getParameterList();
            PsiParameter[] params = pl.getParameters();
            if(params.length == paramTypes.length) {
                boolean isFind = true;
                for(int i = 0; i < params.length; i++) {
                    PsiParameter prms = params[i];
                    // For example, the expected type java.lang.String matches a parameter declared
                    // as String, since canonical text is fully qualified.
                    if(!paramTypes[i].equals(prms.getType().getCanonicalText())) {
                        isFind = false;
                        break;
                    }
                }
                if(isFind) {
                    e.set(m);
                    break;
                }
            }
        }
        if(e.get() == null && ctx.isCreate()) {
            String modifier = !Strings.isNullOrEmpty( ctx.getModifier() ) ?
                    ctx.getModifier() : "public";
            String type = StringUtil.isEmpty(ctx.getType()) ? "void" : ctx.getType();
            WriteCommandAction.writeCommandAction(project).run(() -> {
                String section = modifier + " " + type;
                String mtdBody = createMethod(section, ctx.getName(), paramTypes, ctx.getParamNames() );
                PsiMethod newMethod = elementFactory.createMethodFromText(mtdBody, null);
                // The shortened copy returned by add is stored, not newMethod, so the caller
                // navigates to the element actually inserted into the class.
                e.set((PsiMethod)pc.add(javaCodeStyleManager.shortenClassReferences(newMethod)));
            });
        }
        return e.get();
    }

    /**
     * Builds text such as "public void onSave(int a) {" plus a closing brace. A "return null;"
     * line is added only when the prefix contains an uppercase letter, so "public String" gets one
     * while "public void" and "public int" do not.
     */
    public String createMethod(String signaturePrefix, String methodName, String[] paramTypes, String paramNames[]) {
        StringBuilder builder = new StringBuilder();
        builder.append(signaturePrefix).append(" ").append(methodName).append("(");
        fillMethodSignature( paramTypes, paramNames, builder );
        builder.append(") {\n");
        if(!signaturePrefix.equals(signaturePrefix.toLowerCase())) {
            builder.append("\t\treturn null;\n");
        }
        builder.append("    }");
        return builder.toString();
    }

    /**
     * Pairs types and names by index and separates entries with ", ". paramNames must be at least
     * as long as paramTypes, or the array access throws. For example, types {int, String} with
     * names {a, b} give "int a, String b".
     */
    protected void fillMethodSignature(String[] paramTypes, String paramNames[], StringBuilder builder) {
        for(int i = 0; i < paramTypes.length; i++) {
            builder.append(paramTypes[i]);
            builder.append(" ").append(paramNames[i]);
            if(i < paramTypes.length - 1)
                builder.append(", ");
        }
    }

    /**
     * Selects the given components in the hierarchy tool window, passing them as an array.
     */
    public void setHierarchyValue(Collection<Component> components) {
        componentHierarchyManager.getDesignerComponentNN().selectValue(components.toArray(new Component[0]));
    }

    /**
     * Copying is delegated to the hierarchy tool window component, cast to ComponentHierarchy.
     */
    public void copyComponentsToClipboard(Collection<Component> components) {
        ((ComponentHierarchy)componentHierarchyManager.getDesignerComponentNN()).copyComponentsToClipboard(components);
    }

    public void pasteComponentsFromClipboard(Component root) {
        componentHierarchyManager.getDesignerComponentNN().pasteComponentsFromClipboard(root);
    }

    /**
     * Makes the next activate rebuild even if the XML is unchanged.
     */
    public void clearActivateState() {
        activatedXml = null;
    }
}
