/*
 * Shows the transit lines as a grid of logos grouped under vehicle-type headers, fed by a
 * LinesLoader through the LoaderManager. Loaded lists go straight to the adapter, while loading
 * failures arrive as local broadcasts that show one snackbar and set inErrorState. That flag is
 * saved with the instance state, so a recreated fragment does not show the loading indicator
 * again. Tapping a logo opens the line selection dialog through the activity's fragment manager.
 */
package be.valrilix.stib.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.drawable.RippleDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;
import java.util.Locale;

import be.valrilix.stib.R;
import be.valrilix.stib.adapters.GroupSpanSizeLookup;
import be.valrilix.stib.adapters.ListGroupedAdapter;
import be.valrilix.stib.drawables.LineLogoDrawable;
import be.valrilix.stib.loader.LinesLoader;
import be.valrilix.stib.model.Line;
import be.valrilix.stib.model.LineDetails;
import be.valrilix.stib.util.SnackbarBuilder;
import be.valrilix.stib.widgets.LogoOutlineProvider;

public class LinesGridFragment extends BaseListFragment implements LoaderManager.LoaderCallbacks<List<LineDetails>> {

	private LinesGridAdapter adapter;
	/**
	 * Set by the first error broadcast and used to suppress later snackbars until onLoadFinished
	 * clears it; saved under "isInErrorState".
	 */
	boolean inErrorState;

