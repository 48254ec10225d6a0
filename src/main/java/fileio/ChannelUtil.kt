/*
 * Copies every byte a readable channel yields into a file channel, flushes the file content to
 * storage, and closes both channels even when the copy throws.
 */
package fileio

import android.annotation.SuppressLint
import android.os.Build
import java.io.IOException
import java.nio.channels.Channels
import java.nio.channels.FileChannel
import java.nio.channels.ReadableByteChannel

internal object ChannelUtil {
    @SuppressLint("LambdaLast")
    @JvmStatic
    @Throws(IOException::class)
    fun copy(input: ReadableByteChannel, output: FileChannel) {
        try {
            // API 23 and lower copy through streams instead of transferFrom
            if (Build.VERSION.SDK_INT <= 23) {
                val ins = Channels.newInputStream(input)
                val outs = Channels.newOutputStream(output)
                var bytesRead = 0
                val buffer = ByteArray(4096)
                // Reads up to 4096 bytes per pass and writes only the count read; the loop stops
                // once read returns zero or -1.
                while (ins.read(buffer).also { bytesRead = it } > 0) {
                    outs.write(buffer, 0, bytesRead)
                }
            } else {
                output.transferFrom(input, 0, Long.MAX_VALUE)
            }
            // With false, force flushes the file content but not its metadata.
            output.force(false)
        } finally {
            input.close()
            output.close()
        }
    }
}
