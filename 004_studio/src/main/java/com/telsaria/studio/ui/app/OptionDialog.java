package com.telsaria.studio.ui.app;

import com.telsaria.studio.common.AttributeHolder;
import com.telsaria.studio.ui.common.vaadin.StudioButton;
import com.telsaria.studio.ui.common.vaadin.StudioWindow;
import com.vaadin.event.ShortcutAction;
import com.vaadin.event.ShortcutAction.KeyCode;
import com.vaadin.shared.ui.label.ContentMode;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.CheckBox;
import com.vaadin.ui.Component;
import com.vaadin.ui.CustomLayout;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.ProgressBar;
import com.vaadin.ui.UI;
import com.vaadin.ui.VerticalLayout;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Simple dialog that queries user with a number of options.<br>
 * Use <code>
 * <pre>
 * {@link OptionDialog}.showDialog(ui, "title", "Are you sure?", options, new OptionResultListener() {
 * 	public void onClose(int optionIndex){
 *      //respond to the user
 * 	}
 * });
 * </pre>
 * </code> to create a new dialog
 */
@SuppressWarnings("serial")
public class OptionDialog extends StudioWindow implements AttributeHolder {

	private final VerticalLayout contentLayout;
	private final ProgressBar progressBar;
	OptionResultListener listener;
	/**
	 * Set before a button-triggered close so OptionCloseListener does not also report -1; display
	 * resets it to false.
	 */
	boolean closing;
	private final Label messageLabel;
	private Button defaultButton;
	private boolean closeOnClick = true;

	private Map<String, Object> attributes = new HashMap<>();

	@Nullable
	@Override
	public <T> T getAttribute(@Nonnull String name) {
		// Unchecked cast: the caller's T must match the stored value's type, or a
		// ClassCastException is thrown where the result is used.
		return (T) attributes.get(name);
	}

	@Override
	public <T> void setAttribute(@Nonnull String name, @Nullable T value) {
		// A null value removes the name, so a cleared attribute and one never set both read back
		// as null.
		if (value == null) {
			attributes.remove(name);
		} else {
			attributes.put(name, value);
		}
	}

	/**
	 * Displays new modal dialog with specified text and button titles.
	 * 
	 * @param ui
	 *            application instance to display dialog in
	 * @param title
	 *            dialog's title
	 * @param message
	 *            dialog message
	 * @param buttons
	 *            titles of buttons
	 * @param listener
	 *            listener notified with the index of the chosen button, may
	 *            be null
	 * 
	 * @return an OptionDialog object
	 */
	public static OptionDialog showDialog(final UI ui, final String title,
			final String message, final String[] buttons,
			final OptionResultListener listener) {
		final OptionDialog dialog = new OptionDialog(title, message, buttons,
				listener);
		dialog.display(ui);
		return dialog;
	}
	
	/**
	 * Displays new modal dialog with specified text, button titles and width.
	 * 
	 * @param ui
	 *            application instance to display dialog in
	 * @param title
	 *            dialog's title
	 * @param message
	 *            dialog message
	 * @param buttons
	 *            titles of buttons
	 * @param width
	 *            dialog's width
	 * @param listener
	 *            listener notified with the index of the chosen button, may
	 *            be null
	 * 
	 * @return an OptionDialog object
	 */
	public static OptionDialog showDialogWithWidth(final UI ui, final String title,
			final String message, final String[] buttons, final String width,
			final OptionResultListener listener) {
		final OptionDialog dialog = new OptionDialog(title, message, buttons, listener);
		// Replaces the 450 px default width set in the constructor.
		dialog.setWidth(width);
		dialog.display(ui);
		return dialog;
	}

	/**
	 * Displays new modal dialog with specified text, button titles, and with
	 * options that the user can set prior to the response option.
	 * 
	 * @param ui
	 *            application instance to display dialog in
	 * @param title
	 *            dialog's title
	 * @param message
	 *            dialog message
	 * @param buttons
	 *            titles of buttons
	 * @param options
	 *            option titles mapped for their default state
	 * @param listener
	 *            listener notified with the index of the chosen button, may
	 *            be null
	 * @return an OptionDialog object
	 */

	public static OptionDialog showDialogWithOptions(final UI ui,
			final String title, final String message,
			final String[] buttons, final @Nullable Map<String, Boolean> options,
			final OptionResultListener listener) {
		final OptionDialog dialog = new OptionDialog(title, message, buttons,
				listener, options, Collections.<String, Component> emptyMap());
		dialog.display(ui);
		return dialog;
	}

	/**
	 * Constructs dialog window with specified title, message and buttons.
	 * 
	 * @param title
	 *            dialog's title
	 * @param message
	 *            dialog message
	 * @param buttons
	 *            titles of buttons
	 * @param listener
	 *            know that option has been selected
	 */

	public OptionDialog(final String title, final String message,
			final String[] buttons, final OptionResultListener listener) {
		this(title, message, buttons, listener, null,
				Collections.<String, Component> emptyMap());
	}

