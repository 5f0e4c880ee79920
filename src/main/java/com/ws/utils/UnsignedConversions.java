/*
 * Static helpers that widen signed Java integers to their unsigned values by masking, narrow longs
 * back to smaller types, and mutable holder classes for int, boolean and object values.
 */
package com.ws.utils;

public final class UnsignedConversions
{
    public final static class IntRef
    {
        public int value = 0;
        
        public IntRef(final int value)
        {
            this.value = value;
        }
    }

    public final static class BooleanRef
    {
        public boolean value = false;
        
        public BooleanRef(final boolean value)
        {
            this.value = value;
        }
    }

    public final static class ObjectRef<TYPE>
    {
        public TYPE value = null;
        
        public ObjectRef(final TYPE value)
        {
            this.value = value;
        }
    }

    public static int toUnsignedInt(final short x)
    {
        // Masking drops the sign extension, so short -1 becomes 65535.
        return ((int) x) & 0xffff;
    }
    
    public static long toUnsignedLong(final int value)
    {
        return ((long) value) & 0xffffffffL;
    }
    
    public static int toInt(final int current, final long value)
    {
        // The cast keeps only the low 32 bits of value; current is not read.
        return (int) (value & 0xFFFFFFFF);
    }
    
    public static short toUnsignedShort(final byte x)
    {
        return (short) (((short) x) & 0xff);
    }
    
    public static short toShort(final short current, final long value)
    {
        // Keeps the low 16 bits, so 65536 gives 0 and 65535 gives -1.
        return (short) (value & 0xFFFF);
    }

    public static short toUnsigned(final byte x)
    {
        return toUnsignedShort(x);
    }

    public static int toUnsigned(final short x)
    {
        return toUnsignedInt(x);
    }

    public static long toUnsigned(final int x)
    {
        return toUnsignedLong(x);
    }

    public static short toShortOr(final short current, final long value)
    {
        return toShort(current, value);
    }
}
