// Stand-in for the measurement SDK's value classes, which no registry serves under these names:
// just what the interpreter scopes use.
package com.google.android.gms.internal.measurement

/** A value; [b] is the undefined value. */
open class n_2(@JvmField val value: Any?) {
    companion object {
        @JvmField
        val b = n_2(null)
    }
}

/** A value that ends a block, such as a return, carrying its value. */
class h_2(value: n_2) : n_2(value)

/** A statement list. */
class e_2(vararg statements: n_2) {
    private val statements = statements.copyOf()

    fun C(): Iterator<Int> = statements.indices.iterator()

    fun v(index: Int): n_2 = statements[index]
}
