package be.valrilix.stib.fragments;

import android.app.Dialog;
import android.os.Bundle;

import be.valrilix.stib.util.ThemeUtils;

/**
 * Simple dialog fragment displaying a message.
 */
public class MessageDialogFragment extends android.support.v4.a.i {

	public static MessageDialogFragment newInstance(CharSequence title, CharSequence message) {
		MessageDialogFragment fragment = new MessageDialogFragment();

		Bundle args = new Bundle();
		args.putCharSequence("title", title);
		args.putCharSequence("message", message);
		fragment.g(args);

		return fragment;
	}

	@Override
	public Dialog a(Bundle bundle) {
		Bundle args = i();
		
		// Either load the string resources or use the already resolved strings
		int titleResId = args.getInt("titleResId", -1);
		CharSequence title = titleResId != -1 ? a(titleResId) : args.getCharSequence("title");
		int messageResId = args.getInt("messageResId", -1);
		CharSequence message = messageResId != -1 ? a(messageResId) : args.getCharSequence("message");
		
		return ThemeUtils.createDefaultDialogBuilder(k())
				.a(title)
				.b(message)
				.a(android.R.string.ok, null)
				.b();
	}

	public void show(android.support.v4.a.o fragmentManager) {
		a(fragmentManager, "message");
	}
}
