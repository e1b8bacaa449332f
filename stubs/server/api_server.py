#!/usr/bin/env python3
"""Stand-in for the VPN service's API server, which can't be had (not the app's code).

A small working replacement of the calls that the app's Repo makes (../shared/API.md): accounts
and tokens, free-tier memberships whose traffic follows what sessions report, nodes, plans,
orders, sessions with heartbeats and kicks, per-day and per-node traffic, notices and the app
config. State lives in memory, from a small seed. Payment is billing: this stand-in always answers
unpaid, and nothing in it can make an order paid.

Every answer is {"code": 0, "msg": "...", "data": ...}; errors carry a non-zero code and a short
Chinese message. The nodes' tunnel settings point at this machine's SOCKS5 proxy and DNS server
through the settings below (command line), never at an address that the app's code names.
"""
import argparse
import datetime
import hashlib
import json
import secrets
import threading
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse

GB = 1024 ** 3
FREE_TRAFFIC = 10 * GB
FREE_DEVICES = 2
INVITE_BONUS = 2 * GB

lock = threading.Lock()
settings = None
users, tokens, orders, sessions = {}, {}, [], {}
traffic_days = {}   # (user_id, "YYYY-MM-DD") -> [up, down]
traffic_nodes = {}  # (user_id, node_id) -> [bytes, seconds]
seq = {"user": 0, "order": 0, "ip": 1}


class ApiError(Exception):
    def __init__(self, msg, code=1, status=200):
        super().__init__(msg)
        self.msg, self.code, self.status = msg, code, status


def now():
    return datetime.datetime.now().replace(microsecond=0)


def stamp(t):
    return t.isoformat() if t else ""


def hash_pw(salt, pw):
    return hashlib.sha256((salt + pw).encode()).hexdigest()


def add_user(email, password, phone="", nickname=""):
    seq["user"] += 1
    salt = secrets.token_hex(8)
    u = {"id": seq["user"], "email": email, "phone": phone, "nickname": nickname or email.split("@")[0],
         "avatar": "", "invite_code": secrets.token_hex(3).upper(), "create_time": now(),
         "last_login_time": None, "salt": salt, "pw": hash_pw(salt, password),
         "level": "免费用户", "active": False, "expire": None,
         "traffic_total": FREE_TRAFFIC, "traffic_used": 0, "device_limit": FREE_DEVICES}
    users[u["id"]] = u
    return u


def user_json(u):
    return {"id": u["id"], "email": u["email"], "phone": u["phone"], "nickname": u["nickname"],
            "avatar": u["avatar"], "invite_code": u["invite_code"], "create_time": stamp(u["create_time"]),
            "last_login_time": stamp(u["last_login_time"])}


def membership_json(u):
    total, used = u["traffic_total"], u["traffic_used"]
    remain = max(0, (u["expire"] - now()).days) if u["expire"] else 0
    return {"active": u["active"], "level": u["level"], "expire_time": stamp(u["expire"]), "remain_days": remain,
            "traffic_total": total, "traffic_used": used, "traffic_left": max(0, total - used),
            "traffic_percent": round(used * 100.0 / total, 2) if total > 0 else 0.0,
            "device_limit": u["device_limit"]}


def issue_token(u):
    t = secrets.token_hex(24)
    tokens[t] = u["id"]
    u["last_login_time"] = now()
    return {"token": t, "user": user_json(u), "membership": membership_json(u)}


NODES = [
    # id, name, country, city, flag, load, latency, bandwidth, base online, vip
    (1, "香港 01", "中国香港", "香港", "🇭🇰", 35, 42, 1000, 126, False),
    (2, "日本 东京", "日本", "东京", "🇯🇵", 58, 85, 1000, 88, False),
    (3, "新加坡 01", "新加坡", "新加坡", "🇸🇬", 82, 118, 500, 64, False),
    (4, "美国 洛杉矶", "美国", "洛杉矶", "🇺🇸", 46, 168, 2000, 41, True),
    (5, "台湾 专线", "中国台湾", "台北", "🇹🇼", 20, 55, 1000, 23, True),
]


def node(node_id):
    for n in NODES:
        if n[0] == node_id:
            return n
    raise ApiError("节点不存在")


def may_use(u, n):
    return not n[9] or u["active"]


def node_config():
    return {"host": settings.node_host, "port": settings.socks_port, "socks_port": settings.socks_port,
            "dns": settings.dns, "mtu": 1400, "route_mode": "smart"}


