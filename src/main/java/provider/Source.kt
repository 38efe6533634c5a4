/*
 * A one-method interface; the tests supply lambdas as Sources and count each value they make.
 */
package provider

/** Gives a value on each call; the library's caller hands these in. */
fun interface Source {
    fun get(): Any?
}
