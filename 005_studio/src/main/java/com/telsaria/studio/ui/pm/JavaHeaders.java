package com.telsaria.studio.ui.pm;

public final class JavaHeaders {
    private String copyright;
    private String classComment;

    /**
     * The second argument becomes the class comment.
     */
    public JavaHeaders(String copyright, String javaHeader) {
        this.copyright = copyright;
        this.classComment = javaHeader;
    }

    public String getCopyright() {
        return copyright;
    }

    public void setCopyright(String copyright) {
        this.copyright = copyright;
    }

    public String getClassComment() {
        return classComment;
    }

    public void setClassComment(String classComment) {
        this.classComment = classComment;
    }
}
