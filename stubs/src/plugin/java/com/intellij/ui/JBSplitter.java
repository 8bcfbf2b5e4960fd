// Stand-in for IntelliJ's com.intellij.ui.JBSplitter (not in kotlin-compiler): a panel holding a Swing
// split pane between the code's first and second components, split side by side or one above the other
// at the given proportion (kept under its key for the session).
package com.intellij.ui;

import java.awt.BorderLayout;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JSplitPane;

public class JBSplitter extends JPanel {
    /**
     * Proportions kept under a key live only in this static map until the JVM exits, whereas
     * IntelliJ's splitter saves them in its persisted properties so they outlast a restart.
     */
    private static final Map<String, Float> PROPORTIONS = new HashMap<>();

    private final JSplitPane splitPane = new JSplitPane();
    private String proportionKey;
    private float proportion;
    private boolean placed;

    public JBSplitter() {
        this(false);
    }

    public JBSplitter(boolean vertical) {
        this(vertical, 0.5f);
    }

    public JBSplitter(float proportion) {
        this(false, proportion);
    }

    public JBSplitter(boolean vertical, float proportion) {
        super(new BorderLayout());
        setOrientation(vertical);
        splitPane.setContinuousLayout(true);
        splitPane.addPropertyChangeListener(JSplitPane.DIVIDER_LOCATION_PROPERTY, e -> rememberProportion());
        // a split pane places its divider by proportion only once it has a size
        splitPane.addComponentListener(new ComponentAdapter() {
            @Override
            public void componentResized(ComponentEvent e) {
                if (!placed && splitPane.getWidth() > 0 && splitPane.getHeight() > 0) {
                    placed = true;
                    splitPane.setDividerLocation((double) JBSplitter.this.proportion);
                }
            }
        });
        add(splitPane, BorderLayout.CENTER);
        setProportion(proportion);
    }

    /**
     * The minimum and maximum proportions are ignored in this stub, so the divider can go
     * anywhere, whereas IntelliJ's splitter keeps its proportion between them.
     */
    public JBSplitter(boolean vertical, float proportion, float minProp, float maxProp) {
        this(vertical, proportion);
    }

    public JBSplitter(String proportionKey, float defaultProportion) {
        this(false, proportionKey, defaultProportion);
    }

    public JBSplitter(boolean vertical, String proportionKey, float defaultProportion) {
        this(vertical, defaultProportion);
        setSplitterProportionKey(proportionKey);
    }

    public void setOrientation(boolean vertical) {
        splitPane.setOrientation(vertical ? JSplitPane.VERTICAL_SPLIT : JSplitPane.HORIZONTAL_SPLIT);
    }

    public boolean getOrientation() {
        return splitPane.getOrientation() == JSplitPane.VERTICAL_SPLIT;
    }

    public void setSplitterProportionKey(String key) {
        proportionKey = key;
        Float stored = key != null ? PROPORTIONS.get(key) : null;
        if (stored != null) {
            setProportion(stored);
        }
    }

    public void setProportion(float proportion) {
        this.proportion = proportion;
        splitPane.setResizeWeight(proportion);
        splitPane.setDividerLocation((double) proportion);
    }

    public float getProportion() {
        return proportion;
    }

    public void setFirstComponent(JComponent component) {
        splitPane.setLeftComponent(component);
        splitPane.setDividerLocation((double) proportion);
    }

    public JComponent getFirstComponent() {
        return (JComponent) splitPane.getLeftComponent();
    }

    public void setSecondComponent(JComponent component) {
        splitPane.setRightComponent(component);
        splitPane.setDividerLocation((double) proportion);
    }

    public JComponent getSecondComponent() {
        return (JComponent) splitPane.getRightComponent();
    }

    /** Lets go of both components; the splitter is not used afterwards. */
    public void dispose() {
        splitPane.setLeftComponent(null);
        splitPane.setRightComponent(null);
    }

    private void rememberProportion() {
        if (!placed) {
            return;
        }
        int size = getOrientation() ? splitPane.getHeight() : splitPane.getWidth();
        if (size > 0) {
            proportion = (float) splitPane.getDividerLocation() / size;
            if (proportionKey != null) {
                PROPORTIONS.put(proportionKey, proportion);
            }
        }
    }
}
