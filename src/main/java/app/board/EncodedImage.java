/*
 * Pairs encoded image bytes with their target screen size; the constructor stores the caller's
 * array without copying it.
 */
package app.board;

/** Image file bytes and the screen size, in pixels, they were drawn for. */
public class EncodedImage {
    public final byte[] bytes;
    public final int scale;

    public EncodedImage(byte[] bytes, int scale) {
        this.bytes = bytes;
        this.scale = scale;
    }
}
