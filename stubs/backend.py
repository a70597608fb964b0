#!/usr/bin/env python3
"""Stand-in for the vendor's backend, run on loopback for the start command and the tests.

One program serves three listeners, all answering from the data file (stubs/data.json) and
this program's own state:
  - the REST API the app calls (HTTP, JSON answers),
  - the VPN server's password check (one JSON line in, one out),
  - the manager server speaking ManagerClient's binary protocol.

  python3 stubs/backend.py --data stubs/data.json [--host 127.0.0.1] [--http-port 18080]
                           [--vpn-port 1194] [--manager-port 10010]
Prints "backend ready" once all three listen; runs until killed.
"""

import argparse
import json
import os
import secrets
import socket
import socketserver
import struct
import threading
import time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

# Manager commands (ManagerClient.java).
LOGIN, GET_USE_INFO, USE_IP, USE_INFO_RELOAD, DYNAMIC_RELOAD_REQ, PING = 0x01, 0x02, 0x03, 0x04, 0x1E, 0x64
LOGIN_OK, LOGIN_FAIL, DYNAMIC_EXPIRE = 0x07, 0x08, 0x09
IP_LIST_INIT, IP_LIST_RELOAD = 0x0A, 0x0B
IP_APPLY_SUCCESS, IP_APPLY_FAIL, IP_ANOTHER_USE, DISABLE_IP, ENABLE_IP = 0x0C, 0x0D, 0x0E, 0x0F, 0x10
DYNAMIC_CLOSE, DISCONNECT, DYNAMIC_FAIL, DYNAMIC_RELOAD = 0x15, 0x16, 0x17, 0x1F
MAX_FRAME = 1 << 20
LOGIN_FAIL_MESSAGE = "아이디 또는 비밀번호가 일치하지 않습니다."


def end_epoch(product):
    return time.mktime(time.strptime(product["end_date"], "%Y-%m-%d %H:%M:%S"))


def is_expired(product):
    return time.time() > end_epoch(product)


def fixed(text, size):
    raw = str(text or "").encode("cp949", "replace")[:size]
    return raw + b"\0" * (size - len(raw))


def cstr(raw):
    return raw.split(b"\0", 1)[0].decode("cp949", "replace")


def recv_exact(sock, size):
    buf = b""
    while len(buf) < size:
        chunk = sock.recv(size - len(buf))
        if not chunk:
            return None
        buf += chunk
    return buf


