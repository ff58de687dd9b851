/*
 * Backs an address form: it holds the form's LiveData, localized field hints and the country list,
 * checks the entered fields against the checkout session's address page config, then creates or
 * updates the address through AddressApi. In edit mode the address is updated; otherwise it is
 * created. A successful callback updates the stored addresses on the current user, clears loading
 * and shows a confirmation dialog whose OK button opens the order summary screen. loadHints and
 * loadCountries are expected to run before submit, because the hints start empty and the country
 * count decides whether the postal code length is checked.
 */
package com.qualaro.robin.kotlin.livevideo.viewmodel

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.config.Address
import app.config.AppConfig
import app.config.CheckoutSession
import app.config.UserSession
import com.shopwhitetree.R
import com.qualaro.robin.activity.OrderSummaryActivity
import com.qualaro.robin.kotlin.data.model.remote.address.AddressFormData
import com.qualaro.robin.kotlin.data.model.remote.country.CountryList
import com.qualaro.robin.kotlin.data.repository.AddressRepository
import com.qualaro.robin.kotlin.localization.HintTranslations
import com.qualaro.robin.kotlin.network.AddressApi
import com.qualaro.robin.kotlin.utils.DialogHelper
import com.qualaro.robin.network.ApiCallback
import com.qualaro.utils.ColorUtils
import com.qualaro.utils.TranslationUtils
import com.qualaro.widget.other.AlertDialogHelper
import kotlinx.coroutines.launch

