/*
 * Runs a foreground VPN whose TUN interface routes only its own DNS address, reading packets on a
 * worker thread, handing each to a relay and writing any reply back. Each START bumps a run
 * number, and the worker and a once-a-second stats thread loop only while that number is still
 * active, so a superseded run exits without touching service state. The packet loop and the stats
 * thread share the traffic counters; the stats thread reports speeds, refreshes the notification
 * and sends a heartbeat every 20 seconds. The sessionEnded flag lets a session end be reported at
 * most once, whether it comes from STOP, revoke, destroy, heartbeat or a node switch.
 */
package com.welbevan.app.vpn

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.content.pm.ServiceInfo
import android.net.VpnService
import android.os.Build
import android.os.ParcelFileDescriptor
import com.welbevan.app.MainActivity
import com.welbevan.app.R
import com.welbevan.app.core.Repo
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.net.DatagramSocket
import java.net.Socket
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong

/**
 * Android VpnService 实现。
 * 建立 TUN 接口，把 DNS 请求经节点的 SOCKS5 代理转发。
 */
class WelbeVanService : VpnService() {

    companion object {
        const val ACTION_START = "com.welbevan.app.vpn.START"
        const val ACTION_STOP = "com.welbevan.app.vpn.STOP"

        const val EXTRA_HOST = "host"
        const val EXTRA_SOCKS_PORT = "socks_port"
        const val EXTRA_DNS = "dns"
        const val EXTRA_MTU = "mtu"
        const val EXTRA_NODE_NAME = "node_name"
        const val EXTRA_SESSION_KEY = "session_key"
        const val EXTRA_ASSIGNED_IP = "assigned_ip"

        private const val NOTIFICATION_ID = 1001
        private const val CHANNEL_ID = "welbevan_status"
    }

    private var tunnel: ParcelFileDescriptor? = null
    private var worker: Thread? = null
    private var statsWorker: Thread? = null
    /**
     * Set by every stop path and cleared only when a new run starts; both loops test it together
     * with activeRun.
     */
    @Volatile private var stopRequested = false

    /** 每次 START 递增，旧线程据此退出 */
    private val runSeq = AtomicInteger(0)
    /**
     * Run number the loops must match to keep going; set to -1 during a node switch so no old loop
     * matches.
     */
    @Volatile private var activeRun = 0

    @Volatile private var nodeName: String = ""
    @Volatile private var sessionKey: String = ""
    /**
     * Session start in epoch seconds; durations are now/1000 minus this, floored at 0.
     */
    @Volatile private var connectedAt: Long = 0L
    /**
     * Bytes read from the TUN count as up and reply bytes written back count as down; both reset
     * on each START.
     */
    private val bytesUp = AtomicLong(0)
    private val bytesDown = AtomicLong(0)
    /** 当前会话是否已上报终止 */
    private val sessionEnded = AtomicBoolean(true)

