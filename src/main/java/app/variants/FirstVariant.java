/*
 * Specializes ByteSource, supplying default bytes decoded by StringDecoder from a constant.
 */
package app.variants;

final class FirstVariant extends ByteSource {
    FirstVariant(byte[] bytes) {
        super(bytes);
    }

    @Override
    protected final byte[] defaultBytes() {
        return StringDecoder.decode("");
    }
}
