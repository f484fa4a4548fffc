package com.bralevo.core.metric;

import java.util.List;

/**
 * This interface is implemented by classes which report metric sample values to
 * com.bralevo.core.metric.Metric objects.
 */
public interface HasMetrics {
    /**
     * Add all my Metric or MetricGroup objects to metrics.
     */
    void addMetrics(List metrics);

    /**
     * Called at regular intervals to give the current value to Metric objects.
     * _samplesPerHour is the number of samples taken each hour.
     */
    void sampleMetrics(int[][] _values, int _samplesPerHour);
}
