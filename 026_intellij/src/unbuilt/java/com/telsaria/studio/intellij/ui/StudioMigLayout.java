/*
 * Installs scaled spacing defaults into MigLayout's global PlatformDefaults, which are shared by
 * every MigLayout in the process. Every constructor calls initDefaults after the base constructor.
 * initDefaults uses PlatformDefaults' modification count to decide whether to write again. The
 * shared static lastModCount remembers the count seen after the last write, so repeated
 * constructions leave the defaults alone until something else changes them.
 */
package com.telsaria.studio.intellij.ui;

import com.intellij.ui.layout.migLayout.patched.MigLayout;
import com.intellij.util.ui.JBEmptyBorder;
import com.intellij.util.ui.JBUI;

import net.miginfocom.layout.AC;
import net.miginfocom.layout.LC;
import net.miginfocom.layout.PlatformDefaults;
import net.miginfocom.layout.UnitValue;

import org.jetbrains.annotations.NotNull;

public class StudioMigLayout extends MigLayout {

    public static JBEmptyBorder EMPTY_BORDER = new JBEmptyBorder(3);

    /**
     * Unit 0 is MigLayout's pixel unit. The amounts are passed through JBUI.scale once, when the
     * class loads.
     */
    private static final UnitValue PX6 = new UnitValue(JBUI.scale(6), 0, null);
    private static final UnitValue PX7 = new UnitValue(JBUI.scale(7), 0, null);
    private static final UnitValue PX11 = new UnitValue(JBUI.scale(11), 0, null);
    private static final UnitValue PX12 = new UnitValue(JBUI.scale(12), 0, null);
    private static final UnitValue PX16 = new UnitValue(JBUI.scale(16), 0, null);
    private static final UnitValue PX18 = new UnitValue(JBUI.scale(18), 0, null);
    private static final UnitValue PX20 = new UnitValue(JBUI.scale(20), 0, null);
    private static final UnitValue PX24 = new UnitValue(JBUI.scale(24), 0, null);

    /**
     * The -1 sentinel makes the first initDefaults call differ from a real count, so the values
     * are written.
     */
    private static int lastModCount = -1;

    public static void initDefaults() {
        if (PlatformDefaults.getModCount() != lastModCount) {
            setPlatform(PlatformDefaults.getPlatform());
            // The count is read after setPlatform, so this class's own writes are part of it and
            // the next call finds no change.
            lastModCount = PlatformDefaults.getModCount();
        }
    }

    private static void setPlatform(int platform) {
        // The cases follow PlatformDefaults' platform codes (0 Windows XP, 1 macOS, 2 GNOME). Each
        // setter gets the same value for both directions, e.g. case 1 gives related gaps of 11 and
        // dialog insets of 24.
        switch(platform) {
            case 0:
                PlatformDefaults.setRelatedGap(PX7, PX7);
                PlatformDefaults.setUnrelatedGap(PX11, PX11);
                PlatformDefaults.setParagraphGap(PX20, PX20);
                PlatformDefaults.setIndentGap(PX11, PX11);
                PlatformDefaults.setGridCellGap(PX7, PX7);
                PlatformDefaults.setDialogInsets(PX11, PX11, PX11, PX11);
                PlatformDefaults.setPanelInsets(PX7, PX7, PX7, PX7);
                break;
            case 1:
                PlatformDefaults.setRelatedGap(PX11, PX11);
                PlatformDefaults.setUnrelatedGap(PX16, PX16);
                PlatformDefaults.setParagraphGap(PX24, PX24);
                PlatformDefaults.setIndentGap(PX16, PX16);
                PlatformDefaults.setGridCellGap(PX11, PX11);
                PlatformDefaults.setDialogInsets(PX24, PX24, PX24, PX24);
                PlatformDefaults.setPanelInsets(PX18, PX18, PX18, PX18);
                break;
            case 2:
                PlatformDefaults.setRelatedGap(PX6, PX6);
                PlatformDefaults.setUnrelatedGap(PX12, PX12);
                PlatformDefaults.setParagraphGap(PX18, PX18);
                PlatformDefaults.setIndentGap(PX12, PX12);
                PlatformDefaults.setGridCellGap(PX6, PX6);
                PlatformDefaults.setDialogInsets(PX12, PX12, PX12, PX12);
                PlatformDefaults.setPanelInsets(PX6, PX6, PX6, PX6);
                break;
            default:
                // The throw skips the lastModCount update, so each later initDefaults call tries
                // again and throws again from whichever constructor called it.
                throw new IllegalArgumentException("Unknown platform: " + platform);
        }
    }

    public StudioMigLayout(@NotNull LC layoutConstraints, @NotNull AC columnConstraints, @NotNull AC rowConstraints) {
        super(layoutConstraints, columnConstraints, rowConstraints);
        initDefaults();
    }

    public StudioMigLayout(@NotNull LC layoutConstraints, @NotNull AC columnConstraints) {
        super(layoutConstraints, columnConstraints);
        initDefaults();
    }

    public StudioMigLayout(@NotNull LC layoutConstraints) {
        super(layoutConstraints);
        initDefaults();
    }

    /**
     * Even with MigLayout's default constraints, the shared defaults are still checked.
     */
    public StudioMigLayout() {
        initDefaults();
    }
}
