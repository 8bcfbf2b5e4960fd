/*
 * Maps FileMultiUploadField to the multiUpload tag, inheriting FileUploadFieldModel unchanged but
 * declaring its own annotation.
 */
package com.telsaria.studio.ui.sd.layout.model;

import com.telsaria.studio.ui.sd.layout.gui.impl.FileMultiUploadField;

@ForComponent(classes = FileMultiUploadField.class,
        name = "multiUpload")
public class FileMultiUploadFieldModel extends FileUploadFieldModel {

}
