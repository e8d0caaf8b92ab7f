/*
 * Builds a popup menu on demand with icons forced visible and lets the subclass fill it through
 * onCreateMenu. Menu clicks go to this holder's onMenuItemClick.
 */
package be.valrilix.stib.adapters;

import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.PopupMenuUtils;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;

public abstract class PopupMenuViewHolder extends RecyclerView.ViewHolder implements PopupMenu.OnMenuItemClickListener {

	public PopupMenuViewHolder(View itemView) {
		super(itemView);
	}

	public abstract void onCreateMenu(Menu menu, MenuInflater inflater);

	public void showPopupMenu(View anchor) {
		final PopupMenu popupMenu = new PopupMenu(anchor.getContext(), anchor);
		PopupMenuUtils.setForceShowIcon(popupMenu, true);
		Menu menu = popupMenu.getMenu();
		onCreateMenu(menu, popupMenu.getMenuInflater());
		// Shown only when onCreateMenu added at least one visible item; otherwise nothing appears
		// and no listener is set.
		if (menu.hasVisibleItems()) {
			popupMenu.setOnMenuItemClickListener(this);
			popupMenu.show();
		}
	}
}
