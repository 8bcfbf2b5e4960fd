// Stand-in for IntelliJ's com.intellij.ide.projectView.PresentationData (not in kotlin-compiler): a node's presentation (text, location, icon) that the code's nodes fill in update().
package com.intellij.ide.projectView;

import javax.swing.Icon;

public class PresentationData {
    private String presentableText;
    private String locationString;
    private Icon icon;

    public String getPresentableText() {
        return presentableText;
    }

    public void setPresentableText(String presentableText) {
        this.presentableText = presentableText;
    }

    public String getLocationString() {
        return locationString;
    }

    public void setLocationString(String locationString) {
        this.locationString = locationString;
    }

    public Icon getIcon() {
        return icon;
    }

    public void setIcon(Icon icon) {
        this.icon = icon;
    }
}
