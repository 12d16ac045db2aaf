/*
 * Runs the login screen: it reads an account number and password, or a login link pasted into the
 * password field, and passes them to LoginViewModel. It then reacts to the view model's loading,
 * login-result and device-list LiveData. The "select_device" argument picks one of two modes. In
 * normal mode a confirmed login starts the location service and opens a Flutter activity. In
 * select mode the credentials only load a device list, which is handed to BleViewModel before
 * navigating on. Setup must run in onViewsReady, after view injection, because observers, watchers
 * and button state all use the injected views.
 */
package app.login

import android.net.Uri
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.ViewPropertyAnimator
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProviders
import androidx.navigation.fragment.findNavController
import androidx.preference.PreferenceManager

import com.google.android.material.snackbar.Snackbar

import de.draritra.gpsaugemobile.R
import de.draritra.gpsaugemobile.ui.MainFlutterActivity
import de.draritra.gpsaugemobile.ui.NormalFlutterActivity
import de.draritra.gpsaugemobile.ui.onboarding.login.fragments.LoginViewModel

import app.config.MobileApp
import app.config.SettingsKeys
import app.config.TabDevice
import app.permission.ErrorCallback
import app.util.isTextEmpty
import app.util.logDebug
import app.util.logError
import app.util.navigateIfActionExists
import app.util.setEnabledState
import app.util.setOnEnterKeyListener
import app.util.showKeyboard
import app.core.LazyViewModelFactory
import app.core.PrefsUtils
import app.device.DeviceItem
import app.model.RegisterMobileDeviceResponse
import app.model2.DeviceType
import app.ble2.BleViewModel
import app.error.ApiErrorException
import app.error.ApiWwwErrorException
import ui.LoadingView

import io.flutter.embedding.android.FlutterActivity

import java.net.MalformedURLException

import org.androidannotations.annotations.AfterViews
import org.androidannotations.annotations.App
import org.androidannotations.annotations.Click
import org.androidannotations.annotations.EFragment
import org.androidannotations.annotations.ViewById

@EFragment(R.layout.fragment_login)
open class LoginFragment : Fragment(), TextWatcher, ErrorCallback {

    @App
		protected open lateinit var app: MobileApp
	
	/**
	 * Created lazily so the injected app exists at first access; the view model is scoped to this
	 * fragment.
	 */
	open val viewModel: LoginViewModel by lazy {
		ViewModelProviders.of(this, LazyViewModelFactory { LoginViewModel(app) }).get(LoginViewModel::class.java)
	}

	@ViewById(R.id.content)
    protected open lateinit var mContentView: View
	
	@ViewById(R.id.loading_bar)
    protected open lateinit var mProgressBar: LoadingView

	@ViewById(R.id.input_username)
    protected open lateinit var mGpsAccountEditText: EditText
	
	@ViewById(R.id.input_password)
    protected open lateinit var mPasswordEditText: EditText
	
	@ViewById(R.id.login_button)
    protected open lateinit var mLoginButton: Button

	@ViewById(R.id.open_link_layout)
    protected open lateinit var openLinkLayout: LinearLayout

	@ViewById(R.id.logo_image_view)
    protected open lateinit var logoImageView: ImageView
    
	/**
	 * Kept so a running fade can be cancelled when the loading state flips.
	 */
	private var loadingAnimator: ViewPropertyAnimator? = null
	/**
	 * Last loading state that started a fade; compared against each new LiveData value.
	 */
	private var loading = false
	/**
	 * Reset to false before every token login; onError uses it to treat any 403 as wrong
	 * credentials.
	 */
	private var confirmedRegistration = false  // true, wenn Nutzer die Registrierung bestätigt hat


	/**
	 * True puts the fragment in device-listing mode, which hides the link layout, ignores token
	 * links and the stored auth_token, and skips register results.
	 */
	private var selectDevice: Boolean = false

	override fun onError(exception: Exception) {
        logError("Error during login", exception)
		if (exception is ApiErrorException) {
            logDebug(exception)

			// A 403 marks the fields only when the server reports bad credentials or the user
			// confirmed a credential login; a 403 from a token login shows the invalid-token
			// snackbar instead.
			if (exception.statusCode == 403 && (exception.apiError?.message == "invalid user or password" || confirmedRegistration)) { // Login failed due to invalid user or password.
				mGpsAccountEditText.error = getString(R.string.login_wrong_login)
				mPasswordEditText.error = getString(R.string.login_wrong_login)
			} else if (exception.statusCode == 403) { // other 403 without confirmed registration
				// The snackbar needs an attached view, so it is skipped once the view is gone.
				val view = this.view
				if (view != null) {
					Snackbar.make(view, R.string.invalid_token, Snackbar.LENGTH_LONG).show()
				}
			} else if (exception.statusCode == 401 && exception.apiError?.description == "You are not allowed to register GPSauge mobile") {
				context?.let {
					AlertDialog.Builder(it)
						.setTitle(R.string.fragment_login_alert_title)
						.setMessage(R.string.fragment_login_alert_message_no_permission)
						.setPositiveButton(R.string.ok, null)
						.show()
				}
			} else {
				// Any other API status is also shown as a wrong login on both fields.
				mGpsAccountEditText.error = getString(R.string.login_wrong_login)
				mPasswordEditText.error = getString(R.string.login_wrong_login)
			}
		}  else if (exception is ApiWwwErrorException && exception.reason == "invalid_credentials") {
			// A different error type carries the same meaning through its reason string.
			mGpsAccountEditText.error = getString(R.string.login_wrong_login)
			mPasswordEditText.error = getString(R.string.login_wrong_login)
		} else {
			// Errors of any other type only get the generic no-result snackbar.
			val view = this.view
			if (view != null) {
				Snackbar.make(view, R.string.api_no_result, Snackbar.LENGTH_LONG).show()
			}
		}
	}
	
