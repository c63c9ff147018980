/*
 * Edits one voice command in a dialog and saves it as a JSON string under the preference key.
 * onBindDialogView loads the saved object into the text box and the fields target and targetName,
 * and the target and speech buttons change them through pickers. onDialogClosed writes them back
 * on OK, and the neutral Reset button removes the key. The summary is rebuilt from the stored
 * value each time it is asked for. The view references are cleared on close, so callbacks that
 * arrive later check them for null.
 */
package com.ss.squarehome;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.DialogPreference;
import android.speech.RecognizerIntent;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * A voice command (key "userCmd1".."userCmd5") and the application or shortcut it starts. Stored as
 * the string of a JSONObject that P.getUserCommand reads back:
 * {"command": spoken words, "intent": intent URI (Intent.toUri(0)), "name": target's name}.
 * Reset removes the key.
 */
@SuppressWarnings("deprecation")
public class UserCommandPreference extends DialogPreference {
	public static final String COMMAND = "command";
	public static final String INTENT = "intent";
	public static final String NAME = "name";

	private EditText editCommand;
	private TextView textTarget;
	/**
	 * target and targetName hold the dialog's choice until OK; both are reset on every bind, so a
	 * choice from a cancelled dialog is not carried to the next opening.
	 */
	private Intent target;
	private String targetName;

	public UserCommandPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		setDialogLayoutResource(R.layout.dlg_user_command);
		setPositiveButtonText(android.R.string.ok);
		setNegativeButtonText(android.R.string.cancel);
	}

	@Override
	public CharSequence getSummary() {
		// With a stored command, the summary shows the words and the name, e.g. {"command":"open
		// mail","name":"Mail"} gives "open mail" - Mail; optString gives "" when no name was
		// saved. Otherwise the summary from the attributes is shown.
		JSONObject o = P.getUserCommand(getContext(), getKey());
		if (o != null && o.has(COMMAND))
			return "\"" + o.optString(COMMAND) + "\" - " + o.optString(NAME);
		return super.getSummary();
	}

	@Override
	protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
		super.onPrepareDialogBuilder(builder);
		// Passing this as listener routes the Reset button to onClick below with BUTTON_NEUTRAL.
		builder.setNeutralButton(R.string.reset, this);
	}

	@Override
	protected void onBindDialogView(View view) {
		super.onBindDialogView(view);
		editCommand = (EditText) view.findViewById(R.id.editVoiceCmd);
		textTarget = (TextView) view.findViewById(R.id.textTarget);

		// Everything is cleared before loading, so a missing entry shows empty words and the text
		// for nothing.
		target = null;
		targetName = null;
		editCommand.setText("");
		JSONObject o = P.getUserCommand(getContext(), getKey());
		if (o != null) {
			editCommand.setText(o.optString(COMMAND));
			try {
				// When the stored URI does not parse, target stays null while the words are still
				// shown; OK then shows the failure toast unless the words are cleared.
				target = Intent.parseUri(o.getString(INTENT), 0);
				// The null fallback keeps targetName null when no name was saved, so updateTarget
				// shows the intent URI instead.
				targetName = o.optString(NAME, null);
			}
			catch (Exception e) {
				target = null;
			}
		}
		updateTarget();

		view.findViewById(R.id.btnTarget).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				chooseTarget();
			}
		});
		view.findViewById(R.id.btnSpeech).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
				intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
				intent.putExtra(RecognizerIntent.EXTRA_PROMPT, getContext().getString(R.string.command));
				IntentPicker.startForResult(getContext(), intent, R.string.command, new PreferencesHost.OnActivityResultListener() {
					@Override
					public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
						// The result may arrive after the dialog has closed, when editCommand is
						// null; the words are then dropped.
						if (resultCode == android.app.Activity.RESULT_OK && data != null && editCommand != null) {
							ArrayList<String> results = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
							// The first entry is the recognizer's best guess.
							if (results != null && results.size() > 0)
								editCommand.setText(results.get(0));
						}
						return true;
					}
				});
			}
		});
	}

	private void chooseTarget() {
		String[] items = { getContext().getString(R.string.application), getContext().getString(R.string.shortcut) };
		new AlertDialog.Builder(getContext())
			.setTitle(R.string.target)
			.setItems(items, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// which is the index into items, so true is passed for the shortcut entry and
					// false for the application entry.
					IntentPicker.pick(getContext(), which == 1, new IntentPicker.OnIntentPickedListener() {
						@Override
						public void onIntentPicked(String name, Intent intent) {
							target = intent;
							targetName = name;
							updateTarget();
						}
					});
				}
			})
			.show();
	}

	private void updateTarget() {
		// A pick that arrives after the dialog closed still sets the fields, but there is no view
		// to update and nothing is saved.
		if (textTarget == null)
			return;
		if (target == null)
			textTarget.setText(R.string.nothing);
		else
			textTarget.setText(targetName != null ? targetName : target.toUri(0));
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		super.onClick(dialog, which);
		if (which == DialogInterface.BUTTON_NEUTRAL) {
			// super.onClick has already recorded the neutral button, so onDialogClosed gets
			// positiveResult false and does not write the value again; notifyChanged refreshes the
			// summary.
			getSharedPreferences().edit().remove(getKey()).commit();
			notifyChanged();
		}
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		super.onDialogClosed(positiveResult);
		if (positiveResult) {
			// Trimming makes words of only spaces count as empty, which clears the command.
			String command = editCommand.getText().toString().trim();
			if (command.length() == 0) {
				// No words: the command is cleared.
				getSharedPreferences().edit().remove(getKey()).commit();
			}
			else if (target == null)
				U.toast(getContext(), getContext().getString(R.string.failed));
			else {
				// The object is built fresh, so when the new target has no name the old name is
				// not kept.
				try {
					JSONObject o = new JSONObject();
					o.put(COMMAND, command);
					o.put(INTENT, target.toUri(0));
					if (targetName != null)
						o.put(NAME, targetName);
					String value = o.toString();
					// A change listener can veto the value; only an accepted value is written
					// under the key.
					if (callChangeListener(value))
						persistString(value);
				}
				catch (JSONException e) {
					U.toast(getContext(), e.toString());
				}
			}
			// Runs after any OK, including a clear or a failed save, so the summary always matches
			// what is stored.
			notifyChanged();
		}
		// Dropping the view references makes late speech and picker callbacks skip the UI.
		editCommand = null;
		textTarget = null;
	}
}
