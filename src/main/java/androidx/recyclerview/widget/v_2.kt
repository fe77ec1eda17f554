package androidx.recyclerview.widget

/** A playback update: acknowledgements (c), whether it has a prepare (d), discontinuity reason (e), new state (f). */
class v_2(val c: Int, val d: Boolean, val e: Int, val f: Any)
