/*
 * Holds a progressive stream period's preparation state, which finishPrepareIfReady marks prepared
 * once and only when a seek map is present; PeriodKey names a period, and an adGroupIndex of -1
 * means no ad.
 */
package app.dispatch

import extract.SeekIndex

/** A period of a progressive stream, prepared once its seek map is known. */
class ProgressivePeriod(val listener: Listener, val lengthKnown: Boolean) {
    var icyHeaders: Any? = null
    var seekMap: SeekIndex? = null
    var durationUs = -9223372036854775807L
    var live = false
    var dataType = 1
    var prepared = false

    fun interface Listener {
        fun sourceInfoRefreshed(durationUs: Long, seekable: Boolean, live: Boolean)
    }

    fun finishPrepareIfReady() {
        if (!prepared && seekMap != null) {
            prepared = true
        }
    }
}

data class PeriodKey(val periodUid: Any, val adGroupIndex: Int = -1) {
    fun isAd() = adGroupIndex != -1
}
