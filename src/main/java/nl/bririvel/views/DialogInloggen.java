/*
 * Logs in with the entered e-mail and password through a password-grant token request. On success
 * it stores the token, its expiry time and the user's details in the prefs, closes the dialog
 * given through setDialog and posts EventUserLoggedIn on the default bus. Any failure shows one
 * toast and leaves the dialog open.
 */
package nl.bririvel.views;

import android.app.AlertDialog;
import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import de.greenrobot.event.EventBus;

import nl.bririvel.MyPrefs_;
import nl.bririvel.R;
import nl.bririvel.backend.ApiCall;
import nl.bririvel.backend.RequestBuilder;
import nl.bririvel.backend.models.AuthenticateResponse;
import nl.bririvel.events.EventUserLoggedIn;

import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EViewGroup;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.sharedpreferences.Pref;

/**
 * Login form inside the dialog from Dialogs.Inloggen; it dismisses that dialog once logged in.
 */
@EViewGroup(R.layout.dialog_inloggen)
public class DialogInloggen extends LinearLayout {
	@ViewById EditText email, password;
	@ViewById Button loginButton;

	@Pref MyPrefs_ mPrefs;

	/**
	 * Must be set through setDialog before a successful login response arrives, since onResponse
	 * dismisses it.
	 */
	AlertDialog mDialog;

	public DialogInloggen(Context context) {
		super(context);
	}

	public DialogInloggen(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Click(R.id.loginButton)
	void doLogin() {
		// The e-mail is trimmed but the password is used as typed; an empty value of either stops
		// here, before any request is made.
		final String mail = email.getText().toString().trim();
		final String pass = password.getText().toString();
		if (TextUtils.isEmpty(mail) || TextUtils.isEmpty(pass)) {
			Toast.makeText(getContext(), "Vul je e-mailadres en wachtwoord in", Toast.LENGTH_LONG).show();
			return;
		}

		new RequestBuilder<AuthenticateResponse>(getContext())
				.setCall(ApiCall.GRANT_ACCESS_TOKEN)
				.addParameter("client_id", "YOUR_CLIENT_ID")
				.addParameter("client_secret", "YOUR_CLIENT_SECRET")
				.addParameter("grant_type", "password")
				.addParameter("username", mail)
				.addParameter("password", pass)
				.setOnSuccessListener(new Response.Listener<AuthenticateResponse>() {
					@Override
					public void onResponse(AuthenticateResponse response) {
						// A reply without an access token counts as a failed login, the same as an
						// error response.
						if (response == null || TextUtils.isEmpty(response.getAccessToken())) {
							loginFailed();
							return;
						}
						// The session goes into the prefs in one apply; an expires_in of 3600
						// gives a validity of now plus 3,600,000 ms.
						long userId = response.getUserId();
						// expires_in is in seconds
						mPrefs.edit()
								.accessToken().put(response.getAccessToken())
								.accessTokenValidUntil().put(response.getExpiresIn() * 1000 + System.currentTimeMillis())
								.loggedIn().put(true)
								.userId().put(userId)
								.username().put(response.getUsername())
								.email().put(mail)
								.password().put(pass)
								.apply();
						// The prefs are applied before the event is posted, so subscribers already
						// read the new token.
						mDialog.dismiss();
						EventBus.getDefault().post(new EventUserLoggedIn());
					}
				})
				.setOnErrorListener(new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError volleyError) {
						// Network failures, timeouts and HTTP errors all show the same
						// wrong-credentials toast.
						loginFailed();
					}
				}).executeRequest(AuthenticateResponse.class);
	}

	void loginFailed() {
		Toast.makeText(getContext(), "Onjuist e-mailadres of wachtwoord", Toast.LENGTH_LONG).show();
	}

	public void setDialog(AlertDialog dialog) {
		mDialog = dialog;
	}
}
