/*
 * Builds an ambulance patient-record form in code, prefilled from an existing patient when
 * editing, then sends it to the server or queues it locally. onViewCreated first loads cities,
 * insurance companies and the patient copy, and only then does buildForm create every card.
 * buildForm also wires the price lookup, hospital search, vital-sign warnings and GCS total, and
 * keeps each input view in a field. The name and ID fields search stored profiles, and
 * fillFromProfile copies a chosen profile into the form while the filling flag is set. savePatient
 * reads those same fields back into a JSON payload, so it relies on buildForm having created them
 * all.
 */
package com.mimetia.sos.ui.screens

import android.app.AlertDialog
import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.AutoCompleteTextView
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.MultiAutoCompleteTextView
import android.widget.PopupWindow
import android.widget.ProgressBar
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import androidx.cardview.widget.CardView
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.google.android.material.button.MaterialButton
import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.mimetia.sos.R
import com.mimetia.sos.data.api.ApiClient
import com.mimetia.sos.data.local.entities.PatientEntity
import com.mimetia.sos.data.models.InsuranceCompany
import com.mimetia.sos.data.models.Patient
import com.mimetia.sos.data.models.ProfileResult
import com.mimetia.sos.data.repository.SyncManager
import com.mimetia.sos.utils.FormHelper
import com.mimetia.sos.utils.MedicationsAdapter
import com.mimetia.sos.utils.NetworkMonitor
import com.mimetia.sos.utils.SessionManager
import com.mimetia.sos.utils.Tr
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Most view fields are lateinit and exist only after buildForm runs, at the end of the loading
 * coroutine in onViewCreated; listeners and savePatient read them from there.
 */
class NewPatientFragment : Fragment() {
    companion object {
        /**
         * An edit_id of 0 marks a new patient, and any positive id switches the fragment into edit
         * mode. The patient is also passed as Gson JSON, so the form can be filled offline; the
         * server copy is fetched only when online.
         */
        fun newInstance(patient: Patient? = null): NewPatientFragment {
            val f = NewPatientFragment()
            val args = Bundle()
            args.putInt("edit_id", patient?.id ?: 0)
            if (patient != null) args.putString("p_json", Gson().toJson(patient))
            f.arguments = args
            return f
        }
    }

    /**
     * Zero for a new patient, otherwise the id being edited. It is set in onCreate from the
     * arguments and checked by the title, the loading step and savePatient.
     */
    private var editId = 0
    private lateinit var container: LinearLayout

    // Main fields
    lateinit var tvGcsTotal: TextView
    lateinit var rgInsType: RadioGroup
    lateinit var spInsCompany: Spinner
    var insuranceCompanies = listOf<InsuranceCompany>()

    /**
     * Default city list, replaced by the server list when getCities succeeds with a body.
     * buildForm reads it after that load, and selFor uses it to decide whether a stored city is a
     * known one.
     */
    private var cities = listOf("القدس","رام الله","الخليل","نابلس","قلقيلية","طولكرم","جنين","أريحا","الجسر","بيت لحم","سلفيت","طوباس")
    /**
     * This translated label is both a spinner option and the marker that selFor, cityValue and the
     * price listener compare against. When it is selected, the city name comes from the matching
     * free-text field.
     */
    val OTHER_CITY = Tr.t("أخرى (اكتب الاسم)")
    lateinit var spFromCity: Spinner
    lateinit var spToCity: Spinner
    var etFromOther: EditText? = null  // custom FROM city if "أخرى"
    var etToOther: EditText? = null    // custom TO city if "أخرى"
    private lateinit var spAmbType: Spinner
    internal var cbVillage: CheckBox? = null

    internal var filledProfileId = 0
    /**
     * True only while fillFromProfile writes fields, so the name and ID watchers skip searching on
     * text set by code.
     */
    private var filling = false
    /**
     * Shared by the name and ID searches and cancelled by fillFromProfile, so only the newest
     * profile search can still open a dialog.
     */
    private var searchJob: Job? = null
    /**
     * Created on first use by showProfileBanner and then reused, so choosing a second profile
     * replaces the text instead of stacking banners.
     */
    private var profileBanner: TextView? = null

    lateinit var etFullName: EditText
    lateinit var etName: EditText
    lateinit var etId: EditText
    lateinit var spGender: Spinner
    lateinit var etAge: EditText
    lateinit var etPhone: EditText
    private lateinit var etHospital: EditText
    /**
     * Index 0 is the unknown-type placeholder. savePatient sends null for it, and fillFromProfile
     * only selects indices above 0.
     */
    val bloodTypes = listOf(Tr.t("فصيلة الدم — غير معروفة"),"A+","A-","B+","B-","O+","O-","AB+","AB-")
    lateinit var spBlood: Spinner

    private lateinit var etBP: EditText
    private lateinit var etPulse: EditText
    private lateinit var etOxygen: EditText
    private lateinit var etTemp: EditText
    private lateinit var etSugar: EditText
    private lateinit var spBreathing: Spinner
    /**
     * The first three spinners feed the GCS total; the skin spinner is saved by its position but
     * not counted.
     */
    lateinit var spGcsEyes: Spinner; lateinit var spGcsVerbal: Spinner; lateinit var spGcsMotor: Spinner; lateinit var spGcsSkin: Spinner
    private lateinit var spAwareness: Spinner
    /**
     * Holds the ePCR quick section built right after the patient card. savePatient asks it to add
     * its fields to the payload and whether a refusal was recorded.
     */
    private var epcrQuick: EpcrQuick? = null

    private lateinit var etCaseDesc: EditText
    private var etCaseOther: EditText? = null
    /**
     * Each pair is the displayed label and the code stored in case_nature. Checkbox maps are keyed
     * by label, and saving walks this list in order, so the stored string follows list order
     * rather than the order of ticking.
     */
    private val caseNatureOptions = listOf(
        Pair(Tr.t("إصابة وجروح"),"injury"), Pair(Tr.t("حادث سير"),"accident"), Pair(Tr.t("سقوط من ارتفاع"),"fall_height"),
        Pair(Tr.t("حروق"),"burns"), Pair(Tr.t("إصابة أمنية"),"security"),
        Pair(Tr.t("ألم في الصدر"),"chest_pain"), Pair(Tr.t("جلطة دماغية / شلل مفاجئ"),"stroke"), Pair(Tr.t("ضيق تنفس"),"dyspnea"),
        Pair(Tr.t("إغماء / فقدان وعي"),"syncope"), Pair(Tr.t("تشنجات"),"convulsion"), Pair(Tr.t("تسمم / جرعة زائدة"),"poisoning"),
        Pair(Tr.t("حالة ولادة"),"birth"), Pair(Tr.t("أطفال"),"children"), Pair(Tr.t("نقل حالات مرضية"),"transfer"),
        Pair(Tr.t("أمراض مزمنة"),"chronic"), Pair(Tr.t("أمراض نفسية"),"mental"), Pair(Tr.t("محاولة انتحار"),"suicide"),
        Pair(Tr.t("حدث جنائي"),"criminal"), Pair(Tr.t("مواد مسكرة"),"alcohol"), Pair(Tr.t("تعاطي مخدرات"),"drugs"),
        Pair(Tr.t("لا يوجد أمراض"),"none"), Pair(Tr.t("حالات أخرى"),"other")
    )
    /**
     * Codes whose options are shown only when the patient already has them. The set is shared by
     * the case-nature and chronic filters, so a code here affects whichever list contains it.
     */
    private val legacyCodes = setOf("alcohol","drugs","covid")
    /**
     * Maps each label to its checkbox and is filled by buildCheckGrid. An option hidden by the
     * legacy filter has no entry, so savePatient treats it as unchecked.
     */
    private val caseNatureChecks = linkedMapOf<String, CheckBox>()

    /**
     * Label/code pairs for care given. On save, the checked codes are joined with commas, and the
     * free-text detail is appended after a ' | ' separator.
     */
    private val careOptions = listOf(
        Pair(Tr.t("وقف النزيف"), "stop_bleeding"),
        Pair(Tr.t("فتح وريد"), "open_vein"),
        Pair(Tr.t("سوائل وريدية"), "iv_fluids"),
        Pair(Tr.t("إعطاء أدوية"), "meds"),
        Pair(Tr.t("تضميد"), "dressing"),
        Pair(Tr.t("تجبير"), "splint"),
        Pair(Tr.t("تقديم أكسجين"), "oxygen"),
        Pair(Tr.t("فتح مجرى التنفس"), "airway"),
        Pair(Tr.t("شفط إفرازات"), "suction"),
        Pair(Tr.t("تنفس اصطناعي (أمبو)"), "artificial_resp"),
        Pair(Tr.t("إنعاش قلبي رئوي CPR"), "massage"),
        Pair(Tr.t("صدمة كهربائية / AED"), "defibrillator"),
        Pair(Tr.t("مراقبة / تخطيط القلب"), "ecg_monitor"),
        Pair(Tr.t("واقي الرقبة / لوح الظهر"), "neck_board"),
        Pair(Tr.t("ولادة"), "delivery"),
        Pair(Tr.t("أخرى"), "other"))
    private val careChecks = linkedMapOf<String, CheckBox>()
    private lateinit var etCare: EditText
    private lateinit var spPulseStatus: Spinner; lateinit var spTempStatus: Spinner
    private lateinit var etBreathRate: EditText
    lateinit var etSigParamedic: EditText; lateinit var etSigNurse: EditText
    lateinit var etAddress: EditText
    lateinit var etAccidentScene: EditText
    private lateinit var etMedications: EditText
    private lateinit var etNotes: EditText

