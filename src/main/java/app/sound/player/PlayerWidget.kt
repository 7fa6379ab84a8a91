/*
 * The home-screen widget. refresh shows the current track from PlaybackService.current() on every
 * placed instance; its three buttons broadcast back to this receiver, which runs
 * PlaybackService.command, and when nothing is queued a press opens the app instead, as a tap on
 * the widget itself does.
 */
package app.sound.player

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.widget.RemoteViews

class PlayerWidget : AppWidgetProvider() {
    override fun onUpdate(context: Context, manager: AppWidgetManager, ids: IntArray) = refresh(context)

    override fun onReceive(context: Context, intent: Intent) {
        val name = intent.getStringExtra(COMMAND) ?: return super.onReceive(context, intent)
        if (!PlaybackService.command(name)) openApp(context).send()
    }

    companion object {
        private const val COMMAND = "command"

        fun refresh(context: Context) {
            val manager = AppWidgetManager.getInstance(context)
            val ids = manager.getAppWidgetIds(ComponentName(context, PlayerWidget::class.java))
            if (ids.isEmpty()) return
            val player = PlaybackService.current()
            val meta = player?.mediaMetadata
            val views = RemoteViews(context.packageName, R.layout.player_widget)
            views.setTextViewText(R.id.title, meta?.title ?: context.getString(R.string.widget_empty))
            views.setTextViewText(R.id.artist, meta?.artist ?: "")
            views.setTextViewText(R.id.toggle, context.getString(if (player?.playWhenReady == true) R.string.pause else R.string.play))
            views.setOnClickPendingIntent(R.id.widget, openApp(context))
            for ((view, name) in listOf(R.id.prev to "prev", R.id.toggle to "toggle", R.id.next to "next")) {
                val intent = Intent(context, PlayerWidget::class.java).putExtra(COMMAND, name)
                views.setOnClickPendingIntent(view, PendingIntent.getBroadcast(
                    context, view, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
                ))
            }
            manager.updateAppWidget(ids, views)
        }
    }
}
