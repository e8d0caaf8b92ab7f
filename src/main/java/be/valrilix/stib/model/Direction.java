/*
 * Two travel directions carrying the numeric codes 1 and 2.
 */
package be.valrilix.stib.model;

public enum Direction {
    Forward(1),
    Backward(2);

    private final int value;

    private Direction(int value) {
        this.value = value;
    }

    public static Direction fromValue(int value) {
        // Any value other than 1, such as 0 or 3, maps to Backward.
        return value == 1 ? Forward : Backward;
    }

    public int getValue() {
        return this.value;
    }
}
