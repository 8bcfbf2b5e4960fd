package com.telsaria.studio.ui.app;

/**
 * Receives a dialog's result: the clicked button's index, or -1 when the window is closed any
 * other way.
 */
public interface OptionResultListener {

	/**
	 * Called when the option dialog is closed. Specifies which option was
	 * chosen
	 * 
	 * @param buttonIndex
	 *            the index of the button that was clicked. 0 is the first add
	 *            button. When the window is closed without a button click the
	 *            index is -1.
	 */
	public void onClose(int buttonIndex);

}
