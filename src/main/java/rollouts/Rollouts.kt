/*
 * Rollout types; ConfigStore.load returns an already completed promise of the snapshot held at the
 * time of the call.
 */
package rollouts

import taskutil.Promises
import tasks.Promise

class ActivatedConfig

class FetchRequest

class Snapshot

class ConfigStore(var snapshot: Snapshot?) {
    fun load(): Promise<Snapshot?> = Promises.resolved(snapshot)
}
