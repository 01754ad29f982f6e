/*
 * Declares the Retrofit contract for every server call the mobile client makes: each suspend
 * function binds one HTTP method and relative path, and fills path ids, query filters and Gson
 * JSON bodies from its arguments. Results come wrapped in Response, so a non-2xx status arrives as
 * a value that callers must check with isSuccessful before reading body(). Network failures still
 * throw from the suspend call. Several endpoints are declared twice, once with a model class and
 * once as a raw JsonObject or JsonArray. Most writes take a free-form JsonObject, so body field
 * names are not checked at compile time.
 */
package com.mimetia.sos.data.api

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.mimetia.sos.data.models.AccOverview
import com.mimetia.sos.data.models.AccPayments
import com.mimetia.sos.data.models.AccVehicles
import com.mimetia.sos.data.models.ApiResponse
import com.mimetia.sos.data.models.BridgeCreated
import com.mimetia.sos.data.models.BridgeForm
import com.mimetia.sos.data.models.CenterSettings
import com.mimetia.sos.data.models.CitiesResponse
import com.mimetia.sos.data.models.DashData
import com.mimetia.sos.data.models.DashboardStats
import com.mimetia.sos.data.models.DeviceStatus
import com.mimetia.sos.data.models.Employee
import com.mimetia.sos.data.models.ExpenseItem
import com.mimetia.sos.data.models.ExpensesMeta
import com.mimetia.sos.data.models.InsuranceCompany
import com.mimetia.sos.data.models.InsuranceOverview
import com.mimetia.sos.data.models.LockdownStatus
import com.mimetia.sos.data.models.LoginRequest
import com.mimetia.sos.data.models.LoginResponse
import com.mimetia.sos.data.models.MemoItem
import com.mimetia.sos.data.models.Patient
import com.mimetia.sos.data.models.PatientCreated
import com.mimetia.sos.data.models.PatientInfo
import com.mimetia.sos.data.models.PatientSearch
import com.mimetia.sos.data.models.PatientsResponse
import com.mimetia.sos.data.models.PriceLookup
import com.mimetia.sos.data.models.PriceRule
import com.mimetia.sos.data.models.ProfileResponse
import com.mimetia.sos.data.models.ProfileResult
import com.mimetia.sos.data.models.Promissory
import com.mimetia.sos.data.models.SecData
import com.mimetia.sos.data.models.SystemMessage
import com.mimetia.sos.data.models.UserInfo
import com.mimetia.sos.data.models.UserItem
import com.mimetia.sos.data.models.UserLinkItem
import com.mimetia.sos.data.models.Vehicle
import com.mimetia.sos.data.models.VehiclesOverview
import com.mimetia.sos.utils.SuppliesResponse

import okhttp3.ResponseBody
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * Retrofit.create builds the implementation at runtime. No path here starts with a slash, so each
 * path resolves under the base URL's own path, and that base URL must end in "/" for the last
 * segment to be kept.
 */
interface ApiService {

    // ── Authentication ────────────────────────────────────────────────────────
    @POST("api/mobile/login")
    suspend fun mobileLogin(@Body req: LoginRequest): Response<LoginResponse>

    /**
     * Same GET as getProfileCard, which reads this reply as a raw JsonObject instead of a
     * ProfileResponse.
     */
    @GET("api/mobile/profile")
    suspend fun getProfile(): Response<ProfileResponse>

    /**
     * The caller builds the token payload. The reply stays an unparsed JsonObject.
     */
    @POST("api/mobile/fcm-token")
    suspend fun registerFcmToken(@Body data: JsonObject): Response<JsonObject>

    /**
     * The duty state goes in the caller-built body. Nothing here limits which keys are sent.
     */
    @POST("api/mobile/duty")
    suspend fun setDuty(@Body data: JsonObject): Response<JsonObject>

    /**
     * With ApiResponse<Any>, Gson fills the untyped payload with its own maps, lists, strings,
     * booleans or doubles, so a numeric 5 in the reply reads back as 5.0.
     */
    @POST("api/mobile/location")
    suspend fun sendLocation(@Body data: JsonObject): Response<ApiResponse<Any>>

