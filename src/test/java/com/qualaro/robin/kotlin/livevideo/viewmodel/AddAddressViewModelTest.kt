/*
 * Robolectric tests for AddAddressViewModel against the stub server. They cover the order in which
 * validation fails, hints taken from translations or else from resources, the location-permission
 * gate on submit, and creating and updating addresses. They also check how the current user's
 * default address and address list change, and how navigation to OrderSummaryActivity sets the
 * order's shipping address. The fields capture the global address-page config, current order,
 * store-address switch and translations when the test instance is built, and restore() puts them
 * back after each test. @Before installs a fresh empty Order. Successful submissions go through
 * submitted(), which waits until loading is false and returns the dialog's message.
 */
package com.qualaro.robin.kotlin.livevideo.viewmodel

import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.content.DialogInterface.BUTTON_POSITIVE
import android.os.Looper
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import app.config.*
import app.config.CheckoutSession.AddressPageConfig
import com.qualaro.robin.*
import com.qualaro.robin.activity.OrderSummaryActivity
import com.qualaro.robin.kotlin.data.model.remote.address.AddressFormData
import com.qualaro.robin.kotlin.data.repository.AddressRepository
import com.qualaro.utils.TranslationUtils
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AddAddressViewModelTest : StubServerTest() {
    private val config = CheckoutSession.addressPageConfig
    private val order = CheckoutSession.getCurrentOrder()
    /**
     * Unlike order, this is a getter, so each use sees the order currently in CheckoutSession.
     */
    private val current get() = CheckoutSession.getCurrentOrder()
    private val useStore = AppConfig.SHOULD_USE_STORE_ADDRESS
    private val texts = TranslationUtils.translations
    private val vm = AddAddressViewModel(AddressRepository())
    private val activity by lazy { Robolectric.buildActivity(AppCompatActivity::class.java).setup().get() }
    private val saved = "Your address was saved."
    private val user get() = UserSession.getCurrentUser()

    @Before
    fun freshOrder() = CheckoutSession.setBlynkCurrentOrder(Order())

    @After
    fun restore() {
        CheckoutSession.addressPageConfig = config
        CheckoutSession.setBlynkCurrentOrder(order)
        AppConfig.SHOULD_USE_STORE_ADDRESS = useStore
        TranslationUtils.translations = texts
    }

    /**
     * Fills every field with the location permission granted unless grant is false. A null id
     * means a new address. The default PIN has six digits.
     */
    private fun fill(id: String? = null, pin: String = "560001", grant: Boolean = true) {
        if (grant) shadowOf(activity.application).grantPermissions(ACCESS_FINE_LOCATION)
        vm.addressData!!.value = AddressFormData(id, "Ana", "Silva", "1 Rd", "Flat 2", "Pune", "MH", "IN", pin, "98450")
    }

    private fun submitted(): String {
        vm.submit(activity)
        waitFor(10) { vm.loading.value == false }
        return dialogMessage()
    }

    /**
     * Builds ids without the "?model_name=CustomerAddress" suffix that the server's ids carry. The
     * update tests expect the view model to match them to server ids anyway.
     */
    private fun id(n: Int) = Address().apply { addressID = "gid://shopify/MailingAddress/$n" }

    /**
     * Consumes the next started intent, so two calls see two different launches.
     */
    private fun next() = shadowOf(activity).nextStartedActivity

    @Test
    fun loadCountriesTogglesLoadingAndSeveralLiftPinLength() {
        val seen = mutableListOf<Boolean?>()
        vm.loading.observeForever(seen::add)
        vm.loadCountries()
        waitFor(10) { vm.countriesData!!.value != null }
        // The first false is the value already held when observing starts; loading then goes true
        // for the request and false when it ends.
        assertEquals(listOf(false, true, false), seen)
        assertEquals(listOf("India", "United States"), vm.countriesData!!.value!!.countries!!.map { it.name })
        // The five-digit PIN 56001 is still saved once countries are loaded. Without
        // loadCountries, the validation test rejects the same PIN.
        fill(pin = "56001")
        assertEquals(saved, submitted())
    }

    @Test
    fun hintsComeFromTranslationsElseFromResources() {
        val keys = listOf("first_name", "last_name", "address1", "address2", "city", "state", "zipcode", "phone")
            .map { "address_page_placeholder_$it" }
        val hints = { vm.run { listOf(firstNameHint, lastNameHint, address1Hint, address2Hint, cityHint, stateHint, zipcodeHint, phoneHint) } }
        // Each placeholder key is mapped to "T:" plus the key. With an empty map, loadHints falls
        // back to the English resource strings checked below.
        TranslationUtils.translations = keys.associateWith { "T:$it" }
        vm.loadHints(activity)
        assertEquals(keys.map { "T:$it" }, hints())
        TranslationUtils.translations = emptyMap()
        vm.loadHints(activity)
        assertEquals(listOf("First name", "Last name", "Address", "Apartment, suite, etc.", "City", "State", "PIN code", "Phone number"), hints())
    }

    @Test
    fun submitWithoutPermissionOnlyRequestsIt() {
        fill(grant = false)
        // Without the permission, submit asks for fine location only and never sets loading to
        // true.
        vm.submit(activity)
        assertArrayEquals(arrayOf(ACCESS_FINE_LOCATION), shadowOf(activity).lastRequestedPermission.requestedPermissions)
        assertEquals(false, vm.loading.value)
    }

    @Test
    fun validationStopsAtFirstFailureInOrderWithPinLengthForOneCountry() {
        fill()
        CheckoutSession.addressPageConfig = AddressPageConfig().apply { lastName = "required"; address2 = "required"; state = "required" }
        val f = AddressFormData()
        vm.addressData!!.value = f
        // Each step fills one field and expects the message for the next missing one. The order is
        // first name, last name, address 1, address 2, city, state, phone, then PIN. Address 2
        // uses the same "your address" text as address 1. An empty PIN and the five-digit 56001
        // both give "a valid PIN code" here.
        listOf<Pair<() -> Unit, String>>(
            {} to "your first name", { f.firstName = "A" } to "your last name", { f.lastName = "S" } to "your address",
            { f.address1 = "1" } to "your address", { f.address2 = "2" } to "your city", { f.city = "P" } to "your state",
            { f.state = "MH" } to "your phone number", { f.phoneNumber = "9" } to "a valid PIN code",
            { f.postalCode = "56001" } to "a valid PIN code"
        ).forEach { (change, expected) ->
            change()
            // No wait is used, so each validation dialog must be showing as soon as submit
            // returns.
            vm.submit(activity)
            assertEquals("Please enter $expected.", dialogMessage())
        }
        assertEquals(false, vm.loading.value)
    }

    @Test
    fun createSendsFormFirstBecomesDefaultOkOpensSummary() {
        fill()
        assertEquals(saved, submitted())
        // With no default set, the first saved address becomes the default under the id the server
        // returned, and the list holds that same instance.
        assertEquals("gid://shopify/MailingAddress/1?model_name=CustomerAddress", user.defaultAddress.addressID)
        assertSame(user.defaultAddress, user.addressList.single())
        // The server keeps addresses by the signed-in user's email. Its id is dropped so the
        // remaining map shows the field names sent: state as province, PIN as zip and phone number
        // as phone.
        val sent = server.addresses["ana@example.com"]!!.single().filterKeys { it != "id" }
        assertEquals(mapOf("firstName" to "Ana", "lastName" to "Silva", "address1" to "1 Rd", "address2" to "Flat 2", "city" to "Pune",
            "province" to "MH", "country" to "IN", "zip" to "560001", "phone" to "98450"), sent)
        (latestDialog() as AlertDialog).getButton(BUTTON_POSITIVE).performClick()
        // Runs the click's queued work before the started activity is read.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(OrderSummaryActivity::class.java.name, next().component!!.className)
        // Opening the summary after a create leaves the order's shipping address null.
        assertNull(current.shippingAddress)
    }

    @Test
    fun createKeepsAnExistingDefaultAndAppends() {
        val old = id(9)
        // An existing default with id 9 stays the default, and the new address is appended, giving
        // 2 entries.
        user.defaultAddress = old
        user.addressList.add(old)
        fill()
        assertEquals(saved, submitted())
        assertSame(old, user.defaultAddress)
        assertEquals(2, user.addressList.size)
    }

    /**
     * The server holds one address whose id has the suffix, while the user's list holds id 3 and
     * then id 7 without it. The form is filled with the suffixed id and PIN 411001 and submitted
     * in edit mode. Entry 0 must be untouched and entry 1 replaced, and each caller then checks
     * the default that is returned.
     */
    private fun update(default: Address?): Address? {
        val gid = "gid://shopify/MailingAddress/7?model_name=CustomerAddress"
        server.addresses["ana@example.com"] = mutableListOf(mutableMapOf<String, Any>("id" to gid))
        val other = id(3)
        user.defaultAddress = default
        user.addressList.addAll(listOf(other, id(7)))
        fill(gid, "411001")
        vm.editMode.value = true
        assertEquals(saved, submitted())
        assertSame(other, user.addressList[0])
        assertEquals("411001", user.addressList[1].zip)
        return user.defaultAddress
    }

    @Test
    fun updateReplacesStoredCopyAndDefaultByNormalizedId() = assertEquals("411001", update(id(7))!!.zip)

    @Test
    fun updateOfNonDefaultKeepsDefault() = id(3).let { assertSame(it, update(it)) }

    @Test
    fun updateWithNoDefaultStillReplacesTheStoredCopy() = assertNull(update(null))

    @Test
    fun serverErrorShowsItsTextAndGenericTheLocalizedOne() {
        fill()
        // With address 1 set to "" in the config and left empty in the form, the create reaches
        // the server, and the server's own error text is shown. In edit mode with no id, the
        // generic localized message is shown instead.
        CheckoutSession.addressPageConfig = AddressPageConfig().apply { address1 = "" }
        vm.addressData!!.value = AddressFormData(firstName = "Ana", city = "Pune", phoneNumber = "9", postalCode = "560001")
        assertEquals("Address1 can't be blank", submitted())
        vm.editMode.value = true
        assertEquals("We could not save your address. Please try again.", submitted())
    }

    @Test
    fun navigateSetsShippingAddressForCartAndOrderSummary() {
        val cart = Address()
        // From "cart", the address becomes the order's shipping address and the intent has no
        // address_changed extra; from "order_summary", the extra is true.
        vm.navigateToOrderSummary(activity, cart, "cart")
        assertSame(cart, current.shippingAddress)
        assertFalse(next().hasExtra("address_changed"))
        val summary = Address()
        vm.navigateToOrderSummary(activity, summary, "order_summary")
        assertSame(summary, current.shippingAddress)
        assertTrue(next().getBooleanExtra("address_changed", false))
    }

    @Test
    fun storePickupOrderSummaryCopiesOnlyPhone() {
        // For store pickup with the store-address switch on, the store address stays the shipping
        // address and only the phone 98450 is copied into it.
        AppConfig.SHOULD_USE_STORE_ADDRESS = true
        val store = Address()
        current.apply { storePickup = true; shippingAddress = store }
        vm.navigateToOrderSummary(activity, Address().apply { phone = "98450" }, "order_summary")
        assertSame(store, current.shippingAddress)
        assertEquals("98450", store.phone)
        assertTrue(next().getBooleanExtra("address_changed", false))
    }
}
