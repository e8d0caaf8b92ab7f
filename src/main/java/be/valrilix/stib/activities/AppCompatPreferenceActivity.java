/*
 * Runs a preference screen through a lazily created AppCompatDelegate so it can use the support
 * action bar, menus and content views. Each lifecycle override calls super and then passes the
 * same event to the delegate. onCreate is the exception: the delegate is set up before
 * super.onCreate. setTheme remembers the last theme id so onCreate can apply it again.
 */
package be.valrilix.stib.activities;

import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatDelegate;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

public class AppCompatPreferenceActivity extends PreferenceActivity {

	private AppCompatDelegate delegate;
	private int themeResId = 0;

	public ActionBar getActionBarCompat() {
		return getDelegate().getSupportActionBar();
	}

	@Override
	public void addContentView(View view, ViewGroup.LayoutParams params) {
		getDelegate().addContentView(view, params);
	}

	/**
	 * Created on first use with no callback. Every forwarding method goes through here, so calls
	 * made before onCreate still reach the same instance.
	 */
	public AppCompatDelegate getDelegate() {
		if (delegate == null) {
			delegate = AppCompatDelegate.create(this, null);
		}
		return delegate;
	}

	@Override
	public <T extends View> T findViewById(int id) {
		return getDelegate().findViewById(id);
	}

	@Override
	public MenuInflater getMenuInflater() {
		return getDelegate().getMenuInflater();
	}

	@Override
	public void invalidateOptionsMenu() {
		getDelegate().invalidateOptionsMenu();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		getDelegate().onConfigurationChanged(newConfig);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		AppCompatDelegate delegate = getDelegate();
		// The view factory must be installed before super.onCreate inflates any view, which is why
		// the delegate steps come first.
		delegate.installViewFactory();
		delegate.onCreate(savedInstanceState);
		// Re-apply the cached theme resource if needed
		if (delegate.applyDayNight() && (themeResId != 0)) {
			// Runs only when applyDayNight returned true and setTheme has stored a non-zero id.
			// API 23 and later apply it to the current theme object; older versions call setTheme
			// again.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				onApplyThemeResource(getTheme(), themeResId, false);
			} else {
				setTheme(themeResId);
			}
		}
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		getDelegate().onDestroy();
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		getDelegate().onPostCreate(savedInstanceState);
	}

	@Override
	protected void onPostResume() {
		super.onPostResume();
		getDelegate().onPostResume();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		getDelegate().onSaveInstanceState(outState);
	}

	@Override
	protected void onStart() {
		super.onStart();
		getDelegate().onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
		getDelegate().onStop();
	}

	@Override
	protected void onTitleChanged(CharSequence title, int color) {
		super.onTitleChanged(title, color);
		// Passes the title to the delegate so the support action bar shows it.
		getDelegate().setTitle(title);
	}

	@Override
	public void setContentView(int layoutResID) {
		getDelegate().setContentView(layoutResID);
	}

	@Override
	public void setContentView(View view) {
		getDelegate().setContentView(view);
	}

	@Override
	public void setContentView(View view, ViewGroup.LayoutParams params) {
		getDelegate().setContentView(view, params);
	}

	@Override
	public void setTheme(int resid) {
		// themeResId stays 0 until this runs, and onCreate skips the reapply while it is 0.
		super.setTheme(resid);
		// Cache the theme resource
		themeResId = resid;
	}
}
