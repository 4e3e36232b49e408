/*
 * Holds the ExecutorService that the dispatcher's work runs on.
 */
package workers

import java.util.concurrent.ExecutorService

class Dispatcher(val queue: ExecutorService)
