package jeus.management.j2ee.statistics;

import java.util.Hashtable;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.management.j2ee.statistics.Statistic;

/** Statistics updated in place, by name; toValueObject gives a serializable snapshot. */
public class StatsHolder {
    private final Map<String, CountStatisticHolder> statistics = new ConcurrentHashMap<>();

    public CountStatisticHolder getStatistic(String name) {
        return statistics.get(name);
    }

    public void setStatistic(CountStatisticHolder statistic) {
        statistics.put(statistic.getName(), statistic);
    }

    /** Sets the count statistic name, made with unit on first use, to value. */
    public StatsHolder setCount(String name, String unit, long value) {
        statistics.computeIfAbsent(name, n -> new CountStatisticHolder(n, unit, "")).setValue(value);
        return this;
    }

    public Hashtable<String, Statistic> getStatisticImplMap() {
        Hashtable<String, Statistic> snapshot = new Hashtable<>();
        statistics.forEach((name, statistic) -> snapshot.put(name, statistic.toValueObject()));
        return snapshot;
    }

    public StatsImpl toValueObject() {
        return new StatsImpl(getStatisticImplMap());
    }
}
