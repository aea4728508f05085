package app.board;

/**
 * Absolute difference of two ints: distance(3, 8) and distance(8, 3) both give 5.
 */
public abstract class MathUtil {
    public static int distance(int a, int b) {
        return Math.abs(a - b);
    }
}