    // ── SOS ───────────────────────────────────────────────────────────────────
    @POST("api/mobile/sos")
    suspend fun sendSosV2(@Body data: JsonObject): Response<JsonObject>

    /**
     * The Int is written into {id} as decimal text. For example, id 42 posts to
     * api/mobile/sos/42/accept with no request body.
     */
    @POST("api/mobile/sos/{id}/accept")
    suspend fun acceptSos(@Path("id") id: Int): Response<JsonObject>

    /**
     * Same path shape as acceptSos, ending in /dismiss and with no body.
     */
    @POST("api/mobile/sos/{id}/dismiss")
    suspend fun dismissSos(@Path("id") id: Int): Response<JsonObject>

    /**
     * Unlike accept and dismiss, this call carries a JSON body as well as the path id.
     */
    @POST("api/mobile/sos/{id}/ack")
    suspend fun ackSos(@Path("id") id: Int, @Body data: JsonObject): Response<JsonObject>

    /**
     * This path sits under call-api/ rather than api/mobile/, but still resolves against the same
     * base URL.
     */
    @POST("call-api/{id}/reject")
    suspend fun rejectCall(@Path("id") id: Int): Response<JsonObject>

    /**
     * Posts to sos/send, a different path from sendSosV2 at api/mobile/sos. Both take and return
     * raw JsonObject.
     */
    @POST("sos/send")
    suspend fun sendSos(@Body data: JsonObject): Response<JsonObject>

    // Devices
    @GET("api/mobile/device/status")
    suspend fun checkDeviceStatus(): Response<DeviceStatus>

    // ── Dashboard ─────────────────────────────────────────────────────────────
    @GET("api/mobile/dashboard")
    suspend fun getMobileDashboard(): Response<DashData>

    /**
     * Served under api/ rather than api/mobile/, and parsed into DashboardStats, not the DashData
     * of getMobileDashboard.
     */
    @GET("api/dashboard-stats")
    suspend fun getDashboardStats(): Response<DashboardStats>

    // ── Patients ──────────────────────────────────────────────────────────────
    @GET("api/mobile/patients")
    suspend fun getPatients(
        @Query("page") page: Int = 1,
        @Query("q") q: String = "",
        @Query("ptype") ptype: String = "",
    ): Response<PatientsResponse>

    /**
     * Fetches one patient by id as a Patient model, while getPatientInfo reads
     * api/patient-info/{id} into PatientInfo.
     */
    @GET("api/mobile/patients/{id}")
    suspend fun getPatient(@Path("id") id: Int): Response<Patient>

    /**
     * A full update uses PUT on the patient path. Extra fields go through updatePatientExtra
     * instead.
     */
    @PUT("api/mobile/patients/{id}")
    suspend fun updatePatient(@Path("id") id: Int, @Body data: JsonObject): Response<ApiResponse<Any>>

    /**
     * Uses POST on the /extra sub-path, not PUT, though it also changes an existing patient.
     */
    @POST("api/mobile/patients/{id}/extra")
    suspend fun updatePatientExtra(@Path("id") id: Int, @Body data: JsonObject): Response<ApiResponse<Any>>

    /**
     * Same path as getBridgeForms. The GET lists forms, and this POST creates one and returns a
     * typed BridgeCreated in the envelope.
     */
    @POST("api/mobile/bridge")
    suspend fun createBridgeForm(@Body data: JsonObject): Response<ApiResponse<BridgeCreated>>

    /**
     * The Kotlin names from and to are sent as city and city_to. Because village defaults to 0, it
     * is always on the query string. For example, lookupPrice("A", "B") requests
     * api/price?city=A&city_to=B&village=0.
     */
    @GET("api/price")
    suspend fun lookupPrice(
        @Query("city") from: String,
        @Query("city_to") to: String,
        @Query("village") village: Int = 0
    ): Response<PriceLookup>

    /**
     * Returns a bare JSON array of rules, with no ApiResponse envelope.
     */
    @GET("api/mobile/price-rules")
    suspend fun getPriceRulesList(): Response<List<PriceRule>>

