package com.gallerio.internal

import android.content.SharedPreferences
import android.net.Uri
import com.gallerio.MoneytreeLinkConfiguration
import com.gallerio.it.BuildConfig

/**
 * Adds the parameters by which every page tells which SDK opened it.
 */
@Suppress("UNUSED_PARAMETER")
fun Uri.Builder.appendConfigs(
    preferences: SharedPreferences,
    configuration: MoneytreeLinkConfiguration
): Uri.Builder = appendQueryParameter("sdk_platform", "android")
    .appendQueryParameter("sdk_version", BuildConfig.SDK_VERSION)
