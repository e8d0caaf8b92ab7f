package be.valrilix.stib.fragments;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import be.valrilix.stib.R;

/**
 * Hosts either the grid or list lines fragment, chosen from the lines_display_mode preference,
 * swapping them when the preference changes.
 */
public class LinesFragment extends Fragment implements SharedPreferences.OnSharedPreferenceChangeListener {
	
	private static Fragment createContentFragment(boolean gridMode) {
		return gridMode ? LinesGridFragment.newInstance() : LinesListFragment.newInstance();
	}
	
	private boolean gridMode;
	
	private Fragment contentFragment;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		FrameLayout contentFrame = new FrameLayout(inflater.getContext());
		// Set the Id so that transactions in the child fragment manager can work
		contentFrame.setId(R.id.content);
		return contentFrame;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getContext());
		// Check for current lines display mode
		gridMode = "grid".equals(preferences.getString("lines_display_mode", null));
		// Register to receive updates on this preference
		preferences.registerOnSharedPreferenceChangeListener(this);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Check if a content child fragment already exists
		if (contentFragment == null) {
			// If no instance state exists, the child fragment doesn't exist yet. We'll create it.
			if (savedInstanceState == null) {
				contentFragment = createContentFragment(gridMode);
				getChildFragmentManager().beginTransaction().add(R.id.content, contentFragment).commit();
			} else {
				// After a restore the child fragment manager has recreated the child, so reuse it
				// instead of adding a second one.
				contentFragment = getChildFragmentManager().findFragmentById(R.id.content);
			}
		}
	}
	
	@Override
	public void onStart() {
		super.onStart();
		// If the lines display mode has changed, replace the active content fragment by a new one
		// using the correct mode.
		if (contentFragment instanceof LinesGridFragment != gridMode) {
			contentFragment = createContentFragment(gridMode);
			getChildFragmentManager().beginTransaction().replace(R.id.content, contentFragment).commit();
		}
	}
	
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		if (contentFragment != null) {
			// Forwards the visibility hint because the child lives in the child fragment manager
			// and does not receive it otherwise.
			contentFragment.setUserVisibleHint(isVisibleToUser);
		}
	}
	
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		if ("lines_display_mode".equals(key)) {
			// Only records the new mode; the swap happens on the next onStart().
			gridMode = "grid".equals(sharedPreferences.getString("lines_display_mode", null));
		}
	}
	
	@Override
	public void onDestroy() {
		PreferenceManager.getDefaultSharedPreferences(getContext()).unregisterOnSharedPreferenceChangeListener(this);
		super.onDestroy();
	}
}
