/*
 * Shows a purchase confirmation panel for one plan: its name and price, a line of plan terms, a
 * choice of payment method, a cancel button, a pay button and a small footnote. All changing state
 * lives in MutableState holders passed in by the caller, so the caller sees every change this code
 * makes. payMethod holds the selected method key. paying disables both buttons and swaps the pay
 * label for a spinner. dialogPlan is cleared on cancel or success, and successText receives a
 * summary after payment. Paying runs createOrder and then payOrder in the background, then reloads
 * data through loadPlans.
 */
package com.welbevan.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.welbevan.app.core.Fmt
import com.welbevan.app.core.Membership
import com.welbevan.app.core.Order
import com.welbevan.app.core.Plan
import com.welbevan.app.core.Repo
import com.welbevan.app.core.async
import com.welbevan.app.ui.theme.CvColors

/**
 * Holds no state of its own; every field is either an input or a caller-owned holder that this
 * panel reads and writes.
 */
private class PlansPurchaseContent(
    private val plan: Plan,
    private val payMethod: MutableState<String>,
    private val onMembershipChange: (Membership?) -> Unit,
    private val onNotify: (String) -> Unit,
    private val paying: MutableState<Boolean>,
    private val dialogPlan: MutableState<Plan?>,
    private val successText: MutableState<String?>,
    private val loading: MutableState<Boolean>,
    private val plans: MutableState<List<Plan>>,
    private val orders: MutableState<List<Order>>,
) {
    /**
     * Declared as an extension on ColumnScope, so it can only be invoked from inside a Column's
     * content, where its children stack vertically.
     */
    @Composable
    operator fun ColumnScope.invoke() {
        Text(

            "确认购买",

            color = CvColors.text,

            fontSize = 16.sp,

            fontWeight = FontWeight.SemiBold,

        )

        Spacer(Modifier.height(14.dp))

        // SpaceBetween pushes the plan name to the left edge and the price to the right edge.
        Row(

            modifier = Modifier.fillMaxWidth(),

            horizontalArrangement = Arrangement.SpaceBetween,

            verticalAlignment = Alignment.Top,

        ) {

            Text(plan.name, color = CvColors.text, fontSize = 13.5.sp)

            Text(

                Fmt.money(plan.price),

                color = CvColors.cyan,

                fontSize = 18.sp,

                fontWeight = FontWeight.Bold,

            )

        }

        Spacer(Modifier.height(8.dp))

        // With days 30, trafficGb 100 and deviceLimit 3, this reads "30 天有效期 · 100 GB 流量 · 3 台设备".
        Text(

            "${plan.days} 天有效期 · ${plan.trafficGb} GB 流量 · ${plan.deviceLimit} 台设备",

            color = CvColors.muted,

            fontSize = 11.sp,

        )

        Spacer(Modifier.height(16.dp))

        Text("支付方式", color = CvColors.muted, fontSize = 11.sp)

        Spacer(Modifier.height(8.dp))

        // Both options have weight 1f, so they split the row evenly. A value in payMethod other
        // than "alipay" or "wechat" leaves neither option marked selected.
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {

            PayMethod(

                text = "支付宝",

                selected = payMethod.value == "alipay",

                modifier = Modifier.weight(1f),

                onClick = { payMethod.value = "alipay" },

            )

            PayMethod(

                text = "微信支付",

                selected = payMethod.value == "wechat",

                modifier = Modifier.weight(1f),

                onClick = { payMethod.value = "wechat" },

            )

        }

        Spacer(Modifier.height(18.dp))

        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {

            // Cancel only clears dialogPlan, and its clicks are ignored while paying.value is
            // true.
            Box(

                Modifier

                    .weight(1f)

                    .height(44.dp)

                    .clip(RoundedCornerShape(12.dp))

                    .background(CvColors.panel2)

                    .clickable(enabled = !paying.value) { dialogPlan.value = null },

                contentAlignment = Alignment.Center,

            ) {

                Text("取消", color = CvColors.muted, fontSize = 13.sp)

            }

            // Creates and pays the order in the background, then refreshes plans and orders.
            val onPay: () -> Unit = remember(plan, onMembershipChange, onNotify) {

                {

                    // Setting paying first disables both buttons at once, so a second tap cannot
                    // start a second order while this one is in flight. payMethod is not a
                    // remember key because its value is read fresh each time the lambda runs.
                    paying.value = true

                    async({

                        // payOrder needs the orderNo that createOrder returns, so the two calls
                        // must stay in this order. The value payOrder returns is what onSuccess
                        // receives as m.
                        val order = Repo.createOrder(plan.id, payMethod.value)

                        Repo.payOrder(order.orderNo)

                    }, onSuccess = { m ->

                        paying.value = false

                        dialogPlan.value = null

                        onMembershipChange(m)

                        successText.value = "开通成功\n${m.level} · 有效期至 ${Fmt.dateTime(m.expireTime)}\n可用流量 ${Fmt.bytes(m.trafficLeft)}"

                        loadPlans(loading, plans, orders, onNotify)

                    }, onError = {

                        paying.value = false

                        onNotify(it.message ?: "支付失败")

                    })

                }

            }

            // Weights 1.4f against 1f give the pay button about 58% of the width left after the
            // 10dp gap. Its clicks are also ignored while paying.
            Box(

                Modifier

                    .weight(1.4f)

                    .height(44.dp)

                    .clip(RoundedCornerShape(12.dp))

                    .background(

                        Brush.linearGradient(listOf(CvColors.blue, CvColors.purple)),

                    )

                    .clickable(enabled = !paying.value) { onPay() },

                contentAlignment = Alignment.Center,

            ) {

                // The spinner takes the label's place only until onSuccess or onError resets paying
                // to false.
                if (paying.value) {

                    CircularProgressIndicator(

                        modifier = Modifier.size(18.dp),

                        color = Color.White,

                        strokeWidth = 2.dp,

                    )

                } else {

                    Text(

                        "立即支付 ${Fmt.money(plan.price)}",

                        color = Color.White,

                        fontSize = 13.sp,

                        fontWeight = FontWeight.SemiBold,

                    )

                }

            }

        }

        Spacer(Modifier.height(10.dp))

        // Faded to 60% alpha and centred under the buttons as a footnote describing the order
        // flow.
        Text(

            "演示环境走真实订单流程：创建订单 → 支付回调 → 权益入账",

            modifier = Modifier.fillMaxWidth(),

            color = CvColors.muted.copy(alpha = 0.6f),

            fontSize = 9.5.sp,

            textAlign = TextAlign.Center,

        )

    }
}

/** Loads plans and orders into the caller's holders, as PlansScreen's reload does. */
private fun loadPlans(
    loading: MutableState<Boolean>,
    plans: MutableState<List<Plan>>,
    orders: MutableState<List<Order>>,
    onNotify: (String) -> Unit,
) {
    loading.value = true
    async({ Repo.plans() to Repo.orders() }, { (p, o) ->
        plans.value = p; orders.value = o; loading.value = false
    }, { loading.value = false; onNotify(it.message ?: "套餐加载失败") })
}
