/*
 * Loads a native library when the class initializes and exposes a native method taking an int
 * descriptor and returning a String, plus a reflective reader that gets that int from a
 * FileDescriptor.
 */
package com.pelmerio.mdm.network;

import java.io.FileDescriptor;
import java.lang.reflect.Field;

class NativeBridge {
    static {
        System.loadLibrary("originaldst");
    }

    public NativeBridge() {}

    public native String getOriginalDst(int fd);

    // Reads the raw int descriptor of a FileDescriptor via reflection
    public static int getFileDescriptorInt(FileDescriptor fd) throws NoSuchFieldException, IllegalAccessException {
        Field field = FileDescriptor.class.getDeclaredField("descriptor");
        field.setAccessible(true);
        return field.getInt(fd);
    }
}
