/*
 * Combines a text editor and a screen designer editor for one screen descriptor file into a single
 * file editor. It puts the two halves side by side in a splitter beneath a toolbar: the toolbar's
 * right side switches among four layouts, and its left side holds navigation actions for the
 * screen. The layout in myLayout decides which half is visible and which component gets focus.
 * setState, the toolbar switches and selectLayout change it and then call invalidateLayout. In the
 * preview-in-window layout a ScreenPreviewDialog holds the designer, and closing that dialog puts
 * the browser panel back and restores the earlier layout. Text calls such as getEditor, navigation
 * and highlighting go to the text half, while selection, state, disposal and listener calls go to
 * both halves; a pending flag set on selection lets updateFullMode run once indexing allows.
 */
package com.telsaria.studio.intellij.ui.sd;

import com.telsaria.studio.intellij.CubaDumbService;
import com.telsaria.studio.backend.metadata.CubaWindows;
import com.telsaria.studio.backend.model.Screen;
import com.telsaria.studio.backend.model.StudioProject;
import com.telsaria.studio.backend.su.AppStudioUtils;
import com.telsaria.studio.backend.util.CubaConstants;
import com.telsaria.studio.backend.util.intellij.CubaVfsUtil;
import com.telsaria.studio.host.HostDisposer;
import com.telsaria.studio.intellij.ui.sd.designer.VisualDesigner;
import com.intellij.codeHighlighting.BackgroundEditorHighlighter;
import com.intellij.icons.AllIcons;
import com.intellij.ide.structureView.StructureViewBuilder;
import com.intellij.ide.util.PropertiesComponent;
import com.intellij.ide.util.PsiNavigationSupport;
import com.intellij.openapi.actionSystem.ActionManager;
import com.intellij.openapi.actionSystem.ActionToolbar;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.DefaultActionGroup;
import com.intellij.openapi.actionSystem.ToggleAction;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.ex.EditorGutterComponentEx;
import com.intellij.openapi.fileEditor.FileEditor;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.fileEditor.FileEditorLocation;
import com.intellij.openapi.fileEditor.FileEditorState;
import com.intellij.openapi.fileEditor.FileEditorStateLevel;
import com.intellij.openapi.fileEditor.NavigatableFileEditor;
import com.intellij.openapi.fileEditor.OpenFileDescriptor;
import com.intellij.openapi.fileEditor.TextEditor;
import com.intellij.openapi.project.DumbService;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.DialogWrapper;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.util.UserDataHolderBase;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.wm.IdeFocusManager;
import com.intellij.pom.Navigatable;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.intellij.psi.util.PsiUtilCore;
import com.intellij.psi.xml.XmlFile;
import com.intellij.ui.OnePixelSplitter;
import com.intellij.ui.jcef.JBCefApp;
import com.intellij.util.concurrency.AppExecutorUtil;
import com.intellij.util.ui.JBUI;
import com.intellij.util.ui.JBUI.Panels;

import java.awt.BorderLayout;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.HashMap;
import java.util.Map;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JPanel;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Implements both NavigatableFileEditor and TextEditor, so the IDE can treat this composite as the
 * file's text editor; the TextEditor calls are answered by the inner text half.
 */
public class ScreenTextEditorWithPreview extends UserDataHolderBase implements NavigatableFileEditor, TextEditor {
    private static final Logger log = Logger.getInstance(ScreenTextEditorWithPreview.class);
    private static final String NAME = "ScreenDesignerEditor";

    /**
     * The text half; it receives navigation, highlighting, location and structure view calls
     * alone.
     */
    protected final TextEditor myEditor;
    /**
     * The designer half; its component reports whether the visual designer is activated and holds
     * the visual designer that the preview window borrows.
     */
    protected final ScreenDesignerEditor myPreview;

    /**
     * Maps each added listener to the one delegate registered on both halves, so a later remove
     * can find that same delegate again.
     */
    @NotNull
    private final MyListenersMultimap myListenersGenerator = new MyListenersMultimap(this);
    final Project project;
    private final VirtualFile file;

    /**
     * Null until getComponent first builds the view or setState brings a layout;
     * getPreferredFocusedComponent switches on it, and a switch on a null enum throws
     * NullPointerException.
     */
    Layout myLayout;

    /**
     * Built once, lazily, by getComponent; invalidateLayout and reinitToolbarLeftPanel depend on
     * it and on the toolbar being built first.
     */
    private JComponent myComponent;
    private SplitEditorToolbar myToolbarWrapper;

    /**
     * The open preview window or null; it is set to null by its dispose callback after a user
     * close but left set when deselectNotify closes it, so callers also check whether its
     * disposable is already disposed.
     */
    ScreenPreviewDialog screenPreviewDialog;

