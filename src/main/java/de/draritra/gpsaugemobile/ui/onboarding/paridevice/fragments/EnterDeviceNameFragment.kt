package de.draritra.gpsaugemobile.ui.onboarding.paridevice.fragments

import android.content.Context
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.ViewPropertyAnimator
import android.view.WindowManager
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProviders
import app.ble2.BleViewModel
import app.config.MobileApp
import app.config.SettingsKeys
import app.config.TabDevice
import app.core.LazyViewModelFactory
import app.core.PrefsUtils
import app.error.ApiErrorException
import app.model.RegisterMobileDeviceResponse
import app.permission.ErrorCallback
import app.util.logError
import app.util.setEnabledState
import app.util.setOnEnterKeyListener
import app.util.showKeyboard
import app.viewbinding.ConfirmPinBinding
import app.viewmodel.PinViewModel
import com.google.android.material.snackbar.Snackbar
import de.draritra.gpsaugemobile.R
import de.draritra.gpsaugemobile.ui.MainFlutterActivity
import de.draritra.gpsaugemobile.ui.NormalFlutterActivity
import io.flutter.embedding.android.FlutterActivity

class EnterDeviceNameFragment : Fragment(R.layout.fragment_enter_device_name),
    TextWatcher, ErrorCallback {

    /**
     * Application instance that allows access to the FlutterController
     */
    val gpsAugeApp: MobileApp by lazy { requireActivity().application as MobileApp }
    /**
     * Scoped to the activity, so it is shared with the other onboarding screens of the same
     * activity and holds the selected peripheral, scan result and requirements for this flow.
     */
    val sessionViewModel: BleViewModel by lazy {
        ViewModelProviders.of(requireActivity(), LazyViewModelFactory {
            BleViewModel(requireActivity().application)
        }).get(BleViewModel::class.java)
    }
    private var binding: ConfirmPinBinding? = null
    /**
     * Scoped to this fragment, so loading, result and needsPin are not shared with other screens.
     */
    private val pairingViewModel: PinViewModel by lazy {
        ViewModelProviders
            .of(this, LazyViewModelFactory { PinViewModel(gpsAugeApp) })
            .get(PinViewModel::class.java)
    }

    private var animator: ViewPropertyAnimator? = null
    private var loading = false
    private var pin: Int? = null
    /**
     * Stored at submit time and later passed to the location service, so it is the name as typed,
     * not a later edit.
     */
    private var deviceName: String = ""

    /**
     * Updates the visibility of the PIN input field based on whether a PIN is required.
     *
     * Queries [isPinRequired] to determine visibility and refreshes the Enter key actions so they
     * stay in sync with what is shown.
     */
    private fun updatePinVisibility() {
        binding?.pinInput?.visibility = if (isPinRequired()) View.VISIBLE else View.GONE
        setupEditorActions()
    }

    /**
     * Rebinds this [TextWatcher] to the device name and PIN inputs.
     *
     * Removes the current watcher to avoid duplicates and binds it to both input fields so the
     * submit button state updates whenever either value changes.
     */
    private fun updateTextWatchers() {
        // Remove first because adding the same watcher twice would fire every callback twice per
        // keystroke.
        binding?.nameInput?.removeTextChangedListener(this)
        binding?.pinInput?.removeTextChangedListener(this)
        binding?.nameInput?.addTextChangedListener(this)
        binding?.pinInput?.addTextChangedListener(this)
    }

    /**
     * Validates the device name and optional PIN input.
     *
     * Sets inline error messages, focuses the first invalid field and returns the overall
     * validation result used before submitting.
     */
    private fun validateInput(): Boolean {
        val binding = binding ?: return false
        var isValid = true

        // A name of only whitespace counts as empty.
        if (binding.nameInput.text.toString().trim().isEmpty()) {
            binding.nameInput.error = getString(R.string.tutorial_enter_name_error)
            binding.nameInput.requestFocus()
            isValid = false
        } else {
            binding.nameInput.error = null
        }

        if (isPinRequired()) {
            if (binding.pinInput.text.toString().trim().isEmpty()) {
                binding.pinInput.error = getString(R.string.tutorial_enter_pin_error)
                // Only the first invalid field takes focus: the PIN field only when the name is
                // valid.
                if (isValid) {
                    binding.pinInput.requestFocus()
                }
                isValid = false
            } else {
                binding.pinInput.error = null
            }
        } else {
            binding.pinInput.error = null
        }

        return isValid
    }

    /**
     * Recomputes whether the submit button should be enabled and updates its state.
     */
    private fun updateSubmitButton() {
        binding?.confirmButton?.let {
            it.setEnabledState(isSubmitEnabled(), true)
        }
    }

    /**
     * Focuses the name field and opens the keyboard unless a request is loading.
     */
    private fun requestInitialFocus() {
        // Posted so it runs after layout. It is skipped while a request is loading so the keyboard
        // does not open over the locked screen.
        binding?.nameInput?.post {
            if (pairingViewModel.loading.value == true) {
                return@post
            }
            binding?.nameInput?.requestFocus()
            binding?.nameInput?.showKeyboard()
        }
    }

    /**
     * Applies the loading appearance (progress bar, faded content and touch lock).
     *
     * Manages alpha animations and window flags so the UI cannot be interacted with while the
     * pairing request is in flight.
     */
    private fun setLoadingState(loading: Boolean) {
        val binding = binding ?: return

        // Cancel a running fade only when the state flips, so repeated calls with the same state
        // do not restart it.
        if (this.loading != loading) {
            animator?.cancel()
        }

        val targetAlpha = if (loading) 0.3f else 1.0f
        if (binding.contentLayout.alpha != targetAlpha) {
            animator = binding.contentLayout.animate()
                .alpha(targetAlpha)
                .setDuration(if (loading) 250 else 400)
                .also { it.start() }
            // The loading flag is only updated when the alpha target differs from the current
            // alpha.
            this.loading = loading
        }

        if (loading) {
            binding.loadingBar.visibility = View.VISIBLE
            binding.contentLayout.alpha = 0.3f
            // Blocks touches on the whole window, not just this view, until a later call with
            // false clears the flag.
            activity?.window?.setFlags(
                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
            )
        } else {
            binding.loadingBar.visibility = View.INVISIBLE
            binding.contentLayout.alpha = 1.0f
            activity?.window?.clearFlags(
                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
            )
        }
    }

    /**
     * Starts the location service with the registered device data and opens the Flutter activity.
     *
     * Clears the activity class, applies stored Flutter settings (or the defaults) and removes the
     * stored switch preferences afterwards.
     */
    private fun onDeviceDataReceived(deviceData: RegisterMobileDeviceResponse?) {
        // A null result does nothing, so the form stays as it is.
        if (deviceData != null) {
            gpsAugeApp.startLocationService(
                deviceData.deviceId,
                deviceData.jwt,
                sessionViewModel.deviceType,
                deviceName,
                sessionViewModel.pendingStart,
            )

            gpsAugeApp.initFlutter()
            context?.let { appContext ->
                val flutterIntent = if (TabDevice.isTabDevice()) {
                    FlutterActivity.CachedEngineIntentBuilder(
                        MainFlutterActivity::class.java,
                        "gpsauge_mobile",
                    )
                } else {
                    FlutterActivity.CachedEngineIntentBuilder(
                        NormalFlutterActivity::class.java,
                        "gpsauge_mobile",
                    )
                }.build(appContext)

                // The next activity starts and this one finishes before the settings are applied
                // below.
                context?.startActivity(flutterIntent)
                activity?.finish()
                gpsAugeApp.activityClass = null
                gpsAugeApp.flutter.notifyAppReset()
                val prefs = context?.getSharedPreferences(
                    SettingsKeys.deviceSwitchPrefsName,
                    Context.MODE_PRIVATE
                )

                // Stored settings are applied only when present and not blank. Otherwise the
                // defaults are used.
                if (prefs?.contains(SettingsKeys.flutterPrefsName) == true && prefs.getString(SettingsKeys.flutterPrefsName, "")
                        .isNullOrBlank().not()
                ) {
                    gpsAugeApp.flutter.sendSettingsMessage(
                        prefs.getString(SettingsKeys.flutterPrefsName, "") ?: ""
                    )
                } else {
                    gpsAugeApp.flutter.notifySettingsChanged()
                }


                context?.let {
                    // Clearing these preferences also removes the stored user name, so a later
                    // visit to this screen does not auto-submit again.
                    PrefsUtils.clear(it,SettingsKeys.deviceSwitchPrefsName)

                }
            }
        }
    }

    /**
     * Handles the submit action by validating input and requesting registration.
     *
     * Collects the typed values and starts pairing for either a selected peripheral or the
     * current scan result once validation succeeds.
     */
    private fun onSubmit(view: View?) {
        if (!validateInput()) return

        // binding may be null here, hence the null-safe reads. A PIN that is empty or not a number
        // becomes null.
        binding.let {
            deviceName = it?.nameInput?.text?.toString() ?: ""
            val pinString = it?.pinInput?.text?.toString() ?: ""
            pin = pinString.toIntOrNull()
        }

        // A selected peripheral registers with its own mobileConnectPin. The typed PIN is ignored,
        // which matches isPinRequired returning false in this case.
        sessionViewModel.selectedPeripheral?.let { peripheral ->
            pairingViewModel.register(
                peripheral.deviceId.toInt(),
                deviceName,
                peripheral.mobileConnectPin
            )
            return
        }

        val scanDevice = sessionViewModel.scanDevice
        // With neither a selected peripheral nor a scan result, submitting sends nothing.
        if (scanDevice != null) {
            pairingViewModel.register(scanDevice.deviceId, deviceName, pin)
        }
    }

    /**
     * Indicates whether the entry flow still needs to collect a PIN.
     *
     * Returns `false` when a peripheral was selected and otherwise mirrors either the PIN flag of
     * the requirements or the current [PinViewModel.needsPin] LiveData value.
     */
    private fun isPinRequired(): Boolean {
        if (sessionViewModel.selectedPeripheral != null) return false
        // The PIN is needed if the requirements ask for one or if the view model flagged it, for
        // example after a failed attempt.
        return (sessionViewModel.requirements?.pin == true) ||
                (pairingViewModel.needsPin.value == true)
    }

    /**
     * Configures callbacks, listeners and the default button state once the view is created.
     *
     * Focuses the input, starts observing view models, binds submit behaviour and, when a name is
     * stored, fills it in and auto-submits if no PIN is required.
     */
    private fun setupView() {
        pairingViewModel.errorCallback = this
        // Observers are registered before the possible auto-submit below, so its loading and
        // result updates are not missed.
        observeViewModel()
        requestInitialFocus()
        // Watchers are attached before the stored name is filled in, so setText also refreshes the
        // button.
        updateTextWatchers()
        updatePinVisibility()

        binding?.confirmButton?.setOnClickListener { view ->
            onSubmit(view)
        }

        val sessionPrefs =
            requireContext().getSharedPreferences(SettingsKeys.deviceSwitchPrefsName, Context.MODE_PRIVATE)

        if (sessionPrefs.contains(SettingsKeys.userNameKey)) {
            binding?.nameInput?.setText(sessionPrefs.getString(SettingsKeys.userNameKey, ""))

            updateSubmitButton()

            // A stored name with no PIN needed submits at once without user input.
            if (!isPinRequired()) {
                onSubmit(null)
            } else {
                binding?.pinInput?.requestFocus()
            }
        }

        updateSubmitButton()
    }

    /**
     * Wires keyboard actions so pressing Enter mirrors the submit button behaviour.
     *
     * Pressing Enter on the last visible field calls the same submit handler as the button.
     */
    private fun setupEditorActions() {
        if (isPinRequired()) {
            // The name field loses its Enter action when a PIN follows, so Enter submits only from
            // the last visible field.
            binding?.nameInput?.setOnEnterKeyListener(null)
            binding?.pinInput?.setOnEnterKeyListener {
                onSubmit(null)
            }
        } else {
            binding?.nameInput?.setOnEnterKeyListener {
                onSubmit(null)
            }
        }
    }

    /**
     * Registers observers on [PinViewModel] LiveData values.
     *
     * Listens for loading changes, result callbacks and PIN changes so the UI can adapt
     * immediately when the pairing flow progresses.
     */
    private fun observeViewModel() {
        // Observers use the view lifecycle, so they stop when the view is destroyed while the
        // fragment lives on.
        pairingViewModel.loading.observe(viewLifecycleOwner) { loading ->
            setLoadingState(loading)
        }

        pairingViewModel.result.observe(viewLifecycleOwner) { deviceData ->
            onDeviceDataReceived(deviceData)
        }

        pairingViewModel.needsPin.observe(viewLifecycleOwner) {
            updatePinVisibility()
        }
    }

    /**
     * Displays meaningful feedback for API failures.
     *
     * Highlights invalid PINs when the backend returns HTTP 401 and otherwise falls back to a
     * generic Snackbar error message.
     */
    override fun onError(exception: Exception) {
        logError("Error during login", exception)
        // A 401 is shown as a wrong PIN on the PIN field instead of as a general error.
        if (exception is ApiErrorException && exception.statusCode == 401) {
            binding?.pinInput?.requestFocus()
            binding?.pinInput?.error = getString(R.string.pin_invalid)
            return
        }

        // The snackbar is skipped when the view no longer exists.
        view?.let {
            Snackbar.make(it, R.string.api_no_result, Snackbar.LENGTH_LONG).show()
        }
    }

    override fun afterTextChanged(s: Editable?) {
        updateSubmitButton()
    }

    /**
     * [TextWatcher] callback stub required by the interface.
     *
     * No-op because the UI state is updated from [afterTextChanged], however the method must be
     * overridden to satisfy the contract.
     */
    override fun beforeTextChanged(
        s: CharSequence?,
        start: Int,
        count: Int,
        after: Int
    ) {
    }

    /**
     * [TextWatcher] callback stub required by the interface.
     */
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

    /**
     * Returns whether the form can be submitted based on loading state and field contents.
     *
     * The result is passed to [setEnabledState] to update the button.
     */
    fun isSubmitEnabled(): Boolean {
        val needsPin = isPinRequired()
        val nameFilled = binding?.nameInput?.text?.isNotBlank() == true
        val pinFilled = if (needsPin) binding?.pinInput?.text?.isNotBlank() == true else true
        // The button stays disabled while a request is loading, even if both fields are filled.
        return pairingViewModel.loading.value != true && nameFilled && pinFilled
    }

    /**
     * Initializes fragment bindings and triggers view setup.
     *
     * Called automatically by [androidx.fragment.app.Fragment] once the view hierarchy exists and
     * kicks off [setupView].
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // binding must be set before setupView, because every helper reads it and does nothing
        // while it is null.
        binding = ConfirmPinBinding.bind(view)
        setupView()
    }
}
