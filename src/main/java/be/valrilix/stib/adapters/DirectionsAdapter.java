package be.valrilix.stib.adapters;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.TextViewCompat;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import be.valrilix.stib.R;
import be.valrilix.stib.activities.WaitingTimesActivity;
import be.valrilix.stib.drawables.LineLogoDrawable;
import be.valrilix.stib.fragments.DirectionsDialogFragment;
import be.valrilix.stib.model.Halt;
import be.valrilix.stib.model.HaltLines;
import be.valrilix.stib.model.LineRoute;
import be.valrilix.stib.model.RouteStop;
import be.valrilix.stib.util.ThemeUtils;

import java.util.List;

/**
 * Adapter used to display halt directions in a grouped list.
 *
 */
public class DirectionsAdapter extends DiffSectionedAdapter {

	final FragmentManager fragmentManager;
	private final LayoutInflater inflater;
	final int logoSize;

	public DirectionsAdapter(Context context) {
		this(context, null);
	}

	/**
	 * A null fragmentManager gives rows without a popup menu, long click or directions dialog.
	 */
	public DirectionsAdapter(Context context, FragmentManager fragmentManager) {
		inflater = LayoutInflater.from(context);
		logoSize = context.getResources().getDimensionPixelSize(R.dimen.list_line_logo_size);
		this.fragmentManager = fragmentManager;
	}

	public List<LineRoute> getDirections(HaltLines haltLines) {
		return haltLines.getLines();
	}
	
	@Override
	public List getChildren(Object group) {
		return getDirections((HaltLines) group);
	}

	/**
	 * Create a ViewHolder associated with a header view.
	 * @param parent
	 *            The ViewGroup into which the new View will be added after it is bound to an adapter position.
	 * @return A new HeaderViewHolder that holds a View of the given view type.
	 */
	public HeaderViewHolder createHeader(ViewGroup parent, int viewType) {
		return new HeaderViewHolder(inflater.inflate(R.layout.header_halt, parent, false));
	}

	/**
	 * Create a ViewHolder associated with a direction view.
	 * @param parent
	 *            The ViewGroup into which the new View will be added after it is bound to an adapter position.
	 * @return A new ViewHolder that holds a View of the given view type.
	 */
	public DirectionViewHolder createItem(ViewGroup parent, int viewType) {
		// The popup-menu layout is only used when a fragment manager exists to show the dialog.
		return new DirectionViewHolder(inflater.inflate(fragmentManager == null ? R.layout.item_destination : R.layout.item_destination_popupmenu, parent, false));
	}

	@Override
	public RecyclerView.ViewHolder createGroupViewHolder(ViewGroup parent, int viewType) {
		return createHeader(parent, viewType);
	}

	@Override
	public void bindGroupViewHolder(RecyclerView.ViewHolder holder, int position) {
		bindHeader((HeaderViewHolder) holder, position);
	}

	public void bindHeader(HeaderViewHolder holder, int position) {
		holder.textView.setText(formatHalt((HaltLines) getGroup(position)));
	}

	@Override
	public RecyclerView.ViewHolder createChildViewHolder(ViewGroup parent, int viewType) {
		return createItem(parent, viewType);
	}

	@Override
	public void bindChildViewHolder(RecyclerView.ViewHolder holder, int position) {
		bindDirection((DirectionViewHolder) holder, position);
	}

	public void bindDirection(DirectionViewHolder holder, int position) {
		holder.bind((LineRoute) getChild(position));
	}

	@Override
	public boolean areItemsTheSame(Object item1, Object item2) {
		return isSameHalt((HaltLines) item1, (HaltLines) item2);
	}

	@Override
	public boolean areContentsTheSame(Object item1, Object item2) {
		return isSameDirection((LineRoute) item1, (LineRoute) item2);
	}

	public boolean isSameDirection(LineRoute route1, LineRoute route2) {
		// Lines are compared by reference, so equal but distinct Line objects count as different
		// directions.
		if (route1.getLine() != route2.getLine()) {
			return false;
		}
		String name1 = route1.getName();
		String name2 = route2.getName();
		// Directions are matched by line and name; a null name only matches another null name.
		return name1 == null ? name2 == null : name1.equals(name2);
	}