    /**
     * True only while deselectNotify closes the dialog, which tells the dialog's dispose callback
     * to leave the layout and the field as they are.
     */
    private boolean isClosePreviewDialogFromDeselectNotify;
    /**
     * Set by each selectNotify and cleared by updateFullMode, so the full-mode check runs once per
     * selection, either at once or after dumb mode ends.
     */
    private volatile boolean isNeedUpdateFullMode;

    public ScreenTextEditorWithPreview(@NotNull TextEditor editor,
                                       @NotNull final ScreenDesignerEditor screenDesignerEditor) {
        myEditor = editor;
        myPreview = screenDesignerEditor;
        project = screenDesignerEditor.getProject();
        file = screenDesignerEditor.getFile();

        // Registering the model updater under this editor ties its lifetime to this editor's
        // disposal; it reports descriptor changes through MyUpdateModelAction.
        Disposer.register(this,
                new ScreenModelUpdater(project, file,
                        new MyUpdateModelAction(this, screenDesignerEditor)));

        // connect(this) ends the subscription when the editor is disposed; leaving dumb mode runs
        // any full-mode update that selection left pending.
        project.getMessageBus().connect(this).subscribe(DumbService.DUMB_MODE, new DumbService.DumbModeListener() {
            // kotlin-compiler's DumbModeListener declares no methods; the IDE's calls exitDumbMode
            public void exitDumbMode() {
                updateFullMode();
            }
        });
    }

    public TextEditor getTextEditor() {
        return myEditor;
    }

    public ScreenDesignerEditor getPreviewEditor() {
        return myPreview;
    }

    /**
     * The screen designer that the editor is or, for a split editor (which the designer's provider makes),
     * holds as its preview; null for any other editor.
     */
    @Nullable
    public static ScreenDesignerEditor designerOf(@Nullable FileEditor editor) {
        if (editor instanceof ScreenTextEditorWithPreview) {
            return ((ScreenTextEditorWithPreview) editor).getPreviewEditor();
        }
        return editor instanceof ScreenDesignerEditor ? (ScreenDesignerEditor) editor : null;
    }

    @Override
    @NotNull
    public Editor getEditor() {
        // Hands out the inner text editor's editor, so editor actions on this composite act on the
        // source text.
        return myEditor.getEditor();
    }

    @Override
    @Nullable
    public BackgroundEditorHighlighter getBackgroundHighlighter() {
        return myEditor.getBackgroundHighlighter();
    }

    @Override
    @Nullable
    public FileEditorLocation getCurrentLocation() {
        return myEditor.getCurrentLocation();
    }

    @Override
    @Nullable
    public StructureViewBuilder getStructureViewBuilder() {
        return myEditor.getStructureViewBuilder();
    }

    @Override
    public void dispose() {
        // Only the two halves are disposed here; the model updater and the bus connection are
        // children of this editor and are disposed with it by the Disposer.
        Disposer.dispose(myEditor);
        Disposer.dispose(myPreview);
    }

    @Override
    public void selectNotify() {
        // The text half is always notified, while the preview is notified only when designer mode
        // is available.
        myEditor.selectNotify();

        // At this point designer mode needs an initialized project, a valid file and
        // isAvailableDesignerMode; otherwise only the text is shown, whatever the layout.
        if (project.isInitialized() &&
                file.isValid() &&
                isAvailableDesignerMode()) {
            myEditor.getComponent().setVisible(false);
            myPreview.selectNotify();
        } else {
            myPreview.getComponent().setVisible(false);
            myEditor.getComponent().setVisible(true);
        }

        // A window layout without a live dialog, for example after deselectNotify closed it,
        // reopens the dialog; with a live dialog the window layout falls to the last branch and
        // focuses the text.
        if (myLayout == Layout.SHOW_PREVIEW_IN_WINDOW &&
                (screenPreviewDialog == null || HostDisposer.isDisposed(screenPreviewDialog.getDisposable()))) {
            createAndShowPreviewDialog();
        } else if (myLayout == Layout.SHOW_PREVIEW
                && myPreview.getPreferredFocusedComponent() != null) {
            myPreview.getPreferredFocusedComponent().requestFocus();
        } else if ((myLayout == Layout.SHOW_EDITOR
                || myLayout == Layout.SHOW_EDITOR_AND_PREVIEW
                || myLayout == Layout.SHOW_PREVIEW_IN_WINDOW)
                && myEditor.getPreferredFocusedComponent() != null) {
            myEditor.getPreferredFocusedComponent().requestFocus();
        }

        // Marks the full-mode check as due; if the project is dumb now, the dumb-mode listener
        // runs it instead when indexing ends.
        isNeedUpdateFullMode = true;

        if (!DumbService.isDumb(project)) {
            updateFullMode();
        }
    }

    @Nullable
    @Override
    public VirtualFile getFile() {
        return file;
    }