    /**
     * The city choices for the price-rule forms come from a separate sub-path of the rule
     * collection.
     */
    @GET("api/mobile/price-rules/cities")
    suspend fun getCities(): Response<CitiesResponse>

    /**
     * Create, update and delete on price rules all return raw JsonObject.
     */
    @POST("api/mobile/price-rules")
    suspend fun addPriceRule(@Body data: JsonObject): Response<JsonObject>

    /**
     * Updates address the rule by id in the path, with the new values in the body.
     */
    @PUT("api/mobile/price-rules/{id}")
    suspend fun updatePriceRule(@Path("id") id: Int, @Body data: JsonObject): Response<JsonObject>

    /**
     * Deletes on the bare rule id path with no body.
     */
    @DELETE("api/mobile/price-rules/{id}")
    suspend fun deletePriceRule(@Path("id") id: Int): Response<JsonObject>

    /**
     * POST on the collection path, with the new patient's data typed as PatientCreated. The
     * offline form's submitPatientForm returns the new id at the top level instead.
     */
    @POST("api/mobile/patients")
    suspend fun createPatient(@Body data: JsonObject): Response<ApiResponse<PatientCreated>>

    /**
     * The delete path ends in /delete, unlike the vehicle and checklist deletes, which use the
     * bare id path.
     */
    @DELETE("api/mobile/patients/{id}/delete")
    suspend fun deletePatient(@Path("id") id: Int): Response<ApiResponse<Any>>

    /**
     * The offline patient form page (HTML). A null etag sends no If-None-Match; an unchanged form
     * answers 304 with no body.
     */
    @GET("api/mobile/patient-form")
    suspend fun patientFormPack(@Header("If-None-Match") etag: String?): Response<ResponseBody>

    /**
     * Posts a case filled in the offline form; the reply carries the new patient id at top level.
     */
    @POST("api/mobile/patient-form")
    suspend fun submitPatientForm(@Body data: JsonObject): Response<JsonObject>

    // ── Vehicles ──────────────────────────────────────────────────────────────
    @GET("api/mobile/vehicles")
    suspend fun getVehicles(): Response<List<Vehicle>>

    /**
     * A summary view on its own sub-path, apart from the plain vehicle list from getVehicles.
     */
    @GET("api/mobile/vehicles/overview")
    suspend fun getVehiclesOverview(): Response<VehiclesOverview>

    /**
     * Creates a vehicle from a caller-built body and returns only the generic envelope.
     */
    @POST("api/mobile/vehicles")
    suspend fun createVehicle(@Body data: JsonObject): Response<ApiResponse<Any>>

    /**
     * PUT replaces the vehicle's fields by id. Toggling activity uses toggleVehicle instead.
     */
    @PUT("api/mobile/vehicles/{id}")
    suspend fun updateVehicle(@Path("id") id: Int, @Body data: JsonObject): Response<ApiResponse<Any>>

    /**
     * Deletes on the bare id path.
     */
    @DELETE("api/mobile/vehicles/{id}")
    suspend fun deleteVehicle(@Path("id") id: Int): Response<ApiResponse<Any>>

    /**
     * Flips the vehicle's is_active flag on the server; the reply's message is shown as is.
     */
    @POST("api/mobile/vehicles/{id}/toggle")
    suspend fun toggleVehicle(@Path("id") id: Int): Response<ApiResponse<Any>>

    // ── Messages ──────────────────────────────────────────────────────────────
    @GET("api/messages")
    suspend fun getMessages(): Response<List<SystemMessage>>

    /**
     * Dismisses one message by id with a body-less POST, not a DELETE.
     */
    @POST("api/messages/{id}/dismiss")
    suspend fun dismissMessage(@Path("id") id: Int): Response<ApiResponse<Any>>

    // ── Bridge / Inter-hospital transfers ────────────────────────────────────
    @GET("api/mobile/bridge")
    suspend fun getBridgeForms(): Response<List<BridgeForm>>

    // ── Profiles search ───────────────────────────────────────────────────────
    @GET("api/search_profile")
    suspend fun searchProfile(@Query("q") q: String): Response<List<ProfileResult>>

