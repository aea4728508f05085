/*
 * ByteSource subclass whose default bytes are decoded by StringDecoder from a fixed string.
 */
package app.variants;

final class SecondVariant extends ByteSource {
    SecondVariant(byte[] bytes) {
        super(bytes);
    }

    @Override
    protected final byte[] defaultBytes() {
        return StringDecoder.decode("");
    }
}
