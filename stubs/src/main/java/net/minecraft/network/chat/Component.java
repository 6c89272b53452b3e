// Stand-in for the host's API (net.minecraft.network.chat.Component): written from the mod's calls, plain but working.
package net.minecraft.network.chat;

import java.util.Arrays;
import java.util.IllegalFormatException;
import java.util.Objects;
import java.util.function.Function;

/**
 * Text: either literal or a translation key with arguments. getString resolves keys through the
 * translator that the running side installs (a client loads its language file); without one, or
 * for an unknown key, the key itself is the pattern.
 */
public class Component {
    private static volatile Function<String, String> translator = key -> null;

    private final String text;
    private final String key;
    private final Object[] args;

    private Component(String text, String key, Object[] args) {
        this.text = text;
        this.key = key;
        this.args = args;
    }

    public static Component literal(String text) {
        return new Component(text, null, new Object[0]);
    }

    public static Component empty() {
        return literal("");
    }

    public static Component translatable(String key, Object... args) {
        return new Component(null, key, args.clone());
    }

    /** Installs the lookup from translation key to pattern (null when the key is unknown). */
    public static void setTranslator(Function<String, String> lookup) {
        translator = Objects.requireNonNull(lookup);
    }

    /** The text as shown: literal text, or the translated pattern with its %s / %n$s arguments filled in. */
    public String getString() {
        if (key == null) {
            return text;
        }
        String pattern = translator.apply(key);
        if (pattern == null) {
            pattern = key;
        }
        Object[] shown = new Object[args.length];
        for (int i = 0; i < args.length; i++) {
            shown[i] = args[i] instanceof Component component ? component.getString() : String.valueOf(args[i]);
        }
        try {
            return String.format(pattern, shown);
        } catch (IllegalFormatException e) {
            return pattern;
        }
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Component other && Objects.equals(text, other.text) && Objects.equals(key, other.key)
                && Arrays.equals(args, other.args);
    }

    @Override
    public int hashCode() {
        return Objects.hash(text, key, Arrays.hashCode(args));
    }

    @Override
    public String toString() {
        return key == null ? "literal{" + text + "}" : "translation{key='" + key + "', args=" + Arrays.toString(args) + "}";
    }
}