	public boolean isSameHalt(HaltLines halt1, HaltLines halt2) {
		String name1 = halt1.getHalt().getName();
		String name2 = halt2.getHalt().getName();
		// Halts are matched by name alone, with null equal to null.
		return name1 == null ? name2 == null : name1.equals(name2);
	}

	/**
	 * This class is the ViewHolder for headers. It saves reference to View in the layout to avoid view lookups in {@link DirectionsAdapter#bindHeader(HeaderViewHolder, int)}.
	 */
	static class HeaderViewHolder extends RecyclerView.ViewHolder {
		TextView textView;

		public HeaderViewHolder(View itemView) {
			super(itemView);
			textView = (TextView) itemView.findViewById(R.id.halt_name);
		}
	}

	/**
	 * This class is the ViewHolder for directions. It saves reference to View in the layout to avoid view lookups in {@link DirectionsAdapter#bindDirection(DirectionViewHolder, int)}. It also creates some objects only once.
	 */
	class DirectionViewHolder extends PopupMenuViewHolder {
		TextView destinationName;
		LineLogoDrawable logo;

		public DirectionViewHolder(View itemView) {
			super(itemView);
			logo = new LineLogoDrawable(itemView.getResources());
			logo.setIconSize(logoSize);
			
			// Find the view and make the icon appear next to the text view
			destinationName = (TextView) itemView.findViewById(R.id.destination_name);
			TextViewCompat.setCompoundDrawablesRelativeWithIntrinsicBounds(destinationName, logo, null, null, null);
			// Make the whole list item clickable
			itemView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Group and child are both looked up from the same adapter position, so the
					// started screen gets a consistent route and halt.
					final int position = getAdapterPosition();
					if (position != RecyclerView.NO_POSITION) {
						LineRoute route = (LineRoute) getChild(position);
						Halt halt = ((HaltLines) getGroup(position)).getHalt();
						Context context = v.getContext();
						// The RouteStop pairs the tapped route with the halt of the enclosing
						// group.
						context.startActivity(new Intent(context, WaitingTimesActivity.class).putExtra("destination_halt", new RouteStop(route, halt)));
					}
				}
			});

			if (fragmentManager != null) {
				itemView.setOnLongClickListener(new View.OnLongClickListener() {
					@Override
					public boolean onLongClick(View v) {
						showPopupMenu(v);
						return true;
					}
				});
				// This handle only exists in the popup-menu layout, which is picked whenever
				// fragmentManager is non-null.
				itemView.findViewById(R.id.popupmenu_handle).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						showPopupMenu(v);
					}
				});
			}
		}

		public void bind(LineRoute route) {
			logo.setLine(route.getLine());
			destinationName.setText(route.getName());
			destinationName.setContentDescription(route.toString());
		}

		@Override
		public boolean onMenuItemClick(MenuItem item) {
			switch (item.getItemId()) {
				case R.id.directions:
					int directionPos = getAdapterPosition();
					if (directionPos != RecyclerView.NO_POSITION) {
						// The dialog lists the directions for the halt of this row's group.
						DirectionsDialogFragment.newInstance(((HaltLines) getGroup(directionPos)).getHalt()).show(fragmentManager);
					}
					return true;
			}
			return false;
		}

		@Override
		public void onCreateMenu(Menu menu, MenuInflater inflater) {
			inflater.inflate(R.menu.contextmenu_directions, menu);
			if (ThemeUtils.isLightTheme(itemView.getContext())) {
				// Icons are only tinted on a light theme.
				ThemeUtils.tintMenuIcons(menu, -9079435);
			}
		}
	}

	protected CharSequence formatHalt(HaltLines halt) {
		SpannableString s = new SpannableString(halt.getHalt().getName());
		s.setSpan(new StyleSpan(Typeface.BOLD), 0, s.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		return s;
	}
}
