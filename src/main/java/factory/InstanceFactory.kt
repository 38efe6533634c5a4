/*
 * Declares a factory method that returns a non-null instance on each call.
 */
package factory

interface InstanceFactory {
    fun get(): Any
}
