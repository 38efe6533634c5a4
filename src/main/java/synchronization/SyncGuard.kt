/*
 * A marker interface with no members; UploadInitializer holds one.
 */
package synchronization

interface SyncGuard
