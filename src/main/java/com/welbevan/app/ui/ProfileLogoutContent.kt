/*
 * Renders the body of a logout confirmation card: a title, a warning about the VPN connection
 * being dropped, and two equal-width buttons. The caller owns the `showLogout` flag, which both
 * buttons clear. Cancel only clears the flag. Confirm runs `logoutConfirmed`, which stops the VPN
 * when needed, logs out through `Repo`, hides the card and then calls `onLoggedOut`.
 */
package com.welbevan.app.ui

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.welbevan.app.core.Repo
import com.welbevan.app.ui.theme.CvColors
import com.welbevan.app.vpn.VpnManager

/**
 * Content of the logout confirmation card shown on the profile screen.
 */
@Composable
internal fun ColumnScope.ProfileLogoutContent(
    context: Context,
    onLoggedOut: () -> Unit,
    showLogout: MutableState<Boolean>,
) {
    Text(
        "退出登录",
        color = CvColors.text,
        fontSize = 16.sp,
        fontWeight = FontWeight.SemiBold,
    )
    Spacer(Modifier.height(10.dp))
    Text(
        "退出后将断开当前 VPN 连接，确认继续？",
        color = CvColors.muted,
        fontSize = 12.sp,
        lineHeight = 18.sp,
    )
    Spacer(Modifier.height(16.dp))
    // Each button has `weight(1f)`, so both get half the row's width after the 10dp gap between
    // them.
    Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        // Cancel: just hide the dialog
        Box(
            Modifier
                .weight(1f)
                .height(42.dp)
                .clip(RoundedCornerShape(12.dp))
                .background(CvColors.panel2)
                .clickable { showLogout.value = false },
            contentAlignment = Alignment.Center,
        ) {
            Text("取消", color = CvColors.muted, fontSize = 12.5.sp)
        }
        // Confirm: disconnect, log out and leave the profile
        Box(
            Modifier
                .weight(1f)
                .height(42.dp)
                .clip(RoundedCornerShape(12.dp))
                .background(
                    Brush.linearGradient(
                        listOf(CvColors.red, Color(0xFFF87171))
                    )
                )
                .clickable { logoutConfirmed(context, onLoggedOut, showLogout) },
            contentAlignment = Alignment.Center,
        ) {
            Text(
                "确认退出",
                color = Color.White,
                fontSize = 12.5.sp,
                fontWeight = FontWeight.Medium,
            )
        }
    }
}

/**
 * This runs only from the confirm button's click handler. `context` is passed on solely to
 * `VpnManager.disconnect`.
 */
private fun logoutConfirmed(
    context: Context,
    onLoggedOut: () -> Unit,
    showLogout: MutableState<Boolean>,
) {
    // A disconnect is requested when `VpnManager` reports busy as well as when it reports
    // connected. When it reports neither, no disconnect call is made before logging out.
    if (VpnManager.isConnected || VpnManager.isBusy) {
        VpnManager.disconnect(context)
    }
    Repo.logout()
    // The flag is cleared before `onLoggedOut` runs, so the caller's callback always sees the card
    // already hidden.
    showLogout.value = false
    onLoggedOut()
}
