/*
 * Maps FileUploadField to the upload XML tag with unchanged ComponentModel behavior.
 */
package com.telsaria.studio.ui.sd.layout.model;

import com.telsaria.studio.ui.sd.layout.gui.impl.FileUploadField;

@ForComponent(classes = FileUploadField.class,
        name = "upload")
public class FileUploadFieldModel extends ComponentModel {


}