    /**
     * q defaults to "", so the request still carries q= with an empty value. Retrofit drops only
     * null query values. searchProfile, on a different path, has no default for q.
     */
    @GET("api/mobile/profiles")
    suspend fun getProfiles(@Query("q") q: String = ""): Response<List<ProfileResult>>

    // Bir profilin tibbi kart degerlerini gunceller.
    @PUT("api/mobile/profiles/{id}/medical")
    @JvmSuppressWildcards
    suspend fun updateProfileMedical(@Path("id") id: Int, @Body body: Map<String, String>): Response<Map<String, String>>

    /**
     * Looks a user up by uid in the path.
     */
    @GET("api/mobile/user-info/{uid}")
    suspend fun getUserInfo(@Path("uid") uid: Int): Response<UserInfo>

    // Profil kartini kaydeder.
    @PUT("api/mobile/profile")
    suspend fun saveProfileCard(@Body data: JsonObject): Response<JsonObject>

    // ── Patient lookup ────────────────────────────────────────────────────────
    @GET("api/patient-info/{id}")
    suspend fun getPatientInfo(@Path("id") id: Int): Response<PatientInfo>

    /**
     * Returns a list for a free-text query. getPatientInfo fetches a single record by id.
     */
    @GET("api/search_patients")
    suspend fun searchPatients(@Query("q") q: String): Response<List<PatientSearch>>

    // ── Settings (şirket ayarı) ─────────────────────────────────────────────
    @GET("api/mobile/settings")
    suspend fun getSettings(): Response<CenterSettings>

    /**
     * PUT on the same path that getSettings reads. The reply is only the generic envelope, not the
     * updated CenterSettings.
     */
    @PUT("api/mobile/settings")
    suspend fun updateSettings(@Body data: JsonObject): Response<ApiResponse<Any>>

    // ── Expenses ──────────────────────────────────────────────────────────────
    @GET("api/mobile/expenses")
    suspend fun getExpenses(): Response<List<ExpenseItem>>

    /**
     * Same GET as getExpenses, but all five query parameters are always sent. With the defaults it
     * requests from=&to=&category=&q=&all=1.
     */
    @GET("api/mobile/expenses")
    suspend fun getExpensesFiltered(
        @Query("from") from: String = "",
        @Query("to") to: String = "",
        @Query("category") category: String = "",
        @Query("q") q: String = "",
        @Query("all") all: String = "1",
    ): Response<List<ExpenseItem>>

    /**
     * Returns the expense metadata as its own ExpensesMeta model.
     */
    @GET("api/mobile/expenses/meta")
    suspend fun getExpensesMeta(): Response<ExpensesMeta>

    /**
     * Add, update and delete of expenses all return raw JsonObject rather than ApiResponse.
     */
    @POST("api/mobile/expenses")
    suspend fun addExpense(@Body data: JsonObject): Response<JsonObject>

    /**
     * The expense id is in the path and the changed fields are in the body.
     */
    @PUT("api/mobile/expenses/{id}")
    suspend fun updateExpense(@Path("id") id: Int, @Body data: JsonObject): Response<JsonObject>

    /**
     * Deletes by expense id with no body.
     */
    @DELETE("api/mobile/expenses/{id}")
    suspend fun deleteExpense(@Path("id") id: Int): Response<JsonObject>

    // ── Supplies ──────────────────────────────────────────────────────────────
    @GET("api/mobile/supplies")
    suspend fun getSupplies(): Response<SuppliesResponse>

    // ── Equipment ─────────────────────────────────────────────────────────────
    @POST("api/mobile/patients/{id}/equipment")
    suspend fun addEquipment(@Path("id") id: Int, @Body data: JsonObject): Response<ApiResponse<Any>>

    /**
     * The create path is plural, payments/{pid}, while updatePayment and deletePayment use
     * singular payment/{id}.
     */
    @POST("api/mobile/payments/{pid}")
    suspend fun addPayment(@Path("pid") pid: Int, @Body data: JsonObject): Response<ApiResponse<Any>>

    /**
     * Addresses one payment by its own id on the singular payment path.
     */
    @PUT("api/mobile/payment/{id}")
    suspend fun updatePayment(@Path("id") id: Int, @Body data: JsonObject): Response<JsonObject>

