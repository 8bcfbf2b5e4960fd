/*
 * Edits one view descriptor in a page. startEditing keeps the given view as originalView and a
 * separate copy, workingView, which validation, diffing and saving read, so edits stay off the
 * original until applied. Applying copies the working view back and posts a ViewCreationState on
 * the event bus; the first save of a new view also registers it with its project and entity.
 * Closing compares the two views and, when they differ or fail validation, asks the user through
 * DiscardCloseListener or DiffCloseListener, which finish the close. From construction until close
 * the page listens on the bus for outside saves and removals of the same view.
 */
package com.telsaria.studio.ui.view.design;

import com.google.common.eventbus.Subscribe;
import com.telsaria.studio.backend.EventEngine;
import com.telsaria.studio.backend.metadata.view.ViewStore;
import com.telsaria.studio.backend.services.BackendContext;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.MessageKeys;
import com.telsaria.studio.common.events.ChangeSet;
import com.telsaria.studio.common.events.ContextHelpEvent;
import com.telsaria.studio.common.events.EntityListenerHistoryAction;
import com.telsaria.studio.common.events.OpenViewEvent;
import com.telsaria.studio.common.events.ViewCreationState;
import com.telsaria.studio.common.events.ViewRemovedEvent;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.ViewConfig;
import com.telsaria.studio.common.model.ViewDescriptor;
import com.telsaria.studio.ui.AbstractPage;
import com.telsaria.studio.ui.AccordionHolder;
import com.telsaria.studio.ui.ReopenablePage;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.app.PageNavigator;
import com.telsaria.studio.ui.common.DiffChecker;
import com.telsaria.studio.ui.common.SourceDiff;
import com.telsaria.studio.ui.common.ValueDiff;
import com.telsaria.studio.ui.designer.EntitiesNavigatorContent;
import com.vaadin.data.Validator.InvalidValueException;
import com.vaadin.ui.Accordion;
import com.vaadin.ui.Button;
import com.vaadin.ui.TabSheet;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.Map;
import java.util.Objects;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ViewDesignPage extends AbstractPage implements AccordionHolder, ReopenablePage {
	private Logger log = LoggerFactory.getLogger(getClass());
	private final Button editButton;

	Project project;
	EventEngine eventBus;
	private ViewStore viewStore;

	/**
	 * Is never the originalView object itself; a save that posts replaces it with a fresh copy.
	 */
	private ViewDescriptor workingView;
	ViewDescriptor originalView;

	private ViewPropertiesPanel designer;

	private ChangeSet stateTracker;

	/**
	 * True from startEditing(view, true) until the first save completes; it makes that save
	 * register the view and makes isDirty report true.
	 */
	private boolean isNewView;
	private boolean readOnly;
	private boolean saved;

	public static final String VIEW_TYPE = "viw";

    /**
     * The apply button is kept in a field so setReadOnly can hide it; all three buttons go in
     * before the close button.
     */
    public ViewDesignPage(App app, Messages messages, EventEngine eventBus, Project project, ViewStore viewStore,
                          PageNavigator pageNavigator, ViewPropertiesPanel viewDesigner, BackendContext backend) {
        super(app, pageNavigator, messages, backend);
        this.project = project;
        this.eventBus = eventBus;
        this.viewStore = viewStore;
        this.designer = viewDesigner;
        eventBus.register(this);
        insertBeforeClose(createOkButton());
        editButton = createApplyButton();
        insertBeforeClose(editButton);
        insertBeforeClose(createDiffButton());
        contentLayout.addComponent(viewDesigner);
    }

    @Override
    public void onShow() {
        eventBus.post(new ContextHelpEvent(this, "view_page", null, null));
    }

    public ViewDescriptor getOriginalView() {
		return originalView;
	}

	/**
	 * Must run before hasNoChanges, onDiffRequested or getFilePath, which dereference both views.
	 */
	public void startEditing(ViewDescriptor view, boolean isNew) {
		originalView = view;
		isNewView = isNew;
		readOnly = false;
		workingView = new ViewDescriptor().copyFrom(view);
		stateTracker = new ChangeSet(workingView);
        designer.setEditedView(view);
	}

	@Override
	protected boolean canApply() {
		try {
			return designer.isValid(workingView);
		} catch (InvalidValueException e) {
			app.showTrayMessageWithDescription(messages.getMessage("ViewDesignPage.validation.error"), e.getMessage());
		}
		return false;
	}

	@Override
	protected void setSavedState(boolean closeAfterSave) {
		ViewCreationState viewCreationState = new ViewCreationState(originalView, this);
		originalView.copyFrom(workingView);
		viewCreationState.captureChanges();
		if (isNewView) {
			EntityListenerHistoryAction action = new EntityListenerHistoryAction(project, this);
			project.getAppLock().runLocked(new ViewRegisterTask(this));
			action.publish(eventBus);
		}
		if (isNewView || viewCreationState.hasChanges()) {
			try {
				workingView = new ViewDescriptor().copyFrom(originalView);
				viewCreationState.setNew(isNewView);
				eventBus.post(viewCreationState);
			} catch (Exception e) {
				if (isNewView) {
					unregisterView();
				}
				throw e;
			}
		}
		// The change tracker restarts on the current working copy whether or not anything was
		// posted.
		stateTracker = new ChangeSet(workingView);
		saved = true;
		if (closeAfterSave) {
			pageManager.closePage(true);
		} else {
			showNotSavedWarning();
		}
		// Cleared last, so a later save neither registers the view again nor marks its event as
		// new.
		isNewView = false;
	}

	@Nullable
	@Override
	public TabSheet getTabSheet() {
		return null;
	}

	private void unregisterView() {
		app.accessSynchronously(new ViewUnregisterTask(this));
	}

	@Override
	public void close() {
		eventBus.unregister(this);
		super.close();
	}

	@Override
	protected void onDiffRequested() {
		SourceDiff diff = new SourceDiff(
				isNewView ? "" : originalView.getReference(),
				workingView.getReference(),
				isNewView ? null : originalView.getXml(),
				workingView.getXml(), null);
		ValueDiff valueDiff = new ValueDiff(messages.getMessage("ViewPropertiesPanel.viewConfig"),
				isNewView ? null : originalView.getViewConfig(),
				workingView.getViewConfig());

		DiffChecker diffChecker = new DiffChecker(diff, Arrays.asList(valueDiff));
		if (diffChecker.hasChanges()) {
			app.onTrayMessageEvent(diffChecker);
		} else {
			warnNoChanges();
		}
	}

	@Override
	protected boolean hasNoChanges() {
		return isSameText(originalView.getXml(), workingView.getXml()) && Objects.equals(originalView.getViewConfig(), workingView.getViewConfig());
	}

	@Override
	public String getTitle() {
		return messages.getMessage("ViewDesignPage.caption");
	}

	@Override
	public boolean isClosable() {
        if (app.isReadOnlyMode()) {
            return true;
        }
		if (!isAskBeforeClosing(project)) {
			warnNoSaved();
			return true;
		}
		try {
			if (!canApply()) {
				throw new InvalidValueException("");
			}
			if (hasNoChanges()) {
				return true;
			}
		} catch (InvalidValueException e) {
			app.showOptionsDialog(messages.getMessage("ViewDesignPage.closeTitle"), messages.getMessage("ViewDesignPage.errorOnCommit"),
					new String[]{messages.getMessage("ViewDesignPage.closeDiscard"), messages.getMessage(MessageKeys.CANCEL)}, new DiscardCloseListener(this));
			return false;
		} catch (Exception e) {
			log.error("Error closing page", e);
			return true;
		}
		Map properties = getIgnoreOptions();
		app.showOptionsDialogWithStates(messages.getMessage("ViewDesignPage.caption"), messages.getMessage("ViewDesignPage.modified"),
				new String[]{messages.getMessage(MessageKeys.DONT_SAVE), messages.getMessage(MessageKeys.SAVE), messages.getMessage("showDiff"), messages.getMessage(MessageKeys.CANCEL)},
				properties, new DiffCloseListener(this, properties));
		return false;
	}

	@Override
	public String getText() {
		return VIEW_TYPE;
	}

	@Subscribe
	public void onViewSaved(ViewCreationState viewCreationState) {
		if (originalView == viewCreationState.getView() && viewCreationState.getSource() instanceof ViewStore) {
			checkExternalChanges();
		}
	}

	@Subscribe
	public void onViewRemoved(ViewRemovedEvent removedEvent) {
		if (originalView == removedEvent.getView()) {
			checkExternalChanges();
		}
	}

	@Override
	@Nullable
	protected Path getFilePath() {
		ViewConfig viewConfig = workingView.getViewConfig();
		return viewConfig == null ?  null : viewConfig.getRealPath();
	}

	@Override
	@Nullable
	protected String getSourceName() {
		return messages.getMessage("LocalHistory.applyObject", new Object[]{"view", workingView.getReference()});
	}

	public boolean isReadOnly() {
		return readOnly;
	}

	public boolean isSaved() {
		return saved;
	}

	public void setReadOnly(boolean readOnly) {
		// Only the apply button follows this flag; OK and diff stay visible.
		this.readOnly = readOnly;
		editButton.setVisible(!readOnly);
	}

	@Override
	public void reload() {
		if (originalView != null) {
			eventBus.post(new OpenViewEvent(originalView));
		}
	}

	@Override
	public boolean isDirty() {
		return isNewView;
	}

	@Override
	public void setAccordion(@Nullable Accordion accordion) {
		EntitiesNavigatorContent navigator = app.getBean(EntitiesNavigatorContent.class);
		if (accordion != null) {
			accordion.setSelectedTab(navigator);
		}
		navigator.selectView(originalView);
	}

}
