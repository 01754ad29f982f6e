/*
 * Builds a themed context and a parent FrameLayout, then inflates each listed layout through its
 * generated binding without attaching it. An exception from any inflate is wrapped with the
 * layout's name, so the report points at the broken layout. activity_splash is inflated separately
 * by resource id, since it is checked without a binding class.
 */
package com.mimetia.sos

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.appcompat.view.ContextThemeWrapper
import androidx.test.core.app.ApplicationProvider
import androidx.viewbinding.ViewBinding
import com.mimetia.sos.databinding.*
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Inflates every layout through its binding class, so a missing id, a view of the wrong class or
 * a resource aapt or the inflater rejects fails here.
 */
@RunWith(RobolectricTestRunner::class)
class LayoutInflateTest {

    @Test
    fun everyBindingInflatesItsLayout() {
        // The theme is applied so that attributes the layouts take from the theme resolve during
        // inflation.
        val ctx = ContextThemeWrapper(ApplicationProvider.getApplicationContext(), R.style.Theme_MimetiaSOS)
        val inf = LayoutInflater.from(ctx)
        // The parent supplies layout params for each root; passing false keeps the root
        // unattached, so the same parent is reused for every layout.
        val parent = FrameLayout(ctx)
        // Each entry pairs a layout name, used only in failure messages, with a call to that
        // binding's inflate.
        val bindings: List<Pair<String, (LayoutInflater, ViewGroup) -> ViewBinding>> = listOf(
            "activity_login" to { i, p -> ActivityLoginBinding.inflate(i, p, false) },
            "activity_main" to { i, p -> ActivityMainBinding.inflate(i, p, false) },
            "fragment_dashboard" to { i, p -> FragmentDashboardBinding.inflate(i, p, false) },
            "fragment_employees" to { i, p -> FragmentEmployeesBinding.inflate(i, p, false) },
            "fragment_form" to { i, p -> FragmentFormBinding.inflate(i, p, false) },
            "fragment_invoice" to { i, p -> FragmentInvoiceBinding.inflate(i, p, false) },
            "fragment_list_common" to { i, p -> FragmentListCommonBinding.inflate(i, p, false) },
            "fragment_patient_detail" to { i, p -> FragmentPatientDetailBinding.inflate(i, p, false) },
            "fragment_patients" to { i, p -> FragmentPatientsBinding.inflate(i, p, false) },
            "item_card_common" to { i, p -> ItemCardCommonBinding.inflate(i, p, false) },
            "item_employee" to { i, p -> ItemEmployeeBinding.inflate(i, p, false) },
            "item_nav" to { i, p -> ItemNavBinding.inflate(i, p, false) },
            "item_patient" to { i, p -> ItemPatientBinding.inflate(i, p, false) },
        )
        for ((name, inflate) in bindings) {
            // Rethrowing as an AssertionError named after the layout keeps the original exception
            // as its cause.
            val b = try { inflate(inf, parent) } catch (e: Exception) { throw AssertionError(name, e) }
            assertNotNull(name, b.root)
        }
        // The one layout without a binding; SplashActivity only calls setContentView with it.
        assertNotNull(inf.inflate(R.layout.activity_splash, parent, false))
    }
}