    /**
     * Deletes on the same singular path as updatePayment.
     */
    @DELETE("api/mobile/payment/{id}")
    suspend fun deletePayment(@Path("id") id: Int): Response<JsonObject>

    // ── Promissory notes (senetler) ───────────────────────────────────────────
    @GET("api/mobile/promissory")
    suspend fun getPromissories(): Response<List<Promissory>>

    /**
     * Creates a promissory note, with fields from the caller-built body.
     */
    @POST("api/mobile/promissory")
    suspend fun createPromissory(@Body data: JsonObject): Response<ApiResponse<Any>>

    /**
     * A status change is a POST to a /status sub-path, not a PUT on the note.
     */
    @POST("api/mobile/promissory/{id}/status")
    suspend fun updatePromissoryStatus(@Path("id") id: Int, @Body data: JsonObject): Response<ApiResponse<Any>>

    // ── Memos (memo listesi) ──────────────────────────────────────────────────
    @GET("api/mobile/memos")
    suspend fun getMemos(): Response<List<MemoItem>>

    /**
     * Same path as getMemos, but adds tab, q and v, with v fixed at 2 by default. For example,
     * getMemosV2(tab, "") still sends q= and v=2. The reply is a raw JsonObject, not a list of
     * MemoItem.
     */
    @GET("api/mobile/memos")
    suspend fun getMemosV2(
        @Query("tab") tab: String,
        @Query("q") q: String,
        @Query("v") v: String = "2",
    ): Response<com.google.gson.JsonObject>

    // Okunmamış adet
    @GET("api/mobile/memos/unread")
    suspend fun getMemosUnread(): Response<com.google.gson.JsonObject>

    // Sistemi kilitler (ham yanıt)
    @POST("api/mobile/security/lock")
    suspend fun lockSystemRaw(@Body data: com.google.gson.JsonObject): Response<com.google.gson.JsonObject>

    // Sistem kilidini kaldırır (ham yanıt)
    @POST("api/mobile/security/unlock")
    suspend fun unlockSystemRaw(@Body data: com.google.gson.JsonObject): Response<com.google.gson.JsonObject>

    // Bir IP'nin engelini kaldırır
    @POST("api/mobile/security/unblock")
    suspend fun unblockIp(@Body data: com.google.gson.JsonObject): Response<com.google.gson.JsonObject>

    // ── Sigorta Şirketleri (insurance companies) ──────────────────────────────
    @GET("api/mobile/insurance-companies")
    suspend fun getInsuranceCompanies(): Response<List<InsuranceCompany>>

    /**
     * Creates an insurance company and returns the generic envelope.
     */
    @POST("api/mobile/insurance-companies")
    suspend fun createInsurance(@Body data: JsonObject): Response<ApiResponse<Any>>

    /**
     * Deletes an insurance company by id.
     */
    @DELETE("api/mobile/insurance-companies/{id}")
    suspend fun deleteInsurance(@Path("id") id: Int): Response<ApiResponse<Any>>

    /**
     * Renaming uses PUT by id and returns a raw JsonObject, unlike create and delete.
     */
    @PUT("api/mobile/insurance-companies/{id}")
    suspend fun renameInsurance(@Path("id") id: Int, @Body data: JsonObject): Response<JsonObject>

    // ── Admin: Kullanıcı CRUD'u ───────────────────────────────────────────────
    @GET("api/mobile/users")
    suspend fun getUsers(): Response<List<UserItem>>

    // Ham JSON dizisi olarak
    @GET("api/mobile/users")
    suspend fun getUsersRaw(): Response<JsonArray>

    /**
     * Same path as getUsersForLinkingFor, which adds the emp_id query parameter.
     */
    @GET("api/mobile/users/for-linking")
    suspend fun getUsersForLinking(): Response<List<UserLinkItem>>

    // Belirli bir personel için bağlanabilir kullanıcılar
    @GET("api/mobile/users/for-linking")
    suspend fun getUsersForLinkingFor(@Query("emp_id") empId: Int): Response<List<UserLinkItem>>

