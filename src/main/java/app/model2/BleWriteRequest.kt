/*
 * Pairs bytes to write with an optional result callback, and lets that callback fire at most once
 * through complete.
 */
package app.model2

class BleWriteRequest(
    val data: ByteArray,
    private val callback: ((Boolean) -> Unit)?
) {

    /**
     * Set by the first complete call; it is not part of equals, hashCode or toString.
     */
    private var completed = false

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as BleWriteRequest

        if (!data.contentEquals(other.data)) return false
        // Lambdas usually compare by identity, so equal bytes with separately created callbacks
        // make two requests unequal.
        if (callback != other.callback) return false

        return true
    }

    override fun hashCode(): Int {
        var result = data.contentHashCode()
        result = 31 * result + callback.hashCode()
        return result
    }

    override fun toString(): String {
        return "BleTodoWrite(data=${data.contentToString()}, callback=$callback)"
    }

    // Invokes the callback only once; later calls return false
    fun complete(result: Boolean): Boolean {
        if (completed) return false
        completed = true
        callback?.invoke(result)
        return true
    }
}
