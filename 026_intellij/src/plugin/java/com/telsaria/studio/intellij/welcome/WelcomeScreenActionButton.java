package com.telsaria.studio.intellij.welcome;

import com.telsaria.studio.intellij.action.ActionPlace;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.Presentation;
import com.intellij.openapi.actionSystem.impl.ActionButtonWithText;

/**
 * A project action's button on the welcome screen: the action, wrapped so that it shows the given
 * presentation, run from the welcome screen's place.
 */
class WelcomeScreenActionButton extends ActionButtonWithText {

    WelcomeScreenActionButton(AnAction action, Presentation presentation) {
        super(WelcomeScreen.wrapAction(action), presentation, ActionPlace.CUBA_WELCOME_SCREEN.getPlace(),
                WelcomeScreen.ACTION_BUTTON_SIZE);
    }
}
