/*
 * A cursor over a byte array for reading big-endian unsigned values. setData or reset prepares it,
 * and each read advances position.
 */
package media

/**
 * Big-endian reader over [data] between [position] and [limit].
 */
class ByteParser {
    @JvmField var data: ByteArray = ByteArray(0)
    @JvmField var position: Int = 0
    @JvmField var limit: Int = 0

    fun setData(limit: Int, data: ByteArray) {
        this.data = data
        this.limit = limit
        position = 0
    }

    fun setPosition(position: Int) {
        this.position = position
    }

    fun setLimit(limit: Int) {
        this.limit = limit
    }

    /** Position goes to 0; a new array is made only when the current one is smaller than [limit]. */
    fun reset(limit: Int) {
        // When the array is reused, its old bytes stay; only limit and position change.
        if (data.size < limit) {
            data = ByteArray(limit)
        }
        this.limit = limit
        position = 0
    }

    /** Grows [data] to at least [size] bytes, keeping what it holds. */
    fun ensureCapacity(size: Int) {
        if (data.size < size) {
            data = data.copyOf(size)
        }
    }

    /**
     * Masking keeps the byte unsigned, so 0xFF reads as 255, not -1. Reads go by position alone,
     * and reading past the array's end throws ArrayIndexOutOfBoundsException.
     */
    fun peekUnsignedByte(): Int = data[position].toInt() and 0xff

    fun readUnsignedByte(): Int = data[position++].toInt() and 0xff

    /**
     * Kotlin evaluates left to right, so the first byte is the high one: 0x12 0x34 gives 0x1234.
     */
    fun readUnsignedShort(): Int = (readUnsignedByte() shl 8) or readUnsignedByte()

    /**
     * For example, 0x12 0x34 0x56 gives 0x123456.
     */
    fun readUnsignedInt24(): Int = (readUnsignedShort() shl 8) or readUnsignedByte()

    fun skipBytes(count: Int) {
        position += count
    }

    fun readBytes(dest: ByteArray, offset: Int, length: Int) {
        System.arraycopy(data, position, dest, offset, length)
        position += length
    }
}