	public static LinesGridFragment newInstance() {
		return new LinesGridFragment();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The adapter keeps the activity's support fragment manager so that its view holders can
		// show the selection dialog from a click.
		adapter = new LinesGridAdapter(getContext(), getActivity().getSupportFragmentManager());
		if (savedInstanceState != null) {
			inErrorState = savedInstanceState.getBoolean("isInErrorState");
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setEmptyText(getString(R.string.no_lines));
		// A fragment restored in error state starts without the loading indicator, because its
		// error was already reported.
		setLoading(!inErrorState);
		// initLoader with id 1 reuses a loader that survived a configuration change and redelivers
		// its last result to onLoadFinished.
		getLoaderManager().initLoader(1, null, this);
	}

	@Override
	public void onStart() {
		// Listen to loading error messages from the LinesLoader
		IntentFilter errorFilter = new IntentFilter("be.valrilix.stib.loaders.LinesLoader.LINES_LOADING_ERROR");
		// Registered here and unregistered in onStop(), so error broadcasts are only handled between
		// those two calls.
		LocalBroadcastManager.getInstance(getContext()).registerReceiver(loadErrorReceiver, errorFilter);
		super.onStart();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean("isInErrorState", inErrorState);
	}

	@Override
	public void onStop() {
		super.onStop();
		LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(loadErrorReceiver);
	}

	@Override
	protected void onListViewCreated(RecyclerView listView, Bundle savedInstanceState) {
		// Apply grid padding on all sides
		Resources res = listView.getResources();
		int padding = res.getDimensionPixelSize(R.dimen.grid_padding);
		listView.setPadding(padding, padding, padding, padding);
		listView.setClipToPadding(false);
		// Draw the scrollbar at the edge of the view, outside the padding
		listView.setScrollBarStyle(RecyclerView.SCROLLBARS_OUTSIDE_OVERLAY);
		// Allow overflowing of child views
		listView.setClipChildren(false);

		// Compute the column count from the available width and the column width
		int columnWidth = res.getDimensionPixelSize(R.dimen.grid_column_width);
		int width = res.getDisplayMetrics().widthPixels;
		// Uses the full display width minus the padding on both sides. For example, 1080 px of
		// width, 16 px of padding and 100 px columns give (1080 - 32) / 100 = 10 columns; Math.max
		// keeps at least one column on very narrow screens.
		int columnCount = Math.max(1, (width - padding - padding) / columnWidth);

		// Configure a GridLayoutManager which will use the GroupSpanSizeLookup
		GridLayoutManager layoutManager = new GridLayoutManager(listView.getContext(), columnCount);
		layoutManager.setSpanSizeLookup(new GroupSpanSizeLookup(layoutManager, adapter));

		listView.setLayoutManager(layoutManager);
		listView.setAdapter(adapter);
	}

	private final BroadcastReceiver loadErrorReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Only the first broadcast while not in error state shows a snackbar, so repeated
			// failures do not stack messages.
			if (!inErrorState) {
				SnackbarBuilder.forFragment(LinesGridFragment.this).setErrorText(R.string.lines_loading_error).show();
				inErrorState = true;
				// Stops the loading indicator because no data will arrive for this attempt.
				setLoading(false);
			}
		}
	};

	@Override
	public Loader<List<LineDetails>> onCreateLoader(int id, Bundle args) {
		return new LinesLoader(getContext());
	}

	@Override
	public void onLoaderReset(Loader<List<LineDetails>> loader) {
		// Passing null makes the adapter drop the loader's list, which must not be used after a
		// reset.
		adapter.setItems(null);
	}

	@Override
	public void onLoadFinished(Loader<List<LineDetails>> loader, List<LineDetails> data) {
		adapter.setItems(data);
		// The error flag is cleared only when the loader reports a pending refresh; otherwise it
		// stays set and further error broadcasts remain silent. The cast holds because
		// onCreateLoader always returns a LinesLoader.
		if (inErrorState && ((LinesLoader) loader).isRefreshPending()) {
			inErrorState = false;
		}
		setLoading(false);
	}

	/**
	 * Group rows are vehicle-type headers and child rows are line logos. Logo size, outline
	 * provider and ripple color are resolved once here and shared by every LineViewHolder.
	 */
	private static class LinesGridAdapter extends ListGroupedAdapter {

		private final LayoutInflater inflater;
		final FragmentManager host;
		final int logoSize;
		final LogoOutlineProvider logoOutline;
		final ColorStateList rippleColor;

		public LinesGridAdapter(Context context, FragmentManager host) {
			inflater = LayoutInflater.from(context);
			Resources res = context.getResources();
			logoSize = res.getDimensionPixelSize(R.dimen.grid_line_logo_size);
			// Outlines and RippleDrawable need Lollipop. Below it both fields stay null, and
			// LineViewHolder reads them only under the same version check.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				logoOutline = new LogoOutlineProvider(res, logoSize);
				// Retrieve the ripple color from the theme
				TypedArray ta = context.getTheme().obtainStyledAttributes(new int[] {
						R.attr.colorControlHighlight
				});
				try {
					// Index 0 refers to the single attribute requested above. The TypedArray is
					// recycled in finally even if the lookup throws.
					rippleColor = ta.getColorStateList(0);
				} finally {
					ta.recycle();
				}
			} else {
				logoOutline = null;
				rippleColor = null;
			}
			this.host = host;
		}

		public void bindHeader(HeaderViewHolder vh, int position) {
			// Header positions also hold a LineDetails, and the header label comes from its line's
			// vehicle type.
			LineDetails item = (LineDetails) getItem(position);
			vh.bind(item.getLine().getType());
		}

		public void bindItem(LineViewHolder vh, int position) {
			LineDetails item = (LineDetails) getItem(position);
			vh.bind(item);
		}

		public boolean sameLine(LineDetails oldItem, LineDetails newItem) {
			// Items count as the same when their lines share a vehicle type.
			return oldItem.getLine().getType() == newItem.getLine().getType();
		}

		@Override
		public boolean areItemsTheSame(Object oldItem, Object newItem) {
			return sameLine((LineDetails) oldItem, (LineDetails) newItem);
		}

		@Override
		public RecyclerView.ViewHolder createGroupViewHolder(ViewGroup parent, int viewType) {
			return createHeader(parent, viewType);
		}

		@Override
		public void bindGroupViewHolder(RecyclerView.ViewHolder holder, int position) {
			bindHeader((HeaderViewHolder) holder, position);
		}

		@Override
		public RecyclerView.ViewHolder createChildViewHolder(ViewGroup parent, int viewType) {
			return createItem(parent, viewType);
		}

		@Override
		public void bindChildViewHolder(RecyclerView.ViewHolder holder, int position) {
			bindItem((LineViewHolder) holder, position);
		}

		public HeaderViewHolder createHeader(ViewGroup parent, int viewType) {
			View view = inflater.inflate(R.layout.header_line_grid, parent, false);
			return new HeaderViewHolder(view);
		}

		public LineViewHolder createItem(ViewGroup parent, int viewType) {
			View view = inflater.inflate(R.layout.item_line_grid, parent, false);
			return new LineViewHolder(view);
		}

		/**
		 * Static, because headers need nothing from the adapter beyond the vehicle type passed to
		 * bind.
		 */
		static class HeaderViewHolder extends RecyclerView.ViewHolder {

			TextView title;

			public HeaderViewHolder(View view) {
				super(view);
				title = (TextView) view.findViewById(android.R.id.text1);
			}

			public void bind(Line.VehicleType type) {
				Resources res = itemView.getResources();
				// The label is upper-cased with the device's default locale.
				String typeLabel = res.getString(type.getLabelResId()).toUpperCase(Locale.getDefault());
				title.setText(typeLabel);
			}

		}

		/**
		 * Inner rather than static, because it reads the adapter's logoSize, logoOutline,
		 * rippleColor, host and getItem.
		 */
		class LineViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

			LineLogoDrawable logoDrawable;
			ImageView logo;

			public LineViewHolder(View view) {
				super(view);
				// Prepare the drawable used as the line logo
				logoDrawable = new LineLogoDrawable(view.getResources());
				logoDrawable.setIconSize(logoSize);
				logo = (ImageView) view.findViewById(R.id.line_logo);
				// On Lollipop and later, wrap the logo in a ripple and apply its outline
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
					logo.setOutlineProvider(logoOutline);
					// With a null mask, the ripple is clipped to the logo drawable's own content
					// rather than the full view bounds.
					RippleDrawable ripple = new RippleDrawable(rippleColor, logoDrawable, null);
					logo.setImageDrawable(ripple);
				} else {
					logo.setImageDrawable(logoDrawable);
				}
				view.setOnClickListener(this);
			}

			public void bind(LineDetails lineDetails) {
				Line line = lineDetails.getLine();
				// Bind the line data to the logo drawable
				logoDrawable.setLine(line);
				// Update the content description
				logo.setContentDescription(line.toString());
			}

			@Override
			public void onClick(View view) {
				// getAdapterPosition returns NO_POSITION while the adapter's data is being
				// changed, and a click in that window is ignored.
				int position = getAdapterPosition();
				if (position != RecyclerView.NO_POSITION) {
					LineDetails lineDetails = (LineDetails) getItem(position);
					// Open the line directions dialog
					if (!host.isStateSaved()) {
						LineSelectionDialogFragment.newInstance(lineDetails).showLineSelection(host);
					}
				}
			}

		}

	}

}
