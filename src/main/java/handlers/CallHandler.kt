/*
 * A handler that a DartRunner's dispatch calls for its registered channel.
 */
package handlers

import app.core.MultiHolder

class CallHandler(@JvmField val kind: Int, @JvmField val holder: MultiHolder) {
    /**
     * A call is answered through the component manager in the holder's secondary. No manager is
     * ever set there, so the call is left as it is and no reply is sent.
     */
    fun onCall(call: Any?, reply: (Any?) -> Unit) {}
}
