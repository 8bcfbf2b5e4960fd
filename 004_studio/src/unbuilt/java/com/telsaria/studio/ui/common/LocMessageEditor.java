package com.telsaria.studio.ui.common;

import com.google.common.base.Strings;
import com.telsaria.studio.backend.MessageService;
import com.telsaria.studio.backend.config.AppProperties;
import com.telsaria.studio.backend.config.ConfigKeys;
import com.telsaria.studio.common.CommonUtils;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.Notifier;
import com.telsaria.studio.common.model.BuiltScreen;
import com.telsaria.studio.common.model.Module;
import com.telsaria.studio.common.model.ProjectModule;
import com.telsaria.studio.common.model.Screen;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.common.vaadin.StudioButton;
import com.vaadin.shared.ui.label.ContentMode;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.ComboBox;
import com.vaadin.ui.Component;
import com.vaadin.ui.Field;
import com.vaadin.ui.GridLayout;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.TextArea;
import com.vaadin.ui.VerticalLayout;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LocMessageEditor extends AbstractDialog {
	private Logger log = LoggerFactory.getLogger(this.getClass());

	private MessageCallback callback;

	/**
	 * Set while KeySelectChangeListener fills the text areas, so LocaleValueChangeListener does
	 * not record those fills as user edits.
	 */
	boolean updatingUi;

	/**
	 * Messages to save on commit; markChanged makes the set hold the latest instance of each.
	 */
	private Set<BuiltScreen> changedMessages = new HashSet<BuiltScreen>();

	ComboBox keySelect;
	/**
	 * When true, commit saves the selected message even if nothing was marked changed; set by the
	 * forced entry points and reset at the end of commit.
	 */
	private boolean saveCurrent = false;

	private Module module;
	private String messagesPack;
	private String messageKey;

	/**
	 * Non-null only for screen-based edits; it decides which save overload commit uses and whether
	 * resolveMessagesPath may use the project module instead.
	 */
	@Nullable
	private Screen screen;

	BuiltScreen selectedMessage;
	/**
	 * The TreeMap keeps keys sorted, so the key combo lists messages in key order.
	 */
	TreeMap<String, BuiltScreen> messagesByKey;

	private MessageService messageService;

	/**
	 * Locale key to display name in configuration order; the first configured locale is stored
	 * under the key default, and this order sets the form's row order.
	 */
	private Map<String, String> localeNames = new LinkedHashMap<String, String>();

	/**
	 * One text area per locale key, filled by buildForm and read by the key-select, styling and
	 * focus logic.
	 */
	Map<String, TextArea> editors = new HashMap<String, TextArea>();
	/**
	 * The Add, Edit and Delete buttons, toggled together by setEditingEnabled.
	 */
	private List<Component> buttons = new ArrayList<Component>();
	private VerticalLayout contentLayout;

	private App app;

	private Notifier notifications;

	/**
	 * In read-only mode commit only closes the dialog, and applyMessage keeps an already selected
	 * message instead of reloading it.
	 */
	private boolean readOnly = false;

	public LocMessageEditor(App app, MessageService messageService, Messages m,
	                        AppProperties appProperties, Notifier notifications) {
		super(app, m.getMessage("LocMessageEditor.title"));

		this.app = app;

		this.notifications = notifications;
		this.messageService = messageService;
		setResizable(false);
		setHeightUndefined();

		// A semicolon-separated list of name|code pairs, in the format parseLocales expects.
		String locs = appProperties.getProperty(ConfigKeys.MAIN, "cuba.availableLocales");

		parseLocales(locs);

		// The OK button is disabled in debug mode; setEditingEnabled keeps this rule when it
		// re-enables the dialog.
		getOkButton().setEnabled(!app.isDebugMode());
		ComponentIds.assignId(getOkButton(), "localizableSubmitBtn");
	}

	/**
	 * Example: "English|en;French|fr" yields default→English and fr→French; the first entry's own
	 * code is dropped in favour of default, and entries that do not split into exactly two parts
	 * are logged and skipped.
	 */
	public void parseLocales(String locs) {
		localeNames.clear();
		String[] localeArray = locs.split(";");
		for (int idx = 0; idx < localeArray.length; idx++) {
			String localeName = localeArray[idx];
			String[] loc = localeName.split("\\|");
			if (loc.length == 2) {
				localeNames.put(idx == 0 ? "default" : loc[1], loc[0]);
			} else {
				log.error("Locale {} has invalid format and will not be loaded", localeName);
			}
		}
	}

	public boolean editMessageKey(Module module, String messageKey) {
		return editMessageWithDefault(module, messageService.getMessagesPack(module), messageKey);
	}

	public boolean editMessage(Screen screen, String key, MessageCallback callback) {
		this.callback = callback;
		if (!validateMessage(screen.getMessagesPack(), key, false))
			return false;
		this.module = screen.getModule();
		this.messagesPack = screen.getMessagesPack();
		this.messagesByKey = messageService.getMessages(screen);

		if (key.startsWith("msg://"))
			this.messageKey = key.substring("msg://".length());
		else
			this.messageKey = key;

		this.screen = screen;

		// An unknown key becomes a new message whose default value comes from
		// CommonUtils.toDefaultValue; adding it to the map and marking it changed puts it in the
		// combo and saves it on commit.
		if (!Strings.isNullOrEmpty(messageKey)) {
			selectedMessage = messagesByKey.get(messageKey);

			if (selectedMessage == null) {
				selectedMessage = new BuiltScreen(messageKey);
				selectedMessage.getValues().put("default", CommonUtils.toDefaultValue(messageKey));
				messagesByKey.put(messageKey, selectedMessage);
				markChanged(selectedMessage);
			}
		}

		buildForm();

		return true;
	}

	public BuiltScreen getMessage() {
		return selectedMessage;
	}

	public void setReadOnly(boolean readOnly) {
		this.readOnly = readOnly;
	}

	/**
	 * The value only presets the message; applyMessage copies it in only when the stored message
	 * has no default value yet.
	 */
	public boolean editMessageWithValue(Module module, String messagesPack, String messageKey, String value) {
		return applyMessage(module, messagesPack, messageKey, BuiltScreen.create(messageKey, value));
	}

	public boolean editMessageWithValueForced(Module module, String messagesPack, String messageKey, String value, boolean saveAnyway) {
		saveCurrent = saveAnyway;
		return editMessageWithValue(module, messagesPack, messageKey, value);
	}

	public boolean editMessageEntry(Module module, String messagesPack, String messageKey, BuiltScreen message, boolean saveAnyway) {
		saveCurrent = saveAnyway;
		return applyMessage(module, messagesPack, messageKey, message);
	}

	private boolean applyMessage(Module module, String messagesPack, String messageKey, @Nullable BuiltScreen message) {
		if (!validateMessage(messagesPack, messageKey, true))
			return false;
		this.module = module;
		this.messagesPack = messagesPack;
		this.screen = null;
		this.messageKey = messageKey.substring("msg://".length());
		if (!readOnly || selectedMessage == null) {
			selectedMessage = messageService.getMessage(module, messagesPack, this.messageKey);
		}
		// Stored values win: a loaded message with a default value ignores the preset, while one
		// without a default gets every preset entry copied over existing entries with the same
		// locale keys.
		if (message != null && selectedMessage.getValues().get("default") == null) {
			for (Map.Entry<String, String> entry : message.getValues().entrySet()) {
				selectedMessage.getValues().put(entry.getKey(), entry.getValue());
			}
		}
		buildForm();
		return true;
	}

	public boolean editMessageWithDefault(Module module, String messagesPack, String messageKey) {
		return editMessageWithValue(module, messagesPack, messageKey, (String) null);
	}

	private boolean validateMessage(String messagesPack, String messageKey, boolean forceKey) {
		if (Strings.isNullOrEmpty(messagesPack)) {
			notifications.showWarning("Empty message pack name");
			return false;
		}
		if (forceKey) {
			if (Strings.isNullOrEmpty(messageKey)) {
				notifications.showWarning("Empty message key");
				return false;
			}

			if (!messageKey.startsWith("msg://")) {
				notifications.showWarning("Message key should begin with the 'msg://' prefix");
				return false;
			}
		}
		return true;
	}

	/**
	 * Edit single message in the provided pack
	 */
	public boolean editMessageByPack(Module module, String messagesPack, String messageKey, MessageCallback callback) {
		// The callback is replaced before the pack check, so even a rejected call drops the
		// previous callback. Otherwise this follows editMessage, but screen stays null and commit
		// saves through the module and pack overload.
		this.callback = callback;
		if (Strings.isNullOrEmpty(messagesPack)) {
			notifications.showWarning("Empty message pack name");
			return false;
		}

		this.module = module;
		this.messagesPack = messagesPack;
		this.messagesByKey = messageService.getMessages(module, messagesPack);
		this.screen = null;

		if (messageKey.startsWith("msg://"))
			this.messageKey = messageKey.substring("msg://".length());
		else
			this.messageKey = messageKey;

		if (!Strings.isNullOrEmpty(this.messageKey)) {
			selectedMessage = messagesByKey.get(this.messageKey);

			if (selectedMessage == null) {
				selectedMessage = new BuiltScreen(this.messageKey);
				selectedMessage.getValues().put("default", CommonUtils.toDefaultValue(this.messageKey));
				messagesByKey.put(this.messageKey, selectedMessage);
				markChanged(selectedMessage);
			}
		}

		buildForm();

		return true;
	}

	/**
	 * Rebuilds the whole form: three header rows for path, pack and key, plus one row per locale,
	 * which matches setRows. The key row is a plain label unless a callback exists, in which case
	 * buildKeyRow supplies the combo and buttons.
	 */
	private void buildForm() {
		GridLayout layout = new GridLayout();
		layout.setWidth("100%");
		layout.setColumns(2);
		layout.setColumnExpandRatio(0, 1f);
		layout.setColumnExpandRatio(1, 100f);
		layout.setRows(3 + localeNames.size());
		layout.setSpacing(true);

		// Clearing first lets each edit call replace the previous form instead of stacking a
		// second one.
		contentLayout.removeAllComponents();
		contentLayout.addComponent(layout);

		int row = 0;

		{
			Label label = new Label(msg.getMessage("LocMessageEditor.path"));
			label.setWidth("-1px");
			layout.addComponent(label, 0, row);
			layout.setComponentAlignment(label, Alignment.MIDDLE_RIGHT);

			// Shows the messages folder relative to the project root; for example, project /p and
			// folder /p/mod/src/x give mod/src/x.
			Path projectPath = Paths.get(module.getProject().getPath());
			Path messagesPack = resolveMessagesPath();
			layout.addComponent(new Label(projectPath.relativize(messagesPack).toString()), 1, row);
		}
		row++;

		{
			Label label = new Label(msg.getMessage("LocMessageEditor.messagePack"));
			label.setWidth("-1px");
			layout.addComponent(label, 0, row);
			layout.setComponentAlignment(label, Alignment.MIDDLE_RIGHT);

			layout.addComponent(new Label(messagesPack), 1, row);
		}
		row++;

		{
			Label label = new Label(msg.getMessage("LocMessageEditor.key"));
			label.setWidth("-1px");
			layout.addComponent(label, 0, row);
			layout.setComponentAlignment(label, Alignment.MIDDLE_RIGHT);

			if (callback == null) {
				layout.addComponent(new Label(messageKey), 1, row);
			} else {
				Component keyRow = buildKeyRow();
				layout.addComponent(keyRow, 1, row);
			}
		}

		int locIndex = 0;
		for (Map.Entry<String, String> entry : localeNames.entrySet()) {
			row++;
			String caption;
			if (entry.getKey().equals("default")) {
				// The captions are HTML: a default locale named English reads English (default)
				// over messages.properties, and fr named French reads French over
				// messages_fr.properties.
				caption = entry.getValue() + " (default)" + "<br/>messages.properties";
			} else {
				caption = entry.getValue() + "<br/>messages_" + entry.getKey() + ".properties";
			}
			Label label = new Label(caption);
			label.setContentMode(ContentMode.HTML);
			label.setWidth("-1px");
			layout.addComponent(label, 0, row);
			layout.setComponentAlignment(label, Alignment.MIDDLE_LEFT);

			TextArea editor = new TextArea();
			// The ids follow row order, so the first locale's area is localizableTextArea_0.
			ComponentIds.assignId(editor, "localizableTextArea_" + locIndex);
			locIndex++;
			editor.setWidth("100%");
			editor.setRows(3);
			// With no selected message the areas stay disabled until a key is chosen.
			if (selectedMessage == null)
				editor.setEnabled(false);
			else
				editor.setValue(Strings.nullToEmpty(selectedMessage.getValues().get(entry.getKey())));

			editor.addValueChangeListener(new LocaleValueChangeListener(this, entry));
			layout.addComponent(editor, 1, row);
			// The map is keyed by locale, so a rebuild replaces each configured locale's area.
			editors.put(entry.getKey(), editor);
		}

		// Styles depend on the values just loaded, so they are applied last.
		refreshStyles();
	}

	/**
	 * For a screen in a non-project module, this uses the project module's folder when it already
	 * holds messages.properties for the screen's pack; otherwise it uses the current module.
	 */
	private Path resolveMessagesPath() {
		Module currentModule = module;
		if (module != null && !(module instanceof ProjectModule) && screen != null) {
			ProjectModule projectModule = (ProjectModule) module.getProject().getModule(ProjectModule.class);

			Path projectModuleMsgPath = MessageService.getMessagesPath(projectModule, screen.getMessagesPack());
			if (Files.exists(Paths.get(projectModuleMsgPath.toString(), "messages.properties"))) {
				currentModule = projectModule;
			}
		}
		return MessageService.getMessagesPath(currentModule, messagesPack);
	}

	private Component buildKeyRow() {

		HorizontalLayout rowPanel = new HorizontalLayout();
		rowPanel.setSpacing(true);

		// The items are the BuiltScreen objects themselves, so the combo value is a message that
		// KeySelectChangeListener casts back. Immediate mode sends each change at once, and null
		// selection allows clearing the key.
		keySelect = new ComboBox();
		ComponentIds.assignId(keySelect, "localizableKeySelect");
		keySelect.setImmediate(true);
		keySelect.setNullSelectionAllowed(true);
		keySelect.setWidth("250px");
		for (BuiltScreen message : this.messagesByKey.values()) {
			keySelect.addItem(message);
		}
		keySelect.setValue(selectedMessage);

		keySelect.addValueChangeListener(new KeySelectChangeListener(this));

		rowPanel.addComponent(keySelect);
		rowPanel.setExpandRatio(keySelect, 1f);

		// Each button is also recorded in buttons so that setEditingEnabled can switch them all at
		// once.
		Button Button = new StudioButton("Add");
		buttons.add(Button);
		Button.setStyleName("link");
		Button.addClickListener(new AddKeyClickListener(this, rowPanel));

		rowPanel.addComponent(Button);

		Button = new StudioButton("Edit");
		buttons.add(Button);
		Button.setStyleName("link");
		Button.addClickListener(new EditKeyClickListener(this, rowPanel));

		rowPanel.addComponent(Button);

		Button = new StudioButton("Delete");
		buttons.add(Button);
		Button.setStyleName("link");
		Button.addClickListener(new DeleteKeyClickListener(this));

		rowPanel.addComponent(Button);

		return rowPanel;
	}

	void setEditingEnabled(boolean editingEnabled) {
		for (Component button : buttons) {
			button.setEnabled(editingEnabled);
		}

		for (TextArea editor : editors.values()) {
			editor.setEnabled(editingEnabled);
		}

		getOkButton().setEnabled(editingEnabled && !app.isDebugMode());
	}

	/**
	 * Replaces the combo items with the current contents of messagesByKey; the selected value is
	 * not set here.
	 */
	final void refreshKeySelect() {
		keySelect.removeAllItems();
		for (BuiltScreen message : messagesByKey.values()) {
			keySelect.addItem(message);
		}
	}

	@Override
	protected void initContentLayout(VerticalLayout content, HorizontalLayout buttons) {
		// Must exist before any buildForm call, which clears and refills it.
		contentLayout = new VerticalLayout();
		content.setHeightUndefined();
		content.addComponent(contentLayout);

		super.initContentLayout(content, buttons);
	}

	/**
	 * Keeps only the configured locale keys, each set to null: with locales default and fr,
	 * {default→Save, de→X} becomes {default→null, fr→null}. The message is then queued for saving.
	 */
	void resetMessage(BuiltScreen message) {
		message.getValues().clear();
		for (String locale : this.localeNames.keySet()) {
			message.getValues().put(locale, null);
		}
		markChanged(message);
	}

	/**
	 * A HashSet add keeps an existing equal element, so removing first makes the set hold this
	 * exact instance, whose values commit then saves.
	 */
	void markChanged(BuiltScreen message) {
		if (changedMessages.contains(message))
			changedMessages.remove(message);
		changedMessages.add(message);
	}

	@Override
	protected void commit() {
		// A read-only dialog closes without saving and without clearing the edit state.
		if (readOnly) {
			close();
			return;
		}

		for (BuiltScreen message : changedMessages) {
			if (screen != null)
				messageService.saveMessage(screen, message);
			else
				messageService.saveMessage(module, messagesPack, message);
		}
		// The forced save runs only when no message was marked changed, so the selected message is
		// never saved twice.
		if (changedMessages.isEmpty() && saveCurrent) {
			if (screen != null)
				messageService.saveMessage(screen, selectedMessage);
			else
				messageService.saveMessage(module, messagesPack, selectedMessage);
		}
		if (selectedMessage != null && callback != null)
			callback.onMessageSelected("msg://" + selectedMessage.getKey());

		// Clearing here starts the next edit call fresh; resetting saveCurrent stops a forced save
		// from carrying over.
		buttons.clear();
		editors.clear();
		changedMessages.clear();

		messagesByKey = null;
		selectedMessage = null;
		screen = null;
		callback = null;
		saveCurrent = false;

		close();
	}

	/**
	 * For each locale, no style is set when the ancestor value is null, inherited when the value
	 * equals the ancestor's, and modified when it differs, including a null local value. Both
	 * styles are removed first so an old state does not linger.
	 */
	protected void refreshStyles() {
		if (selectedMessage != null) {
			for (String locKey : editors.keySet()) {
				String value = selectedMessage.getValues().get(locKey);
				String ancestorValue = selectedMessage.getAncestorValues().get(locKey);

				final Field field = editors.get(locKey);
				field.removeStyleName("modified");
				field.removeStyleName("inherited");
				if (ancestorValue != null) {
					if (!Objects.equals(value, ancestorValue))
						field.addStyleName("modified");
					else
						field.addStyleName("inherited");
				}
			}
		}
	}

	@Override
	public void focus() {
		// Focuses whichever area the editors HashMap yields first, which need not be the first
		// row; with no areas it falls back to the dialog's default focus.
		if (!editors.isEmpty()) {
			String firstLoc = editors.keySet().iterator().next();
			TextArea textArea = editors.get(firstLoc);
			if (textArea != null) {
				textArea.focus();
				return;
			}
		}
		super.focus();
	}
}
