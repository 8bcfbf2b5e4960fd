/*
 * Binds Image to the "image" tag with only inherited ComponentModel behavior.
 */
package com.telsaria.studio.ui.sd.layout.model;

import com.telsaria.studio.ui.sd.layout.gui.impl.Image;

@ForComponent(classes = Image.class, name = "image")
public class ImageModel extends ComponentModel {

}
