/*
 * Data types for talking to the peer. Each request carries the token, each response wraps one
 * answer value, and FlowStage tells the three response kinds apart by class alone.
 */
package client

import kotlinx.coroutines.CoroutineExceptionHandler
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

/**
 * The tests expect mode 0 and mode 2 to give different SDK answers for the same host.
 */
class ClientConfig(
    @JvmField val token: String?,
    @JvmField val mode: Int,
    @JvmField val host: String?,
    @JvmField val id: String?,
)

class ReadyRequest(@JvmField val token: String?)

class SdkRequest(@JvmField val id: String?, @JvmField val path: String?, @JvmField val token: String?)

class ConfigRequest(@JvmField val token: String?)

class PluginsRequest(@JvmField val token: String?)

class SdkResponse(@JvmField val value: Any?)

class ConfigResponse(@JvmField val value: Any?)

class PluginsResponse(@JvmField val value: Any?)

/** Kind 3 is the client scope's handler: an uncaught failure is printed. */
class ClientExceptionHandler(@JvmField val kind: Int) :
    AbstractCoroutineContextElement(CoroutineExceptionHandler), CoroutineExceptionHandler {
    /**
     * Only prints; the failure is neither rethrown nor recorded.
     */
    override fun handleException(context: CoroutineContext, exception: Throwable) {
        exception.printStackTrace()
    }
}
