/*
 * Hosts the signed-in app's four-tab shell. It keeps the node list, the selected node, the
 * connecting flag and the toast text as local state, and passes them with callbacks to the home,
 * nodes, plans and profile screens. A connect request goes from onPower or the nodes screen
 * through requestConnect, which checks node access and system VPN consent. startTunnel then asks
 * Repo for a session and hands it to VpnManager. User and membership are owned by the caller and
 * only updated through the change callbacks.
 */
package com.welbevan.app.ui

import android.app.Activity
import android.net.VpnService
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.ShoppingCart
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.welbevan.app.core.AppConfig
import com.welbevan.app.core.Membership
import com.welbevan.app.core.Repo
import com.welbevan.app.core.SessionStore
import com.welbevan.app.core.User
import com.welbevan.app.core.VpnNode
import com.welbevan.app.core.async
import com.welbevan.app.ui.components.AppBackground
import com.welbevan.app.ui.theme.CvColors
import com.welbevan.app.vpn.VpnManager
import kotlinx.coroutines.delay

@Composable
fun MainShell(
    user: User,
    membership: Membership,
    config: AppConfig?,
    onMembershipChange: (Membership) -> Unit,
    onUserChange: (User) -> Unit,
    onLoggedOut: () -> Unit,
) {
    var tab by remember { mutableStateOf(Tab.HOME) }
    var nodes by remember { mutableStateOf<List<VpnNode>>(emptyList()) }
    var nodesLoading by remember { mutableStateOf(true) }
    var selectedNode by remember { mutableStateOf<VpnNode?>(null) }
    var connecting by remember { mutableStateOf(false) }
    var message by remember { mutableStateOf<String?>(null) }
    // Holds the node while the system VPN consent screen is open, so the vpnPermission result
    // callback knows what to connect; it is not cleared afterwards.
    var pendingNode by remember { mutableStateOf<VpnNode?>(null) }
    var lastConnectedNodeId by remember { mutableStateOf(0) }
    val ctx = LocalContext.current

    // Replaces any current toast text. The auto-dismiss effect is keyed on message, so a different
    // text restarts the 2600 ms timer. Setting the same text again is not a state change and does
    // not extend it.
    fun notify(msg: String) { message = msg }

    // Fetches the current user and membership as a pair and pushes both up through the callbacks;
    // failures are ignored by the empty error handler.
    fun refreshProfile() {
        async(
            { Repo.me() },
            { (u, m) -> onUserChange(u); onMembershipChange(m) },
            { },
        )
    }

    fun loadNodes() {
        nodesLoading = true
        async(
            { Repo.nodes() },
            { list ->
                nodesLoading = false
                nodes = list
                // Picks a node in priority order: the already selected id if it is still in the
                // new list (taking the fresh instance), then the id saved in SessionStore, then
                // the first accessible node. For example, if id 7 was selected and the list still
                // has 7, 7 stays.
                val chosen = selectedNode?.let { s -> list.firstOrNull { it.id == s.id } }
                    ?: list.firstOrNull { it.id == SessionStore.selectedNodeId }
                    ?: list.firstOrNull { it.accessible }
                // When nothing matches, the previous selection is left as it was rather than
                // cleared.
                if (chosen != null) selectedNode = chosen
            },
            { nodesLoading = false; notify(it.message ?: "节点加载失败") },
        )
    }

    fun startTunnel(node: VpnNode) {
        // While true, requestConnect returns early, so repeated taps cannot start a second session
        // request.
        connecting = true
        async(
            { Repo.startSession(node.id, "1.0.0") },
            { s ->
                connecting = false
                // The session returned by Repo.startSession is passed straight to VpnManager,
                // which does the actual connecting.
                VpnManager.connect(ctx, node, s)
                // Saving the id lets a later loadNodes fall back to this node when nothing is
                // currently selected.
                SessionStore.selectedNodeId = node.id
                lastConnectedNodeId = node.id
                notify("正在连接 ${node.name}")
                // Re-fetches user and membership once the session has been created.
                refreshProfile()
            },
            { connecting = false; notify(it.message ?: "连接失败，请稍后重试") },
        )
    }

    val vpnPermission = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        val node = pendingNode
        // A cancelled consent screen, or a missing pending node, both end in the same
        // permission-denied toast.
        if (result.resultCode == Activity.RESULT_OK && node != null) {
            startTunnel(node)
        } else {
            notify("未授予 VPN 权限，无法建立连接")
        }
    }

    // The checks run in order: an in-flight request, then node access, then VPN consent. The
    // consent screen therefore only appears for nodes the user is allowed to use.
    fun requestConnect(node: VpnNode) {
        if (connecting) return
        if (!node.accessible) {
            notify("该线路为高级专线，需标准版及以上套餐")
            return
        }
        // VpnService.prepare returns null when the app already holds VPN consent, so the tunnel
        // starts directly. Otherwise, the returned intent must be shown and its result is handled
        // by vpnPermission.
        val intent = VpnService.prepare(ctx)
        if (intent != null) {
            pendingNode = node
            vpnPermission.launch(intent)
        } else {
            startTunnel(node)
        }
    }

    fun onPower() {
        // Busy is tested before connected, so a press while VpnManager reports busy only shows a
        // wait message. It never disconnects.
        when {
            VpnManager.isBusy -> notify("正在连接，请稍候…")
            VpnManager.isConnected -> { VpnManager.disconnect(ctx); notify("正在断开连接…") }
            else -> selectedNode?.let { requestConnect(it) } ?: notify("请先选择一个节点")
        }
    }

    // 初始加载
    LaunchedEffect(Unit) {
        // Runs once when the shell enters composition; loading nodes and refreshing the profile
        // are independent requests.
        loadNodes()
        refreshProfile()
    }

    // 提示自动消失
    LaunchedEffect(message) {
        // Clearing message after the delay removes the toast. The effect then restarts with null
        // and does nothing.
        if (message != null) {
            delay(2600)
            message = null
        }
    }

    AppBackground {
        Column(Modifier.fillMaxSize()) {
            // Weight 1 gives the screen area all height left over after the bottom bar.
            Box(Modifier.weight(1f)) {
                when (tab) {
                    Tab.HOME -> HomeScreen(
                        user = user,
                        membership = membership,
                        node = selectedNode,
                        connecting = connecting,
                        announcement = config?.announcement,
                        onPower = ::onPower,
                        onPickNode = { tab = Tab.NODES },
                        onBuy = { tab = Tab.PLANS },
                        onRefresh = { refreshProfile(); loadNodes() },
                        onNotice = { tab = Tab.PROFILE },
                    )
                    Tab.NODES -> NodesScreen(
                        nodes = nodes,
                        loading = nodesLoading,
                        selected = selectedNode,
                        connectedId = if (VpnManager.isConnected) VpnManager.nodeId else 0,
                        connecting = connecting,
                        onSelect = { selectedNode = it },
                        onConnect = { requestConnect(it) },
                        onRefresh = ::loadNodes,
                    )
                    Tab.PLANS -> PlansScreen(
                        membership = membership,
                        onMembershipChange = onMembershipChange,
                        onNotify = { notify(it) },
                    )
                    Tab.PROFILE -> ProfileScreen(
                        user = user,
                        membership = membership,
                        config = config,
                        onUserChange = onUserChange,
                        onMembershipChange = onMembershipChange,
                        onLoggedOut = onLoggedOut,
                        onRecharge = { tab = Tab.PLANS },
                        onToast = { notify(it) },
                    )
                }
            }
            // 底部导航（4 项）
            BottomBar(tab) { tab = it }
        }

        // Toast
        if (message != null) {
            // Drawn after the Column, so the toast overlays the top of whichever tab is showing.
            Box(
                Modifier.align(Alignment.TopCenter).padding(start = 24.dp, top = 18.dp, end = 24.dp)
                    .clip(RoundedCornerShape(12.dp)).background(CvColors.panel2.copy(alpha = 0.98f))
                    .padding(horizontal = 18.dp, vertical = 11.dp),
            ) { Text(message ?: "", color = CvColors.text, fontSize = 12.5.sp) }
        }
    }
}