def node_json(u, n):
    online = n[8] + sum(1 for s in sessions.values() if s["node_id"] == n[0] and s["open"])
    return {"id": n[0], "name": n[1], "country": n[2], "city": n[3], "flag": n[4], "protocol": "SOCKS5",
            "load": n[5], "latency": n[6], "bandwidth": n[7], "online": online, "is_vip": n[9],
            "status": "online", "accessible": may_use(u, n), "remark": "高级专线" if n[9] else "",
            "config": node_config()}


PLANS = [
    {"id": 1, "name": "月度套餐", "days": 30, "traffic_gb": 100, "price": 15.0, "original_price": 20.0,
     "device_limit": 3, "description": "全部线路 · 不限速 · 适合日常使用", "badge": ""},
    {"id": 2, "name": "季度套餐", "days": 90, "traffic_gb": 300, "price": 39.0, "original_price": 60.0,
     "device_limit": 3, "description": "全部线路 · 不限速 · 专线优先", "badge": "热门"},
    {"id": 3, "name": "年度套餐", "days": 365, "traffic_gb": 1200, "price": 128.0, "original_price": 240.0,
     "device_limit": 5, "description": "全部线路 · 不限速 · 专线优先 · 5 台设备", "badge": "超值"},
]
for p in PLANS:
    p["per_day"] = round(p["price"] / p["days"], 2)

STATUS_TEXT = {"pending": "待支付", "paid": "已支付", "cancelled": "已取消"}

NOTICES = [
    {"id": 1, "title": "欢迎使用", "content": "新用户注册即送 10 GB 流量，邀请好友双方各得 2 GB。", "type_text": "公告",
     "is_top": True, "publish_time": "2026-12-01T09:00:00"},
    {"id": 2, "title": "线路维护", "content": "新加坡 01 将于本周日凌晨 2:00 维护 30 分钟。", "type_text": "维护",
     "is_top": False, "publish_time": "2026-12-10T18:30:00"},
    {"id": 3, "title": "专线上线", "content": "美国洛杉矶与台湾专线已上线，开通套餐即可使用。", "type_text": "活动",
     "is_top": False, "publish_time": "2026-12-12T12:00:00"},
]

APP_CONFIG = {"site_name": "酷云VPN", "site_subtitle": "极速 · 稳定 · 无日志", "service_qq": "800012345",
              "service_email": "support@demo-site.example", "register_enabled": True,
              "announcement": "本周日凌晨新加坡线路维护 30 分钟，期间请切换其他节点。", "app_version": "1.0.0"}


def order_json(o):
    return {"id": o["id"], "order_no": o["order_no"], "plan_name": o["plan_name"], "amount": o["amount"],
            "pay_method": o["pay_method"], "status": o["status"], "status_text": STATUS_TEXT[o["status"]],
            "paid_time": "", "create_time": stamp(o["create_time"])}


def page(items, q):
    size = max(1, min(100, int(q.get("page_size", 20))))
    start = (max(1, int(q.get("page", 1))) - 1) * size
    return {"list": items[start:start + size], "total": len(items)}


def record(s, up, down, duration=None):
    """Adds what a session reports (running totals) beyond what it reported before."""
    du, dd = max(0, up - s["up"]), max(0, down - s["down"])
    s["up"], s["down"] = max(up, s["up"]), max(down, s["down"])
    u = users[s["user_id"]]
    u["traffic_used"] += du + dd
    day = traffic_days.setdefault((u["id"], now().date().isoformat()), [0, 0])
    day[0] += du
    day[1] += dd
    per_node = traffic_nodes.setdefault((u["id"], s["node_id"]), [0, 0])
    per_node[0] += du + dd
    if duration is not None:
        per_node[1] += max(0, duration - s["duration"])
        s["duration"] = max(duration, s["duration"])


def own_session(u, body):
    s = sessions.get(str(body.get("session_key", "")))
    if not s or s["user_id"] != u["id"]:
        raise ApiError("会话不存在")
    return s


