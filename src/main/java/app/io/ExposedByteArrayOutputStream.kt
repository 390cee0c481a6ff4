package app.io

import java.io.ByteArrayOutputStream

/**
 * A [ByteArrayOutputStream] that exposes its internal buffer.
 */
class ExposedByteArrayOutputStream(size: Int) : ByteArrayOutputStream(size) {

    /**
     * No copy, unlike toByteArray(); growing the stream swaps in a new array.
     */
    val byteBuffer: ByteArray
        // The backing array; only its first `count` bytes are valid.
        get() = buf
}
