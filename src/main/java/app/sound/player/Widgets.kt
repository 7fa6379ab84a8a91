/*
 * Builds the PendingIntent that opens MainActivity, with a view link when one is given, and lets a
 * quick settings tile launch it. On newer Android versions the tile passes that PendingIntent; on
 * older ones it passes a plain intent carrying the same link.
 */
package app.sound.player

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.service.quicksettings.TileService

/**
 * Открывает приложение, при наличии ссылки — по ней. Код запроса у ссылки
 * свой: PendingIntent разные, пока разные ссылки.
 */
fun openApp(context: Context, link: String? = null): PendingIntent {
    val intent = Intent(context, MainActivity::class.java)
        .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NEW_TASK)
    if (link != null) intent.setAction(Intent.ACTION_VIEW).data = Uri.parse(link)
    // The link's hash is the request code, so distinct links keep distinct PendingIntents instead
    // of FLAG_UPDATE_CURRENT overwriting one shared entry; no link uses 0.
    return PendingIntent.getActivity(
        context, link?.hashCode() ?: 0, intent,
        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
    )
}

internal fun TileService.launch(link: String?) {
    val pending = openApp(this, link)
    // From API 34 the tile collapses with a PendingIntent; earlier versions use the deprecated
    // Intent overload.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
        startActivityAndCollapse(pending)
    } else {
        @Suppress("DEPRECATION")
        startActivityAndCollapse(
            Intent(this, MainActivity::class.java)
                .setAction(Intent.ACTION_VIEW).setData(link?.let(Uri::parse))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
        )
    }
}
