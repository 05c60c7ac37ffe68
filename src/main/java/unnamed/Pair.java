/*
 * Holds two final references, set once by the constructor and read through first() and second().
 */
package unnamed;

/**
 * Two values held together.
 */
public class Pair<F, S> {
    private final F first;
    private final S second;

    public Pair(F first, S second) {
        this.first = first;
        this.second = second;
    }

    public F first() {
        return first;
    }

    public S second() {
        return second;
    }
}
