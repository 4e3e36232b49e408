/*
 * Holds the AbtClient that the experiment code works through.
 */
package experiments

import abt.AbtClient

class ExperimentController(val abt: AbtClient)
