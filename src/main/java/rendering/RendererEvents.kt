/*
 * Holds the player's component listener for renderer events.
 */
package rendering

import player.PlayerCore

class RendererEvents(val listener: PlayerCore.ComponentListener)
