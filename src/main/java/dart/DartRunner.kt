/*
 * Routes incoming calls by channel name to the one CallHandler registered for it. Registering
 * again replaces the handler, and registering null removes it.
 */
package dart

import handlers.CallHandler

/** The messenger between the Dart side and Android: one handler per channel name. */
class DartRunner {
    private val handlers = HashMap<String, CallHandler>()

    fun setHandler(channel: String, handler: CallHandler?) {
        if (handler == null) {
            handlers.remove(channel)
        } else {
            handlers[channel] = handler
        }
    }

    /** Hands an incoming call to the handler of [channel]; false when the channel has none. */
    fun dispatch(channel: String, call: Any?, reply: (Any?) -> Unit): Boolean {
        // reply is passed to the handler untouched; whether it is ever called is up to the
        // handler.
        val handler = handlers[channel] ?: return false
        handler.onCall(call, reply)
        return true
    }
}
