// Stand-in for the track mod's utility API (net.createmod.catnip.data.Couple): a pair of two values of one type.
package net.createmod.catnip.data;

/** Two values of the same type (first and second end of something). */
public class Couple<T> extends Pair<T, T> {
    private Couple(T first, T second) {
        super(first, second);
    }

    public static <T> Couple<T> create(T first, T second) {
        return new Couple<>(first, second);
    }

    /** The same two values, second first. */
    public Couple<T> swap() {
        return new Couple<>(getSecond(), getFirst());
    }
}
