/*
 * Picks the top-level screen: a splash until startup loading ends, the auth flow when no user is
 * known, otherwise the main shell. User and membership start from cached session JSON, then the
 * app config and, for a stored login, a fresh profile are fetched. Callbacks passed down keep
 * these states current.
 */
package com.welbevan.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import com.welbevan.app.core.AppConfig
import com.welbevan.app.core.Membership
import com.welbevan.app.core.Repo
import com.welbevan.app.core.SessionStore
import com.welbevan.app.core.User
import com.welbevan.app.core.async
import com.welbevan.app.ui.components.AppBackground
import org.json.JSONObject

@Composable
fun AppRoot() {
    var user by remember { mutableStateOf(loadUser()) }
    var membership by remember { mutableStateOf(loadMembership()) }
    var config by remember { mutableStateOf<AppConfig?>(null) }
    var booted by remember { mutableStateOf(false) }

    LaunchedEffect(Unit) {
        // The success and error callbacks both set booted, so a failed config fetch still ends the
        // splash, leaving config null; whichever request finishes first ends it.
        async({ Repo.appConfig() }, { config = it; booted = true }, { booted = true })
        if (SessionStore.loggedIn) {
            // If the profile fetch fails, the stored session is cleared and the auth screen shows.
            async({ Repo.me() }, { p -> user = p.first; membership = p.second; booted = true },
                { SessionStore.clear(); user = null; membership = Membership.empty(); booted = true })
        }
    }

    if (!booted) { SplashScreen() }
    else if (user == null) {
        AuthScreen(config = config, onAuthed = { u, m -> user = u; membership = m })
    } else {
        MainShell(
            user = user!!, membership = membership, config = config,
            onMembershipChange = { membership = it },
            onUserChange = { user = it },
            onLoggedOut = { user = null; membership = Membership.empty() },
        )
    }
}

@Composable
private fun SplashScreen() { AppBackground {} }

/**
 * Missing or unparsable cached JSON gives null, which routes to AuthScreen.
 */
fun loadUser(): User? = SessionStore.userJson?.let { try { User.from(JSONObject(it)) } catch (e: Exception) { null } }

fun loadMembership(): Membership = SessionStore.membershipJson?.let {
    try { Membership.from(JSONObject(it)) } catch (e: Exception) { Membership.empty() }
} ?: Membership.empty()
