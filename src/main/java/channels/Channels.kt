/*
 * Binds a call handler to a named channel on a DartRunner. Setting null removes the channel's
 * handler, and a null messenger throws NullPointerException.
 */
package channels

import dart.DartRunner
import handlers.CallHandler

class PlatformChannel(
    @JvmField val messenger: DartRunner?,
    @JvmField val name: String,
    @JvmField val codec: StandardCodec,
    @JvmField val taskQueue: Any?,
) {
    fun setCallHandler(handler: CallHandler?) {
        messenger!!.setHandler(name, handler)
    }
}

/** The codec a channel is built with. */
class StandardCodec private constructor() {
    companion object {
        @JvmField
        val INSTANCE = StandardCodec()
    }
}