    // Ham yanıtlı varyant
    @POST("api/mobile/users")
    suspend fun createUserRaw(@Body data: JsonObject): Response<JsonObject>

    /**
     * Same PUT as updateUser, read as a raw JsonObject instead of ApiResponse.
     */
    @PUT("api/mobile/users/{id}")
    suspend fun updateUserRaw(@Path("id") id: Int, @Body data: JsonObject): Response<JsonObject>

    /**
     * Same POST as createUserRaw, parsed into the generic envelope.
     */
    @POST("api/mobile/users")
    suspend fun createUser(@Body data: JsonObject): Response<ApiResponse<Any>>

    /**
     * Typed twin of updateUserRaw on the same path.
     */
    @PUT("api/mobile/users/{id}")
    suspend fun updateUser(@Path("id") id: Int, @Body data: JsonObject): Response<ApiResponse<Any>>

    /**
     * Only a typed variant exists for user deletes.
     */
    @DELETE("api/mobile/users/{id}")
    suspend fun deleteUser(@Path("id") id: Int): Response<ApiResponse<Any>>

    // ── Personel CRUD ─────────────────────────────────────────────────────────
    @GET("api/mobile/employees")
    suspend fun getEmployees(): Response<List<Employee>>

    /**
     * Same GET as getEmployees, read as a raw JsonArray instead of a list of Employee.
     */
    @GET("api/mobile/employees")
    suspend fun getEmployeesRaw(): Response<JsonArray>

    /**
     * Typed twin of createEmployeeRaw on the same POST.
     */
    @POST("api/mobile/employees")
    suspend fun createEmployee(@Body data: JsonObject): Response<ApiResponse<Any>>

    /**
     * Raw variant of createEmployee.
     */
    @POST("api/mobile/employees")
    suspend fun createEmployeeRaw(@Body data: JsonObject): Response<JsonObject>

    /**
     * Typed twin of updateEmployeeRaw on the same PUT.
     */
    @PUT("api/mobile/employees/{id}")
    suspend fun updateEmployee(@Path("id") id: Int, @Body data: JsonObject): Response<ApiResponse<Any>>

    /**
     * Raw variant of updateEmployee.
     */
    @PUT("api/mobile/employees/{id}")
    suspend fun updateEmployeeRaw(@Path("id") id: Int, @Body data: JsonObject): Response<JsonObject>

    /**
     * Only a typed variant exists for employee deletes.
     */
    @DELETE("api/mobile/employees/{id}")
    suspend fun deleteEmployee(@Path("id") id: Int): Response<ApiResponse<Any>>

    // ── Ekipman ───────────────────────────────────────────────────────────────
    @DELETE("api/mobile/equipment/{id}")
    suspend fun deleteEquipment(@Path("id") id: Int): Response<ApiResponse<Any>>

    // ── Ayarlar ────────────────────────────────────────────────────────────────
    // Profil
    @GET("api/mobile/profile")
    suspend fun getProfileCard(): Response<com.google.gson.JsonObject>

    /**
     * Same PUT as saveProfileCard, parsed into ApiResponse rather than a raw JsonObject.
     */
    @PUT("api/mobile/profile")
    suspend fun updateProfile(@Body data: JsonObject): Response<ApiResponse<Any>>

    /**
     * The password change has its own sub-path under the profile.
     */
    @POST("api/mobile/profile/change-password")
    suspend fun changePassword(@Body data: JsonObject): Response<ApiResponse<Any>>

    // Güvenlik
    @GET("api/mobile/security/status")
    suspend fun getSecurityStatus(): Response<SecData>

    /**
     * Same endpoint as lockSystemRaw, parsed into the generic envelope.
     */
    @POST("api/mobile/security/lock")
    suspend fun lockSystem(@Body data: JsonObject): Response<ApiResponse<Any>>

    /**
     * Same endpoint as unlockSystemRaw, parsed into the generic envelope.
     */
    @POST("api/mobile/security/unlock")
    suspend fun unlockSystem(@Body data: JsonObject): Response<ApiResponse<Any>>

