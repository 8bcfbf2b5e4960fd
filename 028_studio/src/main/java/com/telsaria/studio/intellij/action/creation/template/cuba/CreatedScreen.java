/*
 * Carries one generated screen from rendering to writing: its id plus the file name and rendered
 * text of the descriptor and of the controller, all set by the constructor.
 */
package com.telsaria.studio.intellij.action.creation.template.cuba;

class CreatedScreen {
    String id;
    String descriptorName;
    String descriptorText;
    String controllerName;
    String controllerText;

    CreatedScreen(String id, String descriptorName, String descriptorText,
                  String controllerName, String controllerText) {
        this.id = id;
        this.descriptorName = descriptorName;
        this.descriptorText = descriptorText;
        this.controllerName = controllerName;
        this.controllerText = controllerText;
    }
}