	@AfterViews
	open fun onViewsReady() {
		// Defaults to normal mode when there are no arguments.
		selectDevice = arguments?.getBoolean("select_device") ?: false

		// Registering as listener is how failures reach onError.
		viewModel.listener = this

		observeViewModel()
        requestInitialFocus()
		addTextWatchers()
		mPasswordEditText.setOnEnterKeyListener { onLoginClicked() }
		openLinkLayout.visibility =	if (selectDevice) View.GONE else View.VISIBLE
		logoImageView.setImageResource(
			if (TabDevice.isTabDevice()) R.drawable.gpsauge_tab_logo
			else R.drawable.gpsauge_mobile_logo
		)

		// Sets the starting state, since the text watchers fire only on later edits.
		updateLoginButton()
	}

	private fun addTextWatchers() {
		// Removing first keeps at most one registration per field if this runs again on the same
		// views.
		mGpsAccountEditText.removeTextChangedListener(this)
		mPasswordEditText.removeTextChangedListener(this)
		mGpsAccountEditText.addTextChangedListener(this)
		mPasswordEditText.addTextChangedListener(this)
	}

	private fun requestInitialFocus()  {
		mGpsAccountEditText.post {
			// Posting waits for the view to be attached; focus and keyboard are skipped while a
			// login is already loading.
			if (viewModel.loading.value != true && this::mGpsAccountEditText.isInitialized) {
				mGpsAccountEditText.requestFocus()
				mGpsAccountEditText.showKeyboard()
			}
		}
	} 

	open fun observeViewModel() {
		viewModel.loading.observe(this, ::onIsLoadingChanged)
		viewModel.loginResult.observe(this, ::onRegisterStatusChanged)
		viewModel.devices.observe(this, ::onListDevicesResponseChanged)
	}