    private lateinit var etAllergy: EditText
    /**
     * Label/code pairs for chronic diseases. fillFromProfile matches profile codes against the
     * second element, and codes with no match are shown raw in the banner.
     */
    private val chronicOptions = listOf(
        Pair(Tr.t("قلب"),"cardiac"), Pair(Tr.t("الضغط"),"bp"), Pair(Tr.t("سكري"),"diabetes"),
        Pair(Tr.t("ربو"),"asthma"), Pair(Tr.t("أمراض الرئة"),"copd"), Pair(Tr.t("جلطة دماغية سابقة"),"stroke_hx"),
        Pair(Tr.t("صرع"),"seizure"), Pair(Tr.t("أمراض الكلى"),"kidney"), Pair(Tr.t("أمراض الكبد"),"liver"),
        Pair(Tr.t("سرطان"),"cancer"), Pair(Tr.t("كوفيد-19"),"covid"), Pair(Tr.t("أخرى"),"other"))
    private val chronicChecks = linkedMapOf<String, CheckBox>()

    lateinit var spPayment: Spinner
    lateinit var etPrice: EditText
    /**
     * Name and price field pairs, one per equipment row of the current form, in creation order.
     * buildForm empties it, and savePatient skips any row whose name is blank.
     */
    val eqRows = mutableListOf<Pair<EditText, EditText>>()
    private var dropdownPopup: PopupWindow? = null

    override fun onCreate(s: Bundle?) {
        super.onCreate(s)
        // Missing arguments default to 0, which keeps the fragment in new-patient mode.
        editId = arguments?.getInt("edit_id") ?: 0
    }

    override fun onCreateView(i: LayoutInflater, c: ViewGroup?, s: Bundle?): View =
        i.inflate(R.layout.fragment_form, c, false)

    override fun onViewCreated(view: View, s: Bundle?) {
        view.findViewById<TextView>(R.id.tvFormTitle).text =
            if (editId > 0) Tr.t("تعديل مريض") else Tr.t("مريض جديد")
        container = view.findViewById(R.id.formContainer)
        view.findViewById<MaterialButton>(R.id.btnBack).setOnClickListener { requireActivity().onBackPressedDispatcher.onBackPressed() }
        view.findViewById<MaterialButton>(R.id.btnSave).setOnClickListener { savePatient() }
        // Stays visible until every load below finishes, because the form is built only once, at
        // the end of the coroutine.
        view.findViewById<ProgressBar>(R.id.progressForm).visibility = View.VISIBLE
        // The steps run in sequence in one coroutine. buildForm needs the final cities and
        // insuranceCompanies, so it must not run before them.
        viewLifecycleOwner.lifecycleScope.launch {
            try {
                ApiClient.get().getCities().let {
                    // A failed call, a null body or an exception keeps the default list.
                    if (it.isSuccessful) cities = it.body()?.cities ?: cities
                }
            } catch (_: Exception) {}
            if (!isAdded) return@launch

            // Load insurance companies — fall back to cache if offline or on failure
            val sm = SessionManager(requireContext())
            try {
                // Offline, the request is not tried at all; the saved list is used directly.
                if (!NetworkMonitor.isOnline.value) {
                    insuranceCompanies = sm.getSavedInsuranceCompanies()
                } else {
                    val resp = ApiClient.get().getInsuranceCompanies()
                    val apiList = resp.body() ?: emptyList()
                    // An empty API list is not saved, so an earlier cached list survives a
                    // response with no companies.
                    if (apiList.isNotEmpty()) {
                        sm.saveInsuranceCompanies(apiList)
                        insuranceCompanies = apiList
                    } else {
                        insuranceCompanies = sm.getSavedInsuranceCompanies()
                    }
                }
            } catch (_: Exception) {
                insuranceCompanies = sm.getSavedInsuranceCompanies()
            }

            // Starts from the JSON copy in the arguments. A parse failure leaves it null, and the
            // form then opens blank even in edit mode.
            var patient: Patient? = null
            if (editId > 0) {
                val pJson = arguments?.getString("p_json")
                if (pJson != null) try { patient = Gson().fromJson(pJson, Patient::class.java) } catch (_: Exception) {}
            }
            // When online, the server copy replaces the argument copy, but only if it has a
            // positive id; otherwise the argument copy stays.
            if (editId > 0 && NetworkMonitor.isOnline.value) {
                try {
                    val resp = ApiClient.get().getPatient(editId)
                    if (resp.isSuccessful) {
                        val body = resp.body()
                        if (body != null && body.id > 0) patient = body
                    }
                } catch (_: Exception) {}
            }
            // The catches above also swallow the cancellation of a screen left while loading.
            if (!isAdded) return@launch
            view.findViewById<ProgressBar>(R.id.progressForm).visibility = View.GONE
            buildForm(patient)
        }
    }

