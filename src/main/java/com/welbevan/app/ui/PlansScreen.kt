/*
 * Lets the user browse plans, buy one and see recent orders. On first composition it loads plans
 * and orders together through Repo, keeping them in remembered state. Tapping a plan card stores
 * that plan in buying, which opens a payment dialog. A successful purchase reports the new
 * Membership to the caller, reloads both lists and then swaps the payment dialog for a success
 * dialog. Failures only reach the user through onNotify, and the dialog stays open so they can
 * retry.
 */
package com.welbevan.app.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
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
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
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
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import com.welbevan.app.core.Fmt
import com.welbevan.app.core.Membership
import com.welbevan.app.core.Order
import com.welbevan.app.core.OrderStatus
import com.welbevan.app.core.Plan
import com.welbevan.app.core.Repo
import com.welbevan.app.core.async
import com.welbevan.app.ui.components.GlassCard
import com.welbevan.app.ui.components.PrimaryButton
import com.welbevan.app.ui.components.Tag
import com.welbevan.app.ui.theme.CvColors

/**
 * All state lives in remember, so it survives recomposition but is reset when the screen leaves
 * composition. The membership shown here is owned by the caller, which gets changes back through
 * onMembershipChange.
 */
@Composable
fun PlansScreen(membership: Membership, onMembershipChange: (Membership) -> Unit, onNotify: (String) -> Unit) {
    var plans by remember { mutableStateOf<List<Plan>>(emptyList()) }
    var orders by remember { mutableStateOf<List<Order>>(emptyList()) }
    var loading by remember { mutableStateOf(true) }
    // The plan whose payment dialog is open, or null when no dialog is showing.
    var buying by remember { mutableStateOf<Plan?>(null) }
    // Holds either "alipay" or "wxpay", which is passed as-is to Repo.buyPlan. Because it is
    // remembered at screen level, the last choice carries over to the next dialog.
    var payMethod by remember { mutableStateOf("alipay") }
    // True while a purchase request is in flight. It disables the pay button and blocks dismissing
    // the dialog.
    var paying by remember { mutableStateOf(false) }
    // A non-null value is the message shown in the success dialog. Clearing it closes that dialog.
    var success by remember { mutableStateOf<String?>(null) }

    // Both lists are fetched in one background call as a Pair, so they are always replaced
    // together. On failure the old lists stay, loading is cleared, and the error message (or a
    // fallback text) goes to onNotify.
    fun reload() {
        loading = true
        async({ Repo.plans() to Repo.orders() }, { (p, o) ->
            plans = p; orders = o; loading = false
        }, { loading = false; onNotify(it.message ?: "套餐加载失败") })
    }
    // The Unit key makes this run only on the first composition, not on every recomposition.
    LaunchedEffect(Unit) { reload() }

    Column(Modifier.fillMaxSize()) {
        Column(
            modifier = Modifier.padding(start = 20.dp, top = 16.dp, end = 20.dp),
        ) {
            Text("套餐中心", color = CvColors.text, fontSize = 20.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(4.dp))
            // The subtitle changes with membership.active. It shows level, remaining days and
            // formatted traffic when active, and a promotional line otherwise.
            Text(
                if (membership.active) "当前 ${membership.level} · 剩余 ${membership.remainDays} 天 · ${Fmt.bytes(membership.trafficLeft)} 可用"
                else "开通套餐，解锁全部线路与高速流量",
                color = CvColors.muted, fontSize = 11.sp,
            )
        }

        // The spinner only appears while nothing has been loaded yet. Later reloads, such as the
        // one after a purchase, keep the old list visible while they run.
        if (loading && plans.isEmpty()) {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(Modifier.size(24.dp), color = CvColors.blue, strokeWidth = 2.dp)
            }
            // Column is inline, so this return exits PlansScreen itself. While the spinner shows,
            // neither dialog below is composed.
            return
        }

        LazyColumn(
            contentPadding = PaddingValues(start = 20.dp, top = 14.dp, end = 20.dp, bottom = 28.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // Plan ids serve as LazyColumn keys, so they must be unique within the list. Compose
            // rejects duplicate keys.
            items(plans, key = { it.id }) { plan ->
                PlanCard(plan) { buying = plan }
            }
            // All orders go into one lazy item and are laid out eagerly with forEach. The section
            // is omitted when the list is empty.
            item {
                if (orders.isNotEmpty()) {
                    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                        Text("最近订单", color = CvColors.text, fontSize = 13.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.padding(top = 8.dp))
                        orders.forEach { order ->
                            GlassCard(modifier = Modifier.fillMaxWidth(), cornerRadius = 14) {
                                Row(verticalAlignment = Alignment.CenterVertically) {
                                    Column(Modifier.weight(1f)) {
                                        Text(order.planName, color = CvColors.text, fontSize = 12.5.sp, fontWeight = FontWeight.SemiBold)
                                        Spacer(Modifier.height(3.dp))
                                        Text("${order.id} · ${Fmt.dateTime(order.createTime)}", color = CvColors.muted, fontSize = 9.5.sp)
                                    }
                                    Column(horizontalAlignment = Alignment.End) {
                                        Text(Fmt.money(order.amount), color = CvColors.text, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                                        Spacer(Modifier.height(4.dp))
                                        // The status is mapped to a label and colour: green for
                                        // paid, amber for pending, muted for cancelled.
                                        when (order.status) {
                                            OrderStatus.paid -> Tag("已支付", CvColors.green)
                                            OrderStatus.pending -> Tag("待支付", CvColors.amber)
                                            OrderStatus.cancelled -> Tag("已取消", CvColors.muted)
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    // Purchase dialog
    val selected = buying
    // buying is a delegated var, so it cannot be smart-cast. The local copy is non-null here, and
    // the payment callback keeps using it even after buying is reset.
    if (selected != null) {
        // Tapping outside is ignored while a payment is processing, so the dialog cannot vanish
        // mid-request.
        Dialog(onDismissRequest = { if (!paying) buying = null }) {
            GlassCard(cornerRadius = 20) {
                Column(Modifier.fillMaxWidth()) {
                    Text("确认支付", color = CvColors.text, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                    Spacer(Modifier.height(14.dp))
                    Box(
                        Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp))
                            .background(CvColors.panel2.copy(alpha = 0.6f)).padding(14.dp),
                    ) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Column(Modifier.weight(1f)) {
                                Text(selected.name, color = CvColors.text, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                                Spacer(Modifier.height(3.dp))
                                Text(
                                    "${selected.days} 天 · ${selected.trafficGb} GB · ${selected.deviceLimit} 台设备",
                                    color = CvColors.muted, fontSize = 10.5.sp,
                                )
                            }
                            Text(Fmt.money(selected.price), color = CvColors.cyan, fontSize = 20.sp, fontWeight = FontWeight.Bold)
                        }
                    }
                    Spacer(Modifier.height(12.dp))
                    Text("支付方式", color = CvColors.muted, fontSize = 10.sp, fontWeight = FontWeight.SemiBold)
                    Spacer(Modifier.height(8.dp))
                    Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                        // Only one method can be selected, because each tile compares against the
                        // same payMethod string.
                        PayMethod("支付宝", payMethod == "alipay", Modifier.weight(1f)) { payMethod = "alipay" }
                        PayMethod("微信支付", payMethod == "wxpay", Modifier.weight(1f)) { payMethod = "wxpay" }
                    }
                    Spacer(Modifier.height(16.dp))
                    // enabled = !paying stops a second tap from sending a duplicate purchase while
                    // the first is pending.
                    PrimaryButton(
                        text = if (paying) "支付处理中…" else "立即支付 ${Fmt.money(selected.price)}",
                        enabled = !paying, loading = paying,
                        onClick = {
                            paying = true
                            async({ Repo.buyPlan(selected.id, payMethod) }, { res ->
                                paying = false
                                // Only the Membership half of the result is used. It is handed to
                                // the caller, which owns the displayed membership.
                                onMembershipChange(res.first)
                                // This refreshes the plans and the order list so the new order
                                // appears. Because plans is non-empty by now, the list stays on
                                // screen instead of the spinner.
                                reload()
                                // Closing the payment dialog before setting success means only the
                                // success dialog remains visible.
                                buying = null
                                success = "${selected.name} 已开通"
                            }, { paying = false; onNotify(it.message ?: "支付失败") })
                        },
                    )
                    Spacer(Modifier.height(8.dp))
                    // The footnote tells the user that payment is taken from the local demo wallet
                    // and fails when the balance is too low.
                    Text(
                        "Demo：复用本地 Demo 用户的钱包余额付款；余额不足会购买失败（与原版一致）。",
                        color = CvColors.muted, fontSize = 9.sp,
                    )
                }
            }
        }
    }

    // The dialog is shown for as long as success holds a message. Both outside taps and the button
    // clear it.
    success?.let { msg ->
        Dialog(onDismissRequest = { success = null }) {
            GlassCard(cornerRadius = 22) {
                Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
                    Text("✅", fontSize = 32.sp)
                    Spacer(Modifier.height(8.dp))
                    Text("支付成功", color = CvColors.text, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                    Spacer(Modifier.height(4.dp))
                    Text(msg, color = CvColors.muted, fontSize = 11.sp)
                    Spacer(Modifier.height(16.dp))
                    PrimaryButton("好的", onClick = { success = null })
                }
            }
        }
    }
}

/**
 * Renders one plan with its price, optional badge, description and limits. onBuy is called from
 * the gradient button only, not from the whole card.
 */
@Composable
private fun PlanCard(plan: Plan, onBuy: () -> Unit) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(18.dp),
        color = CvColors.panel.copy(alpha = 0.85f),
        border = BorderStroke(1.dp, if (plan.badge.isNotBlank()) CvColors.purple.copy(alpha = 0.4f) else CvColors.line),
    ) {
        Column(Modifier.padding(16.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(plan.name, color = CvColors.text, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                if (plan.badge.isNotBlank()) {
                    Spacer(Modifier.size(8.dp))
                    Tag(plan.badge, CvColors.purple)
                }
                Spacer(Modifier.weight(1f))
                Text(Fmt.money(plan.price), color = CvColors.cyan, fontSize = 22.sp, fontWeight = FontWeight.Bold)
                // The struck-through original price only appears when it is higher than the
                // current price. Equal or lower values are hidden.
                if (plan.originalPrice > plan.price) {
                    Spacer(Modifier.size(6.dp))
                    Text(
                        Fmt.money(plan.originalPrice),
                        color = CvColors.muted, fontSize = 10.5.sp,
                        textDecoration = TextDecoration.LineThrough,
                    )
                }
            }
            Spacer(Modifier.height(8.dp))
            Text(plan.description, color = CvColors.muted, fontSize = 11.sp, lineHeight = 17.sp)
            Spacer(Modifier.height(12.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("${plan.days} 天", color = CvColors.text, fontSize = 11.5.sp)
                Dot()
                Text("${plan.trafficGb} GB", color = CvColors.text, fontSize = 11.5.sp)
                Dot()
                Text("${plan.deviceLimit} 台设备", color = CvColors.text, fontSize = 11.5.sp)
                Spacer(Modifier.weight(1f))
                // clickable comes before padding, so the whole padded pill responds to taps. clip
                // comes first, so the ripple stays inside the rounded corners.
                Box(
                    Modifier.clip(RoundedCornerShape(10.dp))
                        .background(Brush.linearGradient(listOf(CvColors.blue, CvColors.purple)))
                        .clickable { onBuy() }.padding(horizontal = 18.dp, vertical = 9.dp),
                ) { Text("立即开通", color = Color.White, fontSize = 11.5.sp, fontWeight = FontWeight.SemiBold) }
            }
        }
    }
}

/**
 * Separator text placed between the days, traffic and device-limit values.
 */
@Composable
private fun Dot() { Text(" · ", color = CvColors.muted, fontSize = 11.sp) }

/**
 * A selectable payment tile whose background and text style reflect selected. The caller passes a
 * weight modifier so the tiles share the row equally.
 */
@Composable
internal fun PayMethod(text: String, selected: Boolean, modifier: Modifier = Modifier, onClick: () -> Unit) {
    // The supplied modifier comes first so the caller's weight applies to the tile's outer size.
    // The height, clip, background and click handling are then layered inside it.
    Box(
        modifier = modifier.height(42.dp)
            .clip(RoundedCornerShape(12.dp))
            .background(if (selected) CvColors.blue.copy(alpha = 0.18f) else CvColors.bg.copy(alpha = 0.4f))
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) { Text(text, color = if (selected) CvColors.cyan else CvColors.muted, fontSize = 12.5.sp, fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal) }
}
