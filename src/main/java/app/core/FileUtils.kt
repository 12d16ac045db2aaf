/*
 * Thin wrappers over Kotlin's File.readBytes and writeBytes, which hold the whole file in memory
 * at once.
 */
package app.core

import java.io.File

object FileUtils {
    /**
     * Throws if the file cannot be read.
     */
    fun read(file: File): ByteArray = file.readBytes()

    /**
     * Replaces the whole content of the file; throws if it cannot be written.
     */
    fun write(file: File, data: ByteArray) = file.writeBytes(data)
}