    /**
     * Appends the cards in build order, then moves the trip, equipment and payment cards to the
     * end. Build order matters: etAge exists before the vital flags read it, and the payment
     * card's etPrice is created after the trip card's price listener, which checks for that.
     */
    private fun buildForm(p: Patient?) {
        val ctx = requireContext()
        eqRows.clear(); profileBanner = null

        // 1. Patient data, followed by the ePCR quick section
        container.addView(FormHelper.card(ctx, Tr.t("👤 بيانات المريض")) {
            // The stored name parts are joined into one field, dropping null or blank parts. For
            // example, name 'A', fatherName '' and familyName 'C' give 'A C'. savePatient splits
            // the field again on whitespace.
            etFullName = FormHelper.field(ctx, Tr.t("الاسم الكامل"),
                listOfNotNull(p?.name, p?.fatherName, p?.familyName).filter { it.isNotBlank() }.joinToString(" "))
            addView(etFullName)
            // The watcher is added after the field gets its initial text, so prefilling an edited
            // patient does not start a profile search.
            setupNameAutocomplete(etFullName)
            etId = FormHelper.field(ctx, Tr.t("رقم الهوية"), p?.idNumber ?: "", InputType.TYPE_CLASS_NUMBER)
            addView(etId)
            setupIdAutocomplete(etId)
            etPhone = FormHelper.field(ctx, Tr.t("رقم الهاتف"), p?.phone ?: "", InputType.TYPE_CLASS_PHONE)
            addView(etPhone)
            etAge = FormHelper.field(ctx, Tr.t("العمر"), p?.age?.toString() ?: "", InputType.TYPE_CLASS_NUMBER)
            addView(etAge)
            // Any stored gender other than 'female', including null, shows as male.
            spGender = FormHelper.spinner(ctx, listOf(Tr.t("ذكر"), Tr.t("أنثى")),
                if (p?.gender == "female") Tr.t("أنثى") else Tr.t("ذكر"))
            addView(spGender)
            // A null blood type selects the placeholder at index 0.
            spBlood = FormHelper.spinner(ctx, bloodTypes, p?.bloodType ?: bloodTypes[0])
            addView(spBlood)
            etAddress = FormHelper.field(ctx, Tr.t("العنوان"), p?.address ?: "")
            addView(etAddress)
            etAccidentScene = FormHelper.field(ctx, Tr.t("مكان الحادث"), p?.accidentScene ?: "")
            addView(etAccidentScene)
        })
        // Built after the patient card and before the trip card, so it sits directly under the
        // patient data once the form is reordered.
        val quick = EpcrQuick(ctx, p)
        container.addView(quick.build())
        this.epcrQuick = quick
        // Read before the trip card is added, so it is the trip card's index. The payment card is
        // added next and lands at tripIndex + 1, which the reorder at the end relies on.
        val tripIndex = container.childCount   // trip card goes here

        // 2. Trip data
        container.addView(FormHelper.card(ctx, Tr.t("🚑 بيانات الرحلة")) {
            // Spinner value for a stored city: known city, "other" or nothing
            fun selFor(city: String?): String =
                if (city.isNullOrBlank()) "" else if (!cities.contains(city)) OTHER_CITY else city

            // Option 0 is the 'choose a city' placeholder, which cityValue maps to null, and
            // OTHER_CITY is last. For example, a stored fromCity that is not in cities makes
            // selFor return OTHER_CITY, and the text field below then shows with that stored name.
            val cityOpts = listOf(Tr.t("اختر مدينة")) + cities + OTHER_CITY
            addView(FormHelper.section(ctx, Tr.t("من مدينة")))
            spFromCity = FormHelper.spinner(ctx, cityOpts, selFor(p?.fromCity)); addView(spFromCity)
            val fromOther = FormHelper.field(ctx, Tr.t("اسم المدينة/البلدة (من)"),
                if (selFor(p?.fromCity) == OTHER_CITY) p?.fromCity ?: "" else "")
            // The field is shown only in the 'other' case; the price listener keeps toggling it as
            // the selection changes.
            fromOther.visibility = if (selFor(p?.fromCity) == OTHER_CITY) View.VISIBLE else View.GONE
            etFromOther = fromOther
            addView(fromOther)
            addView(FormHelper.section(ctx, Tr.t("إلى مدينة")))
            spToCity = FormHelper.spinner(ctx, cityOpts, selFor(p?.toCity)); addView(spToCity)
            val toOther = FormHelper.field(ctx, Tr.t("اسم المدينة/البلدة (إلى)"),
                if (selFor(p?.toCity) == OTHER_CITY) p?.toCity ?: "" else "")
            toOther.visibility = if (selFor(p?.toCity) == OTHER_CITY) View.VISIBLE else View.GONE
            etToOther = toOther
            addView(toOther)

            // Price display — recalculated when a city changes
            val tvPrice = TextView(ctx).apply {
                textSize = 12f; setTextColor(Color.parseColor("#15803D")); setPadding(0,4,0,0)
                layoutParams = LinearLayout.LayoutParams(-1,-2)
            }
            addView(tvPrice)

            // Runs on every selection change of either city spinner. It first toggles both
            // free-text fields, then resolves both cities with cityValue. If either side is
            // unresolved, the price line is cleared. Otherwise the price is fetched in the view's
            // lifecycle scope, and a failure leaves the current text as it was.
            val fetchPrice: () -> Unit = {
                etFromOther?.visibility = if (spFromCity.selectedItem?.toString() == OTHER_CITY) View.VISIBLE else View.GONE
                etToOther?.visibility = if (spToCity.selectedItem?.toString() == OTHER_CITY) View.VISIBLE else View.GONE
                val from = cityValue(spFromCity, etFromOther)
                val to = cityValue(spToCity, etToOther)
                if (from == null || to == null) {
                    tvPrice.text = ""
                } else {
                    viewLifecycleOwner.lifecycleScope.launch {
                        try {
                            val price = ApiClient.get().lookupPrice(from, to).body()?.price
                            if (price != null) {
                                tvPrice.text = Tr.t("💰 السعر التلقائي: ") + price
                                // The fetched price is copied into the price field only for a new
                                // patient and only while that field is blank, so an edited or
                                // typed price is never overwritten. etPrice belongs to the payment
                                // card, which is built after this one, hence the initialization
                                // check.
                                if (p == null && ::etPrice.isInitialized && etPrice.text.isBlank()) etPrice.setText(price.toString())
                            }
                        } catch (_: Exception) {}
                    }
                }
            }
            // One listener serves both spinners, so a change on either side recomputes the price
            // for the current pair.
            val cityListener = object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) { fetchPrice() }
                override fun onNothingSelected(parent: AdapterView<*>?) {}
            }
            spFromCity.onItemSelectedListener = cityListener
            spToCity.onItemSelectedListener = cityListener

            // Transfer hospital search
            val hospitals = mutableListOf<String>()
            // Backed by the mutable hospitals list, which loadHospitals clears and refills in
            // place before notifying the adapter.
            val hospAdapter = NoFilterAdapter(ctx, hospitals)
            var hospSearchJob: Job? = null
            // A one-element array gives the item-click handler and the text watcher a shared
            // mutable flag. While it is true, text set by a suggestion click does not start a new
            // search.
            val hospSuppressSearch = booleanArrayOf(false)

            val acHospital = AutoCompleteTextView(ctx).apply {
                hint = Tr.t("تحويل إلى مستشفى — اضغط لعرض مستشفيات مدينة الوصول")
                setText(p?.transferTo ?: "")
                textSize = 14f; inputType = InputType.TYPE_CLASS_TEXT
                setTextColor(Color.parseColor("#111827")); setHintTextColor(Color.parseColor("#9CA3AF"))
                typeface = Typeface.create(ctx.resources.getFont(R.font.cairo_regular), Typeface.NORMAL)
                background = ctx.getDrawable(R.drawable.bg_input_field)
                val dp = ctx.resources.displayMetrics.density
                setPadding((14*dp).toInt(),(12*dp).toInt(),(14*dp).toInt(),(12*dp).toInt())
                minHeight = (48*dp).toInt()
                layoutParams = LinearLayout.LayoutParams(-1,-2).apply { setMargins(0,0,0,(10*dp).toInt()) }
                // A threshold of 1 lets the suggestion list open after a single typed character.
                threshold = 1; setAdapter(hospAdapter)
            }

            // Hospitals of the destination city matching the query (debounced while typing)
            fun loadHospitals(q: String) {
                // The destination is read when the search starts. With no resolved destination, an
                // empty string is sent as the city.
                val to = cityValue(spToCity, etToOther) ?: ""
                // Cancelling the previous job, together with the delay below, means that while
                // typing only the last keystroke within 250 ms reaches the server.
                hospSearchJob?.cancel()
                hospSearchJob = viewLifecycleOwner.lifecycleScope.launch {
                    // An empty query comes from a click or a focus gain and loads at once, without
                    // the typing delay.
                    if (q.isNotEmpty()) delay(250)
                    // Any failure becomes an empty list, which clears the suggestions.
                    val found = try {
                        ApiClient.get().hospitals(q, to).body() ?: emptyList()
                    } catch (_: Exception) { emptyList() }
                    hospitals.clear()
                    hospitals.addAll(found)
                    hospAdapter.notifyDataSetChanged()
                    // The dropdown opens only if the field still has focus, so a late response
                    // after the user moved on stays hidden.
                    if (found.isNotEmpty() && acHospital.hasFocus()) acHospital.showDropDown()
                }
            }

            // Click and focus both load the destination's hospitals with an empty query, so a tap
            // shows the full list for that city.
            acHospital.setOnClickListener { loadHospitals("") }
            acHospital.setOnFocusChangeListener { _, hasFocus ->
                if (hasFocus) loadHospitals("")
            }
            // The flag is raised around setText so the watcher ignores this change; without it,
            // the chosen name would start a new search and reopen the dropdown.
            acHospital.setOnItemClickListener { _, _, pos, _ ->
                hospSuppressSearch[0] = true
                acHospital.setText(hospitals[pos])
                acHospital.setSelection(acHospital.text.length)
                hospSuppressSearch[0] = false
                acHospital.dismissDropDown()
            }
            acHospital.addTextChangedListener(object : TextWatcher {
                override fun afterTextChanged(s: Editable?) {
                    if (hospSuppressSearch[0] || acHospital.isPerformingCompletion) return
                    loadHospitals(s?.toString()?.trim() ?: "")
                }
                override fun beforeTextChanged(s: CharSequence?, st: Int, c: Int, a: Int) {}
                override fun onTextChanged(s: CharSequence?, st: Int, b: Int, c: Int) {}
            })
            etHospital = acHospital
            addView(acHospital)
            val ambTypes = listOf(Tr.t("عادي"),"ICU")
            // Only the stored value 'icu' selects ICU; anything else, including null, shows the
            // normal type.
            spAmbType = FormHelper.spinner(ctx, ambTypes, if (p?.ambulanceType == "icu") "ICU" else Tr.t("عادي"))
            addView(spAmbType)
        }) // end trip

        // 3. Financial Data
        container.addView(FormHelper.card(ctx, Tr.t("💰 بيانات الدفع")) {
            etPrice = FormHelper.field(ctx, Tr.t("قيمة الرحلة"), p?.price?.toString() ?: "", InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL)
            addView(etPrice)
            val payTypes = listOf(Tr.t("مدفوع"), Tr.t("دين"), Tr.t("تأمين"), Tr.t("مجاني"))
            // An unknown or null payment type falls back to the first option, which is saved as
            // 'paid'.
            spPayment = FormHelper.spinner(ctx, payTypes, when (p?.paymentType) {
                "debt" -> payTypes[1]
                "insurance" -> payTypes[2]
                "free" -> payTypes[3]
                else -> payTypes[0]
            })
            addView(spPayment)
            // Each button's tag holds its code, and savePatient reads the checked button's tag
            // rather than its label. A null insuranceType checks 'none'.
            rgInsType = RadioGroup(ctx).apply { orientation = LinearLayout.HORIZONTAL }
            listOf(Tr.t("بدون تأمين") to "none", Tr.t("تأمين خاص") to "private").forEach { (lbl, code) ->
                rgInsType.addView(RadioButton(ctx).apply {
                    id = View.generateViewId()
                    text = lbl
                    tag = code
                    isChecked = (p?.insuranceType ?: "none") == code
                })
            }
            addView(rgInsType)
            // Option 0 is a placeholder, and the spinner is prefilled by company name. If no
            // companies loaded, only the placeholder is offered.
            val companies = listOf(Tr.t("اختر شركة")) + insuranceCompanies.map { it.name }
            spInsCompany = FormHelper.spinner(ctx, companies, p?.insuranceCompany ?: Tr.t("اختر شركة"))
            addView(spInsCompany)
        })

        // 4. Case Nature
        val selCase = p?.caseNature?.split(",")?.map { it.trim() } ?: emptyList()
        container.addView(FormHelper.card(ctx, Tr.t("🏥 طبيعة الحالة المرضية")) {
            // Stored values are matched by code or by label, so either form restores the
            // checkboxes. For example, 'chest_pain, stroke' is trimmed into two codes and checks
            // both boxes.
            val selectedLabels = caseNatureOptions.filter { (lbl, code) -> selCase.contains(code) || selCase.contains(lbl) }.map { it.first }
            // Hide legacy entries (مواد مسكرة / تعاطي مخدرات / كوفيد-19) unless this patient already has them
            val shownNature = caseNatureOptions.filterNot { (lbl, code) -> code in legacyCodes && lbl !in selectedLabels }
            // Only the shown options get checkboxes, so both the grid and caseNatureChecks leave
            // out hidden legacy entries.
            addView(buildCheckGrid(ctx, shownNature.map { it.first }, selectedLabels, caseNatureChecks))
            val otherField = FormHelper.field(ctx, Tr.t("تفاصيل الحالة الأخرى"), p?.caseNatureOther ?: "")
            // The 'other cases' box is looked up by its translated label, and the detail field
            // follows its checked state.
            otherField.visibility = if (caseNatureChecks[Tr.t("حالات أخرى")]?.isChecked == true) View.VISIBLE else View.GONE
            caseNatureChecks[Tr.t("حالات أخرى")]?.setOnCheckedChangeListener { _, c -> otherField.visibility = if (c) View.VISIBLE else View.GONE }
            etCaseOther = otherField
            addView(otherField)
        })

        // 5. Clinical status
        container.addView(FormHelper.card(ctx, Tr.t("🩺 الحالة السريرية")) {
            // The stored codes 'middle' and 'unconscious' select their labels; any other value,
            // including null, shows fully conscious.
            spAwareness = FormHelper.spinner(ctx, listOf(Tr.t("واعٍ تماماً"), Tr.t("شبه واعٍ"), Tr.t("فاقد الوعي")),
                when (p?.awareness) {
                    "middle" -> Tr.t("شبه واعٍ")
                    "unconscious" -> Tr.t("فاقد الوعي")
                    else -> Tr.t("واعٍ تماماً")
                })
            addView(spAwareness)
            // 'difficulty' and 'not' select their labels, and anything else selects the 'breathes'
            // label. This matches breathMap in savePatient.
            spBreathing = FormHelper.spinner(ctx, listOf(Tr.t("يتنفس"), Tr.t("بصعوبة"), Tr.t("لا يتنفس")),
                when (p?.breathing) {
                    "difficulty" -> Tr.t("بصعوبة")
                    "not" -> Tr.t("لا يتنفس")
                    else -> Tr.t("يتنفس")
                })
            addView(spBreathing)
            spPulseStatus = FormHelper.spinner(ctx, listOf(Tr.t("يوجد"), Tr.t("لا يوجد"), Tr.t("غير عادي")),
                when (p?.pulseStatus) {
                    "nothing" -> Tr.t("لا يوجد")
                    "abnormal" -> Tr.t("غير عادي")
                    else -> Tr.t("يوجد")
                })
            addView(spPulseStatus)
            // Takes text such as '120/80'; the warning flag reads only the number before the
            // slash.
            etBP = FormHelper.field(ctx, Tr.t("ضغط الدم BP (120/80)"), p?.bloodPressure ?: "", InputType.TYPE_CLASS_TEXT)
            addView(etBP)
            etPulse = FormHelper.field(ctx, Tr.t("النبض Pulse/Min"), p?.pulse?.toString() ?: "", InputType.TYPE_CLASS_NUMBER)
            addView(etPulse)
            etTemp = FormHelper.field(ctx, Tr.t("الحرارة Temp °C"), p?.temperature?.toString() ?: "", InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL)
            addView(etTemp)
            spTempStatus = FormHelper.spinner(ctx, listOf(Tr.t("طبيعي"), Tr.t("حرارة"), Tr.t("برودة")),
                when (p?.tempStatus) {
                    "hot" -> Tr.t("حرارة")
                    "cold" -> Tr.t("برودة")
                    else -> Tr.t("طبيعي")
                })
            addView(spTempStatus)
            etOxygen = FormHelper.field(ctx, Tr.t("الأكسجين O2 %"), p?.oxygen?.toString() ?: "", InputType.TYPE_CLASS_NUMBER)
            addView(etOxygen)
            etSugar = FormHelper.field(ctx, Tr.t("السكري mg/dL"), p?.bloodSugar ?: "", InputType.TYPE_CLASS_NUMBER)
            addView(etSugar)
            etBreathRate = FormHelper.field(ctx, Tr.t("التنفس Breath/Min"), p?.breathRate?.toString() ?: "", InputType.TYPE_CLASS_NUMBER)
            addView(etBreathRate)
            etAllergy = FormHelper.field(ctx, Tr.t("الحساسية H/O Allergy"), p?.allergy ?: "")
            addView(etAllergy)

            // Each attached field adds its refresh function here, so an age change can re-run all
            // of them at once.
            val flagUpdaters = mutableListOf<() -> Unit>()

            // Adds a warning line under a vital-sign field, refreshed whenever the value changes
            fun attachFlag(et: EditText, kind: String) {
                // The warning line starts hidden and is inserted right after its field in the same
                // parent. The negative top margin pulls it up against the field.
                val flag = TextView(ctx).apply {
                    textSize = 12f
                    setPadding(16, 6, 16, 6)
                    visibility = View.GONE
                    typeface = Typeface.DEFAULT_BOLD
                    layoutParams = LinearLayout.LayoutParams(-1, -2).apply { setMargins(0, -4, 0, 10) }
                }
                (et.parent as? ViewGroup)?.let { parent -> parent.addView(flag, parent.indexOfChild(et) + 1) }
                // Parses the value, picks the normal range for the kind, then hides or shows the
                // warning. An age under 12 switches pulse and breath to child ranges. Examples: BP
                // '150/95' reads 150, which is above 90..140, so 'above normal' shows; a pulse of
                // 120 is above 60..100 at age 30 but inside 70..140 at age 8. Blank or non-numeric
                // input hides the flag.
                val update: () -> Unit = {
                    val raw = et.text.toString().trim()
                    val isChild = etAge.text.toString().toIntOrNull()?.let { it < 12 } ?: false
                    val value = if (kind == "bp") raw.substringBefore("/").trim().toDoubleOrNull() else raw.toDoubleOrNull()
                    val range = when (kind) {
                        "bp" -> 90.0..140.0
                        "pulse" -> if (isChild) 70.0..140.0 else 60.0..100.0
                        "temp" -> 36.0..37.5
                        "oxygen" -> 95.0..100.0
                        "sugar" -> 70.0..180.0
                        "breath" -> if (isChild) 20.0..40.0 else 12.0..20.0
                        else -> null
                    }
                    if (value == null || range == null || value in range) {
                        flag.visibility = View.GONE
                    } else {
                        // Range bounds are inclusive, so a systolic of 140 or a temperature of
                        // 37.5 °C still counts as normal.
                        flag.text = if (value > range.endInclusive) Tr.t("⚠️ أعلى من الطبيعي") else Tr.t("⚠️ أقل من الطبيعي")
                        flag.setTextColor(Color.parseColor("#DC2626"))
                        flag.visibility = View.VISIBLE
                    }
                }
                flagUpdaters.add(update)
                et.addTextChangedListener(object : TextWatcher {
                    override fun afterTextChanged(e: Editable?) { update() }
                    override fun beforeTextChanged(a: CharSequence?, b: Int, c: Int, d: Int) {}
                    override fun onTextChanged(a: CharSequence?, b: Int, c: Int, d: Int) {}
                })
                // Runs once on attach, so the values of an edited patient are flagged as soon as
                // the form opens.
                update()
            }

            attachFlag(etBP, "bp")
            attachFlag(etPulse, "pulse")
            attachFlag(etTemp, "temp")
            attachFlag(etOxygen, "oxygen")
            attachFlag(etSugar, "sugar")
            attachFlag(etBreathRate, "breath")
            // Re-evaluate the flags when the age changes
            etAge.addTextChangedListener(object : TextWatcher {
                // Each update reads the age only when it runs, so without this watcher a changed
                // age would not reclassify the pulse and breath flags.
                override fun afterTextChanged(e: Editable?) { flagUpdaters.forEach { it() } }
                override fun beforeTextChanged(a: CharSequence?, b: Int, c: Int, d: Int) {}
                override fun onTextChanged(a: CharSequence?, b: Int, c: Int, d: Int) {}
            })
        })

        // 6. Assessment (GCS)
        container.addView(buildGcsCard(p))

        // 7. Care Provided
        val careParts = (p?.careProvided ?: "").split(" | ", limit = 2)
        // The stored string has the form 'codes | free text', and limit 2 keeps any further ' | '
        // inside the text part. For example, 'oxygen,splint | gave fluids' checks oxygen and
        // splint and puts 'gave fluids' in the detail field. With no separator, the whole string
        // is read as codes.
        val selCare = careParts[0].split(",").map { it.trim() }.let { codes ->
            careOptions.filter { (lbl, code) -> codes.contains(code) || codes.contains(lbl) }.map { it.first }
        }
        val careOtherText = careParts.getOrNull(1)?.trim() ?: ""
        container.addView(FormHelper.card(ctx, Tr.t("💊 العناية المقدمة من قبل الطاقم")) {
            addView(buildCheckGrid(ctx, careOptions.map { it.first }, selCare, careChecks))
            etCare = FormHelper.field(ctx, Tr.t("تفاصيل العناية الأخرى"), careOtherText)
            // Show if "أخرى" checked OR if legacy free-text exists
            etCare.visibility = if (careChecks[Tr.t("أخرى")]?.isChecked == true || careOtherText.isNotEmpty()) View.VISIBLE else View.GONE
            // Unchecking 'other' hides the detail field only when it is empty, so typed details
            // stay visible.
            careChecks[Tr.t("أخرى")]?.setOnCheckedChangeListener { _, c ->
                etCare.visibility = if (c || etCare.text.isNotEmpty()) View.VISIBLE else View.GONE
            }
            addView(etCare)
        })

        // 8. Equipment
        val equipIndex = container.childCount   // equipment card goes here
        // Built into a variable and added at equipIndex; the reorder at the end later moves it
        // near the end of the form.
        val equipCard = FormHelper.card(ctx, Tr.t("🧰 المعدات والمستهلكات الإضافية")) {
            addView(FormHelper.section(ctx, Tr.t("إضافة معدة/مستهلك")))
            val addBtn = Button(ctx).apply {
                text = Tr.t("+ إضافة معدة")
                setTextColor(Color.WHITE); typeface = Typeface.create(ctx.resources.getFont(R.font.cairo_bold), Typeface.BOLD); textSize = 13f
                background = ctx.getDrawable(R.drawable.btn_primary_bg)
                layoutParams = LinearLayout.LayoutParams(-1,-2).apply { setMargins(0,0,0,8) }
            }
            addView(addBtn)
            // Equipment rows appended directly after addBtn.
            fun addEquipmentRow(name: String, price: Double) {
                // Each row is added at the card's end, after the button and any earlier rows, and
                // is recorded in eqRows for saving.
                val nameEt = FormHelper.field(ctx, Tr.t("اسم المعدة/المستهلك"), name)
                // A zero or negative price shows as an empty field instead of '0.0'.
                val priceEt = FormHelper.field(ctx, Tr.t("السعر"), if (price > 0) price.toString() else "", InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL)
                addView(nameEt)
                addView(priceEt)
                eqRows.add(nameEt to priceEt)
            }
            // Brand-new patient (no existing equipment): start with one blank row ready to type.
            for (eq in (p?.equipment ?: listOf(com.mimetia.sos.data.models.Equipment(null,"",0.0)))) {
                // Null names or prices in stored equipment become '' and 0.0.
                addEquipmentRow(eq.name ?: "", eq.price ?: 0.0)
            }
            // Each click adds one blank row. Rows are never removed; rows left with a blank name
            // are dropped when saving.
            addBtn.setOnClickListener { addEquipmentRow("", 0.0) }
        }
        container.addView(equipCard)

        // 9. Chronic Diseases
        val selChronic = p?.chronicDiseases?.split(",")?.map { it.trim() } ?: emptyList()
        container.addView(FormHelper.card(ctx, Tr.t("🫀 الأمراض المزمنة Chronic Diseases")) {
            val selectedChronicLabels = chronicOptions.filter { (lbl, code) -> selChronic.contains(code) || selChronic.contains(lbl) }.map { it.first }
            // Hide legacy 'كوفيد-19' entry unless this patient already has it
            val shownChronic = chronicOptions.filterNot { (lbl, code) -> code in legacyCodes && lbl !in selectedChronicLabels }
            addView(buildCheckGrid(ctx, shownChronic.map { it.first }, selectedChronicLabels, chronicChecks))
        })

        // 10. Notes
        container.addView(FormHelper.card(ctx, Tr.t("📝 ملاحظات")) {
            etCaseDesc = FormHelper.field(ctx, Tr.t("وصف الحالة"), p?.caseDescription ?: ""); addView(etCaseDesc)
            // Template field: the medications field copies its hint, layout & look (background, padding, color, margins)
            val fieldTemplate = FormHelper.field(ctx, Tr.t("الأدوية الحالية — اكتب أول حرفين"), "")
            // Medications → MultiAutoCompleteTextView (suggestions after 2 chars, comma-separated tokens)
            etMedications = MultiAutoCompleteTextView(ctx).apply {
                // fieldTemplate is never added to the layout; it only supplies the look and layout
                // params of a regular form field.
                hint = fieldTemplate.hint
                textSize = 14f
                setText(p?.medications ?: "")
                layoutParams = fieldTemplate.layoutParams
                background = fieldTemplate.background
                setPadding(fieldTemplate.paddingLeft, fieldTemplate.paddingTop, fieldTemplate.paddingRight, fieldTemplate.paddingBottom)
                setTextColor(fieldTemplate.currentTextColor)
                setHintTextColor(fieldTemplate.currentHintTextColor)
                typeface = fieldTemplate.typeface
                minHeight = fieldTemplate.minHeight
                // A threshold of 2 counts characters in the current token, not in the whole text.
                threshold = 2
                setAdapter(MedicationsAdapter(ctx))
                // Tokens are separated by a Latin or Arabic comma
                setTokenizer(object : MultiAutoCompleteTextView.Tokenizer {
                    // Walks back from the cursor to just after the nearest comma of either kind,
                    // then skips leading spaces. For example, in 'Aspirin, Met' with the cursor at
                    // 12, it stops after the comma at 8 and skips the space to 9, so the token is
                    // 'Met'.
                    override fun findTokenStart(text: CharSequence, cursor: Int): Int {
                        var i = cursor
                        while (i > 0 && text[i - 1] != ',' && text[i - 1] != '،') i--
                        while (i < cursor && text[i] == ' ') i++
                        return i
                    }
                    // Walks forward to the next comma of either kind or to the text end; the comma
                    // itself is not part of the token.
                    override fun findTokenEnd(text: CharSequence, cursor: Int): Int {
                        var i = cursor
                        while (i < text.length && text[i] != ',' && text[i] != '،') i++
                        return i
                    }
                    // Adds a Latin comma and a space after a picked suggestion, ready for the next
                    // token; savePatient trims such a trailing separator.
                    override fun terminateToken(text: CharSequence): CharSequence = "$text, "
                })
            }
            addView(etMedications)
            etNotes = FormHelper.field(ctx, Tr.t("ملاحظات إضافية"), p?.notes ?: ""); addView(etNotes)
        })

        // 11. Signatures
        container.addView(FormHelper.card(ctx, Tr.t("✍️ التوقيعات")) {
            etSigParamedic = FormHelper.field(ctx, Tr.t("توقيع المسعف"), p?.sigParamedic ?: ""); addView(etSigParamedic)
            etSigNurse = FormHelper.field(ctx, Tr.t("توقيع الممرض"), p?.sigNurse ?: ""); addView(etSigNurse)
        })

        // Move the trip, equipment and payment cards to the end of the form, in that order
        val tripCard = container.getChildAt(tripIndex)
        // All three references are taken before any removal, so the indices still point at the
        // cards they were read for; payment was added right after the trip card. After the moves,
        // the form ends with the trip, equipment and payment cards, after the signatures card.
        val paymentCard = container.getChildAt(tripIndex + 1)
        val eqCard = container.getChildAt(equipIndex)
        container.removeView(tripCard)
        container.removeView(paymentCard)
        if (eqCard != null) container.removeView(eqCard)
        container.addView(tripCard)
        if (eqCard != null) container.addView(eqCard)
        container.addView(paymentCard)
    }

    /**
     * Returns null when nothing is selected, when the placeholder is selected, or when 'other' is
     * selected with a blank text field. An 'other' name is trimmed, so '  Town A ' gives 'Town A'.
     */
    fun cityValue(sp: Spinner, other: EditText?): String? = when (val s = sp.selectedItem?.toString() ?: return null) {
        Tr.t("اختر مدينة") -> null
        OTHER_CITY -> other?.text?.toString()?.trim()?.takeIf { it.isNotEmpty() }
        else -> s
    }

    /**
     * Lays the options out in two equal-width columns, alternating by index: with five options,
     * indices 0, 2 and 4 go left and 1 and 3 go right. Each checkbox is also stored in map under
     * its label, which is how callers read and toggle it later; a repeated label replaces the
     * earlier map entry.
     */
    private fun buildCheckGrid(ctx: Context, options: List<String>, checked: List<String>,
                                map: LinkedHashMap<String, CheckBox>): LinearLayout {
        val leftColumn = LinearLayout(ctx).also { it.orientation = LinearLayout.VERTICAL; it.layoutParams = LinearLayout.LayoutParams(0,-2,1f) }
        val rightColumn = LinearLayout(ctx).also { it.orientation = LinearLayout.VERTICAL; it.layoutParams = LinearLayout.LayoutParams(0,-2,1f) }
        options.forEachIndexed { index, lbl ->
            val cb = CheckBox(ctx).apply {
                // The checked state is decided by label, so callers convert stored codes to labels
                // before calling.
                text = lbl; textSize = 12f; isChecked = checked.contains(lbl)
                setTextColor(Color.parseColor("#111827"))
                setPadding(4,8,4,8)
            }
            map[lbl] = cb
            if (index % 2 == 0) leftColumn.addView(cb) else rightColumn.addView(cb)
        }
        return LinearLayout(ctx).also {
            it.orientation = LinearLayout.HORIZONTAL
            it.layoutParams = LinearLayout.LayoutParams(-1,-2)
            it.addView(leftColumn); it.addView(rightColumn)
        }
    }


    private fun buildGcsCard(p: Patient?): CardView {
        val ctx = requireContext()
        // The defaults describe a fully normal patient: E4, V5, M6 and skin index 0.
        val eyesSel  = p?.gcsEyes  ?: 4
        val verbSel  = p?.gcsVerbal ?: 5
        val motorSel = p?.gcsMotor  ?: 6
        val skinSel  = p?.skinColor ?: 0

        // Items run from the highest score down, so position = max - score; updateGcsTotal and
        // savePatient invert this.
        val eyesItems  = listOf("4 Spont","3 Verbal","2 Pain","1 None")
        val verbItems  = listOf("5 Orient","4 Confuse","3 Inappr","2 Incomp","1 None")
        val motorItems = listOf("6 Obeys","5 Localize","4 Withdraw","3 Flexion","2 Extension","1 None")
        val skinItems  = listOf("Normal","Cyanotic","Pale/Ash","Jaundice")

        return FormHelper.card(ctx, Tr.t("📊 تقييم المريض - Patient Assessment (GCS)")) {
            // Items are listed from the highest score down, so the index is (max - score)
            val gcsRow = LinearLayout(ctx).apply {
                orientation = LinearLayout.HORIZONTAL
                layoutParams = LinearLayout.LayoutParams(-1, -2)
            }
            // For example, a stored gcsEyes of 2 gives index 2, '2 Pain'. An out-of-range score is
            // clamped by makeGcsSpinner: eyes 0 gives index 4, which is clamped to 3, '1 None'.
            spGcsEyes = makeGcsSpinner(ctx, eyesItems, 4 - eyesSel); gcsRow.addView(spGcsEyes)
            spGcsVerbal = makeGcsSpinner(ctx, verbItems, 5 - verbSel); gcsRow.addView(spGcsVerbal)
            spGcsMotor = makeGcsSpinner(ctx, motorItems, 6 - motorSel); gcsRow.addView(spGcsMotor)
            addView(gcsRow)
            val skinRow = LinearLayout(ctx).apply {
                orientation = LinearLayout.HORIZONTAL
                layoutParams = LinearLayout.LayoutParams(-1, -2)
            }
            // Skin uses the stored value directly as its index, clamped the same way.
            spGcsSkin = makeGcsSpinner(ctx, skinItems, skinSel); skinRow.addView(spGcsSkin)
            addView(skinRow)
            tvGcsTotal = TextView(ctx).apply {
                textSize = 13f
                typeface = Typeface.DEFAULT_BOLD
                setTextColor(Color.parseColor("#111827"))
            }
            addView(tvGcsTotal)
            val gcsListener = object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) { updateGcsTotal() }
                override fun onNothingSelected(parent: AdapterView<*>?) {}
            }
            spGcsEyes.onItemSelectedListener = gcsListener
            spGcsVerbal.onItemSelectedListener = gcsListener
            spGcsMotor.onItemSelectedListener = gcsListener
            // Called once after the spinners and the total label exist, so the label shows the
            // initial score before any selection event.
            updateGcsTotal()
        }
    }

    fun makeGcsSpinner(ctx: Context, items: List<String>, sel: Int) =
        Spinner(ctx).also { sp ->
            sp.adapter = ArrayAdapter(ctx, android.R.layout.simple_spinner_item, items)
                .also { it.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item) }
            // Clamping keeps an out-of-range stored value within the items, and a negative index
            // becomes 0.
            sp.setSelection(sel.coerceIn(0, items.size-1))
            sp.layoutParams = LinearLayout.LayoutParams(0,-2,1f)
        }

    fun updateGcsTotal() {
        // Returns early if called before buildGcsCard has created the eyes spinner and the total
        // label. The verbal and motor spinners are created in the same block, before any listener
        // is set.
        if (!::spGcsEyes.isInitialized || !::tvGcsTotal.isInitialized) return
        val eyes  = 4 - spGcsEyes.selectedItemPosition
        val verb  = 5 - spGcsVerbal.selectedItemPosition
        val motor = 6 - spGcsMotor.selectedItemPosition
        // For example, positions 2, 1 and 3 give E2 V4 M3 and 'GCS Total: 9'; positions 0, 0 and 0
        // give the maximum of 15.
        tvGcsTotal.text = "GCS Total: ${eyes+verb+motor}  (E$eyes V$verb M$motor)"
    }

    /**
     * After each edit with at least two trimmed characters, starts a profile search and opens a
     * dialog when results arrive. It is skipped while fillFromProfile writes the field. The
     * previous search is cancelled first, so an older request can no longer show a dialog, but
     * every qualifying keystroke still sends a request.
     */
    fun setupNameAutocomplete(et: EditText) {
        et.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, st: Int, c: Int, a: Int) {}
            override fun onTextChanged(s: CharSequence?, st: Int, b: Int, c: Int) {}
            override fun afterTextChanged(s: Editable?) {
                if (filling) return
                val q = s?.toString()?.trim() ?: return
                if (q.length < 2) return
                searchJob?.cancel()
                searchJob = viewLifecycleOwner.lifecycleScope.launch {
                    try {
                        val results = ApiClient.get().searchProfile(q).body() ?: emptyList()
                        if (results.isNotEmpty()) showDropdown(et, results)
                    } catch (_: Exception) {}
                }
            }
        })
    }

    /**
     * Works like the name search but needs three characters. It shares searchJob with the name
     * search, so typing in either field cancels the other's pending search.
     */
    fun setupIdAutocomplete(et: EditText) {
        et.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, st: Int, c: Int, a: Int) {}
            override fun onTextChanged(s: CharSequence?, st: Int, b: Int, c: Int) {}
            override fun afterTextChanged(s: Editable?) {
                if (filling) return
                val q = s?.toString()?.trim() ?: return
                if (q.length < 3) return
                searchJob?.cancel()
                searchJob = viewLifecycleOwner.lifecycleScope.launch {
                    try {
                        val results = ApiClient.get().searchProfile(q).body() ?: emptyList()
                        if (results.isNotEmpty()) showDropdown(et, results)
                    } catch (_: Exception) {}
                }
            }
        })
    }

    /**
     * The search result may arrive after the fragment has left, so this returns before touching
     * the context if the fragment is not added. Each row reads as the label, then ' — ' and the id
     * number when present, then the trip count when above zero.
     */
    fun showDropdown(anchor: EditText, results: List<ProfileResult>) {
        if (!isAdded) return   // fragment not attached — avoid crash

        // Build a simple AlertDialog list
        val ctx = requireContext()
        val names = results.map { p ->
            p.label +
            (if (p.idNumber.isNotEmpty()) "  —  ${p.idNumber}" else "") +
            (if (p.tripsCount > 0) Tr.t("  (${p.tripsCount} رحلة)") else "")
        }.toTypedArray()

        // Tapping a row fills the form from the result at the same index, since names and results
        // are built in the same order.
        AlertDialog.Builder(ctx)
            .setTitle(Tr.t("اختر مريضاً"))
            .setItems(names) { _, idx -> fillFromProfile(results[idx]) }
            .setNegativeButton(Tr.t("إلغاء"), null)
            .show()
    }

    /**
     * Name, ID, phone, age and gender are overwritten whenever the profile has them. Address,
     * allergy and medications are filled only when still blank, so typed values survive. Chronic
     * boxes are only ever checked here, never cleared.
     */
    fun fillFromProfile(p: ProfileResult) {
        if (!isAdded) return
        searchJob?.cancel()
        // Set before writing and cleared in finally, so the watchers skip these programmatic edits
        // even if a write throws.
        filling = true
        try {
            filledProfileId = p.id
            // Skipped when the name already matches, which avoids a needless text change.
            if (etFullName.text.toString().trim() != p.label) etFullName.setText(p.label)
            if (p.idNumber.isNotEmpty() && ::etId.isInitialized) etId.setText(p.idNumber)
            if (p.phone.isNotEmpty() && ::etPhone.isInitialized) etPhone.setText(p.phone)
            if (p.age.isNotEmpty() && ::etAge.isInitialized) etAge.setText(p.age)
            if (p.address.isNotEmpty() && ::etAddress.isInitialized) { if (etAddress.text.isBlank()) etAddress.setText(p.address) }
            if (p.gender.isNotEmpty() && ::spGender.isInitialized) spGender.setSelection(if (p.gender == "female") 1 else 0)
            // indexOf returns -1 for an unknown type and 0 for the placeholder, and the > 0 check
            // filters out both.
            p.bloodType?.let { bt -> bloodTypes.indexOf(bt).takeIf { it > 0 }?.let { if (::spBlood.isInitialized) spBlood.setSelection(it) } }
            if (p.allergies.isNotBlank() && ::etAllergy.isInitialized) { if (etAllergy.text.isBlank()) etAllergy.setText(p.allergies) }
            if (p.medications.isNotBlank() && ::etMedications.isInitialized) {
                if (etMedications.text.isBlank()) {
                    // MultiAutoCompleteTextView is an AutoCompleteTextView, so this branch calls
                    // setText with filtering off, and no suggestion list opens for the filled
                    // text.
                    if (etMedications is AutoCompleteTextView)
                        (etMedications as AutoCompleteTextView).setText(p.medications, false)
                    else etMedications.setText(p.medications)
                }
            }
            // Empty entries from a blank string or stray commas are removed, so a blank profile
            // yields no codes.
            val existingChronic = p.chronicDiseases.split(",").map { it.trim() }.filter { it.isNotEmpty() }
            chronicOptions.forEach { (lbl, code) -> if (existingChronic.contains(code)) chronicChecks[lbl]?.isChecked = true }
            // Codes with a known option show their label; all other codes show as they are.
            val chronicLabels = existingChronic.map { code -> chronicOptions.firstOrNull { it.second == code }?.first ?: code }
            // The banner always lists chronic diseases, allergies and medications, using '—' when
            // empty. Blood type and trip history appear only when present.
            val msg = buildString {
                append(Tr.t("⚠️ مريض موجود في النظام"))
                if (!p.bloodType.isNullOrBlank()) append(Tr.t("\n🩸 فصيلة الدم: ")).append(p.bloodType)
                append(Tr.t("\n🫀 أمراض مزمنة: ")).append(if (chronicLabels.isEmpty()) "—" else chronicLabels.joinToString("، "))
                append(Tr.t("\n⚠️ الحساسية: ")).append(p.allergies.ifBlank { "—" })
                append(Tr.t("\n💊 أدوية دائمة: ")).append(p.medications.ifBlank { "—" })
                if (p.tripsCount > 0) append(Tr.t("\n🚑 عدد الرحلات: ")).append(p.tripsCount).append(Tr.t(" — آخرها ")).append(p.lastTrip)
            }
            showProfileBanner(msg)
        } finally {
            filling = false
        }
        // After filling, hides the keyboard and takes focus off the name field.
        val imm = requireContext().getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
        imm?.hideSoftInputFromWindow(etFullName.windowToken, 0)
        etFullName.clearFocus()
    }

    private fun showProfileBanner(msg: String) {
        val ctx = requireContext()
        // Reuses the banner once it exists; .also stores a newly made one so later calls find it.
        val banner = profileBanner ?: TextView(ctx).apply {
            textSize = 13f; setTextColor(Color.WHITE); typeface = Typeface.DEFAULT_BOLD
            setPadding(28, 22, 28, 22)
            background = GradientDrawable().apply {
                setColor(Color.parseColor("#DC2626")); cornerRadius = 24f
                setStroke(4, Color.parseColor("#7B241C"))
            }
            layoutParams = LinearLayout.LayoutParams(-1, -2).apply { setMargins(0, 6, 0, 14) }
        }.also { profileBanner = it }
        banner.text = msg
        // Inserted directly below the full-name field the first time only; later calls just change
        // the text.
        if (banner.parent == null) {
            val parent = etFullName.parent as? ViewGroup ?: return
            val idx = parent.indexOfChild(etFullName)
            parent.addView(banner, idx + 1)
        }
    }

    private fun savePatient() {
        // The form is built only after loading finishes; until then there is nothing to save.
        if (!::etSigNurse.isInitialized) return
        // The name is the only required field; everything else may be empty.
        if (etFullName.text.toString().trim().isEmpty()) {
            Toast.makeText(requireContext(), Tr.t("⚠️ أدخل اسم المريض"), Toast.LENGTH_SHORT).show(); return
        }
        // Parse name into parts: first father family
        val fullName = etFullName.text.toString().trim()
        // For example, 'A B C D' gives first 'A', father 'B' and family 'C D'. A single word
        // leaves father and family empty, and both are then sent as null.
        val nameParts = fullName.split(Regex("\\s+"))
        val nameFirst  = nameParts.getOrElse(0) { "" }
        val nameFather = nameParts.getOrElse(1) { "" }
        val nameFamily = nameParts.drop(2).joinToString(" ")

        // Map values
        val pMap  = mapOf(Tr.t("مدفوع") to "paid", Tr.t("دين") to "debt", Tr.t("تأمين") to "insurance", Tr.t("مجاني") to "free")
        // Each map turns a spinner label back into the code the server stores; a label missing
        // from a map yields null.
        val aMap  = mapOf(Tr.t("عادي") to "normal", "ICU" to "icu")
        val gMap  = mapOf(Tr.t("ذكر") to "male", Tr.t("أنثى") to "female")
        val awMap = mapOf(Tr.t("واعٍ تماماً") to "full", Tr.t("شبه واعٍ") to "middle", Tr.t("فاقد الوعي") to "unconscious")

        // Company from radio button + spinner
        val insType = (0 until rgInsType.childCount).map { rgInsType.getChildAt(it) }
            .firstOrNull { (it as? RadioButton)?.isChecked == true }
            ?.tag?.toString() ?: "none"
        // insType is the checked button's tag, or 'none'. A company is sent only with 'private'
        // and a real company; otherwise insurance_company is null.
        val companySel = spInsCompany.selectedItem?.toString() ?: Tr.t("اختر شركة")
        val companyVal = if (insType == "private" && companySel != Tr.t("اختر شركة")) companySel else null

        // City values
        val fromCity = cityValue(spFromCity, etFromOther)
        val toCity   = cityValue(spToCity, etToOther)

        // Rebuild case_nature from the codes of the checked options
        val caseNatureVals = caseNatureOptions.filter { (lbl,_) -> caseNatureChecks[lbl]?.isChecked == true }
        // Codes follow option order; for example, ticking burns before injury still saves
        // 'injury,burns'.
        val caseNatureStr = caseNatureVals.joinToString(",") { it.second }
        // Rebuild care_provided
        val careVals = careOptions.filter { (lbl,_) -> careChecks[lbl]?.isChecked == true }
        val careStr = careVals.joinToString(",") { it.second }
        // Rebuild chronic diseases
        val chronicVals = chronicOptions.filter { (lbl,_) -> chronicChecks[lbl]?.isChecked == true }
        val chronicStr = chronicVals.joinToString(",") { it.second }
        // Build data — missing values are sent as JSON null
        fun JsonObject.put(key: String, value: String?) {
            // Null values are written as explicit JSON null rather than left out, so every key is
            // present. The offline path's strOf and dblOf read such keys as '' or 0.0.
            if (value != null) addProperty(key, value) else add(key, JsonNull.INSTANCE)
        }
        // A separate overload for numbers, so Int and Double values stay JSON numbers instead of
        // strings.
        fun JsonObject.put(key: String, value: Number?) {
            if (value != null) addProperty(key, value) else add(key, JsonNull.INSTANCE)
        }

        val data = JsonObject().apply {
            // Name — parsed into parts
            put("name", nameFirst)
            // ifEmpty { null } turns an empty string into null; every text field below uses the
            // same pattern.
            put("father_name", nameFather.ifEmpty { null })
            put("family_name", nameFamily.ifEmpty { null })
            put("phone",            etPhone.text.toString().trim().ifEmpty { null })
            put("id_number",        etId.text.toString().trim().ifEmpty { null })
            // Non-numeric input such as '3.5' or '' becomes null.
            put("age",              etAge.text.toString().toIntOrNull())
            put("gender",           gMap[spGender.selectedItem.toString()])
            // The placeholder at index 0 is sent as null.
            put("blood_type",       spBlood.selectedItem?.toString()?.takeIf { it != bloodTypes[0] })
            put("from_city",        fromCity)
            put("to_city",          toCity)
            put("transfer_to",      etHospital.text.toString().trim().ifEmpty { null })
            put("ambulance_type",   aMap[spAmbType.selectedItem.toString()])
            // The price is always sent, and an empty or invalid field becomes 0.0.
            put("price",            etPrice.text.toString().toDoubleOrNull() ?: 0.0)
            put("payment_type",     pMap[spPayment.selectedItem.toString()])
            put("insurance_type",   insType)
            put("insurance_company",companyVal)
            put("blood_pressure",   etBP.text.toString().trim().ifEmpty { null })
            put("pulse",            etPulse.text.toString().toIntOrNull())
            // Oxygen must be a whole number, so '97.5' becomes null.
            put("oxygen",           etOxygen.text.toString().toIntOrNull())
            put("temperature",      etTemp.text.toString().toDoubleOrNull())
            put("blood_sugar",      etSugar.text.toString().trim().ifEmpty { null })
            put("awareness",        awMap[spAwareness.selectedItem.toString()])
            // Uses the clinical spinner's own labels, so every breathing choice maps to a code.
            val breathMap = mapOf(Tr.t("يتنفس") to "breathes", Tr.t("بصعوبة") to "difficulty", Tr.t("لا يتنفس") to "not")
            put("breathing", breathMap[spBreathing.selectedItem.toString()])
            put("case_nature",       caseNatureStr.ifEmpty { null })
            // The detail text is sent only when it is non-empty and the case-nature string
            // contains 'other'.
            put("case_nature_other", etCaseOther?.text?.toString()?.trim()?.takeIf { it.isNotEmpty() && caseNatureStr.contains("other") })
            put("allergy",          etAllergy.text.toString().trim().ifEmpty { null })
            put("chronic_diseases", chronicStr.ifEmpty { null })
            put("case_description", etCaseDesc.text.toString().trim().ifEmpty { null })
            // Checked codes and free text are joined with ' | ', the format buildForm splits on
            // load. When only one part is present, no separator is added.
            val careCombined = listOfNotNull(careStr.ifEmpty { null }, etCare.text.toString().trim().ifEmpty { null }).joinToString(" | ")
            put("care_provided",    careCombined.ifEmpty { null })
            // Trim trailing comma from AutoComplete (user may leave a trailing comma+space)
            put("medications",      etMedications.text.toString().trim().trimEnd(',', '،', ' ').ifEmpty { null })
            val psMap = mapOf(Tr.t("يوجد") to "there", Tr.t("لا يوجد") to "nothing", Tr.t("غير عادي") to "abnormal")
            put("pulse_status",     psMap[spPulseStatus.selectedItem.toString()])
            val tsMap = mapOf(Tr.t("طبيعي") to "normal", Tr.t("حرارة") to "hot", Tr.t("برودة") to "cold")
            put("temp_status",      tsMap[spTempStatus.selectedItem.toString()])
            put("breath_rate",      etBreathRate.text.toString().toIntOrNull())
            put("sig_paramedic",    etSigParamedic.text.toString().trim().ifEmpty { null })
            put("sig_nurse",        etSigNurse.text.toString().trim().ifEmpty { null })
            put("address",          etAddress.text.toString().trim().ifEmpty { null })
            put("accident_scene",   etAccidentScene.text.toString().trim().ifEmpty { null })
            // Positions turn back into scores with the same max - position rule as updateGcsTotal.
            val gEye  = 4 - spGcsEyes.selectedItemPosition
            val gVrb  = 5 - spGcsVerbal.selectedItemPosition
            val gMot  = 6 - spGcsMotor.selectedItemPosition
            put("gcs_eyes",  gEye);  put("gcs_verbal", gVrb)
            put("gcs_motor", gMot)
            val skinCodes = listOf("normal","cyanotic","pale","jaundice")
            // Skin is sent as a code chosen by position, in the same order as skinItems.
            put("skin_color",  skinCodes.getOrNull(spGcsSkin.selectedItemPosition))
            put("notes", etNotes.text.toString().trim().ifEmpty { null })
            // Equipment list
            val eqArr = JsonArray()
            // Rows with a blank name are dropped, and a blank or invalid price becomes 0.0.
            eqRows.forEach { (nameEt, priceEt) ->
                val n = nameEt.text.toString().trim()
                if (n.isNotEmpty()) {
                    eqArr.add(JsonObject().apply {
                        addProperty("name", n)
                        addProperty("price", priceEt.text.toString().toDoubleOrNull() ?: 0.0)
                    })
                }
            }
            // Always added, as an empty array when no row has a name.
            add("equipment", eqArr)
            // ePCR quick fields
            epcrQuick?.putInto(this)
        }
        // Read before the coroutine, so the post-save flow uses the refusal state at the moment
        // Save was pressed.
        val refused = epcrQuick?.isRefused() == true

        viewLifecycleOwner.lifecycleScope.launch {
            try {
                val online = NetworkMonitor.isOnline.value
                if (editId > 0) {
                    // Edits need a connection. Offline, nothing is queued and the form stays open.
                    if (!online) { Toast.makeText(requireContext(), Tr.t("⚠️ لا يمكن التعديل بدون اتصال"), Toast.LENGTH_SHORT).show(); return@launch }
                    ApiClient.get().updatePatient(editId, data)
                    Toast.makeText(requireContext(), Tr.t("✅ تم التعديل"), Toast.LENGTH_SHORT).show()
                    // The activity is captured before the back stack is popped, so the follow-up
                    // page can still be opened afterwards.
                    val act = activity as? MainActivity
                    parentFragmentManager.popBackStack()
                    // With a recorded refusal, open the patient's ePCR page to collect the refusal signature
                    if (refused && act != null) act.openWebPage("/patient/$editId/epcr", Tr.t("🩺 السجل الطبي — توقيع الرفض"))
                } else {
                    if (online) {
                        val resp = ApiClient.get().createPatient(data)
                        if (resp.isSuccessful) {
                            Toast.makeText(requireContext(), Tr.t("✅ تم الحفظ"), Toast.LENGTH_SHORT).show()
                            // A missing id gives 0, which skips any follow-up page.
                            val newId = resp.body()?.data?.id ?: 0
                            val act = activity as? MainActivity
                            parentFragmentManager.popBackStack()
                            // A recorded refusal leads to the patient's ePCR page for the refusal
                            // signature. Otherwise the financial claim page opens, along with the
                            // invoice path and the new id.
                            if (refused && newId > 0 && act != null) {
                                Toast.makeText(requireContext(), Tr.t("✍️ خذ توقيع المريض على إقرار الرفض"), Toast.LENGTH_LONG).show()
                                act.openWebPage("/patient/$newId/epcr", Tr.t("🩺 السجل الطبي — توقيع الرفض"))
                            } else if (newId > 0 && act != null) act.openWebPage("/claim/new/$newId", Tr.t("الإجراءات المالية"), "/invoice/$newId", newId)
                        } else {
                            // On a non-success response the form stays open, so the entries can be
                            // saved again.
                            Toast.makeText(requireContext(), Tr.t("❌ خطأ في الحفظ"), Toast.LENGTH_SHORT).show()
                        }
                    } else {
                        // Offline — queue the new patient locally via SyncManager
                        val entity = PatientEntity(
                            name = nameFirst, fatherName = nameFather, familyName = nameFamily,
                            age = data.strOf("age"), gender = data.strOf("gender"),
                            phone = data.strOf("phone"), idNumber = data.strOf("id_number"),
                            ambulanceType = data.strOf("ambulance_type"),
                            fromCity = data.strOf("from_city"), toCity = data.strOf("to_city"),
                            price = data.dblOf("price"), paymentType = data.strOf("payment_type").ifEmpty { "paid" },
                            caseDescription = data.strOf("case_description"),
                            caseNature = data.strOf("case_nature"),
                            awareness = data.strOf("awareness"),
                            breathing = data.strOf("breathing"),
                            bloodPressure = data.strOf("blood_pressure"),
                            transferTo = data.strOf("transfer_to"), notes = data.strOf("notes"),
                            createdAt = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).format(Date()),
                            syncStatus = "pending"
                        )
                        // Only non-null entries are kept. Primitives are stored in string form and
                        // the equipment array as JSON text, so age 45 becomes '45'.
                        val payloadMap = mutableMapOf<String, String>()
                        data.entrySet().forEach { (k, v) ->
                            if (!v.isJsonNull) payloadMap[k] = if (v.isJsonPrimitive) v.asString else v.toString()
                        }
                        // payloadMap carries every non-null field, including those not passed to
                        // PatientEntity.
                        SyncManager.queueNewPatient(requireContext(), entity, payloadMap)
                        Toast.makeText(requireContext(),
                            if (refused) Tr.t("💾 حُفظ محلياً — عند الاتصال افتح «🩺 السجل الطبي» لأخذ توقيع الرفض")
                            else Tr.t("💾 تم الحفظ محلياً — سيُرفع عند الاتصال تلقائياً ✅"),
                            Toast.LENGTH_LONG).show()
                        // The form closes only after the patient is queued.
                        parentFragmentManager.popBackStack()
                    }
                }
            } catch (e: Exception) {
                if (e is kotlinx.coroutines.CancellationException) throw e
                // Any exception in the save flow, including a network failure, ends here and is
                // shown with its message.
                Toast.makeText(requireContext(), Tr.t("خطأ: ${e.message}"), Toast.LENGTH_SHORT).show()
            }
        }
    }

    // Safe JsonObject accessors
    private fun JsonObject.strOf(key: String) = if (has(key) && !get(key).isJsonNull) get(key).asString else ""
    /**
     * Missing keys and JSON null read as '' and 0.0, so the entity never receives null from these.
     * Numbers come out through asString, so 45 becomes '45'.
     */
    private fun JsonObject.dblOf(key: String) = if (has(key) && !get(key).isJsonNull) get(key).asDouble else 0.0
}