class AddAddressViewModel(private val repository: AddressRepository) : ViewModel(),
    ColorUtils.PermissionCallback {

    var typeface: Typeface = AppConfig.TYPEFACE_DEFAULT
        private set

    /**
     * Parsed once when the view model is built; Color.parseColor throws IllegalArgumentException
     * for a string it cannot parse.
     */
    var buyButtonColor: Int = Color.parseColor(AppConfig.BUY_BUTTON_COLOR)
        private set

    /**
     * Starts with an empty AddressFormData, so validateInput and the mapper always have a value to
     * read.
     */
    var addressData: MutableLiveData<AddressFormData>? = MutableLiveData(AddressFormData())
        private set

    var countriesData: MutableLiveData<CountryList>? = MutableLiveData()
        private set

    /**
     * True while a country request or an address submission is pending; each callback sets it back
     * to false.
     */
    var loading: MutableLiveData<Boolean?> = MutableLiveData<Boolean?>(false)
        private set

    /**
     * Only a value of exactly true makes validateInput update an address; false or null creates a
     * new one.
     */
    var editMode: MutableLiveData<Boolean?> = MutableLiveData<Boolean?>(false)
        private set

    /**
     * Stays false until loadCountries sees more than one country, and while it is exactly false
     * the postal code length check runs.
     */
    private var hasMultipleCountries: Boolean? = false

    var selectedCountry: String? = ""

    /**
     * Every hint stays empty until loadHints fills it.
     */
    var firstNameHint: String = ""
        private set

    var lastNameHint: String = ""
        private set

    var address1Hint: String? = ""
        private set

    var address2Hint: String? = ""
        private set

    var cityHint: String? = ""
        private set

    var stateHint: String? = ""
        private set

    var zipcodeHint: String? = ""
        private set

    var phoneHint: String? = ""
        private set

    /**
     * The context must be an Activity, because it is cast to one both for the dialog and for the
     * title string.
     */
    private fun showAlert(context: Context?, message: String?) {
        AlertDialogHelper()
            .show(
                context as Activity?,
                (context as Activity).getResources().getString(R.string.title_message_text),
                message
            )
    }

    /**
     * The callback changes the session first, then sets LiveData and shows the dialog inside
     * viewModelScope, which runs on the main thread where setValue is allowed.
     */
    private fun updateShopifyAddress(context: Context, address: Address?) {
        AddressApi.updateAddress(
            address,
            object : ApiCallback<Address>() {
                public override fun onSuccess(address: Address) {
                    // Both ids go through extractAddressId before they are compared, so two forms
                    // of the same id still count as a match.
                    val mapper = DialogHelper.AddressMapper
                    // Without a default address only the stored list is updated below.
                    val defaultAddrId = UserSession.getCurrentUser().defaultAddress
                        ?.let { mapper.extractAddressId(it.getAddressID()) }
                    val newAddressId = mapper.extractAddressId(address.getAddressID())

                    // The default address is swapped only when its extracted id equals the id of
                    // the updated address.
                    if (defaultAddrId == newAddressId) {
                        UserSession.getCurrentUser().defaultAddress = address
                    }

                    // Replace the stored copy of the updated address
                    var i = 0
                    for (userAddress in UserSession.getCurrentUser().addressList) {
                        // A null entry in addressList throws here because of the non-null
                        // assertion.
                        val userAddrId = mapper.extractAddressId(userAddress!!.getAddressID())
                        if (userAddrId.equals(mapper.extractAddressId(address.getAddressID()), ignoreCase = false)) {
                            // The loop breaks right after changing the list, so iteration never
                            // continues over a modified list and only the first matching entry is
                            // replaced.
                            UserSession.getCurrentUser().addressList.removeAt(i)
                            UserSession.getCurrentUser().addressList.add(i, address)
                            break
                        }
                        i++
                    }

                    viewModelScope.launch {
                        loading.setValue(false)
                        val title = context.getResources().getString(R.string.title_message_text)
                        val message =
                            context.getResources().getString(R.string.address_update_success_message)
                        // Navigation waits for the OK click, and the empty login event means
                        // neither checkout branch in navigateToOrderSummary runs.
                        showConfirmDialog(context, title, message) {
                            navigateToOrderSummary(context, address, "")
                        }
                    }
                }

                public override fun onError(errorMessage: String) {
                    viewModelScope.launch {
                        loading.setValue(false)
                        var msg = errorMessage
                        // The "generic" marker is swapped for the localized create-address error
                        // text; any other message is shown as received.
                        if ("generic" == errorMessage) {
                            msg =
                                context.getResources().getString(R.string.generic_create_address_error_message)
                        }
                        showAlert(context, msg)
                    }
                }
            })
    }

    /**
     * On success it creates a current user if there is none, makes the new address the default
     * only when no default exists, and appends it to the end of addressList.
     */
    fun createShopifyAddress(context: Context, address: Address) {
        AddressApi.createAddress(address, object :
            ApiCallback<Address>() {
            public override fun onSuccess(address: Address) {
                if (UserSession.getCurrentUser() == null) {
                    UserSession.initCurrentUser()
                }
                if (UserSession.getCurrentUser().defaultAddress == null) {
                    UserSession.getCurrentUser().defaultAddress = address
                }
                UserSession.getCurrentUser().addressList.add(address)
                viewModelScope.launch {
                    loading.setValue(false)
                    val title = context.getResources().getString(R.string.title_message_text)
                    val message =
                        context.getResources().getString(R.string.address_update_success_message)
                    showConfirmDialog(context, title, message) {
                        navigateToOrderSummary(context, address, "")
                    }
                }
            }

            public override fun onError(errorMessage: String) {
                viewModelScope.launch {
                    loading.setValue(false)
                    var msg = errorMessage
                    if ("generic" == errorMessage) {
                        msg =
                            context.getResources().getString(R.string.generic_create_address_error_message)
                    }
                    showAlert(context, msg)
                }
            }
        })
    }

    /**
     * Both callbacks clear loading. In the second one, a countries list of size 2 sets the
     * multiple flag, while a size of 0 or 1 leaves the flag as it was, so it never goes back to
     * false.
     */
    fun loadCountries() {
        setLoading(true)
        repository.getCountryList().execute({
            setLoading(false)
        }) { countries ->
            setLoading(false)
            countriesData?.setValue(countries)
            try {
                // A null countries list throws here, and the catch only prints the error, so the
                // flag keeps its previous value.
                val size = countries.countries?.size!!
                if (size > 1) {
                    setHasMultipleCountries(true)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    fun setLoading(isLoading: Boolean) {
        loading.setValue(isLoading)
    }

    /**
     * Passing null also turns off the postal code length check, because that check needs the flag
     * to be exactly false.
     */
    fun setHasMultipleCountries(multiple: Boolean?) {
        this.hasMultipleCountries = multiple
    }

    /**
     * Each hint is fetched with its translation key, and the bundled resource string is passed
     * alongside it as the second argument.
     */
    fun loadHints(context: Context) {
        val resources = context.getResources()
        this.firstNameHint = TranslationUtils.fetchTranslation(
            HintTranslations.firstNameKey(),
            resources.getString(R.string.firstname_hint)
        )
        this.lastNameHint = TranslationUtils.fetchTranslation(
            HintTranslations.lastNameKey(),
            resources.getString(R.string.lastname_hint)
        )
        this.address1Hint = TranslationUtils.fetchTranslation(
            HintTranslations.address1Key(),
            resources.getString(R.string.address1_hint)
        )
        this.address2Hint = TranslationUtils.fetchTranslation(
            HintTranslations.address2Key(),
            resources.getString(R.string.address2_hint)
        )
        this.cityHint = TranslationUtils.fetchTranslation(HintTranslations.cityKey(), resources.getString(R.string.city_hint))
        this.stateHint =
            TranslationUtils.fetchTranslation(HintTranslations.stateKey(), resources.getString(R.string.state_hint))
        this.zipcodeHint = TranslationUtils.fetchTranslation(
            HintTranslations.zipcodeKey(),
            resources.getString(R.string.zipcode_hint)
        )
        this.phoneHint =
            TranslationUtils.fetchTranslation(HintTranslations.phoneNumberKey(), resources.getString(R.string.phonenumber_hint))
    }

    /**
     * With "cart", the shipping address is replaced. With "order_summary", the shipping address is
     * replaced, or only its phone is copied for store pickup when store addresses are enabled, and
     * the address_changed extra is added. Any other value, including null or "", just starts the
     * activity.
     */
    fun navigateToOrderSummary(context: Context, address: Address, loginEvent: String?) {
        val intent = Intent(context, OrderSummaryActivity::class.java)
        if (loginEvent.equals("cart")) {
            CheckoutSession.getCurrentOrder().shippingAddress = address
        } else if (loginEvent.equals("order_summary")) {
            // Errors while changing the order are printed and swallowed, so the order summary
            // screen still opens.
            try {
                if (AppConfig.SHOULD_USE_STORE_ADDRESS && CheckoutSession.getCurrentOrder().storePickup) {
                    CheckoutSession.getCurrentOrder().shippingAddress.phone = address.getPhone()
                } else {
                    CheckoutSession.getCurrentOrder().shippingAddress = address
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
            intent.putExtra("address_changed", true)
        }
        context.startActivity(intent)
    }

    /**
     * Validation runs only when the permission is held; otherwise a request is made, and because
     * onPermissionResult does nothing, the user has to submit again.
     */
    fun submit(context: Context) {
        if (ColorUtils.hasPermission(context)) {
            validateInput(context)
        } else {
            ColorUtils.requestPermission(context as Activity, this, "")
        }
    }

    /**
     * Fields are checked in a fixed order, and the method stops at the first failure with a single
     * alert. First name is always required; every other field is required only when its config
     * value is exactly "required".
     */
    private fun validateInput(context: Context) {
        if (addressData?.value?.firstName.isNullOrEmpty()) {
            this.showAlert(context, context.getResources().getString(R.string.enter_first_name_message))
            return
        }

        if (CheckoutSession.addressPageConfig.lastName == "required") {
            if (addressData?.value?.lastName.isNullOrEmpty()) {
                this.showAlert(context, context.getResources().getString(R.string.enter_last_name_message))
                return
            }
        }

        if (CheckoutSession.addressPageConfig.address1 == "required") {
            if (addressData?.value?.address1.isNullOrEmpty()) {
                this.showAlert(context, context.getResources().getString(R.string.enter_address_message))
                return
            }
        }

        if (CheckoutSession.addressPageConfig.address2 == "required") {
            if (addressData?.value?.address2.isNullOrEmpty()) {
                this.showAlert(context, context.getResources().getString(R.string.enter_address_message))
                return
            }
        }

        if (CheckoutSession.addressPageConfig.city == "required") {
            if (addressData?.value?.city.isNullOrEmpty()) {
                this.showAlert(context, context.getResources().getString(R.string.enter_city_message))
                return
            }
        }

        if (CheckoutSession.addressPageConfig.state == "required") {
            if (addressData?.value?.state.isNullOrEmpty()) {
                this.showAlert(context, context.getResources().getString(R.string.enter_state_message))
                return
            }
        }

        if (CheckoutSession.addressPageConfig.phoneNumber == "required") {
            if (addressData?.value?.phoneNumber.isNullOrEmpty()) {
                this.showAlert(context, context.getResources().getString(R.string.enter_phone_message))
                return
            }
        }

        if (CheckoutSession.addressPageConfig.zipcode == "required") {
            if (addressData?.value?.postalCode.isNullOrEmpty()) {
                this.showAlert(context, context.getResources().getString(R.string.enter_zipcode_message))
                return
            }
        }

        // This check runs only after the required postal code check has passed. For example, with
        // pincodeDigitCount 6, a postal code of "12345" has length 5, so the alert is shown.
        if ((CheckoutSession.addressPageConfig.zipcode == "required") &&
            (hasMultipleCountries == false)
        ) {
            val pinLength = addressData?.value?.postalCode?.length
            if (pinLength != CheckoutSession.addressPageConfig.pincodeDigitCount) {
                this.showAlert(context, context.getResources().getString(R.string.enter_zipcode_message))
                return
            }
        }

        viewModelScope.launch {
            loading.setValue(true)
            val address = DialogHelper.AddressMapper.toAddress(addressData?.value)
            // If the mapper returns null, no request is sent.
            if (address != null) {
                if (editMode.value == true) {
                    updateShopifyAddress(context, address)
                } else {
                    createShopifyAddress(context, address)
                }
            }
        }
    }

    override fun onPermissionResult(permission: String?) {}

    /**
     * The context must be an Activity, and onOkayClick runs only when the dialog's OK button is
     * pressed.
     */
    fun showConfirmDialog(
        context: Context,
        title: String,
        message: String,
        onOkayClick: Function0<Unit>
    ) {

        val dialogHelper = AlertDialogHelper()
        dialogHelper.show(context as Activity, title, message)
        dialogHelper.setOnOkayClickListener {
            onOkayClick.invoke()
        }
    }
}