    final void updateFullMode() {
        // Runs only when a selection left it pending and indexing is done; the flag is cleared
        // before the work, so a second call does nothing.
        if (!isNeedUpdateFullMode || DumbService.isDumb(project)) {
            return;
        }
        isNeedUpdateFullMode = false;

        if (isAvailableDesignerMode()) {
            // switch to full mode when the toolbar or the editors' visibility does not match the layout
            // the built designer shows its hierarchy, palette and inspector in the preview (EditorTools), not in tool windows
            if (!isRightToolBarVisible()
                    || myEditor.getComponent().isVisible() != isNeedShowEditor()
                    || myPreview.getComponent().isVisible() != isNeedShowPreview()) {
                // Example: with layout SHOW_EDITOR_AND_PREVIEW, selectNotify has just hidden the
                // text, so its visibility false differs from isNeedShowEditor true and this runs;
                // setState with the FULL state then reapplies the layout through invalidateLayout.
                setFullMode(true);
            }
        } else {
            // Without designer mode the switches are hidden and the left toolbar is tried again,
            // since createToolbar gives none while getScreen fails, for example during indexing.
            setFullMode(false);
            reinitToolbarLeftPanel();
        }
    }

    public boolean isAvailableDesignerMode() {
        // True only outside dumb mode, with the project's model parsed, AppStudioUtils.b() true
        // and JCEF supported by the running IDE.
        return !DumbService.isDumb(project)
                && StudioProject.isCubaProjectParsed(project)
                && AppStudioUtils.b()
                && JBCefApp.isSupported();
    }

    @Override
    public void deselectNotify() {
        myEditor.deselectNotify();
        myPreview.deselectNotify();

        // The flag is reset in finally, so a close that throws cannot leave later user closes
        // ignored by the dispose callback.
        if (screenPreviewDialog != null && !HostDisposer.isDisposed(screenPreviewDialog.getDisposable())){
            isClosePreviewDialogFromDeselectNotify = true;
            try {
                screenPreviewDialog.close(DialogWrapper.CLOSE_EXIT_CODE);
            } finally {
                isClosePreviewDialogFromDeselectNotify = false;
            }
        }
    }

    public void setFullMode(boolean fullMode){
        // Full mode shows the layout switches and reapplies this editor's own full state, which
        // reapplies the layout; leaving it hides the switches and, when the visual designer is
        // active, the preview.
        if (fullMode) {
            setRightToolBarVisible(true);
            setState(getState(FileEditorStateLevel.FULL));
        } else {
            setRightToolBarVisible(false);
            if (myPreview.getComponent().isVisualDesignerActivated()) {
                myPreview.getComponent().setVisible(false);
            }
        }
    }

    public void activateScreenDesigner(){
        // Activates the designer panel only when the layout shows the preview in some form, the
        // window layout included.
        if (isAnyDesignerComponentVisible()){
            myPreview.activatePanel(myPreview.getComponent());
        }
    }

    public void reinitToolbarLeftPanel(){
        // Does nothing before getComponent has built the bar or once a left toolbar exists, so a
        // left toolbar is added at most once.
        if (myComponent == null ||
                myToolbarWrapper == null ||
                myToolbarWrapper.myLeftToolbar != null) {
            return;
        }
        myToolbarWrapper.initLeftToolbar();
    }

    public void selectNotifyForPreview() {
        myPreview.selectNotify();
    }

    /**
     * Both toolbar helpers tolerate a bar not yet built: they then change nothing or report the
     * switches as hidden.
     */
    private void setRightToolBarVisible(boolean b) {
        if (myToolbarWrapper != null) {
            myToolbarWrapper.myRightToolbar.getComponent().setVisible(b);
        }
    }

    private boolean isRightToolBarVisible() {
        return myToolbarWrapper != null && myToolbarWrapper.myRightToolbar.getComponent().isVisible();
    }

