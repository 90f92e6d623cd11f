"""Stand-in for the Supabase-style cloud server that the app's cloud/SupabaseClient talks to (HTTPS, this machine).

It does the real work for exactly the calls the client makes: Auth sign-up (auto-confirmed), password sign-in,
token refresh, password recovery and sign-out; Storage upload (upsert), authenticated download, list and delete in
the app's bucket; and the delete_my_angu_account RPC. Users, sessions and objects live in memory for the run.
Each user sees only the objects that user uploaded. Errors come as Supabase shapes them (JSON with a message field).

    python3 cloud_server.py PORT CERT.pem KEY.pem     (stubs/start.sh runs it; ANGU_CLOUD_KEY, if set, is the only
                                                       apikey accepted, otherwise any non-blank apikey is)
"""
import json
import os
import secrets
import sys
import threading
import time
import uuid
from http.server import BaseHTTPRequestHandler
from urllib.parse import unquote, urlsplit, parse_qs

import https_server

BUCKETS = {"angu-business"}
TOKEN_SECONDS = 3600

lock = threading.Lock()
users = {}      # email -> {"id", "email", "password"}
access = {}     # access token -> (user id, expires at epoch s)
refresh = {}    # refresh token -> user id
objects = {}    # (user id, bucket, name) -> (content type, bytes)


class Refused(Exception):
    def __init__(self, code, body):
        super().__init__(body)
        self.code, self.body = code, body


def new_session(user):
    token, renew = secrets.token_urlsafe(24), secrets.token_urlsafe(24)
    expires = int(time.time()) + TOKEN_SECONDS
    access[token] = (user["id"], expires)
    refresh[renew] = user["id"]
    return {"access_token": token, "token_type": "bearer", "expires_in": TOKEN_SECONDS, "expires_at": expires,
            "refresh_token": renew, "user": {"id": user["id"], "email": user["email"], "aud": "authenticated"}}


def user_by_id(uid):
    return next((u for u in users.values() if u["id"] == uid), None)