/**
 * Lays out one equally weighted item per Tab, and reports a tap on any item through onSelect, even
 * on the current tab.
 */
@Composable
private fun BottomBar(current: Tab, onSelect: (Tab) -> Unit) {
    Surface(color = Color(0xFF0A1322), border = BorderStroke(1.dp, CvColors.line)) {
        Row(
            modifier = Modifier.fillMaxWidth().height(64.dp).padding(horizontal = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            // Enum declaration order decides the left-to-right order of the items.
            Tab.values().forEach { t ->
                val active = t == current
                Column(
                    modifier = Modifier.weight(1f).clip(RoundedCornerShape(14.dp))
                        .clickable { onSelect(t) }.padding(vertical = 8.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Icon(
                        imageVector = when (t) {
                            Tab.HOME -> Icons.Filled.Home
                            Tab.NODES -> Icons.Filled.Star
                            Tab.PLANS -> Icons.Filled.ShoppingCart
                            Tab.PROFILE -> Icons.Filled.Person
                        },
                        contentDescription = t.label,
                        modifier = Modifier.size(21.dp),
                        tint = if (active) CvColors.cyan else CvColors.muted,
                    )
                    Spacer(Modifier.height(3.dp))
                    Text(t.label, color = if (active) CvColors.text else CvColors.muted, fontSize = 10.5.sp, fontWeight = if (active) FontWeight.SemiBold else FontWeight.Normal)
                }
            }
        }
    }
}
