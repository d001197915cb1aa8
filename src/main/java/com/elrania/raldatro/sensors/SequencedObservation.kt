/*
 * Pairs an observation map with a sequence number that orders it.
 */
package com.elrania.raldatro.sensors

data class SequencedObservation(val sequence: Long, val observation: Map<String, Any?>)