def drop_tokens(uid):
    for t in [t for t, (u, _) in access.items() if u == uid]:
        del access[t]
    for t in [t for t, u in refresh.items() if u == uid]:
        del refresh[t]


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"

    def log_message(self, fmt, *args):
        sys.stderr.write("cloud: %s\n" % (fmt % args))

    def reply(self, code, body=None, content_type="application/json"):
        data = body if isinstance(body, bytes) else (b"" if body is None else json.dumps(body).encode())
        self.send_response(code)
        if data:
            self.send_header("Content-Type", content_type)
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def json_body(self):
        try:
            o = json.loads(self.data or b"{}")
        except ValueError:
            raise Refused(400, {"error": "bad_json", "msg": "Could not parse request body as JSON"})
        if not isinstance(o, dict):
            raise Refused(400, {"error": "bad_json", "msg": "Request body must be a JSON object"})
        return o

    def user(self):
        """The signed-in user named by the Bearer token."""
        auth = self.headers.get("Authorization", "")
        token = auth[7:] if auth.startswith("Bearer ") else ""
        uid, expires = access.get(token, (None, 0))
        if uid is None or expires < time.time() or user_by_id(uid) is None:
            raise Refused(401, {"error": "invalid_token", "message": "invalid JWT: token is missing, expired or revoked"})
        return user_by_id(uid)

    def handle_any(self, method):
        url = urlsplit(self.path)
        self.data = self.rfile.read(int(self.headers.get("Content-Length") or 0))  # read even where unused
        try:
            key = self.headers.get("apikey", "")
            wanted = os.environ.get("ANGU_CLOUD_KEY", "")
            if not key or (wanted and key != wanted):
                raise Refused(401, {"message": "Invalid API key", "hint": "Send the project's publishable key as apikey"})
            with lock:
                self.route(method, url.path, parse_qs(url.query))
        except Refused as r:
            self.reply(r.code, r.body)
        except Exception as e:
            self.reply(500, {"error": "server_error", "message": repr(e)})

    def do_GET(self):
        self.handle_any("GET")

    def do_POST(self):
        self.handle_any("POST")

    def do_DELETE(self):
        self.handle_any("DELETE")

    def route(self, method, path, query):
        if method == "POST" and path == "/auth/v1/signup":
            return self.sign_up()
        if method == "POST" and path == "/auth/v1/token":
            return self.token(query.get("grant_type", [""])[0])
        if method == "POST" and path == "/auth/v1/recover":
            return self.recover()
        if method == "POST" and path == "/auth/v1/logout":
            return self.logout()
        if method == "POST" and path.startswith("/storage/v1/object/list/"):
            return self.list_objects(self.bucket(path[len("/storage/v1/object/list/"):]))
        if method == "GET" and path.startswith("/storage/v1/object/authenticated/"):
            return self.download(*self.object_name(path[len("/storage/v1/object/authenticated/"):]))
        if method == "POST" and path.startswith("/storage/v1/object/"):
            return self.upload(*self.object_name(path[len("/storage/v1/object/"):]))
        if method == "DELETE" and path.startswith("/storage/v1/object/"):
            return self.delete(self.bucket(path[len("/storage/v1/object/"):]))
        if method == "POST" and path.startswith("/rest/v1/rpc/"):
            return self.rpc(path[len("/rest/v1/rpc/"):])
        raise Refused(404, {"error": "not_found", "message": "No route for %s %s" % (method, path)})

    # ---- Auth ----

    def credentials(self):
        o = self.json_body()
        email, password = str(o.get("email", "")).strip().lower(), str(o.get("password", ""))
        if not email or not password:
            raise Refused(400, {"error": "validation_failed", "msg": "An email and a password are required"})
        return email, password

    def sign_up(self):
        email, password = self.credentials()
        if "@" not in email:
            raise Refused(400, {"error": "validation_failed", "msg": "Unable to validate email address: invalid format"})
        if len(password) < 6:
            raise Refused(422, {"error": "weak_password", "msg": "Password should be at least 6 characters."})
        if email in users:
            raise Refused(422, {"error": "user_already_exists", "msg": "User already registered"})
        users[email] = {"id": str(uuid.uuid4()), "email": email, "password": password}
        self.reply(200, new_session(users[email]))

    def token(self, grant):
        if grant == "password":
            email, password = self.credentials()
            user = users.get(email)
            if user is None or user["password"] != password:
                raise Refused(400, {"error": "invalid_grant", "error_description": "Invalid login credentials"})
            return self.reply(200, new_session(user))
        if grant == "refresh_token":
            uid = refresh.pop(str(self.json_body().get("refresh_token", "")), None)
            user = user_by_id(uid) if uid else None
            if user is None:
                raise Refused(400, {"error": "invalid_grant", "error_description": "Invalid Refresh Token"})
            return self.reply(200, new_session(user))
        raise Refused(400, {"error": "unsupported_grant_type", "error_description": "grant_type must be password or refresh_token"})

    def recover(self):
        email = str(self.json_body().get("email", "")).strip().lower()
        if not email:
            raise Refused(400, {"error": "validation_failed", "msg": "An email is required"})
        # Like Supabase, the answer does not tell whether the address has an account.
        if email in users:
            sys.stderr.write("cloud: a password-reset link would be mailed to %s\n" % email)
        self.reply(200, {})

    def logout(self):
        drop_tokens(self.user()["id"])  # scope "global", Supabase's default: every session of the user ends
        self.reply(204)

    # ---- Storage ----

    def bucket(self, name):
        name = unquote(name)
        if name not in BUCKETS:
            raise Refused(404, {"statusCode": "404", "error": "Bucket not found", "message": "Bucket not found"})
        return name

    def object_name(self, rest):
        bucket, _, name = rest.partition("/")
        return self.bucket(bucket), "/".join(unquote(s) for s in name.split("/"))

    def upload(self, bucket, name):
        user = self.user()
        if not name.strip("/"):
            raise Refused(400, {"statusCode": "400", "error": "InvalidKey", "message": "Invalid key: empty object name"})
        key = (user["id"], bucket, name)
        if key in objects and self.headers.get("x-upsert", "").lower() != "true":
            raise Refused(409, {"statusCode": "409", "error": "Duplicate", "message": "The resource already exists"})
        objects[key] = (self.headers.get("Content-Type", "application/octet-stream"), self.data)
        self.reply(200, {"Key": "%s/%s" % (bucket, name), "Id": str(uuid.uuid4())})

    def download(self, bucket, name):
        found = objects.get((self.user()["id"], bucket, name))
        if found is None:
            raise Refused(404, {"statusCode": "404", "error": "not_found", "message": "Object not found"})
        self.reply(200, found[1], found[0])

    def list_objects(self, bucket):
        uid = self.user()["id"]
        o = self.json_body()
        prefix = str(o.get("prefix", ""))
        limit, offset = int(o.get("limit", 100)), int(o.get("offset", 0))
        start = prefix.rstrip("/") + "/" if prefix else ""
        entries = {}
        for (owner, b, name), (ctype, data) in objects.items():
            if owner != uid or b != bucket or not name.startswith(start):
                continue
            rest = name[len(start):]
            if "/" in rest:  # a deeper object shows as its folder, as Supabase lists one level
                entries.setdefault(rest.split("/")[0], {"name": rest.split("/")[0], "id": None, "metadata": None})
            else:
                entries[rest] = {"name": rest, "id": name, "metadata": {"size": len(data), "mimetype": ctype}}
        self.reply(200, [entries[k] for k in sorted(entries)][offset:offset + limit])

    def delete(self, bucket):
        uid = self.user()["id"]
        names = self.json_body().get("prefixes")
        if not isinstance(names, list):
            raise Refused(400, {"statusCode": "400", "error": "invalid_request", "message": "prefixes must be a list"})
        gone = [n for n in names if objects.pop((uid, bucket, str(n)), None) is not None]
        self.reply(200, [{"name": n, "bucket_id": bucket} for n in gone])

    # ---- RPC ----

    def rpc(self, fn):
        if fn != "delete_my_angu_account":
            raise Refused(404, {"code": "PGRST202", "message": "Could not find the function public.%s" % fn})
        uid = self.user()["id"]
        for key in [k for k in objects if k[0] == uid]:
            del objects[key]
        for email in [e for e, u in users.items() if u["id"] == uid]:
            del users[email]
        drop_tokens(uid)
        self.reply(204)


if __name__ == "__main__":
    https_server.serve("cloud", Handler)
