/*
 * An empty class; the shared holder in the tests keeps one in its tertiary slot.
 */
package jni

class JniFactory
