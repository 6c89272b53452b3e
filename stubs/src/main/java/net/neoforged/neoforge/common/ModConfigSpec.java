// Stand-in for the host's API (net.neoforged.neoforge.common.ModConfigSpec): written from the mod's calls, plain but working.
package net.neoforged.neoforge.common;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

/**
 * An ordered list of config values, each with its name, comment, default and current value. The
 * loader writes them to the mod's TOML file and fills them back from it.
 */
public class ModConfigSpec {

    private final List<ConfigValue<?>> values;

    private ModConfigSpec(List<ConfigValue<?>> values) {
        this.values = List.copyOf(values);
    }

    /** Every value in definition order. */
    public List<ConfigValue<?>> getValues() {
        return values;
    }

    public static class Builder {
        private final List<ConfigValue<?>> values = new ArrayList<>();
        private List<String> comment = List.of();

        /** The comment for the next value defined. */
        public Builder comment(String... lines) {
            comment = List.of(lines);
            return this;
        }

        public BooleanValue define(String path, boolean defaultValue) {
            return add(new BooleanValue(path, takeComment(), defaultValue));
        }

        public IntValue defineInRange(String path, int defaultValue, int min, int max) {
            return add(new IntValue(path, takeComment(), defaultValue, min, max));
        }

        public DoubleValue defineInRange(String path, double defaultValue, double min, double max) {
            return add(new DoubleValue(path, takeComment(), defaultValue, min, max));
        }

        public ModConfigSpec build() {
            return new ModConfigSpec(values);
        }

        private List<String> takeComment() {
            List<String> taken = comment;
            comment = List.of();
            return taken;
        }

        private <V extends ConfigValue<?>> V add(V value) {
            values.add(value);
            return value;
        }
    }

    /** One named value; it holds its default until the loader or the config screen sets it. */
    public abstract static class ConfigValue<T> implements Supplier<T> {
        private final String path;
        private final List<String> comment;
        private final T defaultValue;
        private volatile T value;

        ConfigValue(String path, List<String> comment, T defaultValue) {
            this.path = path;
            this.comment = comment;
            this.defaultValue = defaultValue;
            this.value = defaultValue;
        }

        public String getPath() {
            return path;
        }

        public List<String> getComment() {
            return comment;
        }

        public T getDefault() {
            return defaultValue;
        }

        @Override
        public T get() {
            return value;
        }

        /**
         * Takes a raw value read from the config file: keeps it when it has the right type and lies
         * in range, else falls back to the default. Returns whether the raw value was kept.
         */
        public boolean load(Object raw) {
            T converted = raw == null ? null : convert(raw);
            value = converted == null ? defaultValue : converted;
            return converted != null;
        }

        /** The raw value as T, or null when it is not acceptable. */
        protected abstract T convert(Object raw);
    }

    public static class BooleanValue extends ConfigValue<Boolean> {
        BooleanValue(String path, List<String> comment, boolean defaultValue) {
            super(path, comment, defaultValue);
        }

        @Override
        protected Boolean convert(Object raw) {
            return raw instanceof Boolean b ? b : null;
        }
    }

    /** A value that is kept only between its minimum and maximum, both included. */
    public abstract static class RangedValue<T extends Comparable<T>> extends ConfigValue<T> {
        private final T min;
        private final T max;

        RangedValue(String path, List<String> comment, T defaultValue, T min, T max) {
            super(path, comment, defaultValue);
            this.min = min;
            this.max = max;
        }

        public T getMin() {
            return min;
        }

        public T getMax() {
            return max;
        }

        @Override
        protected T convert(Object raw) {
            T v = raw instanceof Number number ? fromNumber(number) : null;
            return v != null && v.compareTo(min) >= 0 && v.compareTo(max) <= 0 ? v : null;
        }

        /** The number as T, or null when T cannot hold it. */
        protected abstract T fromNumber(Number number);
    }

    public static class IntValue extends RangedValue<Integer> {
        IntValue(String path, List<String> comment, int defaultValue, int min, int max) {
            super(path, comment, defaultValue, min, max);
        }

        @Override
        protected Integer fromNumber(Number number) {
            long v = number.longValue();
            return number.doubleValue() == v && v == (int) v ? (int) v : null;
        }
    }

    public static class DoubleValue extends RangedValue<Double> {
        DoubleValue(String path, List<String> comment, double defaultValue, double min, double max) {
            super(path, comment, defaultValue, min, max);
        }

        @Override
        protected Double fromNumber(Number number) {
            return number.doubleValue();
        }
    }
}
