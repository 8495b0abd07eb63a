package com.daldetia.beekeeperlite;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.Toast;

import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

@SuppressWarnings("ConstantConditions")
public class ContactActivity extends AppCompatActivity {

	private ProgressDialog pDialog;
	private EditText name, email, message;
	private ScrollView scroll;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.contact_layout);

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		if (toolbar != null) {
			toolbar.setTitle(R.string.contactUs);
			toolbar.setNavigationIcon(R.drawable.ic_action_back);
			toolbar.setNavigationOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Method to make Toolbar "Up" button go back to Activity that Called this one
					NavUtils.navigateUpFromSameTask(ContactActivity.this);
				}
			});
		}

		// Ensure the user knows the Message is getting sent
		pDialog = new ProgressDialog(this, 0);
		pDialog.setTitle("Sending Message");
		pDialog.setMessage("Please Wait For Delivery Confirmation...");

		name = (EditText) findViewById(R.id.Name);
		email = (EditText) findViewById(R.id.Email);
		Button send_message = (Button) findViewById(R.id.Send_Message);
		message = (EditText) findViewById(R.id.Message);
		scroll = (ScrollView) findViewById(R.id.contact_scroll);
		final Spinner reason = (Spinner) findViewById(R.id.reason);

		if (send_message != null) {
			send_message.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Error checks on Name and Message fields
					if (name.getText().toString().length() == 0) {
						name.setError("A name is required!");
					} else if (message.getText().toString().length() == 0) {
						message.setError("Ensure you have included your message!");
					} else { // All checks passed, create the connection
						// Hide the Keyboard before attempting to send the Message
						InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(message.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
						// Shown before the request starts; every reply path must dismiss it,
						// through the error branch or through messageSent.
						pDialog.show();
						// Reason stays null when the layout has no reason spinner, and it is then
						// passed to the request as it stands.
						String messageText, reasonText = null, nameText, emailText;
						messageText = message.getText().toString();
						if (reason != null) {
							reasonText = reason.getSelectedItem().toString(); // Get the selected option from Reason
						}
						nameText = name.getText().toString();
						emailText = email.getText().toString();

						Ion.with(ContactActivity.this) // Send request off using Ion & getString to get Mobile Contact Script URL
								.load(getString(R.string.mobileContact))
								.setBodyParameter("Message", messageText)
								.setBodyParameter("Reason", reasonText)
								.setBodyParameter("Name", nameText)
								.setBodyParameter("Email", emailText)
								// Process a JSON Object back
								.asJsonObject()
								.setCallback(new FutureCallback<JsonObject>() {
									@Override
									public void onCompleted(Exception e, JsonObject result) {
										// A transport or JSON parse failure arrives as e with no
										// result, so messageSent is only reached with a parsed
										// object.
										if (e != null) {
											Toast.makeText(ContactActivity.this, R.string.connectionIssues, Toast.LENGTH_LONG).show();
											pDialog.dismiss();
										} else {
											// success will have come as a Boolean, messageSent will deal with this
											messageSent(result);
										}
									}
								});
					}
				}
			});
		}
	}

	// Reads the "success" flag from the reply and tells the user the outcome
	private void messageSent(JsonObject result) {
		try {
			// A missing "success" key makes get return null and throws NullPointerException; the
			// catch below turns that into the failure toast.
			Boolean success = result.get("success").getAsBoolean();
			if (success) {
				Toast.makeText(this, R.string.contactToastSuccess, Toast.LENGTH_LONG).show();
				// Fields are cleared only on confirmed success, so a failed send keeps the user's
				// text for a retry.
				message.setText("");
				name.setText("");
				email.setText("");
				scroll.smoothScrollTo(0, 0);
			} else {
				Toast.makeText(this, R.string.contactToastFailure, Toast.LENGTH_LONG).show();
			}
		} catch (ClassCastException | NullPointerException e) { // Missing or not a boolean
			Toast.makeText(this, R.string.contactToastFailure, Toast.LENGTH_LONG).show();
		}
		// Runs on success, failure and on a malformed reply alike, so the dialog never stays open.
		pDialog.dismiss();
	}
}
