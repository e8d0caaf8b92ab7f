package be.valrilix.stib.adapters;

import android.support.v7.widget.av;
import android.support.v7.widget.aw;
import android.support.v7.widget.ax;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;

public abstract class PopupMenuViewHolder extends ax.w implements av.b_2 {

	public PopupMenuViewHolder(View itemView) {
		super(itemView);
	}

	public abstract void onCreateMenu(Menu menu, MenuInflater inflater);

	public void showPopupMenu(View anchor) {
		final av popupMenu = new av(anchor.getContext(), anchor);
		aw.a(popupMenu, true);
		Menu menu = popupMenu.a();
		onCreateMenu(menu, popupMenu.b());
		// The popup is shown only if onCreateMenu added at least one visible item, so an empty
		// menu is never opened.
		if (menu.hasVisibleItems()) {
			popupMenu.a(this);
			popupMenu.c();
		}
	}
}
