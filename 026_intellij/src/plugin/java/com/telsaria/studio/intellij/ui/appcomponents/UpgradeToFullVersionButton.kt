/*
 * Defines a green button labelled Install Full Version, with no added behavior.
 */
package com.telsaria.studio.intellij.ui.appcomponents

class UpgradeToFullVersionButton : GreenButton("Install Full Version")