    @NotNull
    @Override
    public JComponent getComponent() {
        // Read on each call: it chooses the first visibility and default layout when the component
        // is built, and when false the hidden full mode is reapplied once indexing ends.
        boolean designerMode = AppStudioUtils.b();
        if (myComponent == null) {
            // Halves side by side, starting at half width each, with the divider kept between 15%
            // and 85%; its position is stored under getSplitterProportionKey.
            OnePixelSplitter splitter = new OnePixelSplitter(false, 0.5f, 0.15f, 0.85f);
            splitter.setSplitterProportionKey(getSplitterProportionKey());
            splitter.setFirstComponent(myEditor.getComponent());
            splitter.setSecondComponent(myPreview.getComponent());

            // Only one half starts visible, the text without designer mode, else the preview;
            // selectNotify and updateFullMode later settle the final visibility.
            if (!designerMode) {
                myPreview.getComponent().setVisible(false);
            } else {
                myEditor.getComponent().setVisible(false);
            }
            myToolbarWrapper = new SplitEditorToolbar(this, splitter);
            // The bar's left inset follows the text editor's gutter; the preview's gutter is
            // tracked as well only if the preview is a TextEditor.
            myToolbarWrapper.addGutterToTrack((EditorGutterComponentEx) myEditor.getEditor().getGutter());
            if (myPreview instanceof TextEditor) {
                myToolbarWrapper.addGutterToTrack(
                        (EditorGutterComponentEx) ((TextEditor) myPreview).getEditor().getGutter());
            }
            // A layout already brought by setState wins; otherwise the stored display name is
            // matched by fromName, falling back to editor and preview, or to the text only without
            // designer mode.
            if (myLayout == null) {
                if (designerMode) {
                    myLayout = Layout.fromName(PropertiesComponent.getInstance().getValue(getLayoutPropertyName()), Layout.SHOW_EDITOR_AND_PREVIEW);
                } else {
                    myLayout = Layout.SHOW_EDITOR;
                }
            }

            // The splitter fills the panel, with the toolbar placed above it.
            myComponent = Panels.simplePanel(splitter).addToTop(myToolbarWrapper);
        }

        if (!designerMode) {
            // Queued on every call without designer mode, and deferred until indexing is done.
            CubaDumbService.runWhenSmart(project, () -> setFullMode(false));
        }

        return myComponent;
    }

    @Override
    public void setState(@NotNull final FileEditorState state) {
        // Other state types are ignored, and each null part of the composite state leaves that
        // part of the editor unchanged.
        if (state instanceof MyFileEditorState) {
            final MyFileEditorState compositeState = (MyFileEditorState) state;
            if (compositeState.getFirstState() != null) {
                myEditor.setState(compositeState.getFirstState());
            }
            if (compositeState.getSecondState() != null) {
                myPreview.setState(compositeState.getSecondState());
            }
            if (compositeState.getSplitLayout() != null) {
                myLayout = compositeState.getSplitLayout();

                // Requires the component to be built already, since invalidateLayout uses both the
                // toolbar and the panel.
                invalidateLayout();

                if (myLayout == Layout.SHOW_PREVIEW_IN_WINDOW) {
                    // Opening the window waits for smart mode and then the event queue, and is
                    // skipped if a dialog already exists by then.
                    CubaDumbService.runWhenSmart(project,
                            () -> ApplicationManager.getApplication().invokeLater(
                                    () -> {
                                        if (screenPreviewDialog == null) {
                                            createAndShowPreviewDialog();
                                        }
                                    }
                            )
                    );
                }
            }
        }
    }

    final void adjustEditorsVisibility() {
        // Example: SHOW_PREVIEW_IN_WINDOW shows the text and hides the preview because the
        // designer lives in the dialog; SHOW_PREVIEW shows only the preview when
        // AppStudioUtils.b() is true, else neither half.
        myEditor.getComponent().setVisible(isNeedShowEditor());
        myPreview.getComponent().setVisible(isNeedShowPreview());
    }

    private boolean isNeedShowEditor() {
        return myLayout == Layout.SHOW_EDITOR
                || myLayout == Layout.SHOW_EDITOR_AND_PREVIEW
                || myLayout == Layout.SHOW_PREVIEW_IN_WINDOW;
    }

    private boolean isNeedShowPreview() {
        return AppStudioUtils.b()
                && (myLayout == Layout.SHOW_PREVIEW
                || myLayout == Layout.SHOW_EDITOR_AND_PREVIEW);
    }

    public void invalidateLayout() {
        // Visibility follows the layout only once the visual designer is activated; before that
        // the halves keep what getComponent and selectNotify gave them.
        if (myPreview.getComponent().isVisualDesignerActivated()) {
            adjustEditorsVisibility();
        }
        // Refreshing the toolbars updates which switch shows as selected; focus then moves to the
        // component the layout points to.
        myToolbarWrapper.refresh();
        myComponent.repaint();

        JComponent focusComponent = getPreferredFocusedComponent();
        if (focusComponent != null) {
            IdeFocusManager.findInstanceByComponent(focusComponent).requestFocus(focusComponent, true);
        }
    }

    @NotNull
    protected String getSplitterProportionKey() {
        return "ScreenTextEditorWithPreview.SplitterProportionKey";
    }

    @Nullable
    @Override
    public JComponent getPreferredFocusedComponent() {
        // Example: SHOW_PREVIEW_IN_WINDOW focuses the dialog's content panel while a dialog is
        // kept, and the text editor when there is none.
        switch (myLayout) {
            case SHOW_EDITOR_AND_PREVIEW:
            case SHOW_EDITOR:
                return myEditor.getPreferredFocusedComponent();
            case SHOW_PREVIEW:
                return myPreview.getPreferredFocusedComponent();
            case SHOW_PREVIEW_IN_WINDOW:
                return screenPreviewDialog == null
                        ? myEditor.getPreferredFocusedComponent()
                        : screenPreviewDialog.getContentPanel();
            default:
                throw new IllegalStateException(myLayout.myName);
        }
    }

