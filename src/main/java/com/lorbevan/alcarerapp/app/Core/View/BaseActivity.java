/*
 * Supplies the shared behaviour that the app's screens extend: progress and alert dialogs,
 * snackbar messages, session-error handling, logout with a local data wipe, installation selection
 * and a few formatting helpers. A screen loads the installation list when it is created and
 * reloads it when it builds its options menu. The selected installation id lives on the
 * application object, so getTheInstallationId, getCurrentInstallationName and
 * getNameOfInstallation all read that shared id, and some of them write it. The progress dialog
 * and the alert builder are created lazily and reused by each screen. Showing an alert first hides
 * both the progress dialog and any earlier alert. Logout either calls the server or goes straight
 * to clearStack, which wipes local data and restarts the app at the login screen in a new task.
 */
package com.lorbevan.alcarerapp.app.Core.View;

import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.snackbar.Snackbar;
import com.lorbevan.alcarerapp.R;
import com.lorbevan.alcarerapp.app.Alert_Notifications.ViewModel.Notification_subscription;
import com.lorbevan.alcarerapp.app.Calender.Model.CarerSchedule;
import com.lorbevan.alcarerapp.app.Core.Business.BBColors;
import com.lorbevan.alcarerapp.app.Core.Controller.BaseController;
import com.lorbevan.alcarerapp.app.Core.Database.Realm.RealmUtil;
import com.lorbevan.alcarerapp.app.Core.Helper.ALApplicationContext;
import com.lorbevan.alcarerapp.app.Core.Helper.ISessionErrorNotificationCallback;
import com.lorbevan.alcarerapp.app.Installation.Controller.InstallationController;
import com.lorbevan.alcarerapp.app.Installation.Model.InstallationManager;
import com.lorbevan.alcarerapp.app.Installation.ViewModel.Installation;
import com.lorbevan.alcarerapp.app.Installation.ViewModel.InstallationInfo;
import com.lorbevan.alcarerapp.app.User.Controller.LoginController;
import com.lorbevan.alcarerapp.app.User.View.LoginActivity;
import com.lorbevan.alcarerapp.sdk.common.Helpers.BOStatusCodes;
import com.lorbevan.alcarerapp.sdk.common.Helpers.IActionCallback;
import com.lorbevan.alcarerapp.sdk.common.Helpers.TokenHelper;
import com.lorbevan.alcarerapp.sdk.common.Logger.ALLogger;
import com.lorbevan.alcarerapp.sdk.connection.Mqtt.MQTTService;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;
import io.realm.Realm;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

public class BaseActivity extends AppCompatActivity {

	private static final String LOG_TAG = BaseActivity.class.getSimpleName();
	/**
	 * Cached cast of the Application object, filled on the first call to getALApplication.
	 */
	private ALApplicationContext alApplicationContext;

	/**
	 * Built once by showProgressView and reused for every progress call on this screen; null until
	 * the first one.
	 */
	protected ProgressDialogWithTimeout pd;
	/**
	 * The alert currently shown by showAlert, or null; the progress methods check it so a spinner
	 * never covers an open alert.
	 */
	AlertDialog alertDialog;

	/**
	 * One builder is reused for every showAlert call, which is why each call resets the title,
	 * message and buttons explicitly.
	 */
	AlertDialog.Builder alertDialogBuilder;
	/**
	 * Static, so every screen in the process shares it; doSilentLogin notifies each entry after a
	 * successful silent login. Nothing in this class adds entries to it.
	 */
	protected static ArrayList<ISessionRefreshCallback> sessionRefreshCallbackList = new ArrayList<>();
	/**
	 * Installations from the local store, loaded in onCreate and reloaded in onCreateOptionsMenu;
	 * may be null or empty.
	 */
	public List<Installation> installationList;
	public String urlPrefix, strport;

	public String installation_Update_Topic;
	public Installation selectedInstallation_Menu;
	public int curBrightnessValue = 0;
	// the handler in place before the first screen set its own, for every screen to pass on to
	private static Thread.UncaughtExceptionHandler defaultHandler;

