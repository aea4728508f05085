/*
 * Abstract holder of a byte array given at construction; subclasses supply a default array.
 */
package app.variants;

/**
 * Base of the variants: holds the bytes it was given; a variant names its default bytes.
 */
abstract class ByteSource {
    final byte[] bytes;

    ByteSource(byte[] bytes) {
        this.bytes = bytes;
    }

    protected abstract byte[] defaultBytes();
}
