/*
 * Displays one news item that arrives as a Parcelable argument together with a toolbar colour.
 * onCreate reads the arguments, and onCreateView and the menu handlers depend on newsItem being
 * set there. The view shows the title, a period text and the details parsed from HTML. The menu
 * offers sharing through a chooser and opening a link in a custom tab that has its own share
 * action.
 */
package be.valrilix.stib.fragments;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ShareCompat;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import be.valrilix.stib.R;
import be.valrilix.stib.activities.ShareActivity;
import be.valrilix.stib.util.BitmapUtils;
import be.valrilix.stib.model.News;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class NewsDetailFragment extends android.support.v4.app.Fragment {

	/**
	 * Both formats use the device locale; formatDate chooses between them for each date.
	 */
	private final DateFormat dateFormat = new SimpleDateFormat("EEEE dd/MM/yyyy", Locale.getDefault());
	private final DateFormat dateTimeFormat = new SimpleDateFormat("EEEE dd/MM/yyyy HH:mm", Locale.getDefault());
	/**
	 * Shared by formatDate only, to read the hour and minute of the date being formatted.
	 */
	private final Calendar calendar = Calendar.getInstance();

	private News newsItem;
	private int toolbarColor;

	private Intent createShareIntent() {
		// The shared text is the title and the summary on two lines, wrapped in a chooser with the
		// share title.
		return ShareCompat.IntentBuilder.from(getActivity())
				.setSubject(newsItem.getTitle())
				.setType("text/plain")
				.setText((CharSequence) String.format("%1$s\n%2$s", newsItem.getTitle(), newsItem.getSummary()))
				.setChooserTitle(R.string.share)
				.createChooserIntent();
	}

	public static NewsDetailFragment newInstance(News news, int toolbarColor) {
		NewsDetailFragment fragment = new NewsDetailFragment();

		Bundle args = new Bundle();
		args.putParcelable("news_item", news);
		args.putInt("toolbar_color", toolbarColor);
		fragment.setArguments(args);

		return fragment;
	}

	private String formatDate(Date date) {
		calendar.setTime(date);
		// A time of exactly 00:00 is treated as a date without a time, so only the day is shown.
		// For example, 00:00 shows the weekday and date, while 08:30 also appends 08:30.
		return (calendar.get(Calendar.HOUR_OF_DAY) == 0 && calendar.get(Calendar.MINUTE) == 0) ? dateFormat
				.format(date) : dateTimeFormat.format(date);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.item_news_detail, container, false);
		((TextView) view.findViewById(R.id.title)).setText(newsItem.getTitle());
		TextView periodView = (TextView) view.findViewById(R.id.period);
		Date startDate;
		// Without an end date, a start time in the past uses the since text and a future one uses
		// the from text; with an end date, both dates fill the from-to text.
		if (newsItem.getEndDate() == null) {
			startDate = newsItem.getStartDate();
			int pattern = startDate.getTime() < System.currentTimeMillis() ? R.string.since_period
					: R.string.from_period;
			periodView.setText(getString(pattern, formatDate(startDate)));
		} else {
			startDate = newsItem.getStartDate();
			Date endDate = newsItem.getEndDate();
			periodView.setText(getString(R.string.from_to_period, formatDate(startDate), formatDate(endDate)));
		}
		TextView summaryView = (TextView) view.findViewById(R.id.summary);
		// The link movement method makes links in the HTML details clickable.
		summaryView.setMovementMethod(LinkMovementMethod.getInstance());
		summaryView.setText(Html.fromHtml(newsItem.getDetails()));
		return view;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// The share item is given a ready-made chooser intent, so selecting it launches the
		// chooser without going through onOptionsItemSelected.
		inflater.inflate(R.menu.fragment_news_detail, menu);
		// Attach the share intent to the share menu item
		menu.findItem(R.id.share).setIntent(createShareIntent());
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.open_in_browser:
			// The summary is used as the URL to open. When it is empty, nothing opens but the item
			// still counts as handled.
			String link = newsItem.getSummary();
			if (!TextUtils.isEmpty(link)) {
				try {
					Activity activity = getActivity();
					// The share icon is turned into a bitmap because the custom tab action button
					// takes a bitmap.
					Bitmap closeIcon = BitmapUtils.toBitmap(android.support.v7.content.res.AppCompatResources.getDrawable(activity,
							R.drawable.ic_share_white_24dp));
					// The action button fires this pending intent, which starts ShareActivity with
					// the chooser intent in the SHARE_INTENT extra.
					PendingIntent shareIntent = PendingIntent.getActivity(
							activity,
							0,
							new Intent(activity, ShareActivity.class).putExtra("SHARE_INTENT",
									createShareIntent()),
							0);
					// The tab uses the toolbar colour from the arguments and slides in from and
					// out to the bottom. Any failure while building or launching it is swallowed.
					new android.support.customtabs.CustomTabsIntent.Builder()
							.setToolbarColor(toolbarColor)
							.setStartAnimations(activity, R.anim.slide_in_bottom, android.R.anim.fade_out)
							.setExitAnimations(activity, android.R.anim.fade_in, R.anim.slide_out_bottom)
							.setActionButton(closeIcon, activity.getString(R.string.share), shareIntent, true).build()
							.launchUrl(activity, Uri.parse(link));
				} catch (Exception e) {
					// Silent exception
				}
			}
			return true;
		}
		return false;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle args = getArguments();
		// The arguments must come from newInstance; newsItem is used without a null check in every
		// later callback.
		newsItem = args.getParcelable("news_item");
		toolbarColor = args.getInt("toolbar_color");

		setHasOptionsMenu(true);
	}
}
