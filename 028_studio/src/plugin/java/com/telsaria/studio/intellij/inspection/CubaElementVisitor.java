package com.telsaria.studio.intellij.inspection;

import com.intellij.codeInspection.LocalInspectionTool;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.psi.JavaElementVisitor;

/**
 * The base of the Java visitors of the inspections: bound to the inspection that builds it and to
 * the holder that collects its problems.
 */
public class CubaElementVisitor extends JavaElementVisitor {

    protected final LocalInspectionTool inspectionTool;
    protected final ProblemsHolder holder;

    public CubaElementVisitor(LocalInspectionTool inspectionTool, ProblemsHolder holder) {
        this.inspectionTool = inspectionTool;
        this.holder = holder;
    }
}
