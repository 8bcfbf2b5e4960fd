/*
 * Hosts a five-tab editor for one Screen in which every tab works on the same copy, editedScreen,
 * while the descriptor passed to openScreen stays untouched until a save. A tab change goes
 * through switchTab: the leaving tab must first commit its edits into the copy through canSave,
 * then it is deactivated and the new tab is activated with the same copy, and a failed switch
 * restores the previous tab. Saving checks that the id is unique and that the location is valid,
 * copies editedScreen into the original, registers the original in its project when it is missing,
 * and posts change and presentation events on the event bus. openScreen sets the screen fields
 * that saving, diffing, closing and file-event handling read. Bus events about changed source
 * files or project screens either reload the screen under the UI lock or hand off to the
 * external-change check.
 */
package com.telsaria.studio.ui.screendesign;

import com.google.common.base.Strings;
import com.google.common.eventbus.Subscribe;
import com.telsaria.studio.backend.context.PageContext;
import com.telsaria.studio.backend.lang.ControllerCompiler;
import com.telsaria.studio.backend.lang.LanguageRegistry;
import com.telsaria.studio.backend.layout.LayoutSettings;
import com.telsaria.studio.backend.layout.ScreenLoader;
import com.telsaria.studio.backend.sd.DatasourceProcessor;
import com.telsaria.studio.backend.sd.ScreenDescriptor;
import com.telsaria.studio.backend.sd.ScreenFactory;
import com.telsaria.studio.common.MessageKeys;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.XmlParser;
import com.telsaria.studio.common.events.ActivePageEvent;
import com.telsaria.studio.common.events.EntitySnapshot;
import com.telsaria.studio.common.events.FileChangeKind;
import com.telsaria.studio.common.events.FileChangedEvent;
import com.telsaria.studio.common.events.ModelChangedEvent2;
import com.telsaria.studio.common.events.ModuleEntityChangedEvent;
import com.telsaria.studio.common.events.OpenScreenEvent;
import com.telsaria.studio.common.events.PresentationChangeEvent;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.Screen;
import com.telsaria.studio.ui.AbstractPage;
import com.telsaria.studio.ui.AccordionItem;
import com.telsaria.studio.ui.ChangeTracker;
import com.telsaria.studio.ui.CodeNavigator;
import com.telsaria.studio.ui.ConfigWatcher;
import com.telsaria.studio.ui.EditablePage;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.app.ObjectType;
import com.telsaria.studio.ui.app.PageNavigator;
import com.telsaria.studio.ui.app.SearchResult;
import com.telsaria.studio.ui.common.ChangeCheck;
import com.telsaria.studio.ui.common.ComponentUtils;
import com.telsaria.studio.ui.common.ConfigDiff;
import com.telsaria.studio.ui.common.SourceDiff;
import com.telsaria.studio.ui.sd.actions.DatasourceEditor;
import com.telsaria.studio.ui.sd.controller.ControllerEditor;
import com.telsaria.studio.ui.sd.layout.ScreenLayoutDesigner;
import com.telsaria.studio.ui.sd.prop.ScreenPropertiesPanel;
import com.telsaria.studio.ui.sd.xmleditor.XmlEditorPanel;
import com.vaadin.ui.Accordion;
import com.vaadin.ui.TabSheet;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.annotation.Nullable;

