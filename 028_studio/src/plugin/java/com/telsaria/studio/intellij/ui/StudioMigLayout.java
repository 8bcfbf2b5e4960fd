/*
 * MigLayout subclass whose constructors each build the layout and then call initDefaults, which
 * writes scaled gap and inset sizes into MigLayout's global PlatformDefaults for the current
 * platform id. These writes are shared by every layout in the process, and a static modification
 * counter keeps them from being repeated while nothing else has changed the defaults.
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
     * Pixel sizes pass through JBUI.scale once, when the class loads, so they follow the UI scale
     * in effect at that time.
     */
    private static final UnitValue PX6 = new UnitValue(JBUI.scale(6), UnitValue.PIXEL, null);
    private static final UnitValue PX7 = new UnitValue(JBUI.scale(7), UnitValue.PIXEL, null);
    private static final UnitValue PX11 = new UnitValue(JBUI.scale(11), UnitValue.PIXEL, null);
    private static final UnitValue PX12 = new UnitValue(JBUI.scale(12), UnitValue.PIXEL, null);
    private static final UnitValue PX16 = new UnitValue(JBUI.scale(16), UnitValue.PIXEL, null);
    private static final UnitValue PX18 = new UnitValue(JBUI.scale(18), UnitValue.PIXEL, null);
    private static final UnitValue PX20 = new UnitValue(JBUI.scale(20), UnitValue.PIXEL, null);
    private static final UnitValue PX24 = new UnitValue(JBUI.scale(24), UnitValue.PIXEL, null);

    /**
     * Starts at -1 so the first initDefaults call always applies the sizes; it is shared by all
     * instances.
     */
    private static int lastModCount = -1;

    public static void initDefaults() {
        // Re-applies only when the defaults' modification count has moved since the last pass; the
        // count is read after setPlatform, so changes made by its own setters are already recorded
        // and don't trigger another pass.
        if (PlatformDefaults.getModCount() != lastModCount) {
            setPlatform(PlatformDefaults.getPlatform());
            lastModCount = PlatformDefaults.getModCount();
        }
    }

    // Applies scaled gaps and insets for the platform id reported by PlatformDefaults.
    private static void setPlatform(int platform) {
        // Each case sets related, unrelated, paragraph, indent and grid gaps plus dialog and panel
        // insets; case 1 uses the widest value for every one, for example 24-pixel dialog insets
        // against 11 and 12 in cases 0 and 2.
        switch (platform) {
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
                // Any other id throws, and the exception propagates out of initDefaults and so out
                // of every constructor.
                throw new IllegalArgumentException("Unknown platform: " + platform);
        }
    }

    public StudioMigLayout(
            final @NotNull LC layoutConstraints,
            final @NotNull AC columnConstraints,
            final @NotNull AC rowConstraints) {
        super(layoutConstraints, columnConstraints, rowConstraints);
        initDefaults();
    }

    public StudioMigLayout(
            final @NotNull LC layoutConstraints,
            final @NotNull AC columnConstraints) {
        super(layoutConstraints, columnConstraints);
        initDefaults();
    }

    public StudioMigLayout(
            final @NotNull LC layoutConstraints) {
        super(layoutConstraints);
        initDefaults();
    }

    public StudioMigLayout() {
        super();
        initDefaults();
    }
}
