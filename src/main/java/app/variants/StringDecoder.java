/*
 * decode always throws UnsupportedOperationException, so any caller fails at that call.
 */
package app.variants;

/**
 * The variants' hidden values are not decoded in this build: there is no decoder.
 */
final class StringDecoder {
    static byte[] decode(String encoded) {
        throw new UnsupportedOperationException("no decoder in this build");
    }
}
