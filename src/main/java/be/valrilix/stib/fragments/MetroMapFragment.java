/*
 * Shows a bundled HTML map page in a WebView with pinch zoom and the on-screen zoom buttons
 * hidden. On first creation the page loads at 10 percent scale; after recreation the WebView's
 * saved state is restored instead.
 */
package be.valrilix.stib.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;

import be.valrilix.stib.R;

public class MetroMapFragment extends Fragment {

	private WebView webView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_metro_map, container, false);
		webView = (WebView) view.findViewById(R.id.web_view);

		WebSettings webSettings = webView.getSettings();
		webSettings.setUseWideViewPort(true);
		webSettings.setBuiltInZoomControls(true);
		// Hide zoom controls
		webSettings.setDisplayZoomControls(false);
		webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);

		if (savedInstanceState == null) {
			// The initial scale is a percentage, so the page starts at 10 percent and the user
			// zooms in.
			webView.setInitialScale(10);
			webView.loadUrl("file:///android_asset/metro_map.html");
		} else {
			webView.restoreState(savedInstanceState);
		}
		return view;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saves the page and scroll state that onCreateView restores on recreation.
		webView.saveState(outState);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// The reference is cleared because the view hierarchy is gone; onSaveInstanceState would
		// throw if it ran after this point.
		webView = null;
	}
}