def handle(method, path, q, body, auth):
    if path == "/api/app/config" and method == "GET":
        return APP_CONFIG
    if path == "/api/auth/login" and method == "POST":
        account, pw = str(body.get("account", "")).strip(), str(body.get("password", ""))
        u = next((u for u in users.values() if account and account in (u["email"], u["phone"])), None)
        if not u or hash_pw(u["salt"], pw) != u["pw"]:
            raise ApiError("账号或密码错误")
        return issue_token(u)
    if path == "/api/auth/register" and method == "POST":
        email, pw = str(body.get("email", "")).strip(), str(body.get("password", ""))
        phone, invite = str(body.get("phone", "")).strip(), str(body.get("invite_code", "")).strip()
        if "@" not in email:
            raise ApiError("邮箱格式不正确")
        if len(pw) < 6:
            raise ApiError("密码至少 6 位")
        if any(u["email"] == email for u in users.values()):
            raise ApiError("该邮箱已注册")
        if phone and any(u["phone"] == phone for u in users.values()):
            raise ApiError("该手机号已注册")
        inviter = next((u for u in users.values() if invite and u["invite_code"] == invite.upper()), None)
        if invite and not inviter:
            raise ApiError("邀请码无效")
        u = add_user(email, pw, phone)
        if inviter:
            inviter["traffic_total"] += INVITE_BONUS
            u["traffic_total"] += INVITE_BONUS
        return issue_token(u)

    u = users.get(tokens.get(auth))
    if not u:
        raise ApiError("登录已失效，请重新登录", 401, 401)
    if path == "/api/auth/logout" and method == "POST":
        tokens.pop(auth, None)
        return None
    if path in ("/api/auth/me", "/api/user/profile") and method == "GET":
        return {"user": user_json(u), "membership": membership_json(u)}
    if path == "/api/user/profile" and method == "POST":
        nickname = str(body.get("nickname", "")).strip()
        if not nickname or len(nickname) > 20:
            raise ApiError("昵称需为 1-20 个字符")
        u["nickname"] = nickname
        return {"user": user_json(u)}
    if path == "/api/user/password" and method == "POST":
        if hash_pw(u["salt"], str(body.get("old_password", ""))) != u["pw"]:
            raise ApiError("原密码错误")
        new = str(body.get("new_password", ""))
        if len(new) < 6:
            raise ApiError("新密码至少 6 位")
        u["pw"] = hash_pw(u["salt"], new)
        for t in [t for t, uid in tokens.items() if uid == u["id"]]:
            del tokens[t]
        return {"token": issue_token(u)["token"]}
    if path == "/api/nodes" and method == "GET":
        return {"list": [node_json(u, n) for n in NODES]}
    if path == "/api/plans" and method == "GET":
        return {"list": PLANS}
    if path == "/api/orders" and method == "GET":
        mine = [order_json(o) for o in reversed(orders) if o["user_id"] == u["id"]]
        return page(mine, q)
    if path == "/api/orders" and method == "POST":
        plan = next((p for p in PLANS if p["id"] == body.get("plan_id")), None)
        if not plan:
            raise ApiError("套餐不存在")
        seq["order"] += 1
        o = {"id": seq["order"], "order_no": now().strftime("WV%Y%m%d%H%M%S") + "%04d" % seq["order"],
             "user_id": u["id"], "plan_name": plan["name"], "amount": plan["price"],
             "pay_method": str(body.get("pay_method", "alipay")), "status": "pending", "create_time": now()}
        orders.append(o)
        return {"order": order_json(o)}
    if path.startswith("/api/orders/") and method == "POST":
        parts = path.split("/")
        o = next((o for o in orders if len(parts) == 5 and o["order_no"] == parts[3] and o["user_id"] == u["id"]), None)
        if not o:
            raise ApiError("订单不存在")
        if parts[4] == "pay":
            # Billing: always unpaid.
            raise ApiError("支付渠道暂不可用，订单未支付" if o["status"] == "pending" else "订单状态不可支付")
        if parts[4] == "cancel":
            if o["status"] != "pending":
                raise ApiError("订单状态不可取消")
            o["status"] = "cancelled"
            return None
    if path == "/api/sessions/start" and method == "POST":
        n = node(body.get("node_id"))
        if not may_use(u, n):
            raise ApiError("该线路为高级专线，需标准版及以上套餐")
        if u["traffic_used"] >= u["traffic_total"]:
            raise ApiError("流量已用完，请续费")
        if sum(1 for s in sessions.values() if s["user_id"] == u["id"] and s["open"]) >= u["device_limit"]:
            raise ApiError("设备数已达上限（%d 台）" % u["device_limit"])
        seq["ip"] = seq["ip"] % 250 + 1
        s = {"key": secrets.token_hex(16), "user_id": u["id"], "node_id": n[0], "ip": "10.8.0.%d" % (seq["ip"] + 1),
             "started": now(), "open": True, "kicked": False, "up": 0, "down": 0, "duration": 0}
        sessions[s["key"]] = s
        return {"session": {"session_key": s["key"], "assigned_ip": s["ip"], "started_at": stamp(s["started"]),
                            "expire_at": stamp(s["started"] + datetime.timedelta(days=1))},
                "tunnel": dict(node_config(), node_id=n[0], node_name=n[1], protocol="SOCKS5", latency=n[6]),
                "traffic_left": membership_json(u)["traffic_left"], "device_limit": u["device_limit"]}
    if path == "/api/sessions/heartbeat" and method == "POST":
        s = own_session(u, body)
        if s["open"]:
            record(s, int(body.get("up_bytes", 0)), int(body.get("down_bytes", 0)))
        left = membership_json(u)["traffic_left"]
        reason = "该设备已被下线" if s["kicked"] else "会话已结束" if not s["open"] else "流量已用完" if left <= 0 else ""
        if reason and s["open"]:
            s["open"] = False
        return {"traffic_left": left, "should_disconnect": bool(reason), "reason": reason}
    if path == "/api/sessions/end" and method == "POST":
        s = own_session(u, body)
        record(s, int(body.get("up_bytes", 0)), int(body.get("down_bytes", 0)), int(body.get("duration", 0)))
        s["open"] = False
        return None
    if path == "/api/sessions/active" and method == "GET":
        return {"list": [{"session_key": s["key"], "assigned_ip": s["ip"], "node_name": node(s["node_id"])[1],
                          "flag": node(s["node_id"])[4], "up_bytes": s["up"], "down_bytes": s["down"],
                          "started_at": stamp(s["started"])}
                         for s in sessions.values() if s["user_id"] == u["id"] and s["open"]]}
    if path == "/api/sessions/kick" and method == "POST":
        s = own_session(u, body)
        s["open"], s["kicked"] = False, True
        return None
    if path == "/api/user/traffic" and method == "GET":
        days = max(1, min(31, int(q.get("days", 7))))
        today = now().date()
        day_list = []
        for i in range(days - 1, -1, -1):
            d = (today - datetime.timedelta(days=i)).isoformat()
            up, down = traffic_days.get((u["id"], d), [0, 0])
            day_list.append({"date": d, "up_bytes": up, "down_bytes": down, "total": up + down})
        node_list = [{"node_id": nid, "name": node(nid)[1], "flag": node(nid)[4], "bytes": v[0], "duration": v[1]}
                     for (uid, nid), v in sorted(traffic_nodes.items()) if uid == u["id"]]
        return {"days": day_list, "nodes": node_list, "total_bytes": sum(d["total"] for d in day_list),
                "membership": membership_json(u)}
    if path == "/api/notices" and method == "GET":
        newest = sorted(NOTICES, key=lambda n: n["publish_time"], reverse=True)
        return page(sorted(newest, key=lambda n: not n["is_top"]), q)
    raise ApiError("接口不存在", 404, 404)


