/*
 * Holds an int array as a value with element-wise equality, an Arrays.hashCode-style hash and a
 * list-style string. The constructor keeps the caller's array without copying it, so later writes
 * to that array change equals and hashCode. It always sets offset to 0 and size to the length.
 * Because offset is transient, it also reads back as 0 after deserialization.
 */
package app.util;

import java.io.Serializable;

import app.common.CipherUtil;

public final class IntArraySlice implements Serializable {
    public static final IntArraySlice EMPTY = new IntArraySlice(new int[0]);
    public final int size;
    public final transient int offset;
    public final int[] values;

    public IntArraySlice(int[] array) {
        int length = array.length;
        this.values = array;
        this.offset = 0;
        this.size = length;
    }

    public final boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof IntArraySlice)) {
            return false;
        }
        IntArraySlice other = (IntArraySlice) obj;
        int size = this.size;
        int offset = this.offset;
        int otherSize = other.size;
        int otherOffset = other.offset;
        // Lengths are compared first, so arrays of different lengths are unequal without any
        // element being read.
        if (size - offset != otherSize - otherOffset) {
            return false;
        }
        for (int index = 0; index < size - offset; index++) {
            CipherUtil.checkIndex(index, size - offset);
            int value = this.values[offset + index];
            CipherUtil.checkIndex(index, other.size - otherOffset);
            if (value != other.values[otherOffset + index]) {
                return false;
            }
        }
        return true;
    }

    public final int hashCode() {
        int hash = 1;
        for (int index = this.offset; index < this.size; index++) {
            // For {1, 2}: 1*31+1 = 32, then 32*31+2 = 994.
            hash = (hash * 31) + this.values[index];
        }
        return hash;
    }

    public final String toString() {
        int size = this.size;
        int offset = this.offset;
        if (size == offset) {
            return "[]";
        }
        // The capacity is only a size estimate. For {1, 2, 3} the result is "[1, 2, 3]".
        StringBuilder sb = new StringBuilder((size - offset) * 5);
        sb.append('[');
        int index = this.offset;
        sb.append(this.values[index]);
        while (true) {
            index++;
            if (index >= this.size) {
                return sb.append(']').toString();
            }
            sb.append(", ");
            sb.append(this.values[index]);
        }
    }
}
