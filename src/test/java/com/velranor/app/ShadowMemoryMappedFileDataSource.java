/*
 * Feeds a file range into a signature digester by reading it into a heap buffer and passing that
 * buffer to the digester's consume method.
 */
package com.velranor.app;

import org.robolectric.annotation.ClassName;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

/**
 * Lets Robolectric verify an APK's signature: on JDK 17 the framework's digest of a file range
 * fails on java.nio.DirectByteBuffer, so the range is read through a FileChannel instead.
 */
@Implements(className = "android.util.apk.MemoryMappedFileDataSource", isInAndroidSdk = false)
public class ShadowMemoryMappedFileDataSource {
    @RealObject private Object real;

    @Implementation
    protected void feedIntoDataDigester(@ClassName("android.util.apk.DataDigester") Object digester,
            long offset, int size) throws IOException {
        FileDescriptor fd = ReflectionHelpers.getField(real, "mFd");
        // Offsets count from the source's start within the file: mFilePosition 4096 plus offset
        // 100 reads from byte 4196.
        long start = ReflectionHelpers.<Long>getField(real, "mFilePosition") + offset;
        ByteBuffer range = ByteBuffer.allocate(size);
        FileChannel channel = new FileInputStream(fd).getChannel();
        // Positional reads leave the channel's own position alone. The loop repeats because one
        // read may return fewer bytes than asked, and it stops at end of file.
        while (range.hasRemaining() && channel.read(range, start + range.position()) > 0) {
        }
        // flip limits the buffer to the bytes read and rewinds it for the digester.
        range.flip();
        ReflectionHelpers.callInstanceMethod(digester, "consume", ClassParameter.from(ByteBuffer.class, range));
    }
}