    @NotNull
    @Override
    public String getName() {
        return NAME;
    }

    public boolean isPreviewVisible() {
        // Counts the window layout as showing the preview, unlike isNeedShowPreview, which only
        // decides what the split itself shows.
        return myLayout == Layout.SHOW_PREVIEW
                || myLayout == Layout.SHOW_EDITOR_AND_PREVIEW
                || myLayout == Layout.SHOW_PREVIEW_IN_WINDOW;
    }

    public boolean isSourceEditorVisible() {
        // Needs both the component's real visibility and a layout that includes the text, so it is
        // false in designer mode right after selectNotify hid the text.
        return myEditor.getComponent().isVisible() &&
                (myLayout == Layout.SHOW_EDITOR
                        || myLayout == Layout.SHOW_EDITOR_AND_PREVIEW
                        || myLayout == Layout.SHOW_PREVIEW_IN_WINDOW);
    }

    public Layout getLayout() {
        return myLayout;
    }

    @NotNull
    @Override
    public FileEditorState getState(@NotNull FileEditorStateLevel level) {
        // Saves the current layout with both halves' states; setState restores all three from
        // this.
        return new MyFileEditorState(myLayout, myEditor.getState(level), myPreview.getState(level));
    }

    @Override
    public void addPropertyChangeListener(@NotNull final PropertyChangeListener listener) {
        // Each listener is registered twice on each half: once directly with the half's own
        // events, and once through its delegate, which reports this editor as the source.
        myEditor.addPropertyChangeListener(listener);
        myPreview.addPropertyChangeListener(listener);

        // Repeated adds of one listener return the same delegate object, with a count kept per
        // listener.
        final DoublingEventListenerDelegate delegate = myListenersGenerator.addListenerAndGetDelegate(listener);
        myEditor.addPropertyChangeListener(delegate);
        myPreview.addPropertyChangeListener(delegate);
    }

    @Override
    public void removePropertyChangeListener(@NotNull PropertyChangeListener listener) {
        myEditor.removePropertyChangeListener(listener);
        myPreview.removePropertyChangeListener(listener);

        // Each remove of a known listener returns its delegate, so one registration of it comes
        // off each half; an unknown listener gives null and nothing more is removed.
        final DoublingEventListenerDelegate delegate = myListenersGenerator.removeListenerAndGetDelegate(listener);
        if (delegate != null) {
            myEditor.removePropertyChangeListener(delegate);
            myPreview.removePropertyChangeListener(delegate);
        }
    }

    @Override
    public boolean canNavigateTo(@NotNull Navigatable navigatable) {
        return myEditor.canNavigateTo(navigatable);
    }

    @Override
    public void navigateTo(@NotNull Navigatable navigatable) {
        // Descriptors go straight to the text half; a valid PSI element becomes a descriptor at
        // its navigation element's text offset, or at -1 when that element is a whole file.
        if (navigatable instanceof OpenFileDescriptor) {
            myEditor.navigateTo(navigatable);
        } else if ((navigatable instanceof PsiElement) &&
                ((PsiElement) navigatable).isValid()) {
            final PsiElement element = (PsiElement) navigatable;
            final PsiElement navigationElement = element.getNavigationElement();
            final int offset = !(navigationElement instanceof PsiFile) ? navigationElement.getTextOffset() : -1;
            final VirtualFile virtualFile = PsiUtilCore.getVirtualFile(element);
            if (virtualFile != null && virtualFile.isValid()) {
                // Example: an offset of 120 in a cached document 100 characters long is dropped;
                // without a cached document the length counts as Integer.MAX_VALUE, so nothing is
                // dropped.
                if (offset > estimateDocumentLength(virtualFile)) {
                    return;
                }
                final Navigatable descriptor = PsiNavigationSupport.getInstance()
                        .createNavigatable(navigationElement.getProject(), virtualFile, offset);
                // Only an OpenFileDescriptor is passed on; any other navigatable made from the
                // element does nothing here.
                if (descriptor instanceof OpenFileDescriptor) {
                    myEditor.navigateTo(descriptor);
                }
            }
        }
    }

    private static int estimateDocumentLength(@NotNull final VirtualFile virtualFile) {
        final Document document = FileDocumentManager.getInstance().getCachedDocument(virtualFile);
        return document == null ? Integer.MAX_VALUE : document.getTextLength();
    }

    @Override
    public boolean isModified() {
        // Modified if either half is modified; isValid below needs both halves to be valid.
        return myEditor.isModified() || myPreview.isModified();
    }