    override fun onCreate() {
        super.onCreate()
        createChannel()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            ACTION_STOP -> {
                shutdown(sendEnd = true, notifyUi = true)
                return START_NOT_STICKY
            }
            ACTION_START -> {
                val host = intent.getStringExtra(EXTRA_HOST).orEmpty()
                // A START without a host stops the service without reporting a session end.
                if (host.isBlank()) {
                    shutdown(sendEnd = false, notifyUi = true)
                    return START_NOT_STICKY
                }
                // 切换节点/重新连接：先中止旧线程，并上报旧会话
                if (worker != null) {
                    // runSeq starts at 0 and only increments, so -1 matches no run: both old loops
                    // stop at their next check and the old worker's finally block skips shutdown.
                    activeRun = -1
                    // The old key and counters are captured here, before they are reset below, so
                    // the end report carries the old session's values.
                    val oldKey = sessionKey
                    val oldUp = bytesUp.get()
                    val oldDown = bytesDown.get()
                    val oldDur = (System.currentTimeMillis() / 1000 - connectedAt).coerceAtLeast(0)
                    val hadSession = !sessionEnded.get()
                    sessionEnded.set(true)
                    stopRequested = true
                    tunnel?.let { closeQuietly(it) }
                    tunnel = null
                    relay?.close()
                    relay = null
                    try {
                        // The joins wait at most 800 ms and 300 ms; threads still running
                        // afterwards exit on their own through the run check.
                        worker?.join(800)
                        statsWorker?.join(300)
                    } catch (_: InterruptedException) {
                    }
                    // sessionEnded was already set above, so a late endSessionAsync from the old
                    // worker cannot report this session a second time.
                    if (hadSession) endSessionValues(oldKey, oldUp, oldDown, oldDur)
                }
                nodeName = intent.getStringExtra(EXTRA_NODE_NAME) ?: "酷云VPN"
                sessionKey = intent.getStringExtra(EXTRA_SESSION_KEY).orEmpty()
                sessionEnded.set(false)
                connectedAt = System.currentTimeMillis() / 1000
                bytesUp.set(0)
                bytesDown.set(0)

                startForegroundCompat("正在建立加密隧道…")
                stopRequested = false
                // The new run number, e.g. 3 after two earlier STARTs, is passed to both threads
                // as their identity.
                val run = runSeq.incrementAndGet()
                activeRun = run
                val socksPort = intent.getIntExtra(EXTRA_SOCKS_PORT, 1080)
                val dns = intent.getStringExtra(EXTRA_DNS) ?: "1.1.1.1"
                val mtu = intent.getIntExtra(EXTRA_MTU, 1400)

                val cfg = TunnelConfig(host, socksPort, dns, mtu, nodeName)
                VpnManager.onServiceStatus(VpnManager.Status.CONNECTING)

                worker = Thread { runTunnel(cfg, run) }.apply {
                    isDaemon = true
                    start()
                }
                return START_STICKY
            }
        }
        // Any other or null action, including a sticky restart with a null intent, does nothing
        // and asks not to be restarted.
        return START_NOT_STICKY
    }

    private var relay: Socks5DnsRelay? = null

    private fun runTunnel(cfg: TunnelConfig, run: Int) {
        var localRelay: Socks5DnsRelay? = null
        var localTunnel: ParcelFileDescriptor? = null
        try {
            // The relay's sockets go through VpnService.protect so its own traffic bypasses the
            // tunnel.
            localRelay = Socks5DnsRelay(
                cfg.host,
                cfg.socksPort,
                object : SocketProtector {
                    override fun protectTcp(socket: Socket): Boolean = protect(socket)
                    override fun protectUdp(socket: DatagramSocket): Boolean = protect(socket)
                },
            )
            localRelay.dnsServer = cfg.dns
            // The relay connects before the TUN exists, so a failed connection throws into the
            // catch before any interface is created.
            localRelay.connect()
            // Published to the field only after connect succeeds, so that stop paths can close it.
            relay = localRelay

            // A /32 address plus a single /32 route to the advertised DNS server means only
            // traffic to that address enters the TUN.
            val builder = Builder()
                .setSession("酷云VPN · ${cfg.nodeName}")
                .setMtu(cfg.mtu.coerceIn(1280, 1500))
                .addAddress("10.8.0.2", 32)
                .addDnsServer("10.8.0.1")
                .addRoute("10.8.0.1", 32)

            try {
                // Excluding this app's own package keeps its traffic off the tunnel; a failure is
                // ignored and the tunnel still comes up.
                builder.addDisallowedApplication(packageName)
            } catch (_: Exception) {
            }

            // establish returns null when VPN consent is missing; that case becomes an IOException
            // reported through the catch.
            val pfd = builder.establish()
                ?: throw IOException("无法创建 TUN 接口，请重新授予 VPN 权限")
            localTunnel = pfd
            tunnel = pfd

            VpnManager.onServiceStatus(VpnManager.Status.CONNECTED)
            updateNotification("已连接 · ${cfg.nodeName}")
            startStatsLoop(run)

            val input = FileInputStream(pfd.fileDescriptor)
            val output = FileOutputStream(pfd.fileDescriptor)
            // At 32767 bytes the buffer is far larger than the clamped MTU of at most 1500, so
            // each read holds a whole packet.
            val buf = ByteArray(32767)

            while (!stopRequested && activeRun == run) {
                val n = try {
                    input.read(buf)
                } catch (_: IOException) {
                    break
                }
                // Zero-length reads are skipped rather than ending the loop.
                if (n <= 0) continue
                bytesUp.addAndGet(n.toLong())

                // A null or empty reply writes nothing and adds nothing to bytesDown.
                val reply = localRelay.handlePacket(buf, n)
                if (reply != null && reply.isNotEmpty()) {
                    try {
                        output.write(reply)
                        bytesDown.addAndGet(reply.size.toLong())
                    } catch (_: IOException) {
                        break
                    }
                }
            }
        } catch (e: Throwable) {
            // Errors are reported only for the current run when no stop was requested, so closing
            // the tunnel during a switch or stop stays silent.
            if (!stopRequested && activeRun == run) {
                VpnManager.onError(
                    e.message ?: "连接节点失败，请更换节点后重试",
                )
            }
        } finally {
            try {
                // The local copies are closed, since the fields may already point at a newer run's
                // objects.
                localRelay?.close()
            } catch (_: Exception) {
            }
            localTunnel?.let { closeQuietly(it) }
            // 只有仍是当前这一轮时才收尾，被新 START 取代的旧线程不动服务状态
            if (activeRun == run) {
                // sendEnd follows sessionEnded, and endSessionAsync re-checks it atomically, so
                // the end is reported once.
                shutdown(sendEnd = !sessionEnded.get(), notifyUi = false)
            }
        }
    }

    private fun startStatsLoop(run: Int) {
        statsWorker = Thread {
            var lastUp = 0L
            var lastDown = 0L
            var lastTickMs = System.currentTimeMillis()
            var lastBeatMs = System.currentTimeMillis()
            while (!stopRequested && activeRun == run) {
                try {
                    Thread.sleep(1000)
                } catch (_: InterruptedException) {
                    break
                }
                val now = System.currentTimeMillis()
                // Elapsed time is floored at 200 ms; e.g. 2000 new bytes after 1250 ms gives 1600
                // B/s, while any gap under 200 ms counts as 0.2 s.
                val dtSec = ((now - lastTickMs).coerceAtLeast(200)) / 1000.0
                val u = bytesUp.get()
                val d = bytesDown.get()
                // Negative deltas, as after the counters reset for a new START, are clamped to 0.
                val upSpeed = ((u - lastUp) / dtSec).toLong().coerceAtLeast(0)
                val downSpeed = ((d - lastDown) / dtSec).toLong().coerceAtLeast(0)
                lastUp = u
                lastDown = d
                lastTickMs = now

                VpnManager.onTraffic(u, d, upSpeed, downSpeed)
                updateNotification(
                    "已连接 · ${formatSpeed(upSpeed + downSpeed)} · ↓${formatBytes(d)} ↑${formatBytes(u)}",
                )

                // 每 20 秒发一次心跳
                if (now - lastBeatMs >= 20_000) {
                    lastBeatMs = now
                    try {
                        // The heartbeat runs on this thread, so a slow call delays the next tick;
                        // it sends the current session key and totals.
                        val hb = Repo.heartbeat(sessionKey, u, d)
                        if (hb.shouldDisconnect) {
                            VpnManager.onError(hb.reason.ifBlank { "会话已被服务端终止" })
                            // A server-requested disconnect reports the reason, ends the session
                            // and stops, and the return ends this thread at once.
                            shutdown(sendEnd = true, notifyUi = false)
                            return@Thread
                        }
                    } catch (_: Throwable) {
                        // 心跳失败不立刻断开
                    }
                }
            }
        }.apply { isDaemon = true; start() }
    }

    /**
     * Shared teardown for STOP, revoke, a missing host, a heartbeat disconnect and a finished
     * current run; it leaves the foreground and stops the service.
     */
    private fun shutdown(sendEnd: Boolean, notifyUi: Boolean) {
        stopRequested = true
        tunnel?.let { closeQuietly(it) }
        tunnel = null
        relay?.close()
        relay = null

        // 上报会话终止
        if (sendEnd) endSessionAsync()

        if (notifyUi) {
            VpnManager.onDisconnected()
        }
        stopForegroundCompat()
        stopSelf()
    }

    private fun endSessionAsync() {
        // compareAndSet makes the end report happen once even when several stop paths race; a
        // blank key still marks the session ended but sends nothing.
        if (!sessionEnded.compareAndSet(false, true)) return
        val key = sessionKey
        if (key.isBlank()) return
        endSessionValues(
            key,
            bytesUp.get(),
            bytesDown.get(),
            (System.currentTimeMillis() / 1000 - connectedAt).coerceAtLeast(0),
        )
    }

    /**
     * The network call runs on a daemon thread so that callers on the main thread never block;
     * failures are ignored.
     */
    private fun endSessionValues(key: String, bu: Long, bd: Long, duration: Long) {
        if (key.isBlank()) return
        Thread {
            try {
                Repo.endSession(key, bu, bd, duration)
            } catch (_: Throwable) {
            }
        }.apply { isDaemon = true; start() }
    }

    override fun onRevoke() {
        // Runs when VPN permission is withdrawn; it reports the end and tells the UI.
        shutdown(sendEnd = true, notifyUi = true)
        super.onRevoke()
    }

    override fun onDestroy() {
        // Reports the end only if no other path has done so; it neither leaves the foreground nor
        // notifies the UI.
        if (!sessionEnded.get()) endSessionAsync()
        stopRequested = true
        tunnel?.let { closeQuietly(it) }
        relay?.close()
        super.onDestroy()
    }

    // ---------- 通知 ----------
    private fun createChannel() {
        val mgr = getSystemService(NotificationManager::class.java)
        // Creation is skipped when the channel already exists.
        if (mgr.getNotificationChannel(CHANNEL_ID) != null) return
        mgr.createNotificationChannel(
            NotificationChannel(
                CHANNEL_ID,
                getString(R.string.notification_channel_name),
                NotificationManager.IMPORTANCE_LOW,
            ).apply {
                description = getString(R.string.notification_channel_desc)
                setShowBadge(false)
            },
        )
    }

    private fun buildNotification(text: String): Notification {
        val openIntent = Intent(this, MainActivity::class.java)
        // Request code 0 with UPDATE_CURRENT reuses one PendingIntent; FLAG_IMMUTABLE is required
        // on newer Android versions.
        val pi = PendingIntent.getActivity(
            this, 0, openIntent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        // The notification is ongoing and alerts only once, so the per-second text updates neither
        // dismiss it nor re-alert.
        return Notification.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_stat_vpn)
            .setContentTitle(getString(R.string.notification_title))
            .setContentText(text)
            .setContentIntent(pi)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .build()
    }

    private fun startForegroundCompat(text: String) {
        val n = buildNotification(text)
        // Android 14 and later need the foreground service type passed explicitly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            startForeground(
                NOTIFICATION_ID,
                n,
                ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE,
            )
        } else {
            startForeground(NOTIFICATION_ID, n)
        }
    }

    private fun updateNotification(text: String) {
        // Notification failures are swallowed so the stats loop keeps running.
        try {
            getSystemService(NotificationManager::class.java)
                .notify(NOTIFICATION_ID, buildNotification(text))
        } catch (_: Exception) {
        }
    }

    private fun stopForegroundCompat() {
        stopForeground(STOP_FOREGROUND_REMOVE)
    }

    private fun closeQuietly(fd: ParcelFileDescriptor) {
        try {
            fd.close()
        } catch (_: Exception) {
        }
    }

    /**
     * Uses binary units, e.g. 1536 gives "1.5 KB" and 5 GiB gives "5.00 GB"; Locale.US keeps the
     * decimal separator a dot.
     */
    private fun formatBytes(v: Long): String = when {
        v < 1024 -> "$v B"
        v < 1024 * 1024 -> String.format(Locale.US, "%.1f KB", v / 1024.0)
        v < 1024L * 1024 * 1024 -> String.format(Locale.US, "%.1f MB", v / (1024.0 * 1024))
        else -> String.format(Locale.US, "%.2f GB", v / (1024.0 * 1024 * 1024))
    }

    private fun formatSpeed(v: Long): String = "${formatBytes(v)}/s"

    /**
     * Immutable snapshot of the START extras handed to the worker, so later intents cannot change
     * a running tunnel's settings.
     */
    private data class TunnelConfig(
        val host: String,
        val socksPort: Int,
        val dns: String,
        val mtu: Int,
        val nodeName: String,
    )
}
