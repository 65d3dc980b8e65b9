/*
 * Growable byte sink used by Encoder. Writes go into a heap ByteBuffer, with bytesUsed tracking
 * its position and capacity tracking its size. Each put checks free space and grows before
 * writing; getBytes copies out everything written.
 */
package com.lanbeto.platform.management;

import java.nio.ByteBuffer;

/**
 * Java byte buffer for AdminReport encoding.
 */
class EncoderBuffer {
    private ByteBuffer byteBuffer;
    private int bytesUsed;
    private int capacity;

    static EncoderBuffer allocate(int initialSize) {
        return new EncoderBuffer(initialSize);
    }

    private EncoderBuffer(int size) {
        byteBuffer = ByteBuffer.allocate(size);
        bytesUsed = 0;
        capacity = size;
    }

    /**
     * Doubles capacity until free space covers bytesNeeded, then copies the bytesUsed written
     * bytes into a new buffer, whose position ends just after them. For example, with capacity
     * 4096 and bytesUsed 4090, putLong sees 6 free, which is at most 8, so capacity becomes 8192.
     */
    private void grow(int bytesNeeded) {
        while (capacity - bytesUsed < bytesNeeded) {
            capacity *= 2;
        }
        ByteBuffer tempBuffer = ByteBuffer.allocate(capacity);
        int length = byteBuffer.position();
        assert length == bytesUsed : length + " ! = " + bytesUsed;
        tempBuffer.put(byteBuffer.array(), 0, bytesUsed);
        byteBuffer = tempBuffer;
    }

    void put(byte data) {
        if (capacity - bytesUsed <= 1) {
            grow(1);
        }
        byteBuffer.put(data);
        bytesUsed++;
    }

    /**
     * Writes the string's byte count as a long, then its bytes, so the count always matches what
     * is written.
     */
    void putString(String theString) {
        byte[] stringBytes = theString.getBytes(Target.ResultsCharset);
        putLong(stringBytes.length);
        if (capacity - bytesUsed <= stringBytes.length) {
            grow(stringBytes.length);
        }
        byteBuffer.put(stringBytes);
        bytesUsed += stringBytes.length;
    }

    void putLong(long theLong) {
        if (capacity - bytesUsed <= Long.BYTES) {
            grow(Long.BYTES);
        }
        byteBuffer.putLong(theLong);
        bytesUsed += Long.BYTES;
    }

    byte[] getBytes() {
        int length = byteBuffer.position();
        byte[] bytes = new byte[length];
        // The flip sets the limit to the written length and the position to zero, so the get reads
        // from the start; Encoder calls this only after its last write.
        byteBuffer.flip();
        byteBuffer.get(bytes);
        return bytes;
    }
}
