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

    public static class IntValue extends ConfigValue<Integer> {
        private final int min;
        private final int max;

        IntValue(String path, List<String> comment, int defaultValue, int min, int max) {
            super(path, comment, defaultValue);
            this.min = min;
            this.max = max;
        }

        public int getMin() {
            return min;
        }

        public int getMax() {
            return max;
        }

        @Override
        protected Integer convert(Object raw) {
            if (!(raw instanceof Number number) || number.doubleValue() != number.longValue()) {
                return null;
            }
            long v = number.longValue();
            return v >= min && v <= max ? (int) v : null;
        }
    }

    public static class DoubleValue extends ConfigValue<Double> {
        private final double min;
        private final double max;

        DoubleValue(String path, List<String> comment, double defaultValue, double min, double max) {
            super(path, comment, defaultValue);
            this.min = min;
            this.max = max;
        }

        public double getMin() {
            return min;
        }

        public double getMax() {
            return max;
        }

        @Override
        protected Double convert(Object raw) {
            if (!(raw instanceof Number number)) {
                return null;
            }
            double v = number.doubleValue();
            return v >= min && v <= max ? v : null;
        }
    }
}
