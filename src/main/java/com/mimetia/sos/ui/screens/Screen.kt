/*
 * Defines a fixed set of screen identifiers as enum constants, declared in this order.
 */
package com.mimetia.sos.ui.screens

enum class Screen { DASHBOARD, NEW_PATIENT, PATIENTS, PROFILES, INVOICES, PROMISSORIES, BRIDGE, ACCOUNTING, PRICING, INSURANCE, CHECKLIST, EMPLOYEES, VEHICLES, USERS, MY_CARD, MY_PROFILE, UPDATES, SETTINGS, SECURITY, EXPENSES, MEMOS, ALERT_SETUP }
