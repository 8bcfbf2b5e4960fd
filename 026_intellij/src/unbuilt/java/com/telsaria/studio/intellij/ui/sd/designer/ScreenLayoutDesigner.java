/*
 * Hosts the visual screen layout designer inside a Swing panel and keeps it in step with the
 * screen's XML descriptor. activate reads the screen's root tag and any ancestor screen tag. It
 * builds a RootWindowModel through ComponentModelMapper and InheritanceManager, and editModel
 * hands that model to a VisualDesigner, which applies it once indexing is finished. commit goes
 * the other way: it rebuilds a model from the live component tree, serialises it over a copy of
 * the root tag, and replaces the tag inside a write command only when the text really differs.
 * Shared state is the root component, the ancestor model that getModel passes back to
 * InheritanceManager, and the last activated XML, which lets a repeat activation with unchanged
 * XML skip the rebuild.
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
import com.telsaria.studio.ui.sd.layout.LayoutEditor;
import com.telsaria.studio.ui.sd.layout.ModelHelper;
import com.telsaria.studio.ui.sd.layout.PropertyChangeManager;
import com.telsaria.studio.ui.sd.layout.RootComponent;
import com.telsaria.studio.ui.sd.layout.components.LayoutPlaceHolder;
import com.telsaria.studio.ui.sd.layout.gui.impl.RootWindow;
import com.telsaria.studio.ui.sd.layout.model.GuiComponentProperties;
import com.telsaria.studio.ui.sd.layout.model.RootWindowModel;
import com.telsaria.studio.ui.sd.layout.model.baseprop.ComponentProperty;
import com.telsaria.studio.ui.util.CodeNavigator;
import com.telsaria.studio.ui.util.UiWrapper;
import com.intellij.diff.comparison.ComparisonPolicy;
import com.intellij.diff.comparison.ComparisonUtil;
import com.intellij.ide.actions.ShowFilePathAction;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.application.PathManager;
import com.intellij.openapi.command.WriteCommandAction;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.project.DumbService;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.JavaPsiFacade;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementFactory;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiMethod;
import com.intellij.psi.PsiParameter;
import com.intellij.psi.codeStyle.JavaCodeStyleManager;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.xml.XmlTag;
import com.vaadin.ui.AbstractSplitPanel;
import com.vaadin.ui.Component;
import com.vaadin.ui.HasComponents;

import java.awt.BorderLayout;
import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicReference;

import javax.annotation.Nullable;
import javax.swing.JPanel;

import org.apache.commons.lang.StringUtils;

public class ScreenLayoutDesigner extends JPanel implements LayoutDesigner, Disposable {
    /**
     * Screen most recently activated; activate overwrites it, while the setter changes it without
     * rebuilding anything.
     */
    Screen screen;
    /**
     * Model built from the ancestor screen's processed tag, or null when the screen extends
     * nothing; editModel sets it on each rebuild and getModel feeds it back to the inheritance
     * step.
     */
    protected @Nullable RootWindowModel ancestorModel;
    /**
     * XML text of the root tag at the last successful activation; null means the next activate
     * does a full rebuild.
     */
    protected @Nullable volatile String activatedXml;

    public Screen getScreen() {
        return screen;
    }

    public void setScreen(Screen screen) {
        this.screen = screen;
    }

    @Override
    public CodeNavigator getCodeNavigator() {
        // Returns a new navigator on each call; it reads root at navigation time, so it follows
        // later rebuilds.
        return new CodeNavigatorDecorator();
    }

    private final PsiElementFactory elementFactory;
    private final JavaCodeStyleManager javaCodeStyleManager;
    private final ObjectInspectorManager objectInspectorManager;
    private final ComponentHierarchyManager componentHierarchyManager;

    private Logger log = Logger.getInstance(this.getClass());

    protected RootComponent root;
    protected ComponentModelMapper modelMapper;
    protected InheritanceManager inheritanceManager;
    @Nullable
    protected VisualDesigner visualDesigner;
    protected Clipboard clipboard = new Clipboard();

    /**
     * Property listeners go into a list that accepts the same listener twice, unlike the
     * visibility list below, which addListener deduplicates.
     */
    protected List<PropertyChangeManager.ComponentPropertyListener> componentPropertyListeners = new LinkedList<>();
    protected List<VisibilityChangeListener> visibilityChangeListeners = new ArrayList<>();

    protected Project project;
    protected StudioProject studioProject;

    /**
     * Null when the designer runs outside a screen editor; isNeedToActivate then skips the
     * designer-availability check.
     */
    @Nullable
    private ScreenDesignerEditor screenDesignerEditor;

    /**
     * Registers itself under the given parent disposable, so disposing the parent marks this
     * designer disposed and later activate calls return early.
     */
    public ScreenLayoutDesigner(Project project, @Nullable ScreenDesignerEditor screenDesignerEditor, Disposable disposable) {
        super(new BorderLayout());
        this.project = project;
        studioProject = StudioProject.getInstance(project);
        elementFactory = PsiElementFactory.SERVICE.getInstance(project);
        javaCodeStyleManager = JavaCodeStyleManager.getInstance(project);
        objectInspectorManager = ObjectInspectorManager.getInstance(project);
        componentHierarchyManager = ComponentHierarchyManager.getInstance(project);

        this.screenDesignerEditor = screenDesignerEditor;
        GuiComponentProperties.initialize();

        modelMapper = new ComponentModelMapper(this.project);
        inheritanceManager = new InheritanceManager(modelMapper);
        Disposer.register(disposable, this);
    }

    /**
     * Null until a visual designer exists, so the first activation passes a null app to
     * UiWrapper.run.
     */
    @Nullable
    public MainUi getApp() {
        return visualDesigner == null ? null : visualDesigner.getDesignerUi();
    }

    public LayoutEditor getLayoutEditor() {
        return visualDesigner.getLayoutEditor();
    }

    /**
     * Builds the root model from tag, merges the ancestor model into it when ancestorTag is given,
     * and pushes the result into the visual designer. tag must be non-null despite the annotation;
     * requireNonNull fails fast with a NullPointerException.
     */
    public void editModel(@Nullable XmlTag tag, @Nullable XmlTag ancestorTag, boolean quiet) {
        Objects.requireNonNull(tag);
        RootWindowModel model = null;
        //noinspection ConstantConditions
        RootWindowModel rootModel = (RootWindowModel) modelMapper.createModel(tag);
        if (ancestorTag != null) {
            model = (RootWindowModel) modelMapper.createModel(ancestorTag);
            inheritanceManager.processInheritance(rootModel, model, true);
        }
        // Reset to null when there is no ancestor, so getModel does not apply a stale ancestor
        // from an earlier screen.
        this.ancestorModel = model;

        RootWindow window = modelMapper.createEditableRootClass(rootModel);

        // The RootComponent is created once and afterwards only gets a new window, so holders of
        // getRoot keep a valid reference across rebuilds.
        if (root == null) {
            root = new RootComponent(rootModel.getClassName(), window);
        } else {
            root.setRootWindow(window);
        }

        // A designer whose UI is null is discarded and a fresh one is added; its first update runs
        // as the activation callback, while a live designer is updated at once.
        if (visualDesigner == null || visualDesigner.getDesignerUi() == null) {
            if (visualDesigner != null) {
                remove(visualDesigner);
            }
            visualDesigner = new VisualDesigner(root, this);
            visualDesigner.activate(() -> updateComponentFromModel(rootModel, window, quiet));
            add(visualDesigner, BorderLayout.CENTER);
        } else {
            updateComponentFromModel(rootModel, window, quiet);
        }
    }

    public RootComponent getRoot() {
        return root;
    }

    /**
     * Deferred with smartInvokeLater, so it runs only after indexing is over. The activated
     * message goes out before the update, and a failure is both reported and published to
     * ScreenLayoutListener subscribers.
     */
    private void updateComponentFromModel(RootWindowModel rootModel, RootWindow window, boolean quiet) {
        DumbService.getInstance(project).smartInvokeLater(() -> {
            fireDesignerActivatedMessage();
            try {
                // The mapper update and composition refresh run through UiWrapper against root,
                // and the hierarchy post-init follows only if both succeed.
                UiWrapper.runComponent(root, () -> {
                    modelMapper.updateComponentFromModel(rootModel, window);
                    this.root.updateComposition();
                });

                ComponentHierarchy.getInstance(project).postInit(root);
            } catch (Exception e) {
                processException(e, quiet);
                project.getMessageBus().syncPublisher(ScreenLayoutListener.TOPIC).exceptionDuringActivating(this, e);
            }
        });
    }

    private void fireDesignerActivatedMessage() {
        project.getMessageBus().syncPublisher(ScreenLayoutListener.TOPIC).designerActivated(this);
    }

    public VisualDesigner getVisualDesigner() {
        return visualDesigner;
    }

    public void invalidateLayout() {
        screenDesignerEditor.getOwnerFileEditor().invalidateLayout();
    }

    /**
     * False before the first editModel as well as when the designer reports itself not activated.
     */
    public boolean isVisualDesignerActivated() {
        return visualDesigner != null && visualDesigner.isActivated();
    }

    /**
     * Returns null when there is no root window or a split panel is invalid, so commit writes
     * nothing in either case.
     */
    @Nullable
    public RootWindowModel getModel() {
        if (this.root.getRoot() == null) {
            return null;
        }

        RootWindow root = this.root.getRoot();
        if (!checkSplitPanels(root)) {
            return null;
        }

        RootWindowModel model = modelMapper.createModel(root);

        // The false flag is the counterpart of the true passed in editModel, run against the
        // ancestor model saved there.
        inheritanceManager.processInheritance(model, this.ancestorModel, false);

        return model;
    }

    /**
     * Depth-first walk that stops at the first split panel whose first slot is empty while its
     * second slot holds a real component rather than a LayoutPlaceHolder; it notifies the user
     * with the panel's path and returns false. For example, first null with a Button second fails,
     * while first null with a placeholder second, or both null, passes.
     */
    private boolean checkSplitPanels(HasComponents parent) {
        for (Component component : parent) {
            if (component instanceof AbstractSplitPanel) {
                if (((AbstractSplitPanel) component).getFirstComponent() == null) {
                    if (((AbstractSplitPanel) component).getSecondComponent() != null
                            && !(((AbstractSplitPanel) component).getSecondComponent() instanceof LayoutPlaceHolder)) {
                        String path = ModelHelper.getPath(component);
                        CubaNotificationsManager.showNotification("Split panel doesn't contains first component. Path: " + path);
                        return false;
                    }
                }
            }
            // Containers, split panels included, are searched recursively.
            if (component instanceof HasComponents) {
                if (!checkSplitPanels((HasComponents) component)) {
                    return false;
                }
            }
        }
        return true;
    }

    @Override
    public void setComponentProperty(Component component, ComponentProperty property, Object newValue) {
        fireComponentPropertyChange(component, property, newValue);
    }

    @Override
    public void addListener(PropertyChangeManager.ComponentPropertyListener listener) {
        componentPropertyListeners.add(listener);
    }

    @Override
    public void removeListener(PropertyChangeManager.ComponentPropertyListener listener) {
        componentPropertyListeners.remove(listener);
    }

    protected void fireComponentPropertyChange(Component component, ComponentProperty property, Object newValue) {
        for (PropertyChangeManager.ComponentPropertyListener listener : componentPropertyListeners) {
            listener.componentPropertyChange(component, property, newValue);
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
     * Ignores a listener already present, so each listener is told once per change.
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
     * Rebuilds the designer from the screen's XML unless isNeedToActivate refuses. forceActivate
     * rebuilds even when the XML matches the last activation; quiet turns error notifications into
     * debug logging. A null root tag raises IllegalStateException.
     */
    public void activate(Screen screen, boolean quiet, boolean forceActivate) {
        if (!isNeedToActivate()) return;

        this.screen = screen;
        modelMapper.setScreen(screen);

        XmlTag rootTag = screen.getRootTag();
        if (rootTag == null) {
            throw new IllegalStateException("Root tag for screen '" + screen.getId() + "' is null");
        }
        String currentXml = rootTag.getText();

        //если designer перекрыт другим editor (consloetav or properties по screen) а потом повторно активируется
        if (!forceActivate
                && activatedXml != null
                && ComparisonUtil.isEquals(activatedXml, currentXml, ComparisonPolicy.IGNORE_WHITESPACES)) {
            fireDesignerActivatedMessage();
            ComponentHierarchy.getInstance(project).postInit(root);
            return;
        }

        // The processed tag is preferred; the raw root tag is the fallback when processing
        // produced none.
        XmlTag xmlTag = screen.getProcessedRootTag();
        if (xmlTag == null) {
            xmlTag = rootTag;
        }
        XmlTag ancestorTag = null;
        if (screen.getAncestorScreen() != null) {
            ancestorTag = screen.getAncestorScreen().getProcessedRootTag();
        }

        ScreenItem screenItem = screen.getScreenItem();
        // When both an ancestor and a screen item exist, the editable tag gets an extends
        // attribute naming the ancestor, written inside a screen write command.
        if (ancestorTag != null && screenItem != null) {
            XmlTag finalEditableTag = xmlTag;
            ScreenWriteCommandAction.run(finalEditableTag, "Write Ancestor Screen", () -> {
                finalEditableTag.setAttribute("extends", screenItem.getAncestorScreen().getStringValue());
            });
        }

        // Checked again after the write, since disposal can happen between the guard at the top
        // and this point.
        if (Disposer.isDisposed(this)) return;

        try {
            XmlTag finalAncestorTag = ancestorTag;
            XmlTag finalRootTag1 = xmlTag;
            // editModel runs through UiWrapper with the current app, which is null before the
            // first designer exists.
            UiWrapper.run(getApp(), () -> editModel(finalRootTag1, finalAncestorTag, quiet));
        } catch (Exception e) {
            processException(e, quiet);
            return;
        }

        // Reached only on success, so a failed activation leaves activatedXml at its earlier value
        // and the next call attempts the full rebuild again.
        fireVisibilityChanged(true);
        activatedXml = currentXml;
    }

    /**
     * All conditions must hold: the designer is not disposed, both the object inspector and the
     * hierarchy tool windows have designer components, several files are not being opened at once,
     * and, inside a screen editor, the designer is available.
     */
    private boolean isNeedToActivate() {
        return !Disposer.isDisposed(this)
                && objectInspectorManager.getDesignerComponent() != null
                && componentHierarchyManager.getDesignerComponent() != null
                && !ComponentToolWindowManager.getInstance(project).isMultipleFileOpening()
                && (screenDesignerEditor == null
                || AppStudioUtils.isDesignerAvailable());
    }

    /**
     * Vaadin exceptions get their message through UiWrapper, and a blank message falls back to the
     * cause's message. quiet logs at debug level; otherwise an error report is shown whose action
     * opens idea.log from the IDE log directory.
     */
    private void processException(Exception e, boolean quiet) {
        String message;
        //ex.getMessage from vaadin component is computed through UiWrapper
        if (StringUtil.startsWith(e.getClass().getName(), "com.vaadin.ui.")) {
            message = UiWrapper.compute(getApp(), e::getMessage);
        } else {
            message = e.getMessage();
        }
        if (StringUtils.isBlank(message) && e.getCause() != null) {
            message = e.getCause().getMessage();
        }
        if (quiet) {
            log.debug(SdResourceBundle.message("ScreenLayoutDesigner.exceptionDuringActivation"), e);
        } else {
            CubaNotificationsManager.errorReport(
                    SdResourceBundle.message("ScreenLayoutDesigner.exceptionDuringActivationWithLog"),
                    message,
                    e,
                    project,
                    (notification, event) ->
                    ShowFilePathAction.openFile(new File(PathManager.getLogPath(), "idea.log")));
        }
    }

    /**
     * Writes the live layout back into the screen's root tag and returns true only when the tag
     * was actually replaced. It returns false without writing when the project is neither
     * initialised nor default, when getModel yields null, or when the root tag is missing.
     */
    public boolean commit(Screen screen) {
        if (!project.isInitialized() && !project.isDefault()) {
            return false;
        }

        RootWindowModel model = UiWrapper.computeComponent(root, this::getModel);

        if (model == null) {
            return false;
        }

        XmlTag rootTag = screen.getRootTag();
        if (rootTag == null)
            return false;

        // An AtomicReference is the mutable holder the lambda can set, since a captured local
        // boolean cannot be reassigned inside it.
        AtomicReference<Boolean> commitPerformed = new AtomicReference<>(false);
        ScreenWriteCommandAction.run(rootTag, "Commit screen", () -> {
            // The model serialises over a copy, so the real tag stays untouched until the text
            // comparison below decides a replace is needed.
            XmlTag tempTag = (XmlTag) rootTag.copy();

            XmlTag newRootTag = model.toXml(tempTag);
            if (newRootTag == null) {
                return;
            }

            // Whitespace-only differences count as equal, so reformatting alone never triggers a
            // replace, and commit then returns false.
            if (ComparisonUtil.isEquals(rootTag.getText(), newRootTag.getText(), ComparisonPolicy.IGNORE_WHITESPACES))
                return;

            rootTag.replace(newRootTag);
            commitPerformed.set(true);

            // The root tag is read again from the screen after the replace, and its document is
            // committed so the document and PSI agree.
            commitDocumentIfNeeded(screen.getRootTag());
        });

        return commitPerformed.get();
    }

    /**
     * Commits only a document already cached for the tag's file; with no file or no cached
     * document it does nothing.
     */
    private void commitDocumentIfNeeded(XmlTag rootTag) {
        PsiDocumentManager documentManager = PsiDocumentManager.getInstance(project);
        PsiFile file = rootTag.getContainingFile();
        if (file != null) {
            Document document = documentManager.getCachedDocument(file);
            if (document != null) {
                documentManager.commitDocument(document);
            }
        }
    }

    public Project getProject() {
        return project;
    }

    /**
     * Has nothing to release; the registration in the constructor is what makes
     * Disposer.isDisposed(this) turn true, which activate checks.
     */
    @Override
    public void dispose() {
    }

    /**
     * Looks in psiClass and its supertypes for the method named by navCtx whose parameter types
     * match the context's first signature by canonical text, and takes the first match. With no
     * signatures the zero-parameter overload is sought. When nothing matches and the context asks
     * for creation, a stub is built from text and added to the class in a write command;
     * non-method contexts return null.
     */
    final @Nullable PsiElement createNavigateMethod(PsiClass psiClass, CodeNavigator.Context navCtx) {
        log.debug("Navigating to " + navCtx);

        if (!navCtx.isMethod()) return null;

        PsiMethod[] possibleMethods = psiClass.findMethodsByName(navCtx.getName(), true);
        AtomicReference<PsiMethod> actualMethod = new AtomicReference<>();

        // For example, signature {"java.lang.String"} matches foo(String s), since String's
        // canonical text is java.lang.String, but it does not match foo(Object o) or foo().
        String[] signature = navCtx.getSignatures().isEmpty() ? new String[0] : navCtx.getSignatures().get(0);
        for (PsiMethod possibleMethod : possibleMethods) {
            PsiParameter[] parameters = possibleMethod.getParameterList().getParameters();
            if (parameters.length == signature.length) {
                boolean sigMatch = true;
                for (int i = 0; i < parameters.length; i++) {
                    PsiParameter parameter = parameters[i];
                    if (!signature[i].equals(parameter.getType().getCanonicalText())) {
                        sigMatch = false;
                        break;
                    }
                }

                if (sigMatch) {
                    actualMethod.set(possibleMethod);
                    break;
                }
            }
        }

        if (actualMethod.get() == null && navCtx.isCreate()) {
            // The defaults are modifier public and return type void. Both are joined into
            // createMethod's first argument, so a type such as String yields a body that returns
            // null.
            String modifier = !Strings.isNullOrEmpty(navCtx.getModifier()) ? navCtx.getModifier() : "public";
            String type = StringUtil.isEmpty(navCtx.getType()) ? "void" : navCtx.getType();
            WriteCommandAction.writeCommandAction(project).run(() -> {
                String methodBodyText = createMethod(modifier + " " + type, navCtx.getName(), signature,
                        navCtx.getParamNames());

                PsiMethod method = elementFactory.createMethodFromText(methodBodyText, null);
                // shortenClassReferences replaces fully qualified names with imports before the
                // method is added, and the added copy, not the template, is returned.
                actualMethod.set((PsiMethod) psiClass.add(javaCodeStyleManager.shortenClassReferences(method)));
            });
        }
        return actualMethod.get();
    }

    /**
     * Resolves the controller class from the root window's runtime class name across the whole
     * project scope and skips interfaces. A named context finds or creates a method or a field. An
     * unnamed context creates an init method, and only for an instantiated class. The result is
     * true when an element came back.
     */
    private class CodeNavigatorDecorator implements CodeNavigator {

        @Override
        public boolean navigate(Context navContext) {
            if (navContext == null) {
                return false;
            }

            boolean result = false;

            PsiClass rootClass = root.getRoot() == null ? null :
                    JavaPsiFacade.getInstance(project).findClass(root.getRoot().getClass().getName(),
                            GlobalSearchScope.allScope(project));
            if (rootClass != null && !rootClass.isInterface()) {
                if (navContext.getName() != null) {
                    result = navContext.isMethod()
                            ? createNavigateMethod(rootClass, navContext) != null
                            : ModelHelper.createField(rootClass, navContext) != null;
                } else if (ModelHelper.isInstantiatedInstance(rootClass)) {
                    PsiElement psiElement = ModelHelper.createInitMethod(rootClass);
                    if (psiElement != null) {
                        result = true;
                    }
                }
            }
            return result;
        }
    }

    /**
     * Builds method source text, where modifier carries both the modifier and the return type, and
     * any uppercase letter in it adds a return null line. For example, "public String",
     * "getTitle", {"int"}, {"x"} gives public String getTitle(int x) with return null inside,
     * while "public void" gives an empty body.
     */
    public String createMethod(String modifier, String name, String[] argument_types, String[] argument_names) {
        StringBuilder res = new StringBuilder();
        res.append(modifier).append(" ").append(name).append("(");
        fillMethodSignature(argument_types, argument_names, res);
        res.append(") {\n");
        if (!modifier.equals(modifier.toLowerCase())) {
            res.append("\t\treturn null;\n");
        }
        res.append("    }");
        return res.toString();
    }

    /**
     * Writes type and name pairs separated by a comma and a space, with no trailing separator;
     * argument_names is read at each index of argument_types, so it needs at least as many
     * entries.
     */
    protected void fillMethodSignature(String[] argument_types, String[] argument_names, StringBuilder res) {
        for (int i = 0; i < argument_types.length; i++) {
            res.append(argument_types[i]);
            res.append(" ");
            res.append(argument_names[i]);
            if (i < argument_types.length - 1) {
                res.append(", ");
            }
        }
    }

    /**
     * Selects the given components in the hierarchy tool window through getDesignerComponentNN, so
     * that tool window's component is expected to exist.
     */
    public void setHierarchyValue(Collection<Component> value) {
        componentHierarchyManager.getDesignerComponentNN().selectValue(value.toArray(new Component[]{}));
    }

    /**
     * Copying goes through the hierarchy tool window, cast to ComponentHierarchy, rather than
     * through this class's clipboard field.
     */
    public void copyComponentsToClipboard(Collection<Component> components) {
        ((ComponentHierarchy) componentHierarchyManager.getDesignerComponentNN()).copyComponentsToClipboard(components);
    }

    public void pasteComponentsFromClipboard(Component targetComponent) {
        componentHierarchyManager.getDesignerComponentNN().pasteComponentsFromClipboard(targetComponent);
    }

    /**
     * Forgets the last activated XML, so the next activate rebuilds even when the XML is
     * unchanged.
     */
    public void clearActivateState() {
        activatedXml = null;
    }
}