	/**
	 * Throws NullPointerException if the screen's theme provides no support action bar.
	 */
	protected void hideActionBar() {
		getSupportActionBar().hide();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Loads the installations once per screen so that menus and getNameOfInstallation can use
		// them without another query.
		InstallationManager objInstManager = new InstallationManager();
		installationList = objInstManager.GetInstallationList();
		// Without this guard, a second screen would read back the first screen's wrapper, and each
		// crash would be logged once for every screen created.
		if (defaultHandler == null) {
			defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
		}
		// Each new screen replaces the process-wide handler. The crash is logged first, and then
		// the original handler still runs so the platform's normal crash handling happens.
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {

			@Override
			public void uncaughtException(Thread t, Throwable e) {
				handleUncaughtException(t, e);
				if (defaultHandler != null) {
					defaultHandler.uncaughtException(t, e);
				}
			}
		});
	}

	/**
	 * Writes the exception message and its full stack trace to the app log as one error entry; any
	 * failure while doing so is printed and dropped so that crash handling continues.
	 */
	public void handleUncaughtException(Thread thread, Throwable e) {
		StringWriter sw = null;
		try {
			sw = new StringWriter();
			PrintWriter pw = new PrintWriter(sw);
			e.printStackTrace(pw);
			ALLogger.error("UNCAUGHT EXCEPTION", e.getMessage() + "\n" +sw.toString());
		} catch(Exception ex){
			ex.printStackTrace();
		} finally {
			// Closing a StringWriter has no effect, so an IOException here can be ignored.
			try{
				if(sw != null ) sw.close();
			}catch(IOException exio){
				// Do nothing.
			}
		}
	}

	@Override
	protected void attachBaseContext(Context newBase) {
		// Wraps the context so that ViewPump's interceptors see every view this screen inflates;
		// this must happen here, before any layout is inflated.
		super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
	}

	public List<Installation> getInstallationList(){
		return installationList;
	}
	/**
	 * Does nothing when no view has focus or when the focused view is not attached to a window.
	 */
	protected void hideSoftKeypad() {
		if (getCurrentFocus() != null && getCurrentFocus().getWindowToken() != null) {
			InputMethodManager inputMethodManager = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
			inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
		}
	}

	/**
	 * Implemented by code that must retry its work after the session has been renewed; entries are
	 * kept in sessionRefreshCallbackList.
	 */
	protected interface ISessionRefreshCallback {
		void onSessionRefreshed();
	}

	/**
	 * Returns the snackbar so that callers can add an action or dismiss it early.
	 */
	public Snackbar showMessage(String msgTxt) {
		// Anchors to the layout's coordinator when the screen has one; otherwise falls back to the
		// window's root view.
		View view = findViewById(R.id.myCoordinatorLayout);
		if (view == null) {
			view = getWindow().getDecorView();
		}
		Snackbar snackbar = Snackbar.make(view, msgTxt, Snackbar.LENGTH_LONG);
		snackbar.show();
		return snackbar;
	}

	public Snackbar showMessage(int messageId) {
		return showMessage(getString(messageId));
	}

	/**
	 * Shows a number picker from startRange to endRange, starting at currentValue. The first
	 * button passes the picked number to listener as its which argument, so a picker of 1 to 12
	 * left on 7 calls listener.onClick(dialog, 7). The second button only closes the dialog and
	 * never calls listener.
	 */
	public void showTimeSelectionDialog(int dialogTitle, int startRange, int endRange, int currentValue, final DialogInterface.OnClickListener listener) {
		final Dialog d = new Dialog(BaseActivity.this, android.R.style.Theme_Holo_Light_Dialog_NoActionBar);
		d.setContentView(R.layout.number_picker_dialog);
		Button b1 = (Button) d.findViewById(R.id.button1);
		Button b2 = (Button) d.findViewById(R.id.button2);
		TextView tvUnitOfMeasurement = (TextView) d.findViewById(R.id.tvUnitOfMeasurement);
		// dialogTitle is a string resource id, and it is shown in the unit label rather than in a
		// title bar.
		tvUnitOfMeasurement.setText(dialogTitle);
		final NumberPicker np = (NumberPicker) d.findViewById(R.id.numberPicker1);

		np.setMaxValue(endRange);
		np.setMinValue(startRange);
		np.setValue(currentValue);
		// Wrapping means that scrolling past endRange continues from startRange.
		np.setWrapSelectorWheel(true);
		// Blocks focus to the picker's text field, so the value can only be changed by scrolling,
		// not by typing.
		np.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
		np.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
			@Override
			public void onValueChange(NumberPicker picker, int oldVal, int newVal) {

			}
		});

		b1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The picker is dismissed before the listener runs, so no picker is still open
				// while the listener executes.
				d.dismiss();
				listener.onClick(d, np.getValue());
			}
		});
		b2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				d.dismiss();
			}
		});
		d.show();

	}

	/**
	 * Method to show default Progress dialog
	 */
	public void showProgress() {
		// Skipped while an alert is up, so the spinner does not cover it.
		if (!(alertDialog != null && alertDialog.isShowing())) {
			showProgressView("", "");
		}
	}

	/**
	 * Method to show default Progress dialog
	 */
	public void showProgress(DialogInterface.OnCancelListener onCancel) {
		// Unlike the no-argument form, this goes through the three-argument version, so the
		// timeout and the cancel listener are set.
		if (!(alertDialog != null && alertDialog.isShowing())) {
			showProgress("", "", onCancel);
		}
	}

	/**
	 * Method to show the progress dialog with a 60 second timeout and a cancel listener.
	 * Title and message are currently not displayed.
	 */
	public void showProgress(String title, String message, DialogInterface.OnCancelListener onCancel) {
		if (!(alertDialog != null && alertDialog.isShowing())) {
			showProgressView(title, message);
			pd.removeExistingNotificationTimeoutThread();
			pd.timerDelayRemoveDialog(60000);
			// Set on each call and replaces any listener given earlier, because pd is shared by
			// all progress calls on this screen.
			pd.setOnCancelListener(onCancel);
		}
	}

	private void showProgressView(String title, String message) {

		// Built on first use only. A null background leaves just the wheel visible, and because it
		// is not cancelable, the back key does not dismiss it.
		if (pd == null) {
			pd = new ProgressDialogWithTimeout(BaseActivity.this);
			pd.requestWindowFeature(Window.FEATURE_NO_TITLE);
			pd.setContentView(R.layout.progress_wheel);
			pd.getWindow().setBackgroundDrawable(null);
			pd.setCancelable(false);
		}
		// Not shown again when it is already visible, and never shown on a finishing screen, where
		// adding a dialog window can throw.
		if (!pd.isShowing() && !isFinishing()) {
			pd.removeExistingNotificationTimeoutThread();
			pd.show();
		}
	}

	/**
	 * Method to hide Progress bar
	 */
	public void hideProgress() {
		// Dismissing can throw if the screen's window is already gone, so errors are printed and
		// ignored.
		try {
			if (pd != null && pd.isShowing()) {
				pd.dismiss();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns a new handler on each call. An expired session logs out locally without calling the
	 * server, an invalid session tries a silent login, and any other code is ignored.
	 */
	public ISessionErrorNotificationCallback getCallback() {

		return new ISessionErrorNotificationCallback() {

			@Override
			public void onSessionError(int errorCode) {
				if (errorCode == BOStatusCodes.USER_SESSION_EXPIRED) {
					logout(false);
				} else if (errorCode == BOStatusCodes.INVALID_USER_SESSION) {
					doSilentLogin();
				}
			}
		};
	}

	@Override
	protected void onResume() {
		// Clears every notification this app has posted whenever any screen comes to the front.
		NotificationManager mNotificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
		mNotificationManager.cancelAll();
		super.onResume();

	}

	/**
	 * Runs the silent-login hook and, on success, tells every registered ISessionRefreshCallback
	 * so that waiting work can retry; failures are ignored. Because the base hook does nothing,
	 * the success path runs only in a subclass that overrides it and reports success.
	 */
	public void doSilentLogin() {
		doSilentLogin(new IActionCallback() {

			@Override
			public void onSuccess(Object obj) {
				ALLogger.debug(LOG_TAG, "Silent login success");
				if (sessionRefreshCallbackList != null && sessionRefreshCallbackList.size() > 0) {
					ALLogger.debug(LOG_TAG, "Initiating sessionRefreshCallback for count: " + sessionRefreshCallbackList.size());
					for (ISessionRefreshCallback sessionRefreshCallback : sessionRefreshCallbackList) {
						sessionRefreshCallback.onSessionRefreshed();
					}
				}
			}

			@Override
			public void onFailure(String message) {

			}
		});
	}

	/**
	 * Hook for silent login; does nothing here.
	 */
	public void doSilentLogin(IActionCallback actionCallback) {

	}

	/**
	 * Lazily caches the Application cast; the cast throws ClassCastException unless the app's
	 * Application class is an ALApplicationContext.
	 */
	public ALApplicationContext getALApplication() {
		if (alApplicationContext == null) {
			alApplicationContext = (ALApplicationContext) getApplication();
		}
		return alApplicationContext;
	}

	/**
	 * Has three outcomes. A valid session with network calls the server logout behind a spinner
	 * and wipes local data on success. A valid session without network only shows the no-internet
	 * alert and keeps everything. An invalid session skips the server and wipes local data at
	 * once.
	 */
	public void logout(final boolean isSessionValid) {
		BaseController baseController = new BaseController(this);
		if (isSessionValid && baseController.isConnectedToInternet()) {
			showProgress();
				ALLogger.info("Logout"," logout with service calling");
			ALLogger.info("is session valid======",String.valueOf(isSessionValid));
			ALLogger.info("is connected to internet ======",String.valueOf(baseController.isConnectedToInternet()));
			new LoginController(this).logout(new IActionCallback() {

				@Override
				public void onSuccess(Object obj) {
					hideProgress();

					clearStack();
				}

				@Override
				public void onFailure(String message) {
					hideProgress();
					showInfoAlert(message, null);
				}
			});
		} else {
				ALLogger.info("Logout"," logout without service calling");
			ALLogger.info("is session valid======",String.valueOf(isSessionValid));
			ALLogger.info("is connected to internet ======",String.valueOf(baseController.isConnectedToInternet()));
			if (isSessionValid) {
				showInfoAlert(getString(R.string.ERROR_NO_INTERNET), null);
			} else {
				// the session is gone: nothing to sign out of on the server, only here
				clearStack();
			}

		}
	}

	/**
	 * Errors while clearing data are caught, so the user still reaches the login screen even if
	 * the wipe fails part-way.
	 */
	public void clearStack() {
		try {
			clearAllDBData();
		} catch (Exception e) {
			e.printStackTrace();
		}


		Intent intent = new Intent(BaseActivity.this, LoginActivity.class);
		// NEW_TASK together with CLEAR_TASK removes every existing screen and makes login the only
		// one, so the back key cannot return into the signed-out app.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		startActivity(intent);
		finish();
	}

	/**
	 * Wipes data in this order: the whole Realm store, the stored schedules, the session token,
	 * the selected installation id, the notification settings, the notification channels, and
	 * finally the MQTT link.
	 */
	protected void clearAllDBData() {
		Realm realm = null;
		try {
			//Clear all Realm data
			realm = RealmUtil.realm();
			// deleteAll must run inside a write transaction; the finally block closes the instance
			// even when the transaction fails.
			realm.beginTransaction();
			realm.deleteAll();
			realm.commitTransaction();
		} catch (Exception e) {
			e.printStackTrace();
			ALLogger.error(LOG_TAG, e.getMessage(),e);
		} finally {
			if (realm != null) RealmUtil.close(realm);
		}

		new CarerSchedule().deleteAllSchedule();

		// Clear session token
		new TokenHelper().saveSessionToken("", "", "", 0, "", "");
		// Id 0 means no installation is chosen; getTheInstallationId and
		// getCurrentInstallationName then fall back to the first stored installation.
		ALApplicationContext app = (ALApplicationContext) ALApplicationContext.getInstance();
		app.setInstallationId(0);
		ALLogger.debug(LOG_TAG, "Setting gw mac id to -9223372036854775808");

		// Delete Notification Setting data from db
		new Notification_subscription().deleteNotificationSetting();

		// Notification channels exist only from API 26, so older versions skip this step.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
			notificationManager.deleteNotificationChannel(getString(R.string.al_notification_channel_id_high));
			notificationManager.deleteNotificationChannel(getString(R.string.al_notification_channel_id_low));
		}

		// Disconnects the MQTT service once it is handed back; a failure to obtain it is ignored.
		ALApplicationContext.getInstance().getMQTTConnection(new IActionCallback() {
			@Override
			public void onSuccess(Object obj) {
				((MQTTService) obj).disconnect();
			}

			@Override
			public void onFailure(String message) {

			}
		}, 0);
	}

	/**
	 * An empty title keeps the toolbar's current title, but an empty subtitle clears the subtitle;
	 * nothing happens if the layout has no toolbar with this id.
	 */
	public void setTitle(String title, String subTitle) {
		Toolbar toolbar = (Toolbar) findViewById(R.id.action_bar);
		if (toolbar != null) {
			if (!TextUtils.isEmpty(title)) {
				toolbar.setTitle(title);
			}
			if (!TextUtils.isEmpty(subTitle)) {
				toolbar.setSubtitle(subTitle);
				toolbar.setSubtitleTextAppearance(this, R.style.MyActionBarSubTitleText);
			} else {
				toolbar.setSubtitle("");
			}
		}
	}

	/**
	 * Shows an alert with a single OK button and no title, which the user cannot dismiss with the
	 * back key or by tapping outside it.
	 */
	public void showInfoAlert(String message, DialogInterface.OnClickListener listener) {
		showAlert("", message, getString(R.string.action_ok), "", listener, null, null, false);
	}

	/**
	 * Same as showInfoAlert, but the button reads Close.
	 */
	public void showInfoAlertWithClose(String message, DialogInterface.OnClickListener listener) {
		showAlert("", message, getString(R.string.action_close), "", listener, null, null, false);
	}

	/**
	 * Hides the progress dialog and any current alert, then shows nothing if both title and
	 * message are empty. Because the builder is shared, every field is set on each call, with
	 * empty text and a null listener for unused buttons, so no part of an earlier alert carries
	 * over.
	 */
	public void showAlert(final String title, final String message, final String positiveBtntitle, String negativeBtntitle, final DialogInterface.OnClickListener positiveBtnListener, final DialogInterface.OnClickListener negativeBtnListener, Drawable icon, boolean cancelable) {
		hideProgress();
		hideAlert();
		if (TextUtils.isEmpty(title) && TextUtils.isEmpty(message)) {
			return;
		}
		if (alertDialogBuilder == null) {
			alertDialogBuilder = new AlertDialog.Builder(this);
		}
		if (!TextUtils.isEmpty(title)) {
			alertDialogBuilder.setTitle(title);
		} else {
			alertDialogBuilder.setTitle("");
		}
		if (!TextUtils.isEmpty(message)) {
			alertDialogBuilder.setMessage(message);
		} else {
			alertDialogBuilder.setMessage("");
		}
		if (!TextUtils.isEmpty(positiveBtntitle)) {
			// Each button closes the alert through hideAlert before calling the caller's listener,
			// so alertDialog is already null inside that listener.
			alertDialogBuilder.setPositiveButton(positiveBtntitle, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					hideAlert();
					if (positiveBtnListener != null) {
						positiveBtnListener.onClick(dialog, which);
					}
				}
			});
		} else {
			alertDialogBuilder.setPositiveButton("", null);
		}
		if (!TextUtils.isEmpty(negativeBtntitle)) {
			alertDialogBuilder.setNegativeButton(negativeBtntitle, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					hideAlert();
					if (negativeBtnListener != null) {
						negativeBtnListener.onClick(dialog, which);
					}
				}
			});
		} else {
			alertDialogBuilder.setNegativeButton("", null);
		}
		alertDialogBuilder.setCancelable(cancelable);

		// alertDialog is set only when the alert is shown; on a finishing screen it stays null
		// from the hideAlert call above.
		if (!isFinishing()) {
			alertDialog = alertDialogBuilder.show();
		}

	}

	/**
	 * Resource-id form: an id of zero or less counts as absent, in the same way that empty text
	 * does in the string form.
	 */
	public void showAlert(final int title, final int message, final int positiveBtntitle, final int negativeBtntitle, final DialogInterface.OnClickListener positiveBtnListener, final DialogInterface.OnClickListener negativeBtnListener, int icon, boolean cancelable) {
		hideProgress();
		hideAlert();
		if (title <= 0 && message <= 0) {
			return;
		}
		if (alertDialogBuilder == null) {
			alertDialogBuilder = new AlertDialog.Builder(this);
		}

		if (title > 0) {
			alertDialogBuilder.setTitle(title);
		} else {
			alertDialogBuilder.setTitle("");
		}
		if (message > 0) {
			alertDialogBuilder.setMessage(message);
		} else {
			alertDialogBuilder.setMessage("");
		}
		if (positiveBtntitle > 0) {
			alertDialogBuilder.setPositiveButton(positiveBtntitle, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					hideAlert();
					if (positiveBtnListener != null) {
						positiveBtnListener.onClick(dialog, which);
					}
				}
			});
		} else {
			alertDialogBuilder.setPositiveButton("", null);
		}
		if (negativeBtntitle > 0) {
			alertDialogBuilder.setNegativeButton(negativeBtntitle, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					hideAlert();
					if (negativeBtnListener != null) {
						negativeBtnListener.onClick(dialog, which);
					}
				}
			});
		} else {
			alertDialogBuilder.setNegativeButton("", null);
		}
		alertDialogBuilder.setCancelable(cancelable);
		if (!isFinishing()) {
			alertDialog = alertDialogBuilder.show();
			ALLogger.debug(LOG_TAG, "Alert shown...");
		}
	}

	/**
	 * One-button variant of the resource-id form.
	 */
	public void showAlert(final int title, final int message, final int positiveBtntitle, final DialogInterface.OnClickListener positiveBtnListener, int icon, boolean cancelable) {
		hideProgress();
		hideAlert();
		if (title <= 0 && message <= 0) {
			return;
		}
		if (alertDialogBuilder == null) {
			alertDialogBuilder = new AlertDialog.Builder(this);
		}

		if (title > 0) {
			alertDialogBuilder.setTitle(title);
		} else {
			alertDialogBuilder.setTitle("");
		}
		if (message > 0) {
			alertDialogBuilder.setMessage(message);
		} else {
			alertDialogBuilder.setMessage("");
		}
		if (positiveBtntitle > 0) {
			alertDialogBuilder.setPositiveButton(positiveBtntitle, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					hideAlert();
					if (positiveBtnListener != null) {
						positiveBtnListener.onClick(dialog, which);
					}
				}
			});
		} else {
			alertDialogBuilder.setPositiveButton("", null);
		}

		alertDialogBuilder.setCancelable(cancelable);
		if (!isFinishing()) {
			alertDialog = alertDialogBuilder.show();
			ALLogger.debug(LOG_TAG, "Alert shown...");
		}
	}

	/**
	 * Passes 0 as the message, which the full form treats as no message.
	 */
	public void showAlertForItemSelection(int title, String[] items, DialogInterface.OnClickListener listener) {
		showAlertForItemSelection(title, 0, items, listener);
	}

	/**
	 * Uses a new builder each time and does not store the dialog in alertDialog, so hideAlert will
	 * not close it. items must not be null; with an empty array, only the title and message are
	 * set.
	 */
	public void showAlertForItemSelection(int title, int message, String[] items, DialogInterface.OnClickListener listener) {
		hideProgress();
		hideAlert();
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		if (title > 0) {
			builder.setTitle(title);
		}
		if (message > 0) {
			builder.setMessage(message);
		}
		if (items.length > 0) {
			builder.setItems(items, listener);
		}
		builder.show();
	}

	/**
	 * Nulling the field lets the progress methods see that no alert is open.
	 */
	public void hideAlert() {
		if (alertDialog != null) {
			alertDialog.dismiss();
			alertDialog = null;
		}
	}

	/**
	 * Disables the view and gives it the disabled colours; Button extends TextView, so the first
	 * check already covers buttons.
	 */
	public void disableButton(View v) {

		v.setEnabled(false);
		v.setBackgroundColor(getResources().getColor(R.color.button_disable_bg_color));
		if (v instanceof TextView) {
			((TextView) v).setTextColor(getResources().getColor(R.color.button_disable_font_color));
		}
		if (v instanceof Button) {
			((Button) v).setTextColor(getResources().getColor(R.color.button_disable_font_color));
		}
	}

	/**
	 * Reverses disableButton, using the primary background and the default text colour.
	 */
	public void enableButton(View v) {
		v.setEnabled(true);
		v.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
		if (v instanceof TextView) {
			((TextView) v).setTextColor(getResources().getColor(R.color.default_color));
		}
		if (v instanceof Button) {
			((Button) v).setTextColor(getResources().getColor(R.color.default_color));
		}
	}

	protected void setupActionBar() {
		// The up arrow is turned on only from API 11, and onOptionsItemSelected finishes the
		// screen when it is tapped.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		}
	}

	/**
	 * repeatList needs at least seven entries, with index 0 for Sunday through 6 for Saturday. For
	 * example, true only at 1 and 3 builds Mon,Wed, and removing the trailing comma gives Mon,Wed.
	 * All seven true gives the all-days string, and none true gives the week-days string.
	 */
	protected String getRepeatValue(boolean[] repeatList) {
		StringBuilder rValue = new StringBuilder();
		if (repeatList[0]) {
			rValue.append("Sun,");
		}

		if (repeatList[1]) {
			rValue.append("Mon,");
		}
		if (repeatList[2]) {
			rValue.append("Tue,");
		}
		if (repeatList[3]) {
			rValue.append("Wed,");
		}
		if (repeatList[4]) {
			rValue.append("Thu,");
		}
		if (repeatList[5]) {
			rValue.append("Fri,");
		}
		if (repeatList[6]) {
			rValue.append("Sat,");
		}
		if ("Sun,Mon,Tue,Wed,Thu,Fri,Sat,".equals(rValue.toString())) {
			return getString(R.string.all_days_selected);
		} else if (TextUtils.isEmpty(rValue.toString())) {
			return getString(R.string.week_days_selected);
		} else {
			return rValue.deleteCharAt(rValue.length() - 1).toString();
		}
	}

	/**
	 * Index 0 is Monday through 6 for Sunday, and a day counts only when its entry holds its own
	 * index as text, so {"0","","2","","","",""} gives Mon,Wed. The all-days and empty cases
	 * behave as in getRepeatValue.
	 */
	protected String getRepeatValuesString(String[] repeatList) {
		StringBuilder rValue = new StringBuilder();
		if ("0".equals(repeatList[0])) {
			rValue.append("Mon,");
		}
		if ("1".equals(repeatList[1])) {
			rValue.append("Tue,");
		}
		if ("2".equals(repeatList[2])) {
			rValue.append("Wed,");
		}
		if ("3".equals(repeatList[3])) {
			rValue.append("Thu,");
		}
		if ("4".equals(repeatList[4])) {
			rValue.append("Fri,");
		}
		if ("5".equals(repeatList[5])) {
			rValue.append("Sat,");
		}
		if ("6".equals(repeatList[6])) {
			rValue.append("Sun,");
		}
		if ("Mon,Tue,Wed,Thu,Fri,Sat,Sun,".equals(rValue.toString())) {
			return getString(R.string.all_days_selected);
		} else if (TextUtils.isEmpty(rValue.toString())) {
			return getString(R.string.week_days_selected);
		} else {
			return rValue.deleteCharAt(rValue.length() - 1).toString();
		}
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		// Respond to the action bar's Up/Home button
		if (id == android.R.id.home) {
			// finish returns to whichever screen opened this one, and the item is still passed to
			// the superclass afterwards.
			finish();
		}
		return super.onOptionsItemSelected(item);
	}

	protected void showSoftKeypad(View et) {
	}

	/**
	 * timeStamp is in seconds. The time is formatted in UTC, parsed back as UTC, and formatted
	 * again in the device's zone. For example, 3600 with pattern HH:mm gives 01:00 in UTC and
	 * 03:00 on a device two hours ahead. Returns null if formatting or parsing throws.
	 */
	public String getDateFromUTCTimestamp(final long timeStamp, final String dateTimeFormat) {
		String date = null;
		try {
			Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
			// Multiplying by 1000 turns seconds into milliseconds.
			cal.setTimeInMillis(timeStamp * DateUtils.SECOND_IN_MILLIS);
			date = DateFormat.format(dateTimeFormat, cal).toString();
			SimpleDateFormat utcToGmtFormat = new SimpleDateFormat(dateTimeFormat);
			utcToGmtFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
			Date dt = utcToGmtFormat.parse(date);
			SimpleDateFormat gmtToLocalTimeZoneFormat = new SimpleDateFormat(dateTimeFormat);
			gmtToLocalTimeZoneFormat.setTimeZone(TimeZone.getDefault());
			date = gmtToLocalTimeZoneFormat.format(dt);

		} catch (Exception e) {
			e.printStackTrace();
		}
		return date;
	}

	/**
	 * Fixed to orange in this class.
	 */
	public BBColors getThemeColor() {
		return BBColors.Orange;
	}

	/**
	 * Prefers the id on the application object. When that id is zero or less, it uses the first
	 * stored installation without saving its id, and it returns 0 when no installation is stored.
	 */
	public int getTheInstallationId() {
        int theId = 0;
            if(ALApplicationContext.getInstance().getInstallationId() > 0) {
                    theId = ALApplicationContext.getInstance().getInstallationId();
            } else {
                InstallationManager objInstManager = new InstallationManager();
                List<Installation> installationList = objInstManager.GetInstallationList();
                if(installationList != null && !installationList.isEmpty()) {
                        theId = installationList.get(0).realmGet$id();
                }
            }
        return theId;
    }

    /**
     * Queries the store for that one id and returns its client id, or an empty string when no
     * installation matches.
     */
    public String getTheClientId(int installation_id) {
        String clientId = "";
        InstallationManager objInstManager = new InstallationManager();
        List<Installation> objLst = objInstManager.GetInstallationList(new Integer[]{installation_id});
        if(objLst != null && objLst.size() > 0){
            clientId = objLst.get(0).getClientId();
        }
        return clientId;
    }

	/**
	 * Upper-cases the first character and every character that follows a space, and lower-cases
	 * the rest, so hELLO wORLD becomes Hello World. An empty string returns empty, and null throws
	 * NullPointerException. Only spaces split words, so mary-ann becomes Mary-ann.
	 */
	public static String toCamelCase(String value){
		if(value.length()==0){
			return"";
		}
		char[] array=value.toCharArray();
		array[0]=Character.toUpperCase(array[0]);
		StringBuilder buffer = new StringBuilder();
		buffer.append(array[0]);
		for(int c = 1; c < array.length; c++){
			char thisChar = array[c];
			char previousChar = array[c - 1];
			if(previousChar == ' '){
				buffer.append(Character.toUpperCase(thisChar));
			}else{
				buffer.append(Character.toLowerCase(thisChar));
			}
		}
		return buffer.toString();
	}

    /**
     * When an id is set, returns the matching name, or an empty string if that installation is not
     * stored. When no id is set, selects the first installation, saves its id app-wide, and
     * returns its name.
     */
    public String getCurrentInstallationName() {
        String installation_name = "";
        InstallationManager objInstManager = new InstallationManager();
        List<Installation> installation_list = objInstManager.GetInstallationList();
        if(installation_list != null && !installation_list.isEmpty()) {
                if (ALApplicationContext.getInstance().getInstallationId() > 0) {
                    for (Installation installation : installation_list) {
                        if (installation.realmGet$id() == ALApplicationContext.getInstance().getInstallationId()) {
                            installation_name = installation.realmGet$name();
                            break;
                        }
                    }
                } else {
                    ALApplicationContext.getInstance().setInstallationId(installation_list.get(0).realmGet$id());
                    installation_name = installation_list.get(0).realmGet$name();
                }
        }
        return installation_name;
    }

    /**
     * Uses the list loaded earlier rather than querying again. If the saved id is not in the list,
     * an alert says access was revoked, and the app switches to the first installation only when
     * the user taps OK; until then, selectedInstallation_Menu keeps its old value.
     */
    public void getNameOfInstallation(){
        if (installationList != null && !installationList.isEmpty()) {
            boolean isSelected = false;
            if(ALApplicationContext.getInstance().getInstallationId() > 0) {
                for (Installation installation : installationList) {
                    if (installation.realmGet$id() == ALApplicationContext.getInstance().getInstallationId()) {
                        selectedInstallation_Menu = installation;
                        isSelected = true;
                        break;
                    }
                }
                if(!isSelected) {
                    DialogInterface.OnClickListener click = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            ALApplicationContext.getInstance().setInstallationId(installationList.get(0).realmGet$id());
                            selectedInstallation_Menu = installationList.get(0);
                        }
                    };
                        showInfoAlert("Your access right from this installation is revoked", click);
                }
            } else {
                ALApplicationContext.getInstance().setInstallationId(installationList.get(0).realmGet$id());
                selectedInstallation_Menu = installationList.get(0);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        // count gives each item its position, so the menu lists installations in the order the
        // store returns them.
        int count = 0;
        InstallationManager objInstManager = new InstallationManager();
        installationList = objInstManager.GetInstallationList();
        if(installationList != null && !installationList.isEmpty()) {
            for (Installation installation : installationList) {
                // The installation id doubles as the menu item id, so a selection handler can read
                // the installation from getItemId.
                MenuItem item = menu.add(R.id.installations_group, installation.realmGet$id(), count++, installation.realmGet$name());
                if(ALApplicationContext.getInstance().getInstallationId() == installation.realmGet$id()) {
                    item.setChecked(true);
                }
            }
        }

        // An exclusive checkable group makes the installations act as radio choices, with only one
        // checked at a time.
        menu.setGroupCheckable(R.id.installations_group, true, true);
        getMenuInflater().inflate(R.menu.menu_dashboard, menu);
        return true;
    }

    /**
     * Fetches installations from the server using the session token, saves them, and calls
     * callback with the save result only when at least one installation came back. When none came
     * back, users whose role is neither carer nor carermanager see an alert and are logged out
     * through the server when they tap OK; other users get neither a callback nor a message. A
     * null server result does nothing.
     */
    public void getUpdatedInstallation(IActionCallback callback)
    {
        final TokenHelper helper = new TokenHelper();
        InstallationController installationController = new InstallationController(BaseActivity.this);

        installationController.getInstallation("app",
                helper.retrieveSessionToken(),
                new IActionCallback()
                {

                    @Override
                    public void onSuccess(Object userObj) {
                        if (userObj != null)
                        {
                            InstallationManager objInstManager = new InstallationManager();
                            final InstallationInfo objInstallation = (InstallationInfo) userObj;
                            objInstManager.SaveInstallationList(objInstallation.getHouses(), new IActionCallback()
                            {
                                @Override
                                public void onSuccess(Object userObj) {
                                    if(objInstallation.getHouses() != null && objInstallation.getHouses().length > 0) {
                                        callback.onSuccess(userObj);
                                    }else{
                                        if(!new TokenHelper().retrieveLoginRole().equals("carer") && !new TokenHelper().retrieveLoginRole().equals("carermanager")) {
                                            showInfoAlert(getString(R.string.prompt_no_installation_logout), new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    logout(true);
                                                }
                                            });
                                        }
                                    }
                                }

                                @Override
                                public void onFailure(String message) {
                                    showInfoAlert(message, null);
                                }
                            });
                        }
                    }

                    @Override
                    public void onFailure(String message)
                    {
                        showInfoAlert(message, null);
                    }
                });
    }

	/**
	 * A negative value hands brightness back to the system setting; a value from 0 to 1 overrides
	 * it for this window only.
	 */
	public void refreshBrightness(float value) {
		WindowManager.LayoutParams layout = getWindow().getAttributes();
		if(value < 0) {
			layout.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
		} else {
			layout.screenBrightness = value;
		}
		getWindow().setAttributes(layout);
	}

	/**
	 * Scales the system brightness, stored as 0 to 255, to the range 0 to 1, so 128 gives about
	 * 0.502; returns 0 when the setting cannot be read.
	 */
	public float getBrightnessLevel() {
		try {
			return android.provider.Settings.System.getInt(getContentResolver(), android.provider.Settings.System.SCREEN_BRIGHTNESS)/255f;
		} catch (Settings.SettingNotFoundException e) {
			return 0;
		}
	}
}