	override fun afterTextChanged(s: Editable?) {
		updateLoginButton()
	}

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) { }
	
	/**
	 * Example: username "  " with password "x" trims to empty, so the button stays disabled; a
	 * matching token link in the password field enables it regardless of the username.
	 */
	open val isLoginEnabled: Boolean
		get() = viewModel.loading.value != true && (parseTokenUri() != null || mGpsAccountEditText.text.trim().isNotEmpty() && !mPasswordEditText.isTextEmpty())
	
	/**
	 * Returns true when the input passes; a recognised token link skips all field checks.
	 */
	open fun validateInput(): Boolean {
		if (parseTokenUri() != null) {
			return true
		}
		var valid = true
		var usernameValid: Boolean
		try {
			// The username must parse as an Int after trimming: "12345" passes, while "abc" or
			// "99999999999" (too large for Int) fail.
			mGpsAccountEditText.text.toString().trim().toInt()
			usernameValid = true
		} catch (e: Exception) {
			usernameValid = false
		}
		if (mGpsAccountEditText.text.toString().trim().isEmpty() || !usernameValid) {
			mGpsAccountEditText.error = getString(R.string.login_error_message_username_empty)
			mGpsAccountEditText.requestFocus()
			valid = false
		} else {
			mGpsAccountEditText.error = null
		}

		if (mPasswordEditText.isTextEmpty()) {
			mPasswordEditText.error = getString(R.string.login_error_message_password_empty)
			// Focus moves to the password field only when the username was valid, so the first
			// invalid field gets focus.
			if (valid) {
				mPasswordEditText.requestFocus()
			}
			valid = false
		} else {
			mPasswordEditText.error = null
		}
		
		return valid
	}
	
	open fun updateLoginButton() {
		mLoginButton.setEnabledState(isLoginEnabled, true)
	}
	
	override fun onResume() {
		super.onResume()

		val prefs = PreferenceManager.getDefaultSharedPreferences(requireContext())
		if(!selectDevice) {
			// A stored auth_token triggers a single token login and is then removed so the next
			// resume does not reuse it; in select mode it is left stored.
			if (prefs.contains("auth_token")) {
				prefs.getString("auth_token", null)?.let { token ->
					confirmedRegistration = false
					viewModel.loginWithToken(token)
				}
				prefs.edit().remove("auth_token").apply()
			}
		}
	}
	
	override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) { }

	// the password field may hold a login link with a token instead of a password
	open fun parseTokenUri(): Uri? {
		if(selectDevice) {return null}
		return try {
			val uri = Uri.parse(mPasswordEditText.text.toString())
			// Only this host with a token query parameter counts as a link; anything else returns
			// null and is treated as a plain password.
			if (uri.authority == "apps.tracker.example" && uri.getQueryParameter("token") != null) {
				uri
			} else {
				null
			}
		} catch (e: MalformedURLException) {
			null
		}
	}
	
	open fun onIsLoadingChanged(loading: Boolean) {
		// The previous fade is cancelled only when the state actually changes.
		if (this.loading != loading) {
			loadingAnimator?.cancel()
		}
		val targetAlpha = if (loading) 0.3f else 1f
		if (mContentView.alpha != targetAlpha) {
			loadingAnimator = mContentView.animate().alpha(targetAlpha).setDuration(if (loading) 250 else 400)
			loadingAnimator!!.start()
			this.loading = loading
		}

		// While loading, the window ignores all touches; clearing the flag on false restores
		// input.
		if (loading) {
			mProgressBar.visibility = View.VISIBLE
			mContentView.alpha = 0.3f
			activity?.window?.setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
		} else {
			mProgressBar.visibility = View.INVISIBLE
			mContentView.alpha = 1f
			activity?.window?.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
		}
	}

	open fun onListDevicesResponseChanged(list: List<DeviceItem>?) {
		// Device lists are only handled in select mode.
		if (!selectDevice) return

		// Activity-scoped so the next screen obtains the same BleViewModel with these peripherals.
		val deviceListViewModel: BleViewModel by lazy {
			ViewModelProviders.of(requireActivity(), LazyViewModelFactory { BleViewModel(requireActivity().application) }).get(BleViewModel::class.java)
		}
		deviceListViewModel.peripherals = list
		findNavController().navigateIfActionExists(R.id.action_loginFragment__to_selectDeviceListFragment)
	}

	
	@Click(R.id.login_button)
	open fun onLoginClicked() {
		if (!validateInput()) {
			return
		}
		
		// Token links log in directly, without the confirmation dialog.
		val uri = parseTokenUri()
		val token = uri?.getQueryParameter("token")
		if (token != null) {
			confirmedRegistration = false
			viewModel.loginWithToken(token)
			return
		}

		// validateInput already ensured a valid Int, so this early return only guards the parse.
		val user = try {
			mGpsAccountEditText.text.toString().trim().toInt()
		} catch (e: Exception) {
			return
		};
	
		// Select mode only loads devices and shows no dialog.
		if (selectDevice) {
			viewModel.loadDevices(user, mPasswordEditText.text.toString())
		} else {
			// Normal mode asks for confirmation first. Continuing marks the registration as
			// confirmed, clears the device-switch preferences and then logs in.
			AlertDialog.Builder(requireContext())
				.setTitle(getString(R.string.fragment_login_alert_title))
				.setMessage(getString(R.string.fragment_login_alert_message))
				.setPositiveButton(getString(R.string.fragment_login_alert_continue)) { _, _ ->
					confirmedRegistration = true
					context?.let {
						PrefsUtils.clear(it, SettingsKeys.deviceSwitchPrefsName)
					}
					viewModel.login(user, mPasswordEditText.text.toString())
				}
				.setNegativeButton(R.string.cancel, null)
				.show()
		}
	}
	
	open fun onRegisterStatusChanged(deviceData: RegisterMobileDeviceResponse?) {
		if (selectDevice) return 
		// Null results are ignored, so only a successful registration leaves this screen.
		if (deviceData != null) {
			// The device id and jwt from the response start location tracking before the Flutter
			// screen opens.
			app.startLocationService(deviceData.deviceId, deviceData.jwt, DeviceType.APP_TRACKING, app.getDeviceName(), null)

			app.initFlutter();

			context?.let {
				// Tab devices open MainFlutterActivity and others NormalFlutterActivity, both
				// using the cached engine id "gpsauge_mobile".
				val intent = if(TabDevice.isTabDevice())
					 FlutterActivity.CachedEngineIntentBuilder(MainFlutterActivity::class.java, "gpsauge_mobile")
					.build(it)
				else
					FlutterActivity.CachedEngineIntentBuilder(NormalFlutterActivity::class.java, "gpsauge_mobile")
				.build(it)
				context?.startActivity(intent)

				// Finishing the hosting activity removes the login screen from the back stack.
				activity?.finish()
				app.activityClass = null
				app.flutter.notifyDidLoginExtendedDevice()
			}
		}
	}

	companion object
}
