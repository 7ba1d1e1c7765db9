/*
 * Runs the launch screen: an animated splash either forwards a user with a stored session to Home
 * or FcmNotification, or fades in a username and password form. Session values are read from the
 * "AppInfo" preferences into public static fields in onCreate and again in every onResume, and the
 * login path writes them back. A login tap is ignored until the 12-second ready delay ends. It is
 * then validated before LoginTask posts it and, on an OK reply, stores the profile and class list
 * and opens Home. Each onResume also runs VersionCheckTask, which colours the version label by
 * comparing the server's build code with the installed one.
 */
package com.zalmelix.eschoolforteachers;

import android.Manifest;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.bumptech.glide.signature.ObjectKey;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.FirebaseApp;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.messaging.FirebaseMessaging;

import java.io.File;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;

public class App extends Activity {
	/**
	 * Fallback server base that onResume assigns when the stored Server, School or Logo is empty;
	 * LoginTask then saves it as the Server preference.
	 */
	public static final String API_SERVER = "https://demo.school-portal.example/api/teachers/";
	public static final String APP_FOLDER = "eschool";
	/**
	 * Set in onCreate to the last path segment of Common.getAppDir, so it holds a folder name
	 * only, not a full path.
	 */
	public static String APP_DIR = "";
	public static final String APP_SCHOOL = "school-portal.example";
	public static final String DOMAIN = "https://www.school-portal.example/";
	public static final String TIME_ZONE = "GMT+05:00";
	public static final int CACHE_TIME = 300000;

	/**
	 * Session values kept in static fields, where an empty string means not set. onCreate and
	 * onResume treat the user as logged in only when sUsername, sAccountId, sGender and sServer
	 * are all non-empty. sTokenId is filled asynchronously from the messaging token and can still
	 * be empty when LoginTask sends it.
	 */
	public static String sAccountId = "", sUsername = "", sGender = "", sServer = "", sSchool = "", sLogo = "", sTokenId = "";
	/**
	 * sEdit defaults to "N" both here and when the preference is missing, and LoginTask overwrites
	 * it only when the reply has an Edit key.
	 */
	public static String sBlog = "", sEvents = "", sEdit = "N";
	public static AtomicInteger aiNotification = new AtomicInteger(0);
	/**
	 * Built in onCreate from the package name; openPlayStore falls back to this web link when the
	 * market: link cannot be opened.
	 */
	public static String PLAYSTORE = "";

	/**
	 * Tab index forwarded to Home. It is restored from saved state on recreation, otherwise taken
	 * from the launching intent's Tab extra, and is 0 when neither has it.
	 */
	public int selectedTab = 0;
	/**
	 * False until the first onResume completes, so the redirect to Home in onResume happens only
	 * on a later resume, such as returning to this screen after a complete session has been
	 * stored.
	 */
	public boolean bResumed = false;
	/**
	 * Set only by the 12-second delayed task in onCreate; every click handler except openWebsite
	 * returns early while it is false.
	 */
	public boolean ready = false;
	/**
	 * Holds the delayed forward to Home or FcmNotification so onDestroy can remove it; the ready
	 * delay is posted on a separate Handler.
	 */
	public Handler hSplash = new Handler();
	/**
	 * The private "AppInfo" preferences, assigned in onCreate, which must run before onResume or
	 * either task reads them.
	 */
	public SharedPreferences preferences;

	public static final String LOG_TAG = "eSchool Teacher";
	public static final int MAX_IMAGE_DIMENSION = 1600;
	public static final int MAX_IMAGE_QUALITY = 90;
	public static final String ERROR_MSG = "An ERROR occurred, please re-try";
	public static final String WORKING_MSG = "Refreshing ...";

	//General Permission Request Codes
	public static final int STORAGE_PERMISSIONS = 1001;
	public static final int CAMERA_PERMISSIONS = 1002;
	public static final int PERMISSIONS_DIALOG_BOX = 1003;