    @Override
    public boolean isValid() {
        return myEditor.isValid() && myPreview.isValid();
    }

    public boolean isAnyDesignerComponentVisible(){
        // the built designer's hierarchy, palette and inspector are part of the preview
        return isPreviewVisible();
    }

    public void selectLayout(Layout layout){
        // Goes through the switch's setSelected as a click would, so choosing the window layout
        // opens its dialog; this needs the bar that getComponent builds, and the event has an
        // empty data context.
        for (AnAction aa : myToolbarWrapper.myRightToolbar.getActions()){
            if (aa instanceof ChangeViewModeAction
                    && ((ChangeViewModeAction) aa).myActionLayout == layout){
                AnActionEvent e =
                        AnActionEvent.createFromDataContext("unknown", null, s -> null);
                ((ChangeViewModeAction) aa).setSelected(e, true);
            }
        }
    }

    @Nullable
    protected ActionToolbar createToolbar() {
        // Returns null when the file gives no screen or the screen has no single controller;
        // reinitToolbarLeftPanel can try again later.
        PsiFile designerFile = PsiManager.getInstance(project).findFile(file);
        Screen screen = ScreenTextEditorWithPreview.getScreen(project, designerFile);
        if (screen == null) return null;

        PsiClass controller = screen.getSingleController();
        if (controller == null) return null;

        PsiClass baseEntity = CubaWindows.getGenericEntityClass(controller);

        DefaultActionGroup gr = new DefaultActionGroup(
                new GoToControllerAction(project, screen.getDescriptor()),
                new NavigateToEntityAction(baseEntity));
        return ActionManager.getInstance().createActionToolbar("TextEditorWithPreviewLeft", gr, true);
    }

    public static Screen getScreen(Project project, @Nullable PsiFile designerFile){
        // Any one of these makes the file no screen: dumb mode, a project CubaConstants does not
        // accept, a disposed project, a missing, invalid or non-project file, or an XML file that
        // is not a window descriptor.
        if (DumbService.isDumb(project)
                || !CubaConstants.isCubaProject(project)
                || project.isDisposed()
                || designerFile == null
                || !designerFile.isValid()
                || !CubaVfsUtil.isProjectFile(designerFile)
                || !(designerFile instanceof XmlFile)
                || !CubaWindows.isWindowDescriptor((XmlFile) designerFile)){
            return null;
        }
        return Screen.fromDescriptor((XmlFile) designerFile);
    }

    public void createAndShowPreviewDialog(){
        // Gives up silently in dumb mode or before the visual designer exists, and logs only when
        // the file is no screen.
        if (DumbService.isDumb(project)){
            return;
        }
        VisualDesigner visualDesigner = myPreview.getComponent().getVisualDesigner();
        if (visualDesigner == null) {
            return;
        }
        PsiFile designerFile = PsiManager.getInstance(project).findFile(file);
        Screen screen = ScreenTextEditorWithPreview.getScreen(project, designerFile);
        if (screen == null) {
            log.info("Screen is null for file during #createAndShowPreviewDialog: " + file);
            return;
        }

        // The layout passed in is the one in force before the switch, since ChangeViewModeAction
        // opens the dialog before changing myLayout.
        screenPreviewDialog = new ScreenPreviewDialog(
                project,
                screen,
                myPreview,
                myLayout);
        screenPreviewDialog.show();

        // when the dialog is closed by the user, move the browser panel back and restore the previous layout
        Disposer.register(screenPreviewDialog.getDisposable(),
                () -> {
                    // A close from deselectNotify keeps the window layout and the dialog field, so
                    // the next selectNotify finds the dialog disposed and opens a new one.
                    if (isClosePreviewDialogFromDeselectNotify) {
                        return;
                    }
                    final Layout prevLayout = screenPreviewDialog.getPrevLayout();
                    // The browser panel returns to the centre of the visual designer before the
                    // layout changes.
                    visualDesigner.add(visualDesigner.getBrowserPanel(), BorderLayout.CENTER);
                    myPreview.getComponent().setVisible(true);

                    screenPreviewDialog = null;

                    // Example: a dialog opened from SHOW_EDITOR_AND_PREVIEW returns to that layout
                    // on close; a missing previous layout or the window layout itself falls back
                    // to SHOW_EDITOR.
                    selectLayout(
                            prevLayout != null && prevLayout != Layout.SHOW_PREVIEW_IN_WINDOW
                                    ? prevLayout
                                    : Layout.SHOW_EDITOR);
                }
        );
    }

    @NotNull
    final String getLayoutPropertyName() {
        return "ScreenDesignerEditorLayout";
    }

