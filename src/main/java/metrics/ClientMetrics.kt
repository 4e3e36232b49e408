package metrics

/** Dropped-event counts by log source, each a map of reason to count. */
class ClientMetrics(val droppedCounts: Map<*, *>)
