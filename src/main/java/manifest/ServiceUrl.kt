/*
 * A service location with its priority and weight; UrlComparator orders by priority alone.
 */
package manifest

class ServiceUrl(
    @JvmField val serviceLocation: String,
    @JvmField val priority: Int,
    @JvmField val weight: Int,
)
