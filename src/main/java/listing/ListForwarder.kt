/*
 * Wraps a consumer of array lists as its delegate.
 */
package listing

import java.util.function.Consumer

class ListForwarder(val delegate: Consumer<ArrayList<*>>)
