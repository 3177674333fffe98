package com.prirarex.android

import android.content.Context

/**
 * The token the app stored when the user signed in. Signing in is the sign-in service's work and
 * is not part of this app; this only reads what it left behind.
 */
object Auth {
    /** The stored token, or null when the user has not signed in. */
    fun token(ctx: Context): String? =
        ctx.getSharedPreferences("auth", Context.MODE_PRIVATE).getString("token", null)
}
