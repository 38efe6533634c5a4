// Stand-in for the server that answers the client's requests: it answers each request from the
// data it is set up with, for its own token only.
package backend

import client.ConfigRequest
import client.ConfigResponse
import client.PluginsRequest
import client.PluginsResponse
import client.ReadyRequest
import client.SdkRequest
import client.SdkResponse

/** [sdks] maps a request path to the SDK found there. */
class ClientBackend(
    private val token: String,
    private val sdks: Map<String, Any?>,
    private val config: Any?,
    private val plugins: Any?,
) : (Any?) -> Any? {
    @Volatile @JvmField var ready = false

    override fun invoke(request: Any?): Any? = when (request) {
        is ReadyRequest -> {
            ready = ready || request.token == token
            ready
        }
        is SdkRequest -> SdkResponse(if (request.token == token) sdks[request.path] else null)
        is ConfigRequest -> ConfigResponse(if (request.token == token) config else null)
        is PluginsRequest -> PluginsResponse(if (request.token == token) plugins else null)
        else -> throw IllegalArgumentException("unknown request $request")
    }
}
