/*
 * Groups the four dependencies an UploadInitializer holds; WorkScheduler is a marker interface
 * with no members.
 */
package scheduling

import persistence.EventStore
import synchronization.SyncGuard
import java.util.concurrent.Executor

interface WorkScheduler

class UploadInitializer(
    @JvmField val executor: Executor,
    @JvmField val store: EventStore,
    @JvmField val scheduler: WorkScheduler,
    @JvmField val guard: SyncGuard,
)
