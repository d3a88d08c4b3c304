/*
 * Formats with Locale.US, so decimals always use a dot separator.
 */
@file:JvmName("RunDataKt")

package jp.cylevio.g2runhud.core

import java.util.Locale

internal fun format2(fmt: String, vararg args: Any?): String = String.format(Locale.US, fmt, *args)