	/**
	 * Constructs dialog window with specified title, message and buttons.
	 * 
	 * @param title
	 *            dialog's title
	 * @param message
	 *            dialog message, used as HTML template when components are
	 *            given
	 * @param buttons
	 *            titles of buttons
	 * @param listener
	 *            know that option has been selected
	 * @param additional
	 *            option list - maps titles to default option states. Title are
	 *            displayed alongside the check boxes while the states indicate
	 *            checked/unchecked status of those boxes.
	 * @param components
	 *            mapping between HTML placeholder and the component instace
	 *            that is supposed to be inserted into the corresponding
	 *            placeholder of the message. Components whose placeholders
	 *            are missing from the message are not shown.
	 */
	public OptionDialog(final String title, final String message,
			final String[] buttons, final OptionResultListener listener,
			final @Nullable Map<String, Boolean> additional,
			final Map<String, Component> components) {
		super(title);

		this.listener = listener;

		// Width is fixed at 450 px; height is left undefined so the window grows with its content.
		setWidth(450, Unit.PIXELS);
		setHeightUndefined();
		setResizable(false);

		contentLayout = new VerticalLayout();
		contentLayout.setStyleName("option-dialog-content");
		contentLayout.setMargin(true);
		contentLayout.setSpacing(true);
		setContent(contentLayout);
		
		// The progress bar is the first child and stays hidden until showProgress.
		progressBar = new ProgressBar();
        progressBar.addStyleName("option-dialog-progress");
        progressBar.setIndeterminate(true);
        progressBar.setCaption("Please wait");
        progressBar.setVisible(false);
        contentLayout.addComponent(progressBar);
        contentLayout.setComponentAlignment(progressBar, Alignment.MIDDLE_CENTER);

		// The label renders HTML, so newlines become <br/> and any markup in the message is
		// interpreted.
		this.messageLabel = new Label(message.replace("\n", "<br/>"));
		messageLabel.setContentMode(ContentMode.HTML);

		// if there are no components just insert the message label as is
		if (components.isEmpty()) {
			contentLayout.addComponent(messageLabel);
		}
		// else try to format the layout and register components in there using
		// HTML placeholders
		else {
			CustomLayout cl;
			try {
				// The message itself is the template; each map key names the placeholder that
				// receives its component.
				cl = new CustomLayout(new ByteArrayInputStream(
						message.getBytes()));
				cl.setSizeFull();
				for (Entry<String, Component> entry : components.entrySet()) {
					cl.addComponent(entry.getValue(), entry.getKey());
				}
				contentLayout.addComponent(cl);
				// An expand ratio of 1 gives the template the space left over by the check boxes
				// and buttons.
				contentLayout.setExpandRatio(cl, 1);
			} catch (IOException e) {
				// If the template cannot be read, only the plain message is shown and the
				// components are dropped.
				contentLayout.addComponent(messageLabel);
			}
		}

		// A null or empty option map adds no check boxes.
		if (additional != null && !additional.isEmpty()) {
			for (Entry<String, Boolean> dialogOption : additional.entrySet()) {
				final CheckBox optionCb = new CheckBox(dialogOption.getKey());
				optionCb.setValue(dialogOption.getValue());
				// Each check box writes its state back into the caller's map, so the caller reads
				// the chosen states from that map in onClose.
				optionCb.addValueChangeListener(new OptionValueListener(this, additional, dialogOption));
				contentLayout.addComponent(optionCb);
			}
		}

		final HorizontalLayout buttonLayout = new HorizontalLayout();
		buttonLayout.setSpacing(true);
		contentLayout.addComponent(buttonLayout);
		contentLayout.setComponentAlignment(buttonLayout,
				Alignment.BOTTOM_RIGHT);

		// Keeps the buttons in index order for ButtonFocusHandler.
		Button[] b = new Button[buttons.length];
		for (int i = 0; i < buttons.length; i++) {

			final Button button = new StudioButton(buttons[i]);
			button.setWidthUndefined();
			button.addClickListener(new OptionButtonListener(this, i));
			// The first button is the default and is focused by display.
			if (i == 0) {
				defaultButton = button;
			}
			buttonLayout.addComponent(button);
			b[i] = button;
		}

		addCloseListener(new OptionCloseListener(this));

		// Keyboard navigation needs at least one button, because the handler indexes the last
		// element of the array.
		if (buttons.length > 0) {
			// keyboard navigation between buttons if override layout has not been set
			if (components.isEmpty()) {
				addActionHandler(new ButtonFocusHandler(this, b));
			}
		}
	}

	public void setListener(OptionResultListener listener) {
		this.listener = listener;
	}

	public Label getMessageLabel() {
		return messageLabel;
	}

	/**
	 * Called when one of the dialog buttons is clicked.
	 * 
	 * @param index
	 *            the ordering index of the button that was clicked. 0 is the
	 *            first added button.
	 */
	void onButtonClicked(final int index) {
		// Marked before close() so the close listener does not also report -1 for this click.
		closing = true;
		// With closeOnClick off, the window stays open and the caller must close it; closing stays
		// true, so that later close reports no -1.
		if (closeOnClick)
			close();
		// The listener runs after the window has been closed.
		if (listener != null) {
			listener.onClose(index);
		}
	}

	/**
	 * Centers the dialog, shows it modally in the given UI and focuses the
	 * first button.
	 */
	public final void display(final UI ui) {
		center();
		setModal(true);
		ui.addWindow(this);
		// The default button is focused only after the window is attached to the UI.
		if (defaultButton != null) {
			defaultButton.focus();
		}

		// Reset so that closing the window without a button reports -1 again.
		closing = false;
	}

	public boolean isCloseOnClick() {
		return closeOnClick;
	}

	public void setCloseOnClick(boolean closeOnClick) {
		this.closeOnClick = closeOnClick;
	}

	public void showProgress(){
	    // Hides every child, including the progress bar, which is made visible again below.
	    for (Component component : contentLayout) {
	        component.setVisible(false);
        }

        // Escape is removed so the dialog cannot be dismissed while progress is shown.
        removeCloseShortcut(ShortcutAction.KeyCode.ESCAPE);

        addStyleName("close-less-window");

        progressBar.setVisible(true);
    }

	public void hideProgress(){
        // Restores the Escape shortcut that showProgress removed.
        addCloseShortcut(KeyCode.ESCAPE);

        removeStyleName("close-less-window");

        progressBar.setVisible(false);

        for (Component component : contentLayout) {
            component.setVisible(component != progressBar);
        }
    }
}
