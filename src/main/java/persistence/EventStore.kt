/*
 * A marker interface with no members; UploadInitializer holds one.
 */
package persistence

interface EventStore
