/*
 * Runs three jobs under Robolectric and prints their results. The first is a SerialExecutor over a
 * direct executor. The second turns a finished promise of a bundle into a token through
 * MultiCallback kind 22. The third checks a campaign freshness filter with expiries one hour ahead
 * and one hour behind. Nothing is asserted, so the output is read by eye.
 */
package app

import android.os.Bundle
import app.callbacks.MultiCallback
import campaigns.Filter
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import proto.EventSource
import taskutil.Promises
import util.SerialExecutor

/** The caller's part for three jobs; run with `mvn -B test -Dtest=Example`. */
@RunWith(RobolectricTestRunner::class)
class Example {
    @Test
    fun run() {
        // T1: commands handed to a SerialExecutor run one after another.
        val serial = SerialExecutor { it.run() }
        serial.execute { println("first command ran") }
        serial.execute { println("second command ran") }

        // M34: a finished promise holding a bundle becomes a token.
        val bundle = Bundle().apply { putString("registration_id", "token-123") }
        println("token: " + MultiCallback(22, null).resolveResult(Promises.resolved(bundle)))

        // M40: a campaign response is fresh until the expiry the server gave.
        val filter = MultiCallback(0, Filter(RuntimeEnvironment.getApplication()))
        val now = System.currentTimeMillis()
        // 3_600_000 ms is one hour; m40 in MessageJobsTest asserts the same split between future
        // and past expiries.
        println("fresh with expiry in an hour: " + filter.test(EventSource(emptyList(), now + 3_600_000)))
        println("fresh with expiry an hour ago: " + filter.test(EventSource(emptyList(), now - 3_600_000)))
    }
}
