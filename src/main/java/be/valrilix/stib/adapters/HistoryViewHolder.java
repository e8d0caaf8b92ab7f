/*
 * Shows one history or pin row: a line logo placed at the start of a text view, followed by two
 * lines of text, the route name above the halt name. The logo drawable and both spans are created
 * once in the constructor and reused on every bind. Each bind reads the entry at the cursor's
 * current row.
 */
package be.valrilix.stib.adapters;

import android.database.Cursor;
import android.support.v4.widget.TextViewCompat;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.TextView;

import be.valrilix.stib.R;
import be.valrilix.stib.bookmark.LocalDatabase;
import be.valrilix.stib.drawables.LineLogoDrawable;
import be.valrilix.stib.model.LineRoute;
import be.valrilix.stib.model.TimedRouteStop;

/**
 * ViewHolder for pins and history items
 * 
 */
public class HistoryViewHolder extends RecyclerView.ViewHolder {

	LineLogoDrawable logo;
	TextView text;
	ForegroundColorSpan colorSpan;
	AbsoluteSizeSpan sizeSpan;
	protected TimedRouteStop history;

	public HistoryViewHolder(View itemView, int logoSize, int textSize, int textColor) {
		super(itemView);
		logo = new LineLogoDrawable(itemView.getResources());
		logo.setIconSize(logoSize);
		// Find the views and make the icon appear next to the text view
		text = (TextView) itemView.findViewById(R.id.history_text);
		TextViewCompat.setCompoundDrawablesRelativeWithIntrinsicBounds(text, logo, null, null, null);
		sizeSpan = new AbsoluteSizeSpan(textSize);
		colorSpan = new ForegroundColorSpan(textColor);
	}

	public void bind(Cursor cursor) {
		// The previously read entry, which is null on the first bind, is passed back in, and the
		// result is kept in the field.
		history = LocalDatabase.readHistoryEntry(cursor, history);
		LineRoute route = history.getRoute();
		logo.setLine(route.getLine());
		String routeName = route.getName();
		String haltName = history.getHalt().getName();
		// Make the text "Route name\nHalt name": the route name gets the size span, the halt name the color span
		String text = String.format("%1$s\n%2$s", routeName, haltName);
		Spannable s = new SpannableString(text);
		// For example, with a 5-character route name and a 4-character halt name, the string has
		// 10 characters. The size span covers [0,5), the newline sits at index 5, and the color
		// span covers [6,10).
		s.setSpan(sizeSpan, 0, routeName.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		s.setSpan(colorSpan, routeName.length() + 1, s.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		this.text.setText(s);
		// The spoken description comes from the entry itself rather than from the styled text.
		this.text.setContentDescription(history.getContentDescription(this.text.getContext()));
	}

}