class Backend:
    def __init__(self, path):
        with open(path, encoding="utf-8") as f:
            data = json.load(f)
        self.service_list = data.get("service_list", {})
        self.suffix = data.get("userid_suffix", {})
        self.accounts = {a["id"]: a["password"] for a in data.get("accounts", [])}
        self.products = data.get("products", [])
        self.coupons = {c["code"]: c for c in data.get("coupons", [])}
        self.lock = threading.RLock()
        self.tokens = {}  # access token -> (account id, refresh token)
        self.sessions = {}  # login id -> live manager Session
        self.ip_users = {}  # ip -> Session using it
        self.vpn_checks = 0

    # --- data look-ups ---
    def login_id(self, product):
        return product["myip_id"] + self.suffix.get(product["service_type"], "")

    def product_by_login_id(self, login_id):
        for p in self.products:
            if self.login_id(p) == login_id:
                return p
        return None

    def product_by_myip_id(self, myip_id):
        for p in self.products:
            if p["myip_id"] == myip_id:
                return p
        return None

    # --- REST ---
    def login(self, userid, password):
        if userid not in self.accounts or self.accounts[userid] != password:
            return {"result": "FAILED", "message": LOGIN_FAIL_MESSAGE}
        access, refresh = secrets.token_hex(16), secrets.token_hex(16)
        with self.lock:
            self.tokens[access] = (userid, refresh)
        return {"result": "OK", "access_token": access, "refresh_token": refresh, "parent_id": userid}

    def account_of(self, token):
        with self.lock:
            entry = self.tokens.get(token)
        return entry[0] if entry else None

    def myinfo(self, account):
        products = []
        for p in self.products:
            if p.get("account") != account:
                continue
            products.append({
                "myip_id": p["myip_id"],
                "password": p["vpn_password"],
                "server_ip": p["server"],
                "product": p["service_type"],
                "product_name": self.service_list.get(p["service_type"], p["service_type"]),
                "end_date": p["end_date"],
                "expired": is_expired(p),
                "dynamic_product": p.get("dynamic_product", ""),
                "dynamic_product_name": p.get("dynamic_product_name", ""),
                "is_dynamic_lite": bool(p.get("is_dynamic_lite", False)),
            })
        return {"result": "OK", "products": products}

    def coupon(self, code):
        c = self.coupons.get(code)
        if c is None:
            return {"result": "FAILED", "message": "등록되지 않은 쿠폰입니다."}
        if c.get("state") != "OK":
            return {"result": c.get("state", "FAILED")}
        p = self.product_by_myip_id(c.get("myip_id"))
        if p is None:
            return {"result": "FAILED", "message": "쿠폰 상품이 없습니다."}
        if is_expired(p):
            return {"result": "EXPIRED"}
        return {"result": "OK", "myip_id": p["myip_id"], "password": p["vpn_password"],
                "server_ip": p["server"], "product": p["service_type"]}

    def logout(self, token):
        with self.lock:
            entry = self.tokens.pop(token, None)
            if entry is None:
                return
            account = entry[0]
            if any(a == account for a, _ in self.tokens.values()):
                return
            for s in list(self.sessions.values()):
                if s.product.get("account") == account:
                    self.drop(s, DISCONNECT)

    # --- VPN password check ---
    def vpn_check(self, login_id, password):
        p = self.product_by_login_id(login_id)
        if p is None or p["vpn_password"] != password or is_expired(p):
            return {"result": "FAILED"}
        with self.lock:
            n = 2 + self.vpn_checks % 253
            self.vpn_checks += 1
        return {"result": "OK", "ip": "10.8.0.%d" % n}

    # --- manager ---
    def list_payload(self, s):
        p = s.product
        kind = p["service_type"].lower()
        multi_premium = kind == "premium" and "@" not in s.login_id
        remain = max(0, int((end_epoch(p) - time.time()) // 86400))
        out = b""
        for e in p["ips"]:
            ip = socket.inet_aton(e["ip"])
            holder = self.ip_users.get(e["ip"])
            status = 2 if holder is s else (0 if holder else 1)
            computer = holder.computer if holder else ""
            if kind == "dynamic":
                out += fixed(e.get("list_name", ""), 32) + fixed(e.get("naver", "N"), 1) + b"\0" * 3 + ip
            elif kind == "dynamic_premium":
                out += fixed(e.get("host", ""), 32) + fixed(e.get("pr_key", ""), 32) + ip
            elif multi_premium:
                out += ip + fixed(e.get("sub_id", ""), 256) + struct.pack("<ii", status, remain) + fixed(computer, 256)
            else:
                out += ip + struct.pack("<iii", e.get("idnum", 0), status, remain) + fixed(computer, 256)
        return len(p["ips"]), out

    def send_list(self, s, cmd):
        with self.lock:
            count, payload = self.list_payload(s)
        s.send(cmd, count, payload)
        if cmd == IP_LIST_INIT and s.product["service_type"].lower() in ("dynamic", "dynamic_premium"):
            expire = min(int(end_epoch(s.product)), 2**31 - 1)
            s.send(DYNAMIC_EXPIRE, 1, struct.pack("<i", expire))

    def others_listing(self, s, ip):
        return [o for o in self.sessions.values() if o is not s and any(e["ip"] == ip for e in o.product["ips"])]

    def release(self, s):
        ip, s.ip = s.ip, None
        if ip and self.ip_users.get(ip) is s:
            del self.ip_users[ip]
            for o in self.others_listing(s, ip):
                o.send(ENABLE_IP, 1, socket.inet_aton(ip))

    def manager_login(self, s, body):
        if len(body) == 564:
            login_id, computer = cstr(body[0:256]), cstr(body[260:516])
        elif len(body) == 812:
            login_id, computer = cstr(body[256:512]), cstr(body[516:772])
        else:
            login_id, computer = None, ""
        p = self.product_by_login_id(login_id)
        if p is None or is_expired(p):
            s.send(LOGIN_FAIL, 0)
            return False
        with self.lock:
            old = self.sessions.get(login_id)
            if old is not None:
                self.drop(old, DYNAMIC_FAIL)
            s.login_id, s.computer, s.product = login_id, computer or "android", p
            self.sessions[login_id] = s
        s.send(LOGIN_OK, 0)
        return True

    def use_ip(self, s, body):
        if len(body) < 4:
            s.send(IP_APPLY_FAIL, 0)
            return
        raw = body[:4]
        ip = socket.inet_ntoa(raw)
        with self.lock:
            if not any(e["ip"] == ip for e in s.product["ips"]):
                s.send(IP_APPLY_FAIL, 0)
                return
            holder = self.ip_users.get(ip)
            if holder is not None and holder is not s:
                name = holder.computer.encode("cp949", "replace")
                s.send(IP_ANOTHER_USE, 1, raw + struct.pack("<i", len(name)) + name)
                return
            if holder is s:
                s.send(IP_APPLY_SUCCESS, 1, raw)
                return
            self.release(s)
            self.ip_users[ip] = s
            s.ip = ip
            s.send(IP_APPLY_SUCCESS, 1, raw)
            name = s.computer.encode("cp949", "replace")
            for o in self.others_listing(s, ip):
                o.send(DISABLE_IP, 1, raw + struct.pack("<i", len(name)) + name)

    def manager_command(self, s, cmd, body):
        """Returns False when the connection is to be closed."""
        if s.product is None:
            return self.manager_login(s, body) if cmd == LOGIN else True
        if cmd == GET_USE_INFO:
            self.send_list(s, IP_LIST_INIT)
        elif cmd == USE_INFO_RELOAD:
            self.send_list(s, IP_LIST_RELOAD)
        elif cmd == DYNAMIC_RELOAD_REQ:
            self.send_list(s, DYNAMIC_RELOAD)
        elif cmd == USE_IP:
            self.use_ip(s, body)
        return True  # PING and the rest: nothing to answer

    def drop(self, s, cmd=None):
        """Ends a manager session (optionally telling it why first) and frees its IP."""
        with self.lock:
            if s.dropped:
                return
            s.dropped = True
            if cmd is not None:
                s.send(cmd, 0)
            if s.login_id is not None and self.sessions.get(s.login_id) is s:
                del self.sessions[s.login_id]
            self.release(s)
        s.shutdown(socket.SHUT_WR)  # the frame goes out, then end of stream
        timer = threading.Timer(5, s.shutdown, (socket.SHUT_RDWR,))  # a peer that never closes
        timer.daemon = True
        timer.start()

    def expiry_loop(self):
        while True:
            time.sleep(1)
            with self.lock:
                for s in list(self.sessions.values()):
                    if is_expired(s.product):
                        self.drop(s, DYNAMIC_CLOSE)


class Session:
    def __init__(self, sock):
        self.sock = sock
        self.send_lock = threading.Lock()
        self.login_id = None
        self.computer = ""
        self.product = None
        self.ip = None
        self.dropped = False

    def shutdown(self, how):
        try:
            self.sock.shutdown(how)
        except OSError:
            pass

    def send(self, cmd, count, payload=b""):
        frame = struct.pack("<iii", 12 + len(payload), cmd, count) + payload
        with self.send_lock:
            try:
                self.sock.sendall(frame)
            except OSError:
                pass


class ManagerHandler(socketserver.BaseRequestHandler):
    def handle(self):
        backend = self.server.backend
        s = Session(self.request)
        try:
            while not s.dropped:
                head = recv_exact(self.request, 4)
                if head is None:
                    break
                (length,) = struct.unpack("<i", head)
                if length < 12 or length > MAX_FRAME:
                    break
                rest = recv_exact(self.request, length - 4)
                if rest is None:
                    break
                cmd, _count = struct.unpack("<ii", rest[:8])
                if not backend.manager_command(s, cmd, rest[8:]):
                    break
        except OSError:
            pass
        finally:
            backend.drop(s)


class VpnCheckHandler(socketserver.StreamRequestHandler):
    def handle(self):
        try:
            req = json.loads(self.rfile.readline(65536).decode("utf-8"))
            answer = self.server.backend.vpn_check(str(req.get("id", "")), str(req.get("password", "")))
        except (ValueError, AttributeError):
            answer = {"result": "FAILED"}
        self.wfile.write((json.dumps(answer) + "\n").encode("utf-8"))


class RestHandler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"

    def log_message(self, fmt, *args):
        pass

    def answer(self, code, obj):
        body = json.dumps(obj, ensure_ascii=False).encode("utf-8")
        self.send_response(code)
        self.send_header("Content-Type", "application/json; charset=utf-8")
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def token(self):
        auth = self.headers.get("Authorization", "")
        return auth[7:].strip() if auth.startswith("Bearer ") else ""

    def form(self):
        size = int(self.headers.get("Content-Length") or 0)
        raw = self.rfile.read(size).decode("utf-8") if size > 0 else ""
        fields = parse_qs(urlsplit(self.path).query)
        fields.update(parse_qs(raw))
        return {k: v[0] for k, v in fields.items()}

    def route(self, method):
        backend = self.server.backend
        path = urlsplit(self.path).path.strip("/")
        form = self.form() if method == "POST" else {}
        if method == "GET" and path == "app/service_info":
            return self.answer(200, {"service_list": backend.service_list, "userid_suffix": backend.suffix})
        if method == "POST" and path == "app/login":
            return self.answer(200, backend.login(form.get("userid", ""), form.get("password", "")))
        if method == "GET" and path == "app/myinfo":
            account = backend.account_of(self.token())
            if account is None:
                return self.answer(401, {"result": "FAILED", "message": "로그인이 필요합니다."})
            return self.answer(200, backend.myinfo(account))
        if method == "POST" and path == "app/coupon":
            return self.answer(200, backend.coupon(form.get("coupon", "")))
        if method == "POST" and path == "app/logout":
            backend.logout(self.token())
            return self.answer(200, {"result": "OK"})
        return self.answer(404, {"result": "FAILED", "message": "not found"})

    def do_GET(self):
        self.route("GET")

    def do_POST(self):
        self.route("POST")


class TcpServer(socketserver.ThreadingTCPServer):
    allow_reuse_address = True
    daemon_threads = True


class HttpServer(ThreadingHTTPServer):
    allow_reuse_address = True
    daemon_threads = True


def main():
    here = os.path.dirname(os.path.abspath(__file__))
    ap = argparse.ArgumentParser(description="loopback stand-in for the vendor's backend")
    ap.add_argument("--data", default=os.path.join(here, "data.json"))
    ap.add_argument("--host", default="127.0.0.1")
    ap.add_argument("--http-port", type=int, default=18080)
    ap.add_argument("--vpn-port", type=int, default=1194)
    ap.add_argument("--manager-port", type=int, default=10010)
    args = ap.parse_args()

    backend = Backend(args.data)
    servers = [
        HttpServer((args.host, args.http_port), RestHandler),
        TcpServer((args.host, args.vpn_port), VpnCheckHandler),
        TcpServer((args.host, args.manager_port), ManagerHandler),
    ]
    for srv in servers:
        srv.backend = backend
        threading.Thread(target=srv.serve_forever, daemon=True).start()
    threading.Thread(target=backend.expiry_loop, daemon=True).start()
    print("backend ready", flush=True)
    try:
        while True:
            time.sleep(3600)
    except KeyboardInterrupt:
        pass


if __name__ == "__main__":
    main()
