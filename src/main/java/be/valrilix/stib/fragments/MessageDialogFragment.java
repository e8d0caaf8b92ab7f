/*
 * Shows an alert dialog with a title, a message and an OK button that only dismisses it, all taken
 * from the fragment arguments. The arguments may hold string resource ids, which take precedence
 * over plain text. show with only a manager uses the fixed tag "message".
 */
package be.valrilix.stib.fragments;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;

import be.valrilix.stib.util.ThemeUtils;

/**
 * Simple dialog fragment displaying a message.
 */
public class MessageDialogFragment extends DialogFragment {

	public static MessageDialogFragment newInstance(CharSequence title, CharSequence message) {
		MessageDialogFragment fragment = new MessageDialogFragment();

		Bundle args = new Bundle();
		args.putCharSequence("title", title);
		args.putCharSequence("message", message);
		fragment.setArguments(args);

		return fragment;
	}

	@Override
	public Dialog onCreateDialog(Bundle bundle) {
		Bundle args = getArguments();
		
		// Either load the string resources or use the already resolved strings
		int titleResId = args.getInt("titleResId", -1);
		// -1 marks a missing id. newInstance stores only text, so for those fragments the id keys
		// are absent and the text stored under title and message is used.
		CharSequence title = titleResId != -1 ? getText(titleResId) : args.getCharSequence("title");
		int messageResId = args.getInt("messageResId", -1);
		CharSequence message = messageResId != -1 ? getText(messageResId) : args.getCharSequence("message");
		
		return ThemeUtils.createDefaultDialogBuilder(getContext())
				.setTitle(title)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, null)
				.create();
	}

	public void show(FragmentManager fragmentManager) {
		// Every call uses the same tag, so the dialog can be found later under "message".
		show(fragmentManager, "message");
	}
}
