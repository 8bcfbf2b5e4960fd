package com.telsaria.studio.intellij.ui.pm.platformVersion.ui

import javax.swing.event.ListDataEvent
import javax.swing.event.ListDataListener

/**
 * a listener for the model of [com.telsaria.studio.intellij.ui.pm.platformVersion.ui.VersionCombobox]
 *
 * it reopens the combobox's popup, if it is visible, when the model reports a change with the sentinel indices -42 and 42
 */
internal class VersionComboboxContentsListener(private val combobox: VersionCombobox) : ListDataListener {
  override fun intervalRemoved(e: ListDataEvent?) {

  }

  override fun contentsChanged(e: ListDataEvent?) {
    // A null event carries no indices to check, so it is ignored.
    if (e == null) {
      return
    }
    if (e.index0 == -42 && e.index1 == 42) { // sentinel indices requesting a popup refresh
      combobox.popup?.let {
        if (it.isVisible) {
          // Hiding and showing again lays the open popup out anew for the changed list; a closed
          // popup is left closed.
          it.hide()
          it.show()
        }
      }
    }
  }

  override fun intervalAdded(e: ListDataEvent?) {

  }

}
