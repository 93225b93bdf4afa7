/*
 * Builds the app's dialogs through a fluent Builder whose setters only store values. create() then
 * inflates one of two layouts and wires it up. When items are set, the list layout is used, its
 * rows come from an ArrayAdapter, and a row click goes to itemsListener with the row's position;
 * any buttons set are ignored. Otherwise each of the three buttons that was given a text is shown,
 * and its click is forwarded with the matching DialogInterface.BUTTON_ constant.
 */
package com.valdaza.animation.changer.views;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.valdaza.animation.changer.R;

/**
 * The app's own dialog: a title with its icon, then either a message and up to three buttons
 * (R.layout.dialog) or a message over a list of items (R.layout.list_dialog).
 */
public class PopupDialog extends Dialog {

	public PopupDialog(Context context) {
		super(context, R.style.Dialog);
	}

	public static class Builder {
		private final Context context;
		private boolean cancelable;
		private int icon;
		private String title;
		private String message;
		private String[] items;
		private DialogInterface.OnClickListener itemsListener;
		/**
		 * Indexed by setButton: 0 positive, 1 neutral, 2 negative, the same order as ids and
		 * whiches in create().
		 */
		private final String[] buttonTexts = new String[3];
		private final boolean[] buttonKills = new boolean[3];
		private final DialogInterface.OnClickListener[] buttonListeners = new DialogInterface.OnClickListener[3];

		public Builder(Context context) {
			this.context = context;
		}

		public Builder setCancelable(boolean cancelable) {
			this.cancelable = cancelable;
			return this;
		}

		public Builder setIcon(int icon) {
			this.icon = icon;
			return this;
		}

		public Builder setTitle(String title) {
			this.title = title;
			return this;
		}

		public Builder setMessage(String message) {
			this.message = message;
			return this;
		}

		public Builder setItems(String[] items, DialogInterface.OnClickListener listener) {
			this.items = items;
			this.itemsListener = listener;
			return this;
		}

		/**
		 * kill: the button leaves what the user is doing here, and shows it in the ButtonKill
		 * style. The same holds for the neutral and negative buttons.
		 */
		public Builder setPositiveButton(String text, boolean kill, DialogInterface.OnClickListener listener) {
			return setButton(0, text, kill, listener);
		}

		public Builder setNeutralButton(String text, boolean kill, DialogInterface.OnClickListener listener) {
			return setButton(1, text, kill, listener);
		}

		public Builder setNegativeButton(String text, boolean kill, DialogInterface.OnClickListener listener) {
			return setButton(2, text, kill, listener);
		}

		/**
		 * Calling it again for the same index replaces the text, style flag and listener.
		 */
		private Builder setButton(int index, String text, boolean kill, DialogInterface.OnClickListener listener) {
			buttonTexts[index] = text;
			buttonKills[index] = kill;
			buttonListeners[index] = listener;
			return this;
		}

		/**
		 * Each call builds a new PopupDialog from the builder's current values, so one builder can
		 * make several dialogs.
		 */
		public PopupDialog create() {
			final PopupDialog dialog = new PopupDialog(context);
			dialog.setCancelable(cancelable);
			// Whether items is null decides everything below: the layout, which view gets the
			// message, and whether buttons are wired.
			dialog.setContentView(items == null ? R.layout.dialog : R.layout.list_dialog);
			((ImageView) dialog.findViewById(R.id.icon)).setImageResource(icon);
			((TextView) dialog.findViewById(R.id.title)).setText(title);
			// The message lives in R.id.message in the button layout but in R.id.listText in the
			// list layout.
			TextView messageView = (TextView) dialog.findViewById(items == null ? R.id.message : R.id.listText);
			// With no message the view is GONE, so it takes no space, rather than showing empty
			// text.
			if (message == null) {
				messageView.setVisibility(View.GONE);
			} else {
				messageView.setText(message);
			}
			if (items != null) {
				ListView list = (ListView) dialog.findViewById(R.id.ListItems);
				list.setAdapter(new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, items));
				list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						// The row position is passed as the which argument, so index 2 means the
						// third item.
						itemsListener.onClick(dialog, position);
					}
				});
				// Returns before the button loop: buttons set on a builder with items never
				// appear.
				return dialog;
			}
			int[] ids = { R.id.positiveButton, R.id.neutralButton, R.id.negativeButton };
			final int[] whiches = { DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEUTRAL,
					DialogInterface.BUTTON_NEGATIVE };
			for (int i = 0; i < ids.length; i++) {
				// A button that was never given text is not touched, so it stays as the layout
				// defines it.
				if (buttonTexts[i] == null) {
					continue;
				}
				Button button = (Button) dialog.findViewById(ids[i]);
				button.setText(buttonTexts[i]);
				if (buttonKills[i]) {
					button.setTextAppearance(context, R.style.ButtonKill);
				}
				// Only buttons that have text are made VISIBLE here.
				button.setVisibility(View.VISIBLE);
				// Copied into finals so the anonymous listener below captures this iteration's
				// values.
				final DialogInterface.OnClickListener listener = buttonListeners[i];
				final int which = whiches[i];
				button.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						// The dialog is not dismissed here; the listener has to do that itself if
						// it should close.
						listener.onClick(dialog, which);
					}
				});
			}
			return dialog;
		}
	}
}
