/*
 * Builds a directions dialog where the user picks a starting point, either their own location or a
 * bookmarked stop, and opens a transit route in a maps app. newInstance stores the destination
 * stop in the arguments, and onCreate reads it back and restores the swap flag. onCreateDialog
 * then builds the views, and onActivityCreated starts the loader whose cursor fills the spinner
 * adapter. The fromToSwapped flag is shared by the swap button, the saved state and the OK
 * handler, so the order of the views and the direction of the route stay in step. Spinner position
 * 0 always stands for the user's location, and later positions map to cursor rows shifted by one.
 */
package be.valrilix.stib.fragments;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Typeface;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import be.valrilix.stib.R;
import be.valrilix.stib.bookmark.LocalDatabase;
import be.valrilix.stib.loader.AbstractCursorLoader;
import be.valrilix.stib.model.Halt;
import be.valrilix.stib.util.FormatUtils;
import be.valrilix.stib.util.ThemeUtils;
import be.valrilix.stib.util.TooltipUtils;

import java.util.List;

public class DirectionsDialogFragment extends android.support.v4.app.DialogFragment implements DialogInterface.OnClickListener,
		android.support.v4.app.LoaderManager.LoaderCallbacks<Cursor> {
	
	/**
	 * Destination stop, read from the arguments in onCreate; onCreateDialog and onCreateLoader
	 * both depend on it being set first.
	 */
	private Halt halt;
	private FromSpinnerAdapter fromAdapter;
	/**
	 * Title icon, kept in a field so onStart can start its animation once the dialog is showing.
	 */
	private Drawable directionsIcon;
	
	Spinner fromSpinner;
	/**
	 * True when origin and destination are swapped; it is saved under "invertFromTo" and drives
	 * both the view order and the stop swap in onClick.
	 */
	boolean fromToSwapped;
	
	public static DirectionsDialogFragment newInstance(Halt halt) {
		DirectionsDialogFragment fragment = new DirectionsDialogFragment();
		Bundle args = new Bundle();
		args.putParcelable("toHalt", halt);
		fragment.setArguments(args);
		return fragment;
	}
	
	/**
	 * Exchanges the positions of two children of the same parent, in either order, because v2's
	 * index is read only after v1 has been removed. Example: [A, v1, B, v2] gives v1index 1, then
	 * [A, B, v2] gives v2index 2; v2's removal leaves [A, B], v1 goes to 2 and v2 to 1, giving [A,
	 * v2, B, v1].
	 */
	static void swapViews(View v1, View v2, boolean animate) {
        ViewGroup parent = (ViewGroup) v1.getParent();

        // The transition is begun before the hierarchy changes so ChangeBounds can record the old
        // positions.
        if (animate) {
            android.support.transition.TransitionManager.beginDelayedTransition(parent, new android.support.transition.ChangeBounds());
        }

        int v1index = parent.indexOfChild(v1);
        parent.removeViewAt(v1index);
        int v2index = parent.indexOfChild(v2);
        parent.removeViewAt(v2index);
        parent.addView(v1, v2index);
        parent.addView(v2, v1index);
    }

	@SuppressLint("InflateParams")
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// A fresh dialog gets the animated icon, which onStart plays; a restored one gets the
		// static icon, so the animation is not replayed after recreation.
		int directionsIconRes = savedInstanceState == null ? R.drawable.avd_directions_24dp : R.drawable.ic_directions_white_24dp;
		directionsIcon = android.support.v7.content.res.AppCompatResources.getDrawable(getContext(), directionsIconRes);
		android.support.v7.app.AlertDialog.Builder builder = ThemeUtils.createDialogBuilderWithIcon(getContext(), directionsIcon);
		// Uses the builder's themed context so the spinner rows match the dialog theme.
		fromAdapter = new FromSpinnerAdapter(builder.getContext());
		
		View view = LayoutInflater.from(builder.getContext()).inflate(R.layout.dialog_directions, null);
		fromSpinner = (Spinner) view.findViewById(R.id.from_spinner);
		fromSpinner.setAdapter(fromAdapter);
		final TextView toTextView = (TextView) view.findViewById(R.id.to_textview);
		toTextView.setText(halt.getName());

		// Reapplies a swap saved across recreation, without animation because the dialog is not
		// showing yet.
		if (fromToSwapped) {
		    swapViews(fromSpinner, toTextView, false);
        }

		View buttonSwap = view.findViewById(R.id.swap_from_to);
		buttonSwap.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ImageView img = (ImageView) v;
                Drawable drawable = img.getDrawable();
                // If the current drawable cannot animate, the animated swap icon is set first so
                // start() has something to run.
                if (!(drawable instanceof Animatable)) {
                    img.setImageResource(R.drawable.avd_swap_vert_themed_24dp);
                    drawable = img.getDrawable();
                }
                ((Animatable) drawable).start();

                swapViews(fromSpinner, toTextView, true);
                // Toggled after the views move, so onClick and onSaveInstanceState see the order
                // that is on screen.
                fromToSwapped = !fromToSwapped;
            }
        });
		TooltipUtils.setTooltip(buttonSwap, buttonSwap.getContentDescription());

		// OK is routed to this fragment's onClick; Cancel has no listener and only closes the
		// dialog.
		return builder.setTitle(R.string.directions)
			.setView(view)
			.setPositiveButton(android.R.string.ok, this)
			.setNegativeButton(android.R.string.cancel, null)
			.create();
	}

	@Override
	public android.support.v4.content.Loader<Cursor> onCreateLoader(int id, Bundle args) {
		return new HaltCursorLoader(getContext(), halt);
	}
	
	public void show(android.support.v4.app.FragmentManager fragmentManager) {
		show(fragmentManager, "directions");
	}

	@Override
	public void onLoaderReset(android.support.v4.content.Loader<Cursor> loader) {
		// Drops the adapter's cursor when the loader releases it, which leaves only the location
		// row in the spinner.
		fromAdapter.swapCursor(null);
	}

	@Override
	public void onLoadFinished(android.support.v4.content.Loader<Cursor> loader, Cursor data) {
		// A null result keeps whatever cursor the adapter already holds.
		if(data != null) {
			fromAdapter.swapCursor(data);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		halt = getArguments().getParcelable("toHalt");
        // Only a restored instance carries the flag; a new dialog starts unswapped.
        if (savedInstanceState != null) {
            fromToSwapped = savedInstanceState.getBoolean("invertFromTo", false);
        }
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Loader id 1 routes results to onLoadFinished here, and initLoader reuses an existing
		// loader across configuration changes.
		getLoaderManager().initLoader(1, null, this);
	}

    @Override
    public void onStart() {
        super.onStart();

        // Start the "directions" icon animation if not done yet
        if (directionsIcon instanceof Animatable) {
            ((Animatable) directionsIcon).start();
            // Clearing the reference ensures the animation starts only once, even if onStart() runs
            // again.
            directionsIcon = null;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Read back in onCreate so onCreateDialog can restore the view order.
        outState.putBoolean("invertFromTo", fromToSwapped);
    }

    @Override
	public void onClick(DialogInterface dialog, int which) {
		dismiss();
		// getHalt returns null for position 0, the user's location entry.
		Halt fromHalt = fromAdapter.getHalt(fromSpinner.getSelectedItemPosition());
		Halt toHalt = halt;
        // When swapped, the chosen stop becomes the destination and the dialog's stop the origin,
        // matching the screen.
        if (fromToSwapped) {
            Halt tmp = fromHalt;
            fromHalt = toHalt;
            toHalt = tmp;
        }
		Uri.Builder uriBuilder = Uri.parse("http://maps.google.com/maps?f=d&dirflg=r").buildUpon();
		String formattedLocation = FormatUtils.formatLocation(fromHalt);
		// An empty formatted location leaves the address out, so the maps app falls back to the
		// current location.
		// Its name is encoded already, so it is decoded for the builder to encode it once.
		if (!TextUtils.isEmpty(formattedLocation)) {
			uriBuilder.appendQueryParameter("saddr", Uri.decode(formattedLocation));
		}
		formattedLocation = FormatUtils.formatLocation(toHalt);
		if (!TextUtils.isEmpty(formattedLocation)) {
			uriBuilder.appendQueryParameter("daddr", Uri.decode(formattedLocation));
		}
		Intent mapsIntent = new Intent(Intent.ACTION_VIEW, uriBuilder.build());
		// If the maps package named below can handle the intent, the intent is pinned to it;
		// otherwise the system resolves it normally.
		List<ResolveInfo> activities = getContext().getPackageManager().queryIntentActivities(mapsIntent, PackageManager.MATCH_DEFAULT_ONLY);
		if (activities != null) {
			for (ResolveInfo info : activities) {
				if ("com.google.android.apps.maps".equals(info.activityInfo.packageName)) {
					mapsIntent.setPackage("com.google.android.apps.maps");
					break;
				}
			}
		}
		startActivity(mapsIntent);
	}
	
	/**
	 * Supplies the bookmarked-stops cursor for the spinner, passing the destination stop to the
	 * bookmark query.
	 */
	private static class HaltCursorLoader extends AbstractCursorLoader {
		private final Halt halt;
		
		public HaltCursorLoader(Context context, Halt halt) {
			super(context);
			this.halt = halt;
		}

		@Override
		protected Cursor queryCursor() {
			return LocalDatabase.getInstance().getBookmarkedHalts(halt);
		}
	}
	
	/**
	 * Adds a fixed location row in front of the cursor rows, so every position-based method shifts
	 * by one: adapter position n reads cursor row n-1.
	 */
	private static class FromSpinnerAdapter extends android.support.v4.widget.CursorAdapter {
		private final LayoutInflater inflater;
		private final Spannable myLocationText;
		
		public FromSpinnerAdapter(Context context) {
			super(context, null, 0);
			inflater = LayoutInflater.from(context);
			Resources resources = context.getResources();
			// The italic span is built once and reused on row 0 so the location entry stands apart
			// from stop names.
			myLocationText = new SpannableString(resources.getString(R.string.my_location));
			myLocationText.setSpan(new StyleSpan(Typeface.ITALIC), 0, myLocationText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		
		public Halt getHalt(int position) {
			if (position == 0) {
				return null;
			} else {
				// Example: position 3 reads cursor row 2.
				return LocalDatabase.readHalt((Cursor) super.getItem(position - 1));
			}
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			View v = inflater.inflate(android.R.layout.simple_spinner_item, parent, false);
			
			SpinnerViewHolder holder = new SpinnerViewHolder();
			holder.text = (TextView) v.findViewById(android.R.id.text1);
			v.setTag(holder);
			
			return v;
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			SpinnerViewHolder holder = (SpinnerViewHolder) view.getTag();
			// Keeps the read stop on the holder, handing its previous Halt back to readHalt on
			// each rebind.
			holder.halt = LocalDatabase.readHalt(cursor, holder.halt);
			holder.text.setText(holder.halt.getName());
		}

		@Override
		public View newDropDownView(Context context, Cursor cursor, ViewGroup parent) {
			View v = inflater.inflate(android.R.layout.simple_spinner_dropdown_item, parent, false);
			
			SpinnerViewHolder holder = new SpinnerViewHolder();
			holder.text = (TextView) v.findViewById(android.R.id.text1);
			v.setTag(holder);
			
			return v;
		}
				
		@Override
		public int getCount() {
			// The extra row is the location entry; with no cursor the count is 1.
			return super.getCount() + 1;
		}
		
		@Override
		public View getDropDownView(int position, View convertView, ViewGroup parent) {
			View result;
			if (position == 0) {
				// Row 0 has no cursor, so the view is built with null context and cursor, or a
				// recycled view is reused, and its text is set directly.
				result = convertView == null ? newDropDownView(null, null, parent) : convertView;
				((SpinnerViewHolder) result.getTag()).text.setText(myLocationText);
			} else {
				result = super.getDropDownView(position - 1, convertView, parent);
			}
			return result;
		}
		
		@Override
		public Object getItem(int position) {
			return getHalt(position);
		}
		
		@Override
		public long getItemId(int position) {
			// The location row gets id 0; other ids come from the cursor row one below.
			return position == 0 ? 0 : super.getItemId(position - 1);
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View result;
			if (position == 0) {
				// Same handling as the drop-down path, using the collapsed item layout.
				result = convertView == null ? newView(null, null, parent) : convertView;
				((SpinnerViewHolder) result.getTag()).text.setText(myLocationText);
			} else {
				result = super.getView(position - 1, convertView, parent);
			}
			return result;
		}
		
		/**
		 * Attached as the row view's tag so both the bound rows and the location row reach their
		 * TextView without a lookup.
		 */
		static class SpinnerViewHolder {
			public TextView text;
			public Halt halt;
		}
	}
}
