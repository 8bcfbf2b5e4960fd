/*
 * Swing panel that currently shows only a single "Hello" label.
 */
package com.telsaria.studio.intellij.ui.login

import javax.swing.JLabel
import javax.swing.JPanel

class LoginPanel : JPanel {

    constructor(): super() {
        add(JLabel("Hello"))
    }
}
