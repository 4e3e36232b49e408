/*
 * Bundles the rollout subscribers, their config store and an executor, and returns the component
 * itself as the default instance.
 */
package config

/** subscribers is a MutableSet, source a rollouts.ConfigStore, executor an Executor. */
class Rollouts(val subscribers: Any?, val source: Any?, val executor: Any?)

class ConfigComponent(val rollouts: Rollouts) {
    fun defaultInstance() = this
}
