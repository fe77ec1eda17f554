/*
 * Ties an overlay id to the callbacks that hold the messenger and the channel suffix.
 */
package plugin

import messenger.Messenger

class TileController(val callbacks: MapsCallbacks, val overlayId: String)

class MapsCallbacks(val messenger: Messenger, val channelSuffix: String)
