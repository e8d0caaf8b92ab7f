package be.valrilix.stib.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;

import be.valrilix.stib.R;

public class MetroMapFragment extends android.support.v4.a.j {

	private WebView webView;

	@Override
	public View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_metro_map, container, false);
		webView = (WebView) view.findViewById(R.id.web_view);

		WebSettings webSettings = webView.getSettings();
		webSettings.setUseWideViewPort(true);
		webSettings.setBuiltInZoomControls(true);
		// Hide zoom controls
		webSettings.setDisplayZoomControls(false);
		webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);

		if (savedInstanceState == null) {
			webView.setInitialScale(10);
			webView.loadUrl("file:///android_asset/metro_map.html");
		} else {
			webView.restoreState(savedInstanceState);
		}
		return view;
	}

	@Override
	public void e(Bundle outState) {
		super.e(outState);
		webView.saveState(outState);
	}

	@Override
	public void g() {
		super.g();
		webView = null;
	}
}
