/*
 * Table tests for VitalsRules.evaluate. It takes a field key, the raw text typed for it and an
 * optional age in years, and returns a result whose level is OK, LOW, HIGH or CRIT, or null. Each
 * test walks the band edges of one field.
 */
package com.mimetia.sos.utils

import com.mimetia.sos.utils.VitalsRules.Level
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class VitalsRulesTest {
    /**
     * Reduces a result to its level so the assertions stay short. A null result gives null here.
     */
    private fun lvl(field: String, raw: String, age: Double? = null) = VitalsRules.evaluate(field, raw, age)?.level

    @Test fun bloodPressureBands() {
        assertEquals(Level.OK, lvl("bp", "115/75"))
        assertEquals(Level.HIGH, lvl("bp", "125/75"))
        assertEquals(Level.HIGH, lvl("bp", "145/85"))
        assertEquals(Level.LOW, lvl("bp", "85/55"))
        // 200/50 is critical. A value with no slash, such as 120, gives no result at all.
        assertEquals(Level.CRIT, lvl("bp", "200/50"))
        assertNull(lvl("bp", "120"))
    }

    @Test fun bloodPressureWrittenSmallerFirstIsSwappedAndFlagged() {
        // As the test name says, a reading written smaller value first is swapped and flagged: it
        // comes out HIGH, with a warning in its text.
        val r = VitalsRules.evaluate("bp", "80/120", null)!!
        assertEquals(Level.HIGH, r.level)
        assertTrue(r.text.contains("تحقق"))
    }

    @Test fun oxygenBands() {
        assertEquals(Level.OK, lvl("oxygen", "95"))
        assertEquals(Level.LOW, lvl("oxygen", "94.9"))
        assertEquals(Level.CRIT, lvl("oxygen", "90"))
        assertEquals(Level.CRIT, lvl("oxygen", "101"))
    }

    @Test fun temperatureBands() {
        assertEquals(Level.CRIT, lvl("temp", "34.9"))
        assertEquals(Level.LOW, lvl("temp", "35.5"))
        assertEquals(Level.OK, lvl("temp", "37.5"))
        assertEquals(Level.HIGH, lvl("temp", "37.8"))
        assertEquals(Level.HIGH, lvl("temp", "38"))
        assertEquals(Level.CRIT, lvl("temp", "40"))
    }

    @Test fun pulseFollowsAgeBand() {
        assertEquals(Level.OK, lvl("pulse", "80"))
        assertEquals(Level.HIGH, lvl("pulse", "120"))
        // Age changes the band. With no age, 120 is HIGH, but at age 3 it is OK and 75 is already
        // LOW. At half a year, 155 is CRIT.
        assertEquals(Level.OK, lvl("pulse", "120", age = 3.0))
        assertEquals(Level.LOW, lvl("pulse", "75", age = 3.0))
        assertEquals(Level.CRIT, lvl("pulse", "155", age = 0.5))
        assertEquals(Level.CRIT, lvl("pulse", "39"))
    }

    @Test fun breathingCriticalLimitFollowsAgeBand() {
        assertEquals(Level.OK, lvl("breath", "16"))
        assertEquals(Level.HIGH, lvl("breath", "25"))
        assertEquals(Level.CRIT, lvl("breath", "31"))
        assertEquals(Level.HIGH, lvl("breath", "65", age = 0.5))
        assertEquals(Level.CRIT, lvl("breath", "7"))
    }

    @Test fun sugarBandsAcceptUnits() {
        assertEquals(Level.CRIT, lvl("sugar", "50"))
        assertEquals(Level.LOW, lvl("sugar", "60"))
        // Unit suffixes are read. 5.6 mmol/L is OK, so it is not compared on the mg/dL scale,
        // where 50 is already CRIT.
        assertEquals(Level.OK, lvl("sugar", "101 mg/dL"))
        assertEquals(Level.OK, lvl("sugar", "5.6 mmol/L"))
        assertEquals(Level.HIGH, lvl("sugar", "150"))
        assertEquals(Level.HIGH, lvl("sugar", "250"))
        assertEquals(Level.CRIT, lvl("sugar", "300"))
    }

    @Test fun blankOrUnknownGivesNoResult() {
        assertNull(lvl("pulse", "  "))
        assertNull(lvl("weight", "70"))
    }
}
