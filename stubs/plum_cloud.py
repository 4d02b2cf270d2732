#!/usr/bin/env python3
"""Stand-in for the PLUM TV cloud, which can't be had here: serves the calls PlumCloud makes (sign-in,
user_roles, storage and TUS uploads, titles); accounts from accounts.json, files in the data folder.

    python3 stubs/plum_cloud.py --port 8787 --data /tmp/plum-cloud
"""
import argparse
import base64
import json
import os
import secrets
import shutil
import threading
import uuid
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

API_KEY = "YOUR_PUBLISHABLE_KEY"
lock = threading.Lock()
access_tokens, refresh_tokens, uploads = {}, {}, {}  # token -> user id; upload id -> state


class Refused(Exception):
    pass


class Cloud(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"

    def answer(self, code, body=None, headers=None):
        data = b"" if body is None else json.dumps(body).encode()
        self.send_response(code)
        for name, value in (headers or {}).items():
            self.send_header(name, value)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        if self.command != "HEAD":
            self.wfile.write(data)

    def body(self):
        if self.data is None:
            self.data = self.rfile.read(int(self.headers.get("Content-Length") or 0))
        return self.data

    def user(self):
        token = (self.headers.get("Authorization") or "").removeprefix("Bearer ")
        if token not in access_tokens:
            raise Refused(401, "Invalid or expired access token")
        return access_tokens[token]

    def route(self, routes):
        url, self.data = urlsplit(self.path), None
        try:
            if self.headers.get("apikey") != API_KEY:
                raise Refused(401, "Invalid API key")
            for prefix, handler in routes:
                if url.path.startswith(prefix):
                    with lock:
                        return handler(url.path[len(prefix):], parse_qs(url.query))
            raise Refused(404, "Not found")
        except Refused as refused:
            self.body()
            code, message = refused.args
            self.answer(code, {"error_description": message, "message": message})

    def do_POST(self):
        self.route([("/auth/v1/token", self.token), ("/storage/v1/object/", self.store_object),
                    ("/storage/v1/upload/resumable", self.create_upload), ("/rest/v1/titles", self.insert_title)])

    def do_GET(self):
        self.route([("/rest/v1/user_roles", self.user_roles)])

    def do_PATCH(self):
        self.route([("/storage/v1/upload/resumable/", self.patch_upload)])

    def do_HEAD(self):
        self.route([("/storage/v1/upload/resumable/", self.upload_offset)])

    def token(self, _, query):
        grant, request = query.get("grant_type", [""])[0], json.loads(self.body() or b"{}")
        if grant == "password":
            user_id = next((a["id"] for a in accounts if (a["email"], a["password"]) ==
                            (request.get("email"), request.get("password"))), None)
            if user_id is None:
                raise Refused(400, "Invalid login credentials")
        elif grant == "refresh_token" and request.get("refresh_token") in refresh_tokens:
            user_id = refresh_tokens.pop(request["refresh_token"])
        else:
            raise Refused(400, "Invalid Refresh Token")
        access, refresh = secrets.token_urlsafe(24), secrets.token_urlsafe(24)
        access_tokens[access], refresh_tokens[refresh] = user_id, user_id
        self.answer(200, {"access_token": access, "refresh_token": refresh, "user": {"id": user_id}})

    def user_roles(self, _, query):
        self.user()
        rows = [{"user_id": a["id"], "role": role} for a in accounts for role in a["roles"]]
        columns = query.pop("select", ["user_id,role"])[0].split(",")
        rows = [r for r in rows if all(value == "eq." + r[column] for column, (value,) in query.items())]
        self.answer(200, [{c: r[c] for c in columns} for r in rows])

    def target(self, bucket, name, upsert):
        path = os.path.join(args.data, bucket, name)
        if os.path.exists(path) and upsert != "true":
            raise Refused(409, "The resource already exists")
        os.makedirs(os.path.dirname(path), exist_ok=True)
        return path

    def store_object(self, key, _):
        self.user()
        bucket, _, name = key.partition("/")
        with open(self.target(bucket, name, self.headers.get("x-upsert")), "wb") as out:
            out.write(self.body())
        self.answer(200, {"Key": key})

    def create_upload(self, _, __):
        self.user()
        meta = dict(item.split(" ") for item in (self.headers.get("Upload-Metadata") or "").split(",") if " " in item)
        meta = {k: base64.b64decode(v).decode() for k, v in meta.items()}
        length = int(self.headers.get("Upload-Length") or -1)
        if length < 0 or not {"bucketName", "objectName"} <= meta.keys():
            raise Refused(400, "Upload-Length and Upload-Metadata are required")
        upsert = self.headers.get("x-upsert")
        self.target(meta["bucketName"], meta["objectName"], upsert)
        upload_id = uuid.uuid4().hex
        part = os.path.join(args.data, ".uploads", upload_id)
        os.makedirs(os.path.dirname(part), exist_ok=True)
        open(part, "wb").close()
        uploads[upload_id] = dict(length=length, offset=0, part=part, upsert=upsert,
                                  bucket=meta["bucketName"], name=meta["objectName"])
        self.answer(201, None, {"Location": f"http://{self.headers['Host']}/storage/v1/upload/resumable/{upload_id}"})

    def upload(self, upload_id):
        self.user()
        if upload_id not in uploads:
            raise Refused(404, "Upload not found")
        return uploads[upload_id]

    def patch_upload(self, upload_id, _):
        upload, data = self.upload(upload_id), self.body()
        if self.headers.get("Upload-Offset") != str(upload["offset"]):
            raise Refused(409, "Upload-Offset does not match")
        if upload["offset"] + len(data) > upload["length"]:
            raise Refused(413, "More than Upload-Length")
        with open(upload["part"], "ab") as out:
            out.write(data)
        upload["offset"] += len(data)
        if upload["offset"] == upload["length"]:
            shutil.move(upload["part"], self.target(upload["bucket"], upload["name"], upload["upsert"]))
            del uploads[upload_id]
        self.answer(204, None, {"Upload-Offset": upload["offset"]})

    def upload_offset(self, upload_id, _):
        upload = self.upload(upload_id)
        self.answer(200, None, {"Upload-Offset": upload["offset"]})

    def insert_title(self, _, __):
        self.user()
        path = os.path.join(args.data, "titles.json")
        rows = json.load(open(path)) if os.path.exists(path) else []
        rows.append(dict(json.loads(self.body()), id=str(uuid.uuid4())))
        with open(path, "w") as out:
            json.dump(rows, out, indent=1)
        self.answer(201)


if __name__ == "__main__":
    parser = argparse.ArgumentParser()
    parser.add_argument("--port", type=int, default=8787)
    parser.add_argument("--data", default="plum-cloud-data")
    parser.add_argument("--accounts", default=os.path.join(os.path.dirname(__file__), "accounts.json"))
    args = parser.parse_args()
    accounts = json.load(open(args.accounts))
    print(f"PLUM cloud stand-in on http://127.0.0.1:{args.port}, data in {args.data}", flush=True)
    ThreadingHTTPServer(("127.0.0.1", args.port), Cloud).serve_forever()