    // ── Lockdown ─────────────────────────────────────────────────────────────
    @GET("api/mobile/lockdown-status")
    suspend fun getLockdownStatus(): Response<LockdownStatus>

    // ── Cari hesap (muhasebe) ─────────────────────────────────────────────────
    @GET("api/mobile/accounting/summary")
    suspend fun getAccountingSummary(): Response<com.mimetia.sos.data.models.AccountingSummary>

    // ── Faturalar ─────────────────────────────────────────────────
    @GET("api/mobile/invoices")
    suspend fun getInvoices(
        @retrofit2.http.Query("type")   type:   String = "",
        @retrofit2.http.Query("status") status: String = "",
        @retrofit2.http.Query("period") period: String = "",
        @retrofit2.http.Query("q")      q:      String = ""
    ): Response<com.mimetia.sos.data.models.InvoicesResponse>

    // ── Hastalar (tüm filtre seçenekleriyle) ──────────────────────────────────
    @GET("api/mobile/patients/list")
    suspend fun getPatientsList(
        @retrofit2.http.Query("q")      q:      String = "",
        @retrofit2.http.Query("tab")    tab:    String = "",
        @retrofit2.http.Query("status") status: String = "",
        @retrofit2.http.Query("period") period: String = "all",
        @retrofit2.http.Query("sort")   sort:   String = "new",
        @retrofit2.http.Query("page")   page:   Int    = 1
    ): Response<com.mimetia.sos.data.models.PtList>

    // ── Sigorta Takibi ────────────────────────────────────────────────────────
    @GET("api/mobile/insurance/overview")
    suspend fun getInsuranceOverview(): Response<InsuranceOverview>

    // ── Muhasebe ──────────────────────────────────────────────────────────────
    @GET("api/mobile/accounting/vehicles")
    suspend fun getAccVehicles(
        @retrofit2.http.Query("month") month: String = ""
    ): Response<AccVehicles>

    /**
     * Takes no filters, unlike the vehicle and payment accounting calls.
     */
    @GET("api/mobile/accounting/overview")
    suspend fun getAccOverview(): Response<AccOverview>

    /**
     * The defaults send period=month, an empty method, an empty q and page=1, so one page of this
     * month's payments comes back unfiltered.
     */
    @GET("api/mobile/accounting/payments")
    suspend fun getAccPayments(
        @retrofit2.http.Query("period") period: String = "month",
        @retrofit2.http.Query("method") method: String = "",
        @retrofit2.http.Query("q")      q:      String = "",
        @retrofit2.http.Query("page")   page:   Int    = 1
    ): Response<AccPayments>

    // ── Hastane arama (otomatik tamamlama) ────────────────────────────────────
    // /api/hospitals?q=&city=  → düz string[] döner
    @GET("api/hospitals")
    suspend fun hospitals(
        @retrofit2.http.Query("q")    q:    String,
        @retrofit2.http.Query("city") city: String
    ): Response<List<String>>

    // ── Checklist ─────────────────────────────────────────────────────────────
    @GET("api/mobile/checklists")
    suspend fun getChecklists(): Response<List<com.mimetia.sos.data.models.ChecklistItem>>

    /**
     * Fetches one checklist by id into ChecklistDetail, the richer model beside the ChecklistItem
     * list.
     */
    @GET("api/mobile/checklists/{id}")
    suspend fun getChecklistDetail(@Path("id") id: Int): Response<com.mimetia.sos.data.models.ChecklistDetail>

    /**
     * Creates a checklist from a caller-built body.
     */
    @POST("api/mobile/checklists")
    suspend fun createChecklist(@Body data: JsonObject): Response<ApiResponse<Any>>

    /**
     * Deletes on the bare id path, while deletePatient and deleteMemo add a /delete suffix.
     */
    @DELETE("api/mobile/checklists/{id}")
    suspend fun deleteChecklist(@Path("id") id: Int): Response<ApiResponse<Any>>

    // ── Notlar (Memos) ───────────────────────────────────────────────────────
    @DELETE("api/mobile/memos/{id}/delete")
    suspend fun deleteMemo(@Path("id") id: Int): Response<com.google.gson.JsonObject>
}
