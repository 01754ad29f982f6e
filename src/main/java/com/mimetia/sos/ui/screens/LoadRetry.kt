package com.mimetia.sos.ui.screens

/** Reruns the profile load. */
internal class LoadRetry(private val fragment: MyProfileFragment) : () -> Unit {
    /**
     * Works wherever a plain function is expected, so a retry simply reruns load().
     */
    override fun invoke() { fragment.load() }
}