class Handler(BaseHTTPRequestHandler):
    def log_message(self, fmt, *args):
        pass

    def answer(self, status, payload):
        data = json.dumps(payload, ensure_ascii=False).encode()
        self.send_response(status)
        self.send_header("Content-Type", "application/json; charset=utf-8")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def serve(self, method):
        url = urlparse(self.path)
        path = url.path
        q = {k: v[0] for k, v in parse_qs(url.query).items()}
        auth = self.headers.get("Authorization", "")
        auth = auth[7:] if auth.startswith("Bearer ") else ""
        try:
            body = {}
            if method == "POST":
                raw = self.rfile.read(int(self.headers.get("Content-Length") or 0))
                body = json.loads(raw or b"{}")
                if not isinstance(body, dict):
                    raise ApiError("请求格式错误", 400, 400)
            with lock:
                data = handle(method, path, q, body, auth)
            self.answer(200, {"code": 0, "msg": "ok", "data": data})
        except ApiError as e:
            self.answer(e.status, {"code": e.code, "msg": e.msg, "data": None})
        except (ValueError, TypeError):
            self.answer(400, {"code": 400, "msg": "请求参数错误", "data": None})

    def do_GET(self):
        self.serve("GET")

    def do_POST(self):
        self.serve("POST")


def main():
    global settings
    ap = argparse.ArgumentParser(description=__doc__.splitlines()[0])
    ap.add_argument("--bind", default="127.0.0.1")
    ap.add_argument("--port", type=int, default=8010)
    ap.add_argument("--node-host", default="127.0.0.1", help="the nodes' SOCKS5 proxy host")
    ap.add_argument("--socks-port", type=int, default=1080)
    ap.add_argument("--dns", default="127.0.0.2", help="the DNS server behind the nodes")
    settings = ap.parse_args()
    add_user("demo@demo-site.example", "demo1234", "13800000000", "演示用户")
    ThreadingHTTPServer((settings.bind, settings.port), Handler).serve_forever()


if __name__ == "__main__":
    main()