import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ScreenDesignPage extends AbstractPage implements EditablePage, AccordionItem, ChangeTracker {
	
	/**
	 * Page type key returned by getPageType().
	 */
	public static final String SCREEN_TYPE = "scr";

    private Logger log = LoggerFactory.getLogger(getClass());

	private Project project;

	/**
	 * Working copy that every tab reads and writes through activate() and commit();
	 * commitChanges() copies it into screen.
	 */
	private Screen editedScreen;
    /**
     * Copy taken in openScreen() and not reassigned elsewhere here; onFileChange() compares
     * against it to tell whether anything was edited since opening.
     */
    private Screen savedScreen;
	/**
	 * Snapshot of `editedScreen`. It is retaken on every tab switch and after each
	 * commit. It is null until `openScreen()` runs.
	 */
	private EntitySnapshot screenState;

    private ScreenPropertiesPanel propertiesTab;
    private ScreenLayoutDesigner layoutDesigner;
    private DatasourceEditor datasourcesTab;
    private XmlEditorPanel xmlTab;
    ControllerEditor controllerTab;

    private DatasourceProcessor datasourceProcessor;

    /**
     * Tab that was last activated; canSave() commits through it. It starts as propertiesTab but is
     * only activated in openScreen().
     */
    private ScreenPart activeTab;
    private final LanguageRegistry languageRegistry;
	/**
	 * Descriptor given to openScreen(); it receives the edits on commit, and isUnchanged(), the
	 * diff dialog and the file watching all use it.
	 */
	private Screen screen;
	TabSheet tabSheet;
	/**
	 * Raised only around the programmatic selection in selectTabSilently().
	 */
	boolean tabSwitching;
	/**
	 * True until the first successful commitChanges(); while set, hasSameContent() reports a
	 * change and the diffs treat the original side as absent.
	 */
	private boolean newScreen;
	/**
	 * Set when a watched source file changes and cleared by `onDialogChoice()`, or by
	 * `onFileChange()` itself when it reloads without asking. While set, further file events are
	 * ignored.
	 */
	private volatile boolean externalChange;
    private boolean readOnly;
    /**
     * True only while openScreen() runs; it lets switchTab() move to controllerTab without
     * requiring the current tab to commit.
     */
    private boolean updating;
    private final ScreenLoader screenLoader;

    /**
     * Tabs are added in the order properties, layout, datasources, XML, controller, so
     * propertiesTab is the sheet's first tab, matching the initial activeTab.
     */
    public ScreenDesignPage(App app,
                            Messages messages,
                            Project project,
                            PageNavigator pageNavigator,
                            ScreenPropertiesPanel propertiesTab,
                            ScreenLayoutDesigner layoutDesigner,
                            DatasourceEditor datasourcesTab,
                            XmlEditorPanel xmlTab,
                            ControllerEditor controllerTab,
                            PageContext pageContext,
                            DatasourceProcessor datasourceProcessor,
                            LanguageRegistry languageRegistry,
                            ScreenLoader screenLoader) {
		
		super(app, pageNavigator, messages, pageContext);

		this.project = project;

		this.propertiesTab = propertiesTab;
		this.layoutDesigner = layoutDesigner;
		this.datasourcesTab = datasourcesTab;
		this.xmlTab = xmlTab;
		this.controllerTab = controllerTab;

		this.datasourceProcessor = datasourceProcessor;
        this.languageRegistry = languageRegistry;
        this.screenLoader = screenLoader;

        addButtonBeforeClose(createOkButton());
		addButtonBeforeClose(createApplyButton());
		addButtonBeforeClose(createDiffButton());

        tabSheet = new TabSheet();
        ComponentUtils.setId(tabSheet, "tabSheetScreenPage");
        tabSheet.setStyleName("borderless");
        tabSheet.setSizeFull();

        tabSheet.addTab(propertiesTab, messages.getMessage("ScreenDesignPage.properties"), null);
        tabSheet.addTab(layoutDesigner, messages.getMessage("ScreenDesignPage.layout"), null);
        tabSheet.addTab(datasourcesTab, messages.getMessage("ScreenDesignPage.datasources"), null);
        tabSheet.addTab(xmlTab, messages.getMessage("ScreenDesignPage.xml"), null);
        tabSheet.addTab(controllerTab, messages.getMessage("ScreenDesignPage.controller"), null);

		contentLayout.addComponent(tabSheet);
		contentLayout.setExpandRatio(tabSheet, 1.0f);

        activeTab = propertiesTab;

        tabSheet.addSelectedTabChangeListener(new TabChangeListener(this));
	}

    @Override
    public void onShow() {
        publishPageSelection();
    }

    /**
     * The leaving tab must commit valid edits, except during openScreen() when the target is
     * controllerTab. If the commit fails, the sheet is put back on activeTab and nothing else
     * changes.
     */
    private void switchTab(ScreenPart tab) {
        boolean noProblems = (updating && tab == controllerTab) || canSave();
        if (noProblems) {
            ScreenPart prevTab = activeTab;
            boolean deactivated = false;
            try {
                // Snapshot is retaken before the old tab is deactivated, so it reflects the copy
                // as the leaving tab committed it.
                screenState = new EntitySnapshot(editedScreen);

                activeTab.deactivate();
                deactivated = true;
                activeTab = tab;
                activeTab.activate(this, editedScreen);
                activeTab.openingFocus();
                publishPageSelection();
            } catch (Exception e) {
                activeTab = prevTab;
                if (deactivated) {
                    prevTab.activate(this, editedScreen);
                }
                selectTabSilently(prevTab);
            }
        } else {
            selectTabSilently(activeTab);
        }
    }


    /**
     * The finally block resets the flag even when setSelectedTab throws, so later user selections
     * are not treated as silent ones.
     */
    private void selectTabSilently(ScreenPart tab) {
        tabSwitching = true;
        try {
            tabSheet.setSelectedTab(tab);
        } finally {
            tabSwitching = false;
        }
    }

    public Screen getScreen() {
		return screen;
	}

    public Screen getEditedScreen() {
        return editedScreen;
    }

    public ScreenPart getActiveTab() {
        return activeTab;
    }

    /**
     * editedScreen and savedScreen are separate copies of descriptor, so edits leave descriptor
     * alone until commitChanges(). updating is reset in finally even if a tab fails to activate.
     */
    public void openScreen(Screen descriptor, boolean newScreen, boolean readOnly) {
        updating = true;
        try {
            this.screen = descriptor;
            this.newScreen = newScreen;
            this.readOnly = readOnly;

            editedScreen = new Screen().copyFrom(descriptor);
            savedScreen = new Screen().copyFrom(descriptor);
            screenState = new EntitySnapshot(editedScreen);

            activeTab.activate(this, editedScreen);
            activeTab.openingFocus();

            // New screens stay on the properties tab. For an existing screen whose controller is
            // editable and fails the compiler's isValid check, the controller tab is selected and
            // committed; otherwise the layout designer is selected.
            if (!newScreen) {
                ControllerCompiler compiler = languageRegistry.getCompiler(descriptor.getControllerLang());
                boolean shouldOpenControllerTab = descriptor.isControllerEditable()
                        && !compiler.isValid(descriptor.getController(), StringUtils.EMPTY);
                if (shouldOpenControllerTab) {
                    tabSheet.setSelectedTab(controllerTab);
                    controllerTab.commit(editedScreen);
                } else tabSheet.setSelectedTab(layoutDesigner);
            }

        } finally {
            updating = false;
        }
    }

    /**
     * Loads using the original screen's module name and reference, not the edited ones.
     */
    public LayoutSettings loadDescriptor() {
		return screenLoader.load(project, screen.getModule().getName(), screen.getReference());
	}

    public ScreenLayoutDesigner getLayoutDesigner() {
        return layoutDesigner;
    }

    public ScreenPropertiesPanel getPropertiesTab() {
        return propertiesTab;
    }

    @Override
    protected void save(boolean closeAfter) {
        // A duplicate id stops the save with a notification naming the id, the agent and the
        // module, or "?" when there is no module.
        if (!isScreenIdUnique()) {
            app.showTrayNotification(messages.getMessage("ScreenDesignPage.uniqueScreenId", editedScreen.getId(),
                    editedScreen.getAgent(), editedScreen.getModule() != null ? editedScreen.getModule().getName() : "?"));
            return;
        }

        Path path = editedScreen.getReferencePath();
        // For a new screen isUnchanged() is always false, so this reduces to whether the
        // descriptor file already exists; overwriting it needs confirmation, and closeAfter is
        // handed to the listener.
        if (newScreen && !isUnchanged() && Files.exists(path)) {
            app.showConfirmDialog(
                messages.getMessage("ScreenDesignPage.rewriteDescriptor", path),
                new RewriteConfirmListener(this, closeAfter));

        } else commitChanges(closeAfter);
    }


    /**
     * Rejects a reference whose folder is the module's root package. Example with root package a.b
     * and module app: "a/b/app/main.xml" gives reqPackage a.b.app, equal to screensPackage, so it
     * is refused; "a/b/app/orders/main.xml" gives a.b.app.orders and passes. A reference with no
     * '/' or only a leading one leaves reqPackage null and passes.
     */
    final void commitChanges(boolean closeAfter) {
        String screensPackage = project.getRootPackage() + "." + editedScreen.getModule().getName();
        String reference = editedScreen.getReference();
        String reqPackage = null;
        int i = reference.lastIndexOf('/');
        if (i > 0) {
            reqPackage = reference.substring(0, i).replace('/', '.');
        }

        // The descriptor must not lie directly in the module's root package
        if (Objects.equals(screensPackage, reqPackage)) {
            app.showTrayNotificationWithDescription(messages.getMessage("ScreenDesignPage.invalidScreenLocTitle"),
                    messages.getMessage("ScreenDesignPage.invalidScreenLocDesc"));
            return;
        }

        // A focus component id that no longer names a component is cleared, and the datasource
        // processor is run again on the copy.
        if (!Strings.isNullOrEmpty(editedScreen.getFocusComponent())) {
            if (!editedScreen.getComponentIds().contains(editedScreen.getFocusComponent())) {
                editedScreen.setFocusComponent(null);
                datasourceProcessor.process(editedScreen);
            }
        }
		// The event is built from screen before the copy; update() is called after the copy and
		// again after project registration, and the event is posted only if it then reports a
		// structure or content change.
		ModuleEntityChangedEvent changeEvent = new ModuleEntityChangedEvent(screen, this);

        screen.copyFrom(editedScreen);

        changeEvent.update();

        // Taken from the screen's own module, which shadows the field.
        Project project = screen.getModule().getProject();
		// A screen missing from the project is matched to an entry with equal module, id and
		// reference and the same agent (compared with ==), which receives the data; without a
		// match the screen is added and the change marked structural. The project event is posted
		// in both cases.
		if (!project.getScreens().contains(screen)) {
			ModelChangedEvent2 project2Event = new ModelChangedEvent2(project, this);

			/* Search existing descriptor instance */
			Screen existingDescriptor = null;
			for (Screen screenEntry : project.getScreens()) {
				if (screenEntry.getModule().equals(screen.getModule()) && screenEntry.getId().equals(screen.getId())
                        && screenEntry.getReference().equals(screen.getReference()) && screenEntry.getAgent() == screen.getAgent()) {
					existingDescriptor = screenEntry;
					break;
				}
			}

			if (existingDescriptor != null) {
				existingDescriptor.copyFrom(screen);
			} else {
                project.addScreen(screen);
                changeEvent.setStructureChanged(true);
            }

			project2Event.postTo(eventBus);
		}

		changeEvent.update();
		if (changeEvent.isStructureChanged() || changeEvent.isContentChanged()) {
			eventBus.post(changeEvent);
		}
		postSaveEvent(changeEvent);

		// Retaking the snapshot and clearing newScreen makes later isUnchanged() calls compare
		// real content.
		this.screenState = new EntitySnapshot(editedScreen);
		this.newScreen = false;

        if (closeAfter) pageNavigator.closePage(true);
        else showSaved();
	}

    /**
     * Layout settings are sent only when a present size is set or preview mode is on; otherwise
     * the event carries null. Example: blank size and preview off gives null settings.
     */
    private void postSaveEvent(ModuleEntityChangedEvent changeEvent) {
        final String presentSize = layoutDesigner.getPresentSize();
        final boolean previewMode = layoutDesigner.isPreviewMode();

        LayoutSettings s = null;
        if (StringUtils.isNotBlank(presentSize) || previewMode) {
            s = new LayoutSettings();
            s.setPresentSize(presentSize);
            s.setPreviewMode(previewMode);
        }

        eventBus.post(new PresentationChangeEvent(s, changeEvent));
    }

    /**
     * Only a validation exception becomes a notification and false; any other exception from the
     * tab propagates to the caller.
     */
    @Override
	public boolean canSave() {
		try {
            return activeTab.commit(editedScreen);
		} catch (com.vaadin.data.Validator.InvalidValueException e) {
			app.showTrayNotificationWithDescription("Validation error", e.getMessage());
			return false;
		}
	}

	/**
	 * Checks every project screen other than the original itself, by identity. A clash means equal
	 * module, equal id and equal agent, with ids and agents compared null-safely.
	 */
	private boolean isScreenIdUnique() {
		for (Screen otherScreen : project.getScreens()) {
			if (otherScreen != screen && otherScreen.getModule().equals(editedScreen.getModule())
			    && ObjectUtils.equals(otherScreen.getId(), editedScreen.getId())
                    && ObjectUtils.equals(otherScreen.getAgent(), editedScreen.getAgent()))
			{
				return false;
			}
		}
		return true;
	}

	@Nullable
	@Override
	public TabSheet getTabSheet() {
		return tabSheet;
	}

    /**
     * For a new screen the original side of the XML, controller, module, reference and id diffs is
     * null; multipleOpen always compares both values. The dialog opens only if some diff reports a
     * change.
     */
    @Override
    protected void applyChanges() {
        SourceDiff xmlDiff = new SourceDiff(screen.getReference(), editedScreen.getReference(),
                newScreen ? null : screen.getXml(), editedScreen.getXml(), messages.getMessage("ScreenDesignPage.xml"));
        SourceDiff controllerDiff = new SourceDiff(screen.getControllerPath().toString(), editedScreen.getControllerPath().toString(),
                newScreen ? null : screen.getController(), editedScreen.getController(), messages.getMessage("ScreenDesignPage.controller"));
        ConfigDiff moduleDiff = new ConfigDiff(
                messages.getMessage("ScreenDesignPage.module"),
                newScreen ? null : screen.getModule(),
                editedScreen.getModule());

        ConfigDiff refDiff = new ConfigDiff(
                messages.getMessage("ScreenDesignPage.reference"),
                newScreen ? null : screen.getReference(),
                editedScreen.getReference());

        ConfigDiff idDiff = new ConfigDiff(
                messages.getMessage("ScreenDesignPage.id"),
                newScreen ? null : screen.getId(),
                editedScreen.getId());

        ConfigDiff multiOpenDiff = new ConfigDiff(
                messages.getMessage("ScreenDesignPage.multipleOpen"),
                screen.getMultipleOpen(),
                editedScreen.getMultipleOpen());

        ChangeCheck dialog = new ChangeCheck(
                Arrays.asList(xmlDiff, controllerDiff),
                Arrays.asList(moduleDiff, refDiff, idDiff, multiOpenDiff));
        if (dialog.hasChanges()) app.showWindow(dialog);
        else showNoChanges();
    }

    @Override
	public boolean isUnchanged() {
		return hasSameContent(screen);
	}

	/**
	 * Non-blank XML on both sides is parsed and normalized before comparing; blank XML is compared
	 * as it is. The agent is compared with ==.
	 */
	private boolean hasSameContent(Screen otherDescr) {
		if (newScreen) return false;

		String xml = otherDescr.getXml();
		if (StringUtils.isNotBlank(xml)) xml = XmlParser.normalize(XmlParser.parse(xml), project);

		String xml2 = editedScreen.getXml();
		if (StringUtils.isNotBlank(xml2)) xml2 = XmlParser.normalize(XmlParser.parse(xml2), project);

		return isSameText(xml, xml2)
		        && isSameText(otherDescr.getController(), editedScreen.getController())
				&& Objects.equals(otherDescr.getModule(), editedScreen.getModule())
				&& Objects.equals(otherDescr.getReference(), editedScreen.getReference())
				&& Objects.equals(otherDescr.getId(), editedScreen.getId())
				&& Objects.equals(otherDescr.getMultipleOpen(), editedScreen.getMultipleOpen())
				&& otherDescr.getAgent() == editedScreen.getAgent();
	}

	@Override
	public String getCaption() {
		return messages.getMessage("ScreenDesignPage.caption");
	}

    /**
     * Dev mode closes immediately, and a project that does not ask before closing closes after a
     * "nothing saved" notice. Otherwise an unchanged, valid page closes; a changed one opens a
     * yes, no, show diff or cancel dialog; a failed commit offers discard or cancel. Any exception
     * while checking is logged and the page closes.
     */
    @Override
	public boolean canClose() {

	    if (app.isDevMode()) return true;
	    if (!isAskBeforeClosing(project)) {
            showNothingSaved();
            return true;
        }

        boolean confirm = false;

    	try {
    		if (canSave()) {
                if (isUnchanged()) return true;
                confirm = true;
            }
    	} catch (Exception e) {
            log.error("Error closing page", e);
    		return true;
    	}

        if (confirm) {
    		String title = messages.getMessage("ScreenDesignPage.closeTitle");
    		String questionStr = messages.getMessage("ScreenDesignPage.modified");
	        Map<Object, Object> dialogOptions = createDialogOptions();
			app.showOptionsDialogWithFlags(
					title,
					questionStr,
					new String[]{
						messages.getMessage(MessageKeys.YES),
						messages.getMessage(MessageKeys.NO),
						messages.getMessage("showDiff"),
						messages.getMessage(MessageKeys.CANCEL)
					},
					dialogOptions,
                    new CloseDiffListener(this, dialogOptions));

    	} else {
    		String title = messages.getMessage("ScreenDesignPage.closeTitle");
    		String question = messages.getMessage("ScreenDesignPage.errorOnCommit");
    		app.showOptionsDialog(title, question, new String[]{
    			messages.getMessage("ScreenDesignPage.closeDiscard"),
    			messages.getMessage(MessageKeys.CANCEL)
    		}, new CloseDiscardListener(this));
    	}

    	// Reached only after a dialog was shown; its listener decides whether the page closes.
    	return false;
    }

	
	@Override
	public String getPageType() {
		return SCREEN_TYPE;
	}

	@Subscribe
	public void onFileChange(FileChangedEvent e) {
		// Nothing happens before openScreen() or while an external change is still pending.
		if (screen == null || externalChange) return;

		Path candidate = e.getPath();
        List<Path> sourceFiles = screen.getSourceFiles();
		for (Path path : sourceFiles) {
			try {
				// Only the first source file that matches is handled, because of the break; an
				// IOException from the comparison is logged and the loop moves to the next path.
				if (Files.isSameFile(path, candidate)) {
                    log.debug("A screen part is changed externally: " + path);

					externalChange = true;

                    // Only a non-deleting change to the descriptor, with no local edits since
                    // opening, reloads without asking. Every other change of a source file goes to
                    // `checkExternalChanges()`. Both run under the UI lock.
                    app.accessSynchronously(() -> {
                        if (e.getKind() != FileChangeKind.DELETED
                                && Objects.equals(path, screen.getReferencePath()) && canSave() && hasSameContent(savedScreen)) {
                            // No local edits since opening: reload without asking
                            closeModalWindows();
                            publishScreen();
                            externalChange = false;
                        } else {
                            checkExternalChanges();
                        }
                    });
					break;
				}
			} catch (IOException ign) {
                log.debug("onFileChange(): " + ign.toString());
            }
		}
	}

	@Override
    protected void onDialogChoice(int choice) {
        // Any choice, whatever its value, re-enables file-event handling.
        externalChange = false;
    }

    /**
     * Reloads only when a ScreenDescriptor or ScreenFactory reports a change to its "screens" key;
     * the reload task runs under the UI lock.
     */
    @Subscribe
	public void onProjectChanged(ModelChangedEvent2 e) {
		Object entity = e.getEntity();
		if (entity instanceof ScreenDescriptor || entity instanceof ScreenFactory) {
			if (e.getChangedKeys().contains("screens")) {
				app.accessSynchronously(new ScreenReloadTask(this));
			}
		}
	}

	/**
	 * Reads the sheet's selected tab rather than activeTab; a selection matching no tab posts a
	 * null tab name.
	 */
	private void publishPageSelection() {
		String activeTabName = null;
		if (tabSheet.getSelectedTab() == propertiesTab) activeTabName = "properties";
		else if (tabSheet.getSelectedTab() == layoutDesigner) activeTabName = "layout";
		else if (tabSheet.getSelectedTab() == datasourcesTab) activeTabName = "datasources";
		else if (tabSheet.getSelectedTab() == xmlTab) activeTabName = "xml";
		else if (tabSheet.getSelectedTab() == controllerTab) activeTabName = "controller";

		eventBus.post(new ActivePageEvent(this, "screen_page", activeTabName, null));
	}

	public CodeNavigator createCallback() {
		return new PageCallbackImpl(this);
	}

    @Override
	public boolean isNewScreen() {
		return newScreen;
	}

	/**
	 * Does nothing before openScreen() has set screen.
	 */
	@Override
	public void publishScreen() {
		if (screen == null) {
			return;
		}

		eventBus.post(new OpenScreenEvent(screen));
	}

	/**
	 * A null accordion only skips the tab selection; the screen is still selected in the navigator
	 * content.
	 */
	@Override
	public void showInAccordion(@Nullable Accordion accordion) {
		AbstractNavigatorContent navigatorContent = app.getBean(AbstractNavigatorContent.class);
		if (accordion != null) {
			accordion.setSelectedTab(navigatorContent);
		}
		navigatorContent.selectScreen(screen);
	}

	@Override
	public String toString() {
		return "ScreenDesignPage{@" +
				Integer.toHexString(hashCode()) +
				", screen=" + screen +
				'}';
	}

    /**
     * Points at the edited controller path while the controller tab is active, otherwise at the
     * edited reference resolved against the edited module.
     */
    @Override
    @Nullable
    protected ConfigWatcher getIdeTarget() {
        if (activeTab == controllerTab) {
            return new ConfigWatcher(this, editedScreen.getControllerPath());
        }
        return new ConfigWatcher(this, editedScreen.getModule().resolve(editedScreen.getReference()));
    }

    public boolean isReadOnly() {
        return readOnly;
    }

    @Override
    @Nullable
    protected String getChangeMessage() {
        // Built from the original screen's toString(), not from the edited copy.
        return messages.getMessage("LocalHistory.applyObject", "screen", screen.toString());
    }

    /**
     * Returns null while the original screen is not in the project's screen list, such as a new
     * one before its first save; the id serves as both name and key.
     */
    @Override
    public SearchResult getNavigationItem() {
        if (project.getScreens().contains(screen))
            return new SearchResult(screen.getId(), screen.getId(), ObjectType.SCREEN);
        return null;
    }
}