    /**
     * What the split editor shows: the text, the designer preview, both side by side, or the text
     * with the preview in a window of its own (ScreenPreviewDialog).
     */
    public enum Layout {
        /**
         * Each name is the text and tooltip of its switch, and also the stored value that fromName
         * matches.
         */
        SHOW_EDITOR("Editor only", AllIcons.General.LayoutEditorOnly),
        SHOW_EDITOR_AND_PREVIEW("Editor and Preview", AllIcons.General.LayoutEditorPreview),
        SHOW_PREVIEW("Preview only", AllIcons.General.LayoutPreviewOnly),
        SHOW_PREVIEW_IN_WINDOW("Preview in Window", AllIcons.Actions.MoveToWindow);

        final String myName;
        final Icon myIcon;

        Layout(String name, Icon icon) {
            myName = name;
            myIcon = icon;
        }

        /** The layout of that name; the default for none or an unknown one. */
        public static Layout fromName(@Nullable String name, Layout defaultValue) {
            for (Layout layout : values()) {
                // Calling equals on the layout's own name makes a null name simply fall through to
                // the default.
                if (layout.myName.equals(name)) {
                    return layout;
                }
            }
            return defaultValue;
        }
    }

    /** The split editor's state: its layout and the states of the text editor and the preview. */
    static class MyFileEditorState implements FileEditorState {
        @Nullable
        private final Layout mySplitLayout;
        @Nullable
        private final FileEditorState myFirstState;
        @Nullable
        private final FileEditorState mySecondState;

        MyFileEditorState(@Nullable Layout splitLayout, @Nullable FileEditorState firstState,
                          @Nullable FileEditorState secondState) {
            mySplitLayout = splitLayout;
            myFirstState = firstState;
            mySecondState = secondState;
        }

        @Nullable
        public Layout getSplitLayout() {
            return mySplitLayout;
        }

        @Nullable
        public FileEditorState getFirstState() {
            return myFirstState;
        }

        @Nullable
        public FileEditorState getSecondState() {
            return mySecondState;
        }

        @Override
        public boolean canBeMergedWith(FileEditorState otherState, FileEditorStateLevel level) {
            // Merges only with another composite state, and only when each non-null half state
            // merges with its counterpart; the layouts are not compared.
            if (!(otherState instanceof MyFileEditorState)) {
                return false;
            }
            MyFileEditorState other = (MyFileEditorState) otherState;
            return (myFirstState == null || myFirstState.canBeMergedWith(other.myFirstState, level))
                    && (mySecondState == null || mySecondState.canBeMergedWith(other.mySecondState, level));
        }
    }

    /**
     * The delegates of the split editor's property change listeners: one per listener, handed out
     * as often as the listener was added and dropped when it has been removed as often.
     */
    static class MyListenersMultimap {
        private final ScreenTextEditorWithPreview owner;
        private final Map<PropertyChangeListener, DoublingEventListenerDelegate> myDelegates = new HashMap<>();
        private final Map<PropertyChangeListener, Integer> myCounts = new HashMap<>();

        MyListenersMultimap(ScreenTextEditorWithPreview owner) {
            this.owner = owner;
        }

        DoublingEventListenerDelegate addListenerAndGetDelegate(PropertyChangeListener listener) {
            // Counts adds per listener; the delegate is created on the first add and reused after
            // that.
            myCounts.merge(listener, 1, Integer::sum);
            return myDelegates.computeIfAbsent(listener, l -> new DoublingEventListenerDelegate(owner, l));
        }

        @Nullable
        DoublingEventListenerDelegate removeListenerAndGetDelegate(PropertyChangeListener listener) {
            DoublingEventListenerDelegate delegate = myDelegates.get(listener);
            // Both entries are dropped when the count reaches zero, so a later remove of the same
            // listener returns null.
            if (delegate != null && myCounts.merge(listener, -1, Integer::sum) == 0) {
                myCounts.remove(listener);
                myDelegates.remove(listener);
            }
            return delegate;
        }
    }

    /** Passes a change of the text editor or the preview on to the listener as a change of the split editor. */
    static class DoublingEventListenerDelegate implements PropertyChangeListener {
        private final ScreenTextEditorWithPreview owner;
        private final PropertyChangeListener myDelegate;

        DoublingEventListenerDelegate(ScreenTextEditorWithPreview owner, PropertyChangeListener delegate) {
            this.owner = owner;
            myDelegate = delegate;
        }

        @Override
        public void propertyChange(PropertyChangeEvent evt) {
            // A new event with this split editor as source and the same name and values; which
            // half fired it is not passed on.
            myDelegate.propertyChange(
                    new PropertyChangeEvent(owner, evt.getPropertyName(), evt.getOldValue(), evt.getNewValue()));
        }
    }

