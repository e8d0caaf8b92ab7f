/*
 * Fills a home-screen widget's list with one row per bookmarked stop, read from the local database
 * through a cursor. The service builds one factory per widget id. The widget host calls
 * onDataSetChanged to reload the cursor, getCount and getViewAt to draw the rows, and onDestroy to
 * release the cursor. While a cursor is open, an observer attached to it broadcasts the provider's
 * refresh action for that widget, so a change in the bookmarks makes the host reload the list. The
 * nearby-bookmarks query is used whenever a last known location exists.
 */
package be.valrilix.stib.appwidgets;

import android.annotation.TargetApi;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import be.valrilix.stib.R;
import be.valrilix.stib.bookmark.LocalDatabase;
import be.valrilix.stib.drawables.LineLogoDrawable;
import be.valrilix.stib.model.LineRoute;
import be.valrilix.stib.model.RouteStop;
import be.valrilix.stib.util.LocationUtils;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class BookmarksListWidgetService extends RemoteViewsService {

    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        // The id comes from the extra the provider puts on the service intent; without it the
        // factory and its observer work with INVALID_APPWIDGET_ID.
        int appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        return new BookmarksListViewsFactory(this, appWidgetId);
    }

    public static class BookmarksListViewsFactory implements RemoteViewsFactory {

        private final Context context;
        /**
         * A single observer lives as long as the factory, so it can be removed from the old cursor
         * before it is registered on the new one.
         */
        private final ContentObserver observer;
        /**
         * Null before the first successful query, after a failed query and after onDestroy;
         * getCount reports an empty list in each of these cases.
         */
        private Cursor cursor;

        BookmarksListViewsFactory(Context context, int appWidgetId) {
            this.context = context;
            this.observer = new BookmarksChangeObserver(context, appWidgetId);
        }

        @Override
        public void onCreate() {
        }

        @Override
        public void onDataSetChanged() {
            // The location is read before the old cursor is closed, so the choice of query below
            // depends only on whether a last location exists.
            Location currentLocation = LocationUtils.getLastLocation(context);

            // Unregistering before closing keeps the observer attached to at most one cursor at a
            // time, so one database change triggers one refresh broadcast.
            if (cursor != null) {
                cursor.unregisterContentObserver(observer);
                cursor.close();
                cursor = null;
            }
            try {
                if (currentLocation == null) { // No location available
                    cursor = LocalDatabase.getInstance().getBookmarks();
                } else { // Bookmarks relative to the current location
                    cursor = LocalDatabase.getInstance().getBookmarksNear(currentLocation.getLatitude(), currentLocation.getLongitude());
                }
                cursor.registerContentObserver(observer);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onDestroy() {
            if (cursor != null) {
                cursor.unregisterContentObserver(observer);
                cursor.close();
                cursor = null;
            }
        }

        @Override
        public int getCount() {
            return (cursor == null) ? 0 : cursor.getCount();
        }

        @Override
        public RemoteViews getViewAt(int position) {
            // Read the bookmark and its route
            cursor.moveToPosition(position);
            // readBookmark reads whatever row the cursor currently points at, so the
            // moveToPosition call above must come first.
            RouteStop routeStop = LocalDatabase.readBookmark(cursor);
            LineRoute lineRoute = routeStop.getRoute();

            // Prepare the remote view
            RemoteViews view = new RemoteViews(context.getPackageName(), R.layout.item_bookmark_appwidget);

            Resources resources = context.getResources();
            int bitmapSize = resources.getDimensionPixelSize(R.dimen.appwidget_list_line_logo_size);
            int secondaryTextSize = resources.getDimensionPixelSize(R.dimen.appwidget_halt_secondary_text_size);
            int secondaryTextColor = ContextCompat.getColor(context, R.color.appwidget_text_secondary);

            // Create a Canvas that will hold the bitmap of the line logo
            Bitmap bitmap = Bitmap.createBitmap(bitmapSize, bitmapSize, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            LineLogoDrawable logoDrawable = new LineLogoDrawable(resources, lineRoute.getLine());
            logoDrawable.setBounds(0, 0, bitmapSize, bitmapSize);
            logoDrawable.draw(canvas);
            // Insert the newly created bitmap as the image of the ImageView
            view.setImageViewBitmap(R.id.line_logo, bitmap);

            // Set up the stop label
            String lineName = lineRoute.getName();
            SpannableString text = new SpannableString(String.format("%1$s\n%2$s", lineName, routeStop.getHalt().getName()));
            text.setSpan(new AbsoluteSizeSpan(secondaryTextSize), 0, lineName.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            text.setSpan(new ForegroundColorSpan(secondaryTextColor), 0, lineName.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            view.setTextViewText(R.id.bookmark_text, text);

            // RemoteViews.setContentDescription only exists from API 15, so older devices get no
            // description on the item.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                view.setContentDescription(R.id.bookmark_widget_item, routeStop.getContentDescription(context));
            }

            // Setup the intent that will be sent to our PendingIntent template when this item is clicked on
            Intent clickIntent = new Intent()
                    .putExtra("destination_halt", routeStop);
            // The host merges this fill-in intent into the provider's template PendingIntent, so
            // the tapped stop travels as the "destination_halt" extra to the waiting-times screen.
            view.setOnClickFillInIntent(R.id.bookmark_widget_item, clickIntent);
            return view;
        }

        @Override
        public RemoteViews getLoadingView() {
            return new RemoteViews(context.getPackageName(), R.layout.item_loading_list);
        }

        @Override
        public int getViewTypeCount() {
            return 1;
        }

        @Override
        public long getItemId(int position) {
            // Each row's id is its cursor position.
            return position;
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        private static class BookmarksChangeObserver extends ContentObserver {

            private final Context context;
            private final int widgetId;

            BookmarksChangeObserver(Context context, int widgetId) {
                // A Handler built with no argument uses the current thread's looper, so onChange
                // runs on the thread that built the factory.
                super(new Handler());
                this.context = context;
                this.widgetId = widgetId;
            }

            @Override
            public void onChange(boolean selfChange) {
                Intent intent = new Intent(context, BookmarksAppWidgetProvider.class);
                // This action string must stay equal to the provider's private ACTION_REFRESH
                // constant, or onReceive ignores the broadcast.
                intent.setAction("be.valrilix.stib.appwidgets.ACTION_REFRESH");
                intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
                // Copying the intent's own URI into its data makes it differ per widget id,
                // matching the refresh intent that the provider builds.
                intent.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)));
                context.sendBroadcast(intent);
            }

        }

    }
}
