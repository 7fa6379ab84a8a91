/*
 * Each tap on this tile calls launch with the listen deep link.
 */
package app.sound.player

import android.service.quicksettings.TileService

/** Quick Settings tile that launches the listen deep link. */
class ListenTile : TileService() {
    override fun onClick() = launch("soundyou://listen")
}
