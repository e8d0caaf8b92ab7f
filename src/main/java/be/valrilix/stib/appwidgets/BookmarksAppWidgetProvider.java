package be.valrilix.stib.appwidgets;

import android.annotation.TargetApi;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.TaskStackBuilder;
import android.support.v7.content.res.AppCompatResources;
import android.widget.RemoteViews;

import be.valrilix.stib.R;
import be.valrilix.stib.activities.MainActivity;
import be.valrilix.stib.activities.WaitingTimesActivity;
import be.valrilix.stib.util.BitmapUtils;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class BookmarksAppWidgetProvider extends AppWidgetProvider {

    private static final String ACTION_REFRESH = "be.valrilix.stib.appwidgets.ACTION_REFRESH";

    /**
     * Rebuilds the whole RemoteViews for one widget and pushes it, replacing any earlier layout
     * for that id.
     */
    public static void updateWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        // Prepare an intent that will start the BookmarksListWidgetService to fill the ListView of the widget
        Intent listViewService = new Intent(context, BookmarksListWidgetService.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        // Intents differing only in extras count as equal, so the widget id is encoded into the
        // data URI to keep each widget's adapter separate.
        listViewService.setData(Uri.parse(listViewService.toUri(Intent.URI_INTENT_SCHEME)));

        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.appwidget_bookmarks);
        views.setRemoteAdapter(android.R.id.list, listViewService);

        views.setEmptyView(android.R.id.list, android.R.id.empty);

        // Set the header to open the main activity
        views.setOnClickPendingIntent(R.id.header, PendingIntent.getActivity(context, 0, new Intent(context, MainActivity.class), 0));

        // From Lollipop the launcher can inflate the vector resource itself; older versions get a
        // pre-rendered bitmap.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            views.setImageViewResource(R.id.refresh, R.drawable.ic_refresh_white_24dp);
        } else {
            // Before Lollipop, render the drawable to a raster Bitmap
            Bitmap bitmap = BitmapUtils.drawableToBitmap(AppCompatResources.getDrawable(context, R.drawable.ic_refresh_white_24dp));
            views.setImageViewBitmap(R.id.refresh, bitmap);
        }
        // Prepare an intent to send refresh requests
        Intent refreshIntent = new Intent(context, BookmarksAppWidgetProvider.class).setAction(ACTION_REFRESH).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        // Encoding the extras into the data URI makes each widget's PendingIntent distinct;
        // without it, FLAG_UPDATE_CURRENT would let the last widget's id overwrite the others.
        refreshIntent.setData(Uri.parse(refreshIntent.toUri(Intent.URI_INTENT_SCHEME)));
        views.setOnClickPendingIntent(R.id.refresh, PendingIntent.getBroadcast(context, 0, refreshIntent, PendingIntent.FLAG_UPDATE_CURRENT));

        // Set up the back stack used when tapping items from the list
        views.setPendingIntentTemplate(android.R.id.list, TaskStackBuilder.create(context)
                .addNextIntent(new Intent(context, MainActivity.class)) // Main activity below
                .addNextIntent(new Intent(context, WaitingTimesActivity.class)) // Waiting times screen on top
                .getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT)
        );

        appWidgetManager.updateAppWidget(appWidgetId, views);
    }

    /**
     * Handles the refresh action before delegating, so the standard widget broadcasts still reach
     * onUpdate.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        if (ACTION_REFRESH.equals(intent.getAction())) {
            // A refresh without the extra falls back to INVALID_APPWIDGET_ID.
            int appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            // Notify the list view of a data refresh
            appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetId, android.R.id.list);
            // Force a refresh of the widget layout
            updateWidget(context, appWidgetManager, appWidgetId);
        }
        super.onReceive(context, intent);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // Invalidating the list first makes each factory call onDataSetChanged and reload its
        // cursor.
        appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetIds, android.R.id.list); // Notify the list view of a data refresh
        for (int i : appWidgetIds) {
            updateWidget(context, appWidgetManager, i);
        }
        super.onUpdate(context, appWidgetManager, appWidgetIds);
    }

}