    /**
     * The bar above the split: the screen's navigation actions (createToolbar) on the left, once the
     * screen and its controller are known, and the layout switches on the right.
     */
    static class SplitEditorToolbar extends JPanel {
        private final ScreenTextEditorWithPreview owner;
        private final JComponent myTargetComponent;
        @Nullable
        ActionToolbar myLeftToolbar;
        final ActionToolbar myRightToolbar;

        SplitEditorToolbar(ScreenTextEditorWithPreview owner, JComponent targetComponent) {
            // Layout switches sit on the east side and navigation actions on the west.
            super(new BorderLayout());
            this.owner = owner;
            myTargetComponent = targetComponent;

            DefaultActionGroup layouts = new DefaultActionGroup();
            // One switch per layout, in enum order.
            for (Layout layout : Layout.values()) {
                layouts.add(new ChangeViewModeAction(owner, layout));
            }
            myRightToolbar = ActionManager.getInstance().createActionToolbar("TextEditorWithPreviewRight", layouts, true);
            myRightToolbar.setTargetComponent(targetComponent);
            add(myRightToolbar.getComponent(), BorderLayout.EAST);

            // The left toolbar is tried at once and stays null while the screen cannot be found,
            // for example during indexing.
            initLeftToolbar();
        }

        /** Adds the left toolbar if createToolbar gives one now (it gives none before the screen is known). */
        void initLeftToolbar() {
            // Overwrites the field even with null, which is what lets reinitToolbarLeftPanel try
            // again later.
            myLeftToolbar = owner.createToolbar();
            if (myLeftToolbar != null) {
                myLeftToolbar.setTargetComponent(myTargetComponent);
                add(myLeftToolbar.getComponent(), BorderLayout.WEST);
                revalidate();
                repaint();
            }
        }

        /** The bar starts where the text starts: its left inset follows the gutter's width. */
        void addGutterToTrack(EditorGutterComponentEx gutter) {
            gutter.addComponentListener(new ComponentAdapter() {
                @Override
                public void componentResized(ComponentEvent e) {
                    // The bar gets an empty left border as wide as the gutter now is, so its
                    // content lines up with the text.
                    setBorder(JBUI.Borders.emptyLeft(gutter.getWidth()));
                    revalidate();
                }
            });
        }

        /** Shows the layout switches' selection again. */
        void refresh() {
            myRightToolbar.updateActionsImmediately();
            if (myLeftToolbar != null) {
                myLeftToolbar.updateActionsImmediately();
            }
        }
    }

    /** A layout switch of the bar; selecting it shows the split editor in its layout. */
    static class ChangeViewModeAction extends ToggleAction {
        private final ScreenTextEditorWithPreview owner;
        final Layout myActionLayout;

        ChangeViewModeAction(ScreenTextEditorWithPreview owner, Layout layout) {
            super(layout.myName, layout.myName, layout.myIcon);
            this.owner = owner;
            myActionLayout = layout;
        }

        @Override
        public boolean isSelected(@NotNull AnActionEvent e) {
            // Selected exactly when the owner's current layout is this switch's layout.
            return owner.myLayout == myActionLayout;
        }

        @Override
        public void setSelected(@NotNull AnActionEvent e, boolean state) {
            // Unselecting is ignored, so clicking the already selected switch keeps its layout.
            if (!state) {
                return;
            }
            // the dialog is opened before the layout changes: it keeps the layout to go back to when closed
            if (myActionLayout == Layout.SHOW_PREVIEW_IN_WINDOW && (owner.screenPreviewDialog == null
                    || HostDisposer.isDisposed(owner.screenPreviewDialog.getDisposable()))) {
                owner.createAndShowPreviewDialog();
            }
            // The layout changes after any dialog is opened, then invalidateLayout applies
            // visibility, refreshes the switches and moves focus.
            owner.myLayout = myActionLayout;
            owner.invalidateLayout();
        }
    }

    /**
     * Re-reads the preview's designer from the descriptor when the file changed outside the designer
     * (ScreenModelUpdater), while the preview shows it.
     */
    static class MyUpdateModelAction implements ScreenModelUpdater.UpdateModelAction {
        private final ScreenTextEditorWithPreview owner;
        private final ScreenDesignerEditor editor;

        MyUpdateModelAction(ScreenTextEditorWithPreview owner, ScreenDesignerEditor editor) {
            this.owner = owner;
            this.editor = editor;
        }

        @Override
        public void update(boolean force) {
            // forced after the designer's own write failed: the designer goes back to the file's text
            if (force || isNeedToChange()) {
                // Reactivation is queued on the event dispatch thread rather than run in the
                // caller.
                ApplicationManager.getApplication().invokeLater(editor::reActivate);
            }
        }

        @Override
        public boolean isNeedToChange() {
            // Needs the preview shown in some form, the window layout included, and the designer
            // editor active.
            return owner.isPreviewVisible() && editor.isActive();
        }
    }
}
