/*
 * The nodes tab: a title with the node count and a refresh control, a spinner until the first
 * list arrives, then one card per node drawn by NodesScreenItem. A tap on a card selects its
 * node. The row's button disconnects on the connected row, as the power button does; on any
 * other row it selects the node and asks MainShell to connect, which refuses a locked node.
 */
package com.welbevan.app.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.welbevan.app.core.VpnNode
import com.welbevan.app.ui.components.EmptyHint
import com.welbevan.app.ui.components.GlassCard
import com.welbevan.app.ui.theme.CvColors
import com.welbevan.app.vpn.VpnManager

/**
 * Holds no state of its own: the list, the loading flag, the selection and the connection state
 * all come from the caller. Every action leaves through onSelect, onConnect or onRefresh, or
 * through VpnManager for a disconnect.
 */
@Composable
fun NodesScreen(
    nodes: List<VpnNode>,
    loading: Boolean,
    selected: VpnNode?,
    connectedId: Int,
    connecting: Boolean,
    onSelect: (VpnNode) -> Unit,
    onConnect: (VpnNode) -> Unit,
    onRefresh: () -> Unit,
) {
    // Read during composition because VpnManager.disconnect needs a Context, while the row's click
    // lambda runs later, outside composition, where LocalContext cannot be read.
    val ctx = LocalContext.current
    Column(Modifier.fillMaxSize()) {
        Row(Modifier.fillMaxWidth().padding(start = 20.dp, top = 16.dp, end = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text("节点列表", color = CvColors.text, fontSize = 20.sp, fontWeight = FontWeight.Bold)
                Spacer(Modifier.height(4.dp))
                // The count is simply nodes.size, so it reads 0 while the first list is still
                // loading.
                Text("共 ${nodes.size} 个节点", color = CvColors.muted, fontSize = 11.sp)
            }
            // The button only calls onRefresh; the loading flag and the new list come back from
            // the caller.
            IconButton(onClick = onRefresh) {
                Icon(Icons.Filled.Refresh, contentDescription = "刷新节点", tint = CvColors.muted, modifier = Modifier.size(20.dp))
            }
        }
        when {
            // The spinner needs both conditions. A refresh over a list that is already shown keeps
            // the old cards on screen instead of blanking them.
            loading && nodes.isEmpty() -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(Modifier.size(24.dp), color = CvColors.blue, strokeWidth = 2.dp)
            }
            // Reached only once loading is false and the list is still empty.
            nodes.isEmpty() -> EmptyHint("暂无可用节点")
            else -> LazyColumn(
                contentPadding = PaddingValues(start = 20.dp, top = 14.dp, end = 20.dp, bottom = 28.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // Keying by node.id keeps each card's composition tied to its node when a refresh
                // reorders the list. LazyColumn rejects duplicate keys, so ids must be unique.
                items(nodes, key = { it.id }) { node ->
                    val isConnected = node.id == connectedId
                    // A tap anywhere on the card only selects. The row's button has its own
                    // handler inside, so a press on it runs onConnect instead.
                    GlassCard(Modifier.clickable { onSelect(node) }, padding = 0) {
                        // isSelected compares ids, not objects, so the highlight survives a
                        // refresh that supplies new VpnNode instances with the same id. A null
                        // selection highlights no row. Every row gets the same connecting flag.
                        NodesScreenItem(
                            node = node,
                            isSelected = node.id == selected?.id,
                            connecting = connecting,
                            onConnect = { if (isConnected) VpnManager.disconnect(ctx) else { onSelect(it); onConnect(it) } },
                            isConnected = isConnected,
                        )
                    }
                }
            }
        }
    }
}
