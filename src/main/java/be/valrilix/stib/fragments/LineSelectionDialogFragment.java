/*
 * Shows a dialog listing one line's routes by name, titled with the vehicle type label and the
 * line and using the line logo as icon. Choosing a route dismisses the dialog and opens
 * ItineraryActivity with that route as "destination", while the info view in the bottom bar
 * dismisses it and opens NewsListActivity for the line.
 */
package be.valrilix.stib.fragments;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;

import be.valrilix.stib.R;
import be.valrilix.stib.activities.ItineraryActivity;
import be.valrilix.stib.activities.NewsListActivity;
import be.valrilix.stib.drawables.LineLogoDrawable;
import be.valrilix.stib.model.Line;
import be.valrilix.stib.model.LineDetails;
import be.valrilix.stib.model.LineRoute;
import be.valrilix.stib.util.ThemeUtils;
import be.valrilix.stib.util.TooltipUtils;

public class LineSelectionDialogFragment extends DialogFragment {
	
	static public LineSelectionDialogFragment newInstance(LineDetails line) {
		LineSelectionDialogFragment f = new LineSelectionDialogFragment();
	    Bundle args = new Bundle();
	    args.putParcelable("line", line);
	    f.setArguments(args);
	    return f;
	}
	
	@SuppressLint("InflateParams")
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Bundle args = getArguments();
		LineDetails lineWithRoutes = args.getParcelable("line");
		final Line line = lineWithRoutes.getLine();
		final LineRoute[] routes = lineWithRoutes.getRoutes();
		// destinations[i] matches routes[i], so the click handler can index routes with which
		// directly.
		CharSequence[] destinations = new CharSequence[routes.length];
		for (int i = 0; i < routes.length; i++) {
			destinations[i] = routes[i].getName();
		}
		
		AlertDialog.Builder builder = ThemeUtils.createDefaultDialogBuilder(getContext());
		
		Resources resources = builder.getContext().getResources();
		LineLogoDrawable logo = new LineLogoDrawable(resources, line);
		logo.setIconSize(resources.getDimensionPixelSize(R.dimen.line_selection_logo_size));
		
		// Inflated without a parent because setView attaches it to the dialog, which is why the
		// lint warning is suppressed.
		View bottomBar = LayoutInflater.from(builder.getContext()).inflate(R.layout.dialog_line_selection_bottom_bar, null);
		View lineInfo = bottomBar.findViewById(R.id.line_info);
		lineInfo.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Close this dialog
				dismissAllowingStateLoss();
				// And open the corresponding news list
				Intent intent = new Intent(getContext(), NewsListActivity.class)
						.putExtra("news_list_line", line);
				startActivity(intent);
			}
		});
		// The tooltip reuses the content description the layout already sets on the info view.
		TooltipUtils.setTooltip(lineInfo, lineInfo.getContentDescription());
		
		AlertDialog dialog = builder.setIcon(logo)
				.setTitle(String.format("%1$s %2$s", getString(line.getType().getLabelResId()), line.toString()))
				.setItems(destinations, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Close this dialog
						dismissAllowingStateLoss();
						// And open the corresponding itinerary
						Intent intent = new Intent(getContext(), ItineraryActivity.class)
								.putExtra("destination", routes[which]);
						startActivity(intent);
					}
				})
				.setView(bottomBar)
				.create();
		// Set on the created dialog's window so the custom animation applies when it is shown.
		dialog.getWindow().getAttributes().windowAnimations = R.style.LineSelectionDialogAnimations;
		return dialog;
	}
	
    /**
     * Always uses the tag "line_selection".
     */
    public void showLineSelection(FragmentManager fragmentManager) {
    	show(fragmentManager, "line_selection");
    }
}
