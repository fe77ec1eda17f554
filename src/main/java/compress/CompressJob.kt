package compress

import io.flutter.plugin.common.MethodCall

/** A compression call from the host: its arguments, and the result that takes the one reply. */
class CompressJob(val call: MethodCall, private val result: (Any?) -> Unit) {
    /**
     * Call once per job; the result takes a single reply.
     */
    fun reply(value: Any?) = result(value)
}
