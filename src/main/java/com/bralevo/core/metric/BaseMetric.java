package com.bralevo.core.metric;

/**
 * A metric that a {@link HasMetrics} class reports. Its index is the row of the
 * sample buffer that sampleMetrics fills for it; the collector sets it.
 */
public class BaseMetric {

    private final String name;
    private final String displayName;
    private final String category;
    private final String description;
    private final int decimals;
    private final int defaultCalc;
    /**
     * Not final because the collector sets it after construction. Until then it is 0, which is
     * also the first row of the buffer.
     */
    private int index;

    public BaseMetric(String name, String displayName, String category, String description,
            int decimals, int defaultCalc) {
        this.name = name;
        this.displayName = displayName;
        this.category = category;
        this.description = description;
        this.decimals = decimals;
        this.defaultCalc = defaultCalc;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public String toString() {
        return category + "/" + name + " (" + displayName + "): " + description;
    }
}
