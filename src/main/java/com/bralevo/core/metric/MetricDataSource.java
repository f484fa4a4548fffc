/*
 * Interface that supplies one metric sample value for a pair of offsets.
 */
package com.bralevo.core.metric;

public interface MetricDataSource {

    int getSample(int offsetIn12HourDatabase, int offset);

}
