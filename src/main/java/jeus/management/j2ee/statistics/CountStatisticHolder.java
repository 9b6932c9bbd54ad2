/*
 * A live count statistic that its owner updates in place and that toValueObject copies for sending
 * out. Each setValue also stamps the sample time, while the start time is fixed when the holder is
 * made.
 */
package jeus.management.j2ee.statistics;

import java.io.Serializable;

import javax.management.j2ee.statistics.CountStatistic;

/** A count statistic that is updated in place; its value form is a copy. */
public class CountStatisticHolder implements CountStatistic, Serializable, Cloneable {
    private static final long serialVersionUID = 1L;

    private final String name;
    private final String unit;
    private final String description;
    /**
     * Fixed at construction; until the first setValue the last sample time equals it.
     */
    private final long startTime = System.currentTimeMillis();
    /**
     * Volatile, as is count, so readers on other threads see the latest write without locking.
     */
    private volatile long lastSampleTime = startTime;
    private volatile long count;

    public CountStatisticHolder(String name, String unit, String description) {
        this.name = name;
        this.unit = unit;
        this.description = description;
    }

    public void setValue(long count) {
        this.count = count;
        lastSampleTime = System.currentTimeMillis();
    }

    @Override
    public long getCount() {
        return count;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getUnit() {
        return unit;
    }

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public long getStartTime() {
        return startTime;
    }

    @Override
    public long getLastSampleTime() {
        return lastSampleTime;
    }

    public CountStatisticHolder toValueObject() {
        try {
            // Object.clone copies the fields, which are primitives and strings, so later setValue
            // calls on this holder leave the copy unchanged.
            return (CountStatisticHolder) clone();
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }
}