	//Friendly Activity Request Codes
	public static final int PROFILE_REVISION_REQUEST = 1004;
	public static final int HOMEWORK_ENTRY = 1005;
	public static final int CAMERA_PHOTO = 1006;
	public static final int GALLERY_PHOTO = 1007;
	public static final int DEVICE_FILE = 1008;
	public static final int LEAVE_APPLICATION = 1009;
	public static final int APP_UPDATE_REQUEST = 1010;


	public static final String APP_INFO = "AppInfo";
	public static final String SW3_SOLUTIONS = "https://www.vendor.example/";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.app);

		// Firebase is initialised before the messaging calls at the end of onCreate use it.
		FirebaseApp.initializeApp(this);
		FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(true);
		// Lets the activity show over the lock screen, wake the device and keep the screen on
		// while it is visible.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);

		APP_DIR = new File(Common.getAppDir(getApplicationContext())).getName();
		PLAYSTORE = "https://play.google.com/store/apps/details?id=" + getApplicationContext().getPackageName();

		// A saved tab takes priority over the intent extra, so a recreated activity keeps its tab.
		if (savedInstanceState != null) {
			selectedTab = savedInstanceState.getInt("Tab", 0);
		} else {
			selectedTab = getIntent().getIntExtra("Tab", 0);
		}
		// The same nine reads are repeated in onResume, so a new session key must be added in both
		// places.
		preferences = getSharedPreferences("AppInfo", MODE_PRIVATE);
		sUsername = preferences.getString("Username", "");
		sAccountId = preferences.getString("AccountId", "");
		sGender = preferences.getString("Gender", "");
		sServer = preferences.getString("Server", "");
		sSchool = preferences.getString("School", "");
		sLogo = preferences.getString("Logo", "");
		sBlog = preferences.getString("Blog", "");
		sEvents = preferences.getString("Events", "");
		sEdit = preferences.getString("Edit", "N");

		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		// Prefills only the username; the password field is left empty.
		if (!sUsername.equalsIgnoreCase("")) ((EditText) findViewById(R.id.etUsername)).setText(sUsername);

		ImageView ivLogo = findViewById(R.id.ivLogo);
		ImageView ivZalmeLix = findViewById(R.id.ivZalmeLix);
		RelativeLayout rlSplash = findViewById(R.id.rlSplash);
		RelativeLayout rlLogin = findViewById(R.id.rlLogin);
		// Hides the login form at once with a zero-length animation so it can fade in later. On
		// the session path it stays invisible, because only the splash set is played.
		ObjectAnimator.ofFloat(rlLogin, "alpha", 1, 0).setDuration(0).start();

		AnimatorSet asSplashAnimatorES1 = new AnimatorSet();
		asSplashAnimatorES1.playTogether(
				ObjectAnimator.ofFloat(ivLogo, "scaleX", 0.01f, 0.7f).setDuration(4000),
				ObjectAnimator.ofFloat(ivLogo, "scaleY", 0.01f, 0.7f).setDuration(4000)
		);

		AnimatorSet asSplashAnimatorES2 = new AnimatorSet();
		asSplashAnimatorES2.playTogether(
				ObjectAnimator.ofFloat(ivLogo, "scaleX", 0.7f, 0.6f).setDuration(1000),
				ObjectAnimator.ofFloat(ivLogo, "scaleY", 0.7f, 0.6f).setDuration(1000)
		);

		AnimatorSet asSplashAnimatorES3 = new AnimatorSet();
		asSplashAnimatorES3.playTogether(
				ObjectAnimator.ofFloat(ivLogo, "scaleX", 0.6f, 0.8f).setDuration(2000),
				ObjectAnimator.ofFloat(ivLogo, "scaleY", 0.6f, 0.8f).setDuration(2000)
		);

		// Shrinks the logo to nothing in 1000 ms. It plays only on the login path, together with
		// the splash fade-out and the login fade-in.
		AnimatorSet asSplashAnimatorSS = new AnimatorSet();
		asSplashAnimatorSS.playTogether(
				ObjectAnimator.ofFloat(ivLogo, "scaleX", 0.8f, 0).setDuration(1000),
				ObjectAnimator.ofFloat(ivLogo, "scaleY", 0.8f, 0).setDuration(1000)
		);

		ObjectAnimator oaZalmeLix = ObjectAnimator.ofFloat(ivZalmeLix, "alpha", 0, 1).setDuration(2000);
		// The splash fades out in 500 ms while the login form fades in over 1500 ms.
		ObjectAnimator oaSplash = ObjectAnimator.ofFloat(rlSplash, "alpha", 1, 0).setDuration(500);
		ObjectAnimator oaLogin = ObjectAnimator.ofFloat(rlLogin, "alpha", 0, 1).setDuration(1500);

		AnimatorSet asSplashAnimatorE = new AnimatorSet();
		// The logo grows, shrinks slightly, then grows again: 4000 + 1000 + 2000 = 7000 ms. The
		// 2000 ms ZalmeLix fade runs alongside it.
		asSplashAnimatorE.playSequentially(asSplashAnimatorES1, asSplashAnimatorES2, asSplashAnimatorES3);

		AnimatorSet asSplashAnimatorS = new AnimatorSet();
		// Lasts 7000 ms, the longer of its two parts.
		asSplashAnimatorS.playTogether(asSplashAnimatorE, oaZalmeLix);

		AnimatorSet asSplashAnimatorEnd = new AnimatorSet();
		asSplashAnimatorEnd.playTogether(asSplashAnimatorSS, oaSplash, oaLogin);
		// On the login path this set starts 2000 ms after the 7000 ms splash, so the form is fully
		// visible at 7000 + 2000 + 1500 = 10500 ms, before input is enabled at 12000 ms.
		asSplashAnimatorEnd.setStartDelay(2000);

		AnimatorSet asSplash = new AnimatorSet();
		if (!sUsername.equalsIgnoreCase("") && !sAccountId.equalsIgnoreCase("") && !sGender.equalsIgnoreCase("") && !sServer.equalsIgnoreCase("")) {
			// Already logged in: skip the login form and continue after the splash
			asSplash.play(asSplashAnimatorS);
			// Fires at 12000 ms, after the 7000 ms splash (4000 + 1000 + 2000) has finished.
			// Notification extras open FcmNotification in place of Home, and finish() keeps App
			// out of the back stack. onDestroy cancels it if App is closed first.
			hSplash.postDelayed(() -> {
				// When extras exist, both Title and Message are needed to route to
				// FcmNotification; DateTime is copied even when absent, and getStringExtra then
				// gives null.
				if (getIntent().getExtras() != null) {
					if (getIntent().hasExtra("Title") && getIntent().hasExtra("Message")) {
						Intent intent = new Intent(getApplicationContext(), FcmNotification.class);
						intent.putExtra("Title", getIntent().getStringExtra("Title"));
						intent.putExtra("Message", getIntent().getStringExtra("Message"));
						intent.putExtra("DateTime", getIntent().getStringExtra("DateTime"));
						startActivity(intent);
					} else {
						Intent intent = new Intent(getApplicationContext(), Home.class);
						intent.putExtra("Tab", selectedTab);
						startActivity(intent);
					}
				} else {
					Intent intent = new Intent(getApplicationContext(), Home.class);
					intent.putExtra("Tab", selectedTab);
					startActivity(intent);
				}
				finish();
			}, 12000);
		} else {
			asSplash.playSequentially(asSplashAnimatorS, asSplashAnimatorEnd);
		}
		asSplash.start();

		// Enable usage on a delay
		new Handler().postDelayed(() -> {
			((EditText) findViewById(R.id.etUsername)).setEnabled(true);
			((EditText) findViewById(R.id.etPassword)).setEnabled(true);
			// Setting ready together with the inputs means login and the other gated buttons do
			// nothing during the splash on both paths.
			ready = true;
		}, 12000);
		// Reset so the first onResume after creation does not redirect; on the session path the
		// splash handler does the forwarding.
		bResumed = false;
		// Subscribes to a topic named after the package, which every install of this package
		// shares.
		FirebaseMessaging.getInstance().subscribeToTopic(getApplicationContext().getPackageName());
		FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>() {
			@Override
			public void onComplete(@NonNull Task<String> task) {
				// On failure sTokenId keeps its previous value, which is empty on a fresh process.
				if (task.isSuccessful()) {
					sTokenId = task.getResult();
				}
			}
		});
		// If any one of the three permissions is missing, all three are requested in a single
		// dialog, but not again in the App that a grant relaunched.
		if (!getIntent().getBooleanExtra("Permissions", false) && (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED ||
					ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED ||
					ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED)) {
			ActivityCompat.requestPermissions(
					this,
					new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,
							Manifest.permission.READ_PHONE_STATE,
							Manifest.permission.CAMERA},
					PERMISSIONS_DIALOG_BOX);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Removes the pending splash forward so it cannot start Home or FcmNotification after this
		// activity is gone.
		hSplash.removeCallbacksAndMessages(null);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Stored under the same "Tab" key that onCreate reads back on recreation.
		outState.putInt("Tab", selectedTab);
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case PERMISSIONS_DIALOG_BOX: {
				// Only the first result decides, which is WRITE_EXTERNAL_STORAGE, the first entry
				// in the request. A grant relaunches App once so onCreate runs again with
				// permission; a denial closes the app.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					finish();
					// The Permissions extra stops the relaunched App from asking again, even if
					// CAMERA or READ_PHONE_STATE was denied.
					startActivity(new Intent(getApplicationContext(), App.class).putExtra("Permissions", true));
				} else {
					Toast.makeText(getBaseContext(), "Requested Permissions are required for this App to Operate.", Toast.LENGTH_LONG).show();
					finish();
				}
				return;
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		// Re-read on each resume so values written to the preferences while this screen was paused
		// are picked up.
		sUsername = preferences.getString("Username", "");
		sAccountId = preferences.getString("AccountId", "");
		sGender = preferences.getString("Gender", "");
		sServer = preferences.getString("Server", "");
		sSchool = preferences.getString("School", "");
		sLogo = preferences.getString("Logo", "");
		sBlog = preferences.getString("Blog", "");
		sEvents = preferences.getString("Events", "");
		sEdit = preferences.getString("Edit", "N");

		// Skipped on the first resume because bResumed is still false. On a later resume a
		// complete session leaves for Home, and the rest of this method still runs after finish().
		if (bResumed && !sUsername.equalsIgnoreCase("") && !sAccountId.equalsIgnoreCase("") && !sGender.equalsIgnoreCase("") && !sServer.equalsIgnoreCase("")) {
			Intent intent = new Intent(this, Home.class);
			intent.putExtra("Tab", selectedTab);
			startActivity(intent);
			finish();
		}
		// If any one of the three is empty, all three are replaced together, so a stored Server
		// with no Logo also falls back to the defaults. The defaults live only in the static
		// fields until LoginTask saves them.
		if (sServer.equalsIgnoreCase("") || sSchool.equalsIgnoreCase("") || sLogo.equalsIgnoreCase("")) {
			sServer = API_SERVER;
			sSchool = APP_SCHOOL;
			sLogo = DOMAIN + "images/clients/default.png";
		}

		TextView tvSchool = findViewById(R.id.tvSchool);
		tvSchool.setText(sSchool);

		ImageView ivSchool = findViewById(R.id.ivSchool);
		// The signature is the logo URL itself, so Glide reuses its cached image until that URL
		// changes.
		GlideApp.with(getBaseContext()).load(sLogo).placeholder(R.mipmap.placeholder).signature(new ObjectKey(sLogo)).thumbnail(0.5f).into(ivSchool);

		// A notification kept in preferences opens FcmNotification over this screen on every
		// resume while both title and message are non-empty.
		String title = preferences.getString("NotificationTitle", "");
		String message = preferences.getString("NotificationMessage", "");
		if (!title.equalsIgnoreCase("") && !message.equalsIgnoreCase("")) {
			startActivity(new Intent(getApplicationContext(), FcmNotification.class));
		}
		bResumed = true;
		// A new task is started on each resume, and each one shows and then hides the pbVersion
		// spinner.
		new VersionCheckTask().execute();
	}

	/**
	 * Fetches version.php. When the installed build is behind, it shows the installed version in
	 * blinking red; otherwise it shows the server's version in green.
	 */
	public class VersionCheckTask extends AsyncTask<Void, Void, String> {
		public VersionCheckTask() {
			super();
		}

		@Override
		public String doInBackground(Void... params) {
			return API.GET("version.php");
		}

		@Override
		public void onPostExecute(String result) {
			try {
				// A result that is not a JSON object, or that lacks Status, Version or Code, ends
				// in the catch, which only turns the label red.
				JSONObject jsonObject = new JSONObject(result);
				if (jsonObject.getString("Status").equalsIgnoreCase("OK")) {
					String vPlay = jsonObject.getString("Version");
					int version = Integer.parseInt(jsonObject.getString("Code"));
					// These defaults stay if the package lookup fails, and a code of 0 makes the
					// check below treat the build as out of date. For example, installed code 31
					// with server Code 32 goes red, while server Code 31 goes green.
					String vApp = "";
					int vAppCode = 0;
					try {
						vApp = App.this.getPackageManager().getPackageInfo(App.this.getPackageName(), 0).versionName;
						vAppCode = App.this.getPackageManager().getPackageInfo(App.this.getPackageName(), 0).versionCode;
					} catch (PackageManager.NameNotFoundException ignored) {}
					// Installed build is older than the published one (or unknown): show a blinking warning
					if (vAppCode <= 0 || version <= 0 || vAppCode < version) {
						((TextView) findViewById(R.id.tvVersion)).setText(String.format("Version: %s", vApp));
						((TextView) findViewById(R.id.tvVersion)).setTextColor(Color.parseColor("#d60000"));
						// Fades from 1 to 0 over 600 ms and back, endlessly, so the label blinks
						// once every 1200 ms.
						AlphaAnimation alphaAnimation = new AlphaAnimation(1.0f, 0.0f);
						alphaAnimation.setDuration(600);
						alphaAnimation.setInterpolator(new LinearInterpolator());
						alphaAnimation.setRepeatMode(Animation.REVERSE);
						alphaAnimation.setRepeatCount(Animation.INFINITE);
						((TextView) findViewById(R.id.tvVersion)).startAnimation(alphaAnimation);
					} else {
						((TextView) findViewById(R.id.tvVersion)).setText(String.format("Version: %s", vPlay));
						((TextView) findViewById(R.id.tvVersion)).setTextColor(Color.parseColor("#006600"));
					}
				}
			} catch (JSONException e) {
				((TextView) findViewById(R.id.tvVersion)).setTextColor(Color.parseColor("#d60000"));
			}
			((ProgressBar) findViewById(R.id.pbVersion)).setVisibility(View.GONE);
		}

		@Override
		public void onPreExecute() {
			super.onPreExecute();
			((ProgressBar) findViewById(R.id.pbVersion)).setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Posts the credentials with the messaging token. An OK reply stores the profile and opens
	 * Home; any other reply re-enables the button and shows the server's Message in a red
	 * Snackbar.
	 */
	public class LoginTask extends AsyncTask<String, Void, String> {
		public final ProgressBox progressBox;
		public LoginTask(Context context) {
			// The progress box is built in the constructor on the calling thread and shown in
			// onPreExecute, before the background work starts.
			progressBox = ProgressBox.setup(context);
		}

		@Override
		public String doInBackground(String... params) {
			ContentValues paramValues = new ContentValues();
			paramValues.put("Username", params[0]);
			paramValues.put("Password", params[1]);
			paramValues.put("TokenId", sTokenId);

			// Username, Server, School and Logo are saved before the request is sent, so they stay
			// even when login fails, and the form prefills this username next time.
			if (!params[0].equalsIgnoreCase("")) {
				SharedPreferences.Editor prefsE = preferences.edit();
				prefsE.putString("Username", params[0]);
				prefsE.putString("Server", App.sServer);
				prefsE.putString("School", App.sSchool);
				prefsE.putString("Logo", App.sLogo);
				prefsE.commit();
			}
			return API.POST("login.php", paramValues);
		}

		@Override
		public void onPostExecute(String result) {
			try {
				JSONObject jsonObject = new JSONObject(result);
				if (jsonObject.getString("Status").equalsIgnoreCase("OK")) {
					// Every key read with getString here is required: a missing one throws
					// JSONException and ends in the generic error Snackbar. Edit and LeaveTypes
					// are the only optional keys.
					sUsername = jsonObject.getString("Username");
					sGender = jsonObject.getString("Gender");
					sAccountId = jsonObject.getString("AccountId");
					sBlog = jsonObject.getString("Blog");
					sEvents = jsonObject.getString("Events");
					if (jsonObject.has("Edit")) sEdit = jsonObject.getString("Edit");
					// Username is not written here because doInBackground already stored it. Name,
					// EmployeeId, Department, Designation and Picture go only to preferences, not
					// to static fields.
					SharedPreferences.Editor prefsE = preferences.edit();
					prefsE.putString("AccountId", sAccountId);
					prefsE.putString("Gender", sGender);
					prefsE.putString("Blog", sBlog);
					prefsE.putString("Events", sEvents);
					prefsE.putString("Edit", sEdit);
					prefsE.putString("Name", jsonObject.getString("Name"));
					prefsE.putString("EmployeeId", jsonObject.getString("EmployeeId"));
					prefsE.putString("Department", jsonObject.getString("Department"));
					prefsE.putString("Designation", jsonObject.getString("Designation"));
					prefsE.putString("Picture", jsonObject.getString("Picture"));
					// commit() writes synchronously, so the preferences are on disk before Home
					// starts.
					prefsE.commit();
					if (jsonObject.has("LeaveTypes")) {
						Common.writeFile(getBaseContext(), "leave-types.json", jsonObject.getJSONArray("LeaveTypes").toString());
					}
					// Classes is required; a reply without it is handled as an error by the catch
					// below.
					Common.writeFile(getBaseContext(), "classes.json", jsonObject.getJSONArray("Classes").toString());
					Intent intent = new Intent(getApplicationContext(), Home.class);
					intent.putExtra("Tab", selectedTab);
					startActivity(intent);
					finish();
				} else {
					((EditText) findViewById(R.id.etUsername)).requestFocus();
					((Button) findViewById(R.id.btnLogin)).setEnabled(true);
					Snackbar snackBar = Snackbar.make(findViewById(R.id.rlLogin), jsonObject.getString("Message"), Snackbar.LENGTH_LONG);
					snackBar.getView().setBackgroundColor(Color.parseColor("#cc0000"));
					((TextView) snackBar.getView().findViewById(R.id.snackbar_text)).setTextColor(Color.parseColor("#ffffff"));
					snackBar.show();
				}
			} catch (JSONException e) {
				((Button) findViewById(R.id.btnLogin)).setEnabled(true);
				Snackbar snackBar = Snackbar.make(findViewById(R.id.rlLogin), ERROR_MSG, Snackbar.LENGTH_LONG);
				snackBar.getView().setBackgroundColor(Color.parseColor("#cc0000"));
				((TextView) snackBar.getView().findViewById(R.id.snackbar_text)).setTextColor(Color.parseColor("#ffffff"));
				snackBar.show();
			}
			// Runs on every path, including after finish() on success.
			progressBox.dismiss();
		}

		@Override
		public void onPreExecute() {
			super.onPreExecute();
			progressBox.show();
			((Button) findViewById(R.id.btnLogin)).setEnabled(false);
		}
	}

	/**
	 * Click handler for the login button: it checks the username, then the password, then the
	 * connection, and only then starts LoginTask. For example, "0300123456" has 10 characters and
	 * fails the username check, while "03001234567" passes.
	 */
	public void login(View view) {
		if (!ready) return;

		TextInputLayout tilUsername = findViewById(R.id.tilUsername);
		EditText username = findViewById(R.id.etUsername);
		TextInputLayout tilPassword = findViewById(R.id.tilPassword);
		EditText passwd = findViewById(R.id.etPassword);
		// This local hides the static sUsername, so the static keeps its old value until LoginTask
		// succeeds.
		String sUsername = username.getText().toString().trim();
		String sPasswd = passwd.getText().toString().trim();

		if (sUsername.length() < 11 || !sUsername.startsWith("03")) {
			tilUsername.setErrorEnabled(true);
			tilUsername.setError("Please enter your correct Username");
			username.requestFocus();
			return;
		} else {
			tilUsername.setErrorEnabled(false);
			tilUsername.setError("");
		}

		// Needs at least five characters after trimming; the trimmed values are also the ones
		// sent.
		if (sPasswd.length() < 5) {
			tilPassword.setErrorEnabled(true);
			tilPassword.setError("Please enter your correct Password");
			passwd.requestFocus();
			return;
		} else {
			tilPassword.setErrorEnabled(false);
			tilPassword.setError("");
		}

		InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(view.getWindowToken(), 0);

		// Checked after validation, so input errors show before the connection message.
		if (Common.isOffline(this)) {
			Snackbar snackBar = Snackbar.make(findViewById(R.id.rlLogin), "No internet connection found", Snackbar.LENGTH_LONG);
			snackBar.getView().setBackgroundColor(Color.parseColor("#cc0000"));
			((TextView) snackBar.getView().findViewById(R.id.snackbar_text)).setTextColor(Color.parseColor("#ffffff"));
			snackBar.show();
			return;
		}
		new LoginTask(this).execute(sUsername, sPasswd);
	}

	/**
	 * Passes the static sUsername, which is the stored value, not whatever is typed in the field.
	 */
	public void reConnect(View view) {
		if (!ready) return;

		Intent intent = new Intent(this, ReConnect.class);
		intent.putExtra("Username", sUsername);
		startActivity(intent);
	}

	public void setupAccount(View view) {
		if (!ready) return;

		startActivity(new Intent(getApplicationContext(), Account.class));
	}

	public void forgotPassword(View view) {
		if (!ready) return;

		startActivity(new Intent(getApplicationContext(), ResetPassword.class));
	}

	/**
	 * Tries the store app's market: link first; if that throws, it opens the PLAYSTORE web link,
	 * and a second failure is ignored.
	 */
	public void openPlayStore(View view) {
		if (!ready) return;

		try {
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getApplicationContext().getPackageName())));
		} catch (Exception e1) {
			try {
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(PLAYSTORE)));
			} catch (Exception ignored2) {}
		}
	}

	/**
	 * Not gated by ready, so it works during the splash; any failure to open the link is ignored.
	 */
	public void openWebsite(View view) {
		try {
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(SW3_SOLUTIONS)));
		} catch (Exception ignored) {}
	}
}
