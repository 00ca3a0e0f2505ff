/*
 * Gives MainActivity a base context whose resources follow the language chosen in Settings
 * (AppState.getLang: "en" or "th"), so values-th strings show after the activity is recreated.
 */
package com.alnezo

import android.content.Context
import android.content.res.Configuration
import java.util.Locale

object LocaleHelper {

    fun wrap(ctx: Context): Context {
        val locale = Locale(AppState.getLang(ctx))
        Locale.setDefault(locale)
        val config = Configuration(ctx.resources.configuration)
        config.setLocale(locale)
        return ctx.createConfigurationContext(config)
    }
}
