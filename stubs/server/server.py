#!/usr/bin/env python3
"""Stands in for the outside servers the app talks to: the vendor server (geocoding, accounts,
cloud favourites, ratings, map bug reports, billing and the trial licence), the map, voice-pack,
speed-camera and blog servers, and the market list of partner apps.

Everything it answers is made from what it is sent and from the small data files in data/:
map packages, Maps.xml and geocoding from places.tsv and maps.json, voice packs from voices.json,
speed-camera databases from speedcams.tsv, the blog from blog.tsv, partner apps from
partner_apps.tsv. Accounts, sessions, favourites, ratings, bug and speed-camera reports are kept
in memory for as long as the server runs.

One server on 127.0.0.1, port 80 (and 443 with tls/server.pem for the https URLs), dispatching on
the Host header; stubs/hosts points the host names at this machine.

    python3 stubs/server/server.py              serve (prints "ready" once listening)
    python3 stubs/server/server.py --raw DIR    write the app's local copies maps_android.xml and
                                                sound_files_android_navigation.xml into DIR
"""

import argparse
import datetime
import hashlib
import html
import io
import json
import math
import os
import re
import secrets
import socketserver
import sqlite3
import ssl
import struct
import sys
import tempfile
import threading
import unicodedata
import zipfile
import zlib
from http.cookies import SimpleCookie
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit
from xml.sax.saxutils import escape

HERE = os.path.dirname(os.path.abspath(__file__))
DATA = os.path.join(HERE, "data")

# status envelope codes (http.ServerStatusResponse)
OK, NO_RESULTS, NOT_ACCURATE, USER_EXISTS, ARGUMENT_INVALID, MISSING_ARGUMENT, ERROR_OCCURRED = range(600, 607)
MESSAGES = {OK: "OK", NO_RESULTS: "No results", NOT_ACCURATE: "Not accurate", USER_EXISTS: "User exists",
            ARGUMENT_INVALID: "Argument invalid", MISSING_ARGUMENT: "Missing argument",
            ERROR_OCCURRED: "Error occurred"}
FIXED_DATE = (2014, 6, 1, 0, 0, 0)   # zip entry dates, so that the files and their sizes stay the same


def status(code):
    return {"apiCode": code, "apiMessage": MESSAGES[code]}


def read_tsv(name):
    with open(os.path.join(DATA, name), encoding="utf-8") as f:
        return [line.rstrip("\n").split("\t") for line in f if line.strip() and not line.startswith("#")]


def read_json(name):
    with open(os.path.join(DATA, name), encoding="utf-8") as f:
        return json.load(f)


def words(text):
    """Lower-cased words without accents (ß -> ss), for matching addresses."""
    text = unicodedata.normalize("NFKD", text.casefold())
    text = "".join(c for c in text if not unicodedata.combining(c))
    return re.findall(r"[a-z0-9]+", text)


def distance(lat1, lon1, lat2, lon2):
    """Great-circle distance in metres."""
    p1, p2 = math.radians(lat1), math.radians(lat2)
    dp, dl = p2 - p1, math.radians(lon2 - lon1)
    a = math.sin(dp / 2) ** 2 + math.cos(p1) * math.cos(p2) * math.sin(dl / 2) ** 2
    return 2 * 6371000 * math.asin(math.sqrt(a))


def utc_stamp(t=None):
    return (t or datetime.datetime.now(datetime.timezone.utc)).strftime("%Y-%m-%dT%H:%M:%SZ")


def make_zip(entries):
    buf = io.BytesIO()
    with zipfile.ZipFile(buf, "w", zipfile.ZIP_DEFLATED) as z:
        for name, data in entries:
            info = zipfile.ZipInfo(name, FIXED_DATE)
            info.compress_type = zipfile.ZIP_DEFLATED
            info.external_attr = 0o644 << 16
            z.writestr(info, data)
    return buf.getvalue()


def make_png(rgb, size=48):
    """A solid square PNG of the given colour."""
    r, g, b = bytes.fromhex(rgb)
    raw = b"".join(b"\0" + bytes((r, g, b)) * size for _ in range(size))

    def chunk(kind, data):
        return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data))
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", size, size, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(raw)) + chunk(b"IEND", b""))


def make_mp3(text):
    """A short silent MPEG-1 layer III sound (mono, 32 kbit/s, 44.1 kHz), about as long as the
    phrase takes to say, with the phrase as its ID3 title."""
    title = b"\x03" + text.encode("utf-8")
    frame = b"TIT2" + struct.pack(">IH", len(title), 0) + title
    size = len(frame)
    id3 = b"ID3\x03\x00\x00" + bytes(((size >> 21) & 127, (size >> 14) & 127, (size >> 7) & 127, size & 127)) + frame
    seconds = 0.3 + 0.06 * len(text)
    frames = math.ceil(seconds * 44100 / 1152)
    return id3 + (b"\xff\xfb\x10\xc4" + bytes(100)) * frames


# --------------------------------------------------------------------------------------------
# data


class Place:
    def __init__(self, fields, line):
        (self.name, category, self.country, self.state, self.city, self.street, self.number,
         self.postal, lat, lon) = fields
        self.category, self.lat, self.lon, self.line = int(category), float(lat), float(lon), line

    def skm_line(self):
        return "\t".join([self.name, str(self.category), self.country, self.state, self.city, self.street,
                          self.number, self.postal, "%.6f" % self.lat, "%.6f" % self.lon])


class Data:
    def __init__(self):
        self.places = [Place(f, i) for i, f in enumerate(read_tsv("places.tsv"))]
        self.categories = {int(i): label for i, label in read_tsv("categories.tsv")}
        self.maps = read_json("maps.json")
        self.version = self.maps["version"]
        self.packages = self.maps["packages"]
        self.voices = read_json("voices.json")
        self.cam_types = {}
        self.fixed_cams, self.mobile_cams = [], []
        for f in read_tsv("speedcams.tsv"):
            if f[0] == "type":
                self.cam_types[int(f[1])] = f[2]
            elif f[0] == "fixed":
                self.fixed_cams.append(dict(id=int(f[1]), lat=float(f[2]), long=float(f[3]), hdg=int(f[4]),
                                            hdgtype=int(f[5]), spd=f[6], curve=int(f[7]), street=f[8], type=int(f[9])))
            else:
                self.mobile_cams.append(dict(id=int(f[1]), lat=float(f[2]), long=float(f[3]), hdg=int(f[4]),
                                             spd=f[5], curve=int(f[6]), street=f[7], type=int(f[8]), count=int(f[9])))
        self.blog = {}
        for lang, date, title, text in read_tsv("blog.tsv"):
            when = datetime.datetime.strptime(date, "%Y-%m-%d %H:%M").replace(tzinfo=datetime.timezone.utc)
            self.blog.setdefault(lang, []).append((when, title, text))
        self.apps = [dict(id=a[0], packageName=a[1], title=a[2], creator=a[3], colour=a[4], description=a[5])
                     for a in read_tsv("partner_apps.tsv")]
        # state name -> state code, from the state packages (USNY -> New York)
        self.state_codes = {(p["country"], p["state"]): code[len(p["country"]):]
                            for code, p in self.packages.items() if p["type"] == "state"}
        self.build_map_files()
        self.build_voice_files()

    def country_name(self, code, lang="en"):
        names = self.packages.get(code, {}).get("names", {})
        return names.get(lang) or names.get("en", code)

    def package_of(self, place):
        code = place.country + self.state_codes.get((place.country, place.state), "")
        return code if self.packages.get(code, {}).get("files") else place.country

    # map packages: .skm, .txg and the name-browser zip (.ngi, .ngi.dat)
    def build_map_files(self):
        self.map_files = {}   # path relative to the version folder -> bytes
        self.package_sizes = {}
        self.package_places = {}  # code -> its places, in the order of the package's lines
        for code, package in self.packages.items():
            if not package.get("files"):
                continue
            places = [p for p in self.places if self.package_of(p) == code]
            self.package_places[code] = places
            header = "# %s %s, map version %d\n" % (code, package["names"]["en"], self.version)
            skm = (header + "".join(p.skm_line() + "\n" for p in places)).encode("utf-8")
            categories = sorted({p.category for p in places if p.category})
            txg = (header + "".join("category_%d\t%s\n" % (c, self.categories.get(c, "")) for c in categories)).encode("utf-8")
            # the .skm line of each place: line 1 is the header
            dat = "".join("%s\t%d\n" % (p.name, i + 2) for i, p in enumerate(places))
            index = {}
            for n, p in enumerate(places, 1):
                for w in words(p.name):
                    index.setdefault(w, []).append(n)
            ngi = "".join("%s\t%s\n" % (w, ",".join(map(str, sorted(set(ns))))) for w, ns in sorted(index.items()))
            entries = [(code + ".ngi", ngi.encode("utf-8")), (code + ".ngi.dat", dat.encode("utf-8"))]
            nbzip = make_zip(entries)
            self.map_files["package/%s.skm" % code] = skm
            self.map_files["package/textures/%s.txg" % code] = txg
            self.map_files["package/nb_files/%s.zip" % code] = nbzip
            self.package_sizes[code] = dict(skm=len(skm), txg=len(txg), zip=len(nbzip),
                                            unzip=sum(len(d) for _, d in entries))
        self.maps_xml = self.build_maps_xml().encode("utf-8")

    def build_maps_xml(self):
        out = ['<?xml version="1.0" encoding="UTF-8"?>', "<maps>",
               "<xmlVersion>%s</xmlVersion>" % self.maps["xmlVersion"], "<version>%d</version>" % self.version,
               "<packages>"]
        for code, package in self.packages.items():
            out.append("<%s><type>%s</type>" % (code, package["type"]))
            sizes = self.package_sizes.get(code)
            if sizes:
                out.append("<file>package/%s.skm</file><nbzip>package/nb_files/%s.zip</nbzip>" % (code, code))
                out.append("<size>%d</size><unzipsize>%d</unzipsize><skmsize>%d</skmsize>"
                           % (sizes["skm"] + sizes["zip"], sizes["unzip"], sizes["skm"]))
                out.append("<texturesbigfile>package/textures/%s.txg</texturesbigfile><sizebigfile>%d</sizebigfile>"
                           % (code, sizes["txg"]))
            out.append("<name>" + "".join("<%s>%s</%s>" % (l, escape(n), l) for l, n in package["names"].items())
                       + "</name></%s>" % code)
        out.append("</packages>")

        def tree(node):
            return "".join("<%s>%s</%s>" % (c, tree(sub), c) for c, sub in node.items())
        out.append("<world>%s</world>" % tree(self.maps["world"]))
        out.append("<regions>%s</regions>" % tree(self.maps["regions"]))
        out.append("</maps>")
        return "\n".join(out) + "\n"

    # voice packs: advisor_configfiles/{general.csv,general_config.adv,numbers.adv} and sound_files/*.mp3
    def build_voice_files(self):
        self.voice_zips = {}   # (code, version) -> bytes
        groups = []
        for code, lang in self.voices["languages"].items():
            phrases = lang["phrases"]
            entries = [
                ("advisor_configfiles/general.csv",
                 "".join("%s;%s\n" % (t, p) for t, p in phrases.items()).encode("utf-8")),
                ("advisor_configfiles/general_config.adv",
                 ("language=%s\nname=%s\nversion=%d\nunits=%s\nsound_format=mp3\nsound_folder=sound_files\n"
                  % (code, lang["name"], lang["version"], lang["units"])).encode("utf-8")),
                ("advisor_configfiles/numbers.adv", "".join("%s;%s\n" % (n, n) for n in lang["numbers"]).encode("utf-8")),
            ] + [("sound_files/%s.mp3" % t, make_mp3(p)) for t, p in phrases.items()]
            data = make_zip(entries)
            self.voice_zips[(code, lang["version"])] = data
            groups.append("<%s><version>%d</version><zipSize>%d</zipSize><unzipSize>%d</unzipSize><name>%s</name></%s>"
                          % (code, lang["version"], len(data), sum(len(d) for _, d in entries), escape(lang["name"]), code))
        self.sounds_xml = ('<?xml version="1.0" encoding="UTF-8"?>\n<soundFilesGroups>\n<xmlVersion>%s</xmlVersion>\n%s\n'
                           '</soundFilesGroups>\n' % (self.voices["xmlVersion"], "\n".join(groups))).encode("utf-8")


# --------------------------------------------------------------------------------------------
# state kept while the server runs


class State:
    def __init__(self):
        self.lock = threading.Lock()
        self.users = {}        # username -> dict(id, email, password)
        self.sessions = {}     # session id -> username
        self.outbox = []       # mails the account server sent (sign-up, forgotten password)
        self.bookmarks = {}    # id -> dict(user, name, updateTimestamp, place)
        self.ratings = []
        self.bugs = []
        self.cam_reports = []  # fixed camera reports wait for review; mobile ones join the mobile list
        self.next_id = {"user": 1, "bookmark": 1, "bug": 1, "cam": 9001}

    def new_id(self, kind):
        n = self.next_id[kind]
        self.next_id[kind] = n + 1
        return n


# --------------------------------------------------------------------------------------------
# the request handler


class Reply(Exception):
    def __init__(self, code, body=b"", ctype="text/plain; charset=utf-8"):
        self.code, self.body, self.ctype = code, body, ctype


def json_reply(obj, code=200):
    return Reply(code, json.dumps(obj, ensure_ascii=False).encode("utf-8"), "application/json; charset=utf-8")


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"
    server_version = "stub"

    def log_message(self, fmt, *args):
        if self.server.verbose:
            sys.stderr.write("%s %s\n" % (self.headers.get("Host", "-"), fmt % args))

    def do_GET(self):
        self.handle_request()

    def do_POST(self):
        self.handle_request()

    def handle_request(self):
        length = int(self.headers.get("Content-Length") or 0)
        self.body = self.rfile.read(length) if length else b""
        url = urlsplit(self.path)
        self.query = {k: v[-1] for k, v in parse_qs(url.query, keep_blank_values=True).items()}
        self.form = {}
        if self.body and "form-urlencoded" in (self.headers.get("Content-Type") or ""):
            self.form = {k: v[-1] for k, v in parse_qs(self.body.decode("utf-8"), keep_blank_values=True).items()}
        host = (self.headers.get("Host") or "").split(":")[0].lower()
        try:
            route = ROUTES.get(host)
            if route is None:
                # the developer key is the first label of some hosts
                route = ROUTES.get("*." + host.split(".", 1)[-1])
            if route is None:
                raise Reply(404, b"unknown host")
            route(self, url.path)
            raise Reply(404, b"not found")
        except Reply as r:
            self.send(r)

    def send(self, r):
        body, code = r.body, r.code
        headers = [("Content-Type", r.ctype)]
        rng = re.match(r"bytes=(\d+)-$", self.headers.get("Range") or "")
        if code == 200 and rng and self.command == "GET":
            start = int(rng.group(1))
            if start >= len(body):
                code, headers, body = 416, [("Content-Range", "bytes */%d" % len(body))], b""
            else:
                code = 206
                headers.append(("Content-Range", "bytes %d-%d/%d" % (start, len(body) - 1, len(body))))
                body = body[start:]
        self.send_response(code)
        for k, v in headers:
            self.send_header(k, v)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    @property
    def data(self):
        return self.server.data

    @property
    def state(self):
        return self.server.state

    def param(self, name, required=True, source=None):
        value = (source if source is not None else self.query).get(name)
        if required and not value:
            raise json_reply({"status": status(MISSING_ARGUMENT)}, 400)
        return value

    def number(self, name, source=None):
        try:
            return float(self.param(name, source=source))
        except ValueError:
            raise json_reply({"status": status(ARGUMENT_INVALID)}, 400)

    # ---------------------------------------------------------------- vendor server (/tor/...)
    def vendor(self, path):
        routes = {
            "/tor/geocoder/reverse": self.reverse_geocode,
            "/tor/geocoder/oneline": self.oneline_geocode,
            "/tor/billing/freemap": self.billing_unpaid,
            "/tor/billing/claim": self.billing_unpaid,
            "/tor/billing/trial/register": self.trial_register,
            "/tor/billing/trial/check": self.trial_check,
            "/tor/account/login": self.login,
            "/tor/account/create": self.create_account,
            "/tor/account/forgot": self.forgot_password,
            "/tor/rating": self.rating,
            "/tor/bugs/report": self.report_bug,
            "/tor/bugs/list": self.list_bugs,
        }
        if path in routes:
            routes[path]()
        if path.startswith("/tor/csp/"):
            self.csp(path[len("/tor/csp/"):])

    def place_json(self, p, dist, lang):
        address = {"countryCode": p.country, "country": self.data.country_name(p.country, lang)}
        for key, value in (("state", p.state), ("stateCode", self.data.state_codes.get((p.country, p.state))),
                           ("city", p.city), ("postalCode", p.postal), ("street", p.street), ("number", p.number)):
            if value:
                address[key] = value
        level, description = ((1, "exact") if dist <= 25 else (2, "street") if dist <= 250 else
                              (3, "city") if dist <= 5000 else (4, "region"))
        vicinity = " ".join(x for x in (p.street, p.number) if x)
        vicinity = ", ".join(x for x in (vicinity, " ".join(x for x in (p.postal, p.city) if x)) if x)
        category = self.data.categories.get(p.category)
        return {"accuracy": {"level": level, "accuracy_description": description}, "distance": int(round(dist)),
                "type": 999 if p.category else 1, "name": p.name, "info": category or vicinity,
                "address": address, "point": {"latitude": p.lat, "longitude": p.lon}, "vicinity": vicinity,
                "types": [category] if category else ["address"]}

    def geocode_reply(self, found, accurate):
        lang = (self.query.get("locale") or self.query.get("lang") or "en")[:2]
        places = [self.place_json(p, d, lang) for p, d in found]
        code = NO_RESULTS if not places else OK if accurate else NOT_ACCURATE
        params = {k: v for k, v in self.query.items()}
        raise json_reply({"parameters": params, "status": status(code), "results": len(places), "places": places,
                          "attributions": [self.data.maps["attribution"]] if places else []})

    def reverse_geocode(self):
        lat, lon = self.number("latitude"), self.number("longitude")
        if not (-90 <= lat <= 90 and -180 <= lon <= 180):
            raise json_reply({"status": status(ARGUMENT_INVALID)}, 400)
        near = sorted(((p, distance(lat, lon, p.lat, p.lon)) for p in self.data.places), key=lambda x: x[1])
        near = [x for x in near if x[1] <= 50000][:10]
        self.geocode_reply(near, bool(near) and near[0][1] <= 500)

    def oneline_geocode(self):
        query = words(self.param("addr"))
        if not query:
            raise json_reply({"status": status(ARGUMENT_INVALID)}, 400)
        scored = []
        for p in self.data.places:
            have = set(words(" ".join([p.name, p.street, p.number, p.postal, p.city, p.state, p.country]
                                      + list(self.data.packages.get(p.country, {}).get("names", {}).values()))))
            matched = sum(1 for w in query if w in have or (len(w) >= 3 and any(h.startswith(w) for h in have)))
            # a house number that the query names must be this place's
            if p.number and p.number.lower() not in query and any(w.isdigit() and len(w) < 5 for w in query):
                matched -= 1
            if matched * 2 >= len(query):
                scored.append((matched, p))
        if not scored:
            self.geocode_reply([], False)
        best = max(s for s, _ in scored)
        found = [(p, 0.0) for s, p in sorted(scored, key=lambda x: (-x[0], x[1].category != 0)) if s == best][:10]
        self.geocode_reply(found, best == len(query))

    # billing and the trial licence: always unpaid, never registered, always expired
    def billing_unpaid(self):
        raise json_reply({"status": status(NO_RESULTS)})

    def trial_register(self):
        raise json_reply({"status": status(NO_RESULTS)})

    def trial_check(self):
        raise json_reply({"status": status(OK), "expired": True})

    # accounts
    def login(self):
        name, password = self.param("auth.username"), self.param("auth.password")
        with self.state.lock:
            user = self.state.users.get(name) or next((u for u in self.state.users.values() if u["email"] == name), None)
            if user is None or user["password"] != password:
                raise json_reply({"status": status(ARGUMENT_INVALID)}, 401)
            session = secrets.token_hex(16)
            self.state.sessions[session] = user["username"]
        raise json_reply({"status": status(OK), "userAccount": {"id": user["id"]}, "sessionid": session})

    def create_account(self):
        name, email, password = self.param("user.username"), self.param("user.email"), self.param("user.password")
        if "@" not in email:
            raise json_reply({"status": status(ARGUMENT_INVALID)}, 400)
        with self.state.lock:
            if name in self.state.users or any(u["email"] == email for u in self.state.users.values()):
                raise json_reply({"status": status(USER_EXISTS)}, 404)
            self.state.users[name] = dict(id=self.state.new_id("user"), username=name, email=email, password=password)
            self.send_mail(email, "SIGN_UP", self.query.get("email.landingUrl"))
        raise json_reply({"status": status(OK)})

    def forgot_password(self):
        email = self.param("auth.email")
        with self.state.lock:
            if not any(u["email"] == email for u in self.state.users.values()):
                raise json_reply({"status": status(NO_RESULTS)}, 404)
            self.send_mail(email, self.query.get("email.type", "CHANGE_FORGOTTEN_PASSWORD"), self.query.get("email.landingUrl"))
        raise json_reply({"status": status(OK)})

    def send_mail(self, to, kind, landing):
        token = secrets.token_hex(8)
        placeholder = self.query.get("email.tokenPlaceholder") or "__TOKEN__"
        self.state.outbox.append(dict(to=to, type=kind, token=token, link=(landing or "").replace(placeholder, token)))

    # route rating and map bug reports
    def rating(self):
        if self.param("command") != "routeRating":
            raise json_reply({"status": status(ARGUMENT_INVALID)}, 400)
        value = self.number("routeRating")
        if not 0 <= value <= 5:
            raise json_reply({"status": status(ARGUMENT_INVALID)}, 400)
        with self.state.lock:
            self.state.ratings.append(dict(self.query, time=utc_stamp()))
        raise json_reply({"status": status(OK)})

    def report_bug(self):
        x, y = self.number("point.x"), self.number("point.y")
        bug_type, nickname = self.param("bug.type"), self.param("author.nickname")
        with self.state.lock:
            bug = dict(id=self.state.new_id("bug"), type=bug_type, status="NEW", nickname=nickname,
                       description=self.query.get("bug.description", ""), creationDate=utc_stamp(), x=x, y=y,
                       params=dict(self.query))
            self.state.bugs.append(bug)
        raise json_reply({"status": status(OK), "id": bug["id"]})

    def list_bugs(self):
        nickname = self.param("author.nickname")
        out = []
        with self.state.lock:
            bugs = [b for b in self.state.bugs if b["nickname"] == nickname]
        for b in bugs:
            nearest = min(self.data.places, key=lambda p: distance(b["y"], b["x"], p.lat, p.lon))
            address = {}
            if distance(b["y"], b["x"], nearest.lat, nearest.lon) <= 5000:
                address = {"city": nearest.city, "street": nearest.street}
            out.append({"id": b["id"], "type": b["type"], "status": b["status"], "description": b["description"],
                        "creationDate": b["creationDate"], "address": address,
                        "point": {"longitude": b["x"], "latitude": b["y"]}})
        raise json_reply({"status": status(OK if out else NO_RESULTS), "bugs": out})

    # cloud favourites
    def csp(self, op):
        cookie = SimpleCookie(self.headers.get("Cookie") or "")
        session = cookie["JSESSIONID"].value if "JSESSIONID" in cookie else ""
        with self.state.lock:
            user = self.state.sessions.get(session)
            if user is None:
                raise json_reply({"status": status(ARGUMENT_INVALID)}, 401)
            if op == "listBookmarks":
                try:
                    meta = json.loads(self.form.get("metadata") or "{}")
                    page, ipp = int(meta.get("page", 1)), int(meta.get("ipp", 500))
                except (ValueError, AttributeError):
                    raise json_reply({"status": status(ARGUMENT_INVALID)}, 400)
                mine = [(i, b) for i, b in sorted(self.state.bookmarks.items()) if b["user"] == user]
                page_items = mine[(page - 1) * ipp: page * ipp] if page >= 1 and ipp >= 1 else []
                raise json_reply({"status": status(OK), "bookmarks": [self.bookmark_json(i, b) for i, b in page_items]})
            if op == "createBookmark":
                mark = self.bookmark_from(self.param("bookmark", source=self.form))
                ident = self.state.new_id("bookmark")
                self.state.bookmarks[ident] = dict(mark, user=user, updateTimestamp=utc_stamp())
                raise json_reply({"status": status(OK), "bookmark": self.bookmark_json(ident, self.state.bookmarks[ident])})
            if op in ("updateBookmark", "deleteBookmark"):
                try:
                    ident = int(self.param("id", source=self.form))
                except ValueError:
                    raise json_reply({"status": status(ARGUMENT_INVALID)}, 400)
                mark = self.state.bookmarks.get(ident)
                if mark is None or mark["user"] != user:
                    raise json_reply({"status": status(NO_RESULTS)}, 404)
                if op == "deleteBookmark":
                    del self.state.bookmarks[ident]
                    raise json_reply({"status": status(OK)})
                try:
                    change = json.loads(self.param("change", source=self.form))
                    name = change["name"]
                except (ValueError, KeyError, TypeError):
                    raise json_reply({"status": status(ARGUMENT_INVALID)}, 400)
                mark.update(name=name, updateTimestamp=utc_stamp())
                raise json_reply({"status": status(OK), "bookmark": self.bookmark_json(ident, mark)})

    ADDRESS_KEYS = ("countryCode", "country", "state", "city", "postalCode", "street", "number")

    def bookmark_from(self, text):
        try:
            mark = json.loads(text)
            point = mark["place"]["point"]
            lat, lon = float(point["lat"]), float(point["lon"])
            address = {k: str(v) for k, v in (mark["place"].get("address") or {}).items() if k in self.ADDRESS_KEYS}
            return dict(name=str(mark.get("name") or ""), lat=lat, lon=lon, address=address)
        except (ValueError, KeyError, TypeError, AttributeError):
            raise json_reply({"status": status(ARGUMENT_INVALID)}, 400)

    @staticmethod
    def bookmark_json(ident, b):
        place = {"point": {"lat": b["lat"], "lon": b["lon"]}}
        if b["address"]:
            place["address"] = b["address"]
        return {"id": ident, "name": b["name"], "updateTimestamp": b["updateTimestamp"], "place": place}

    # ---------------------------------------------------------------- maps
    def maps(self, path):
        # cache.tiles.example/ngxmaps/versioned/<detail>/<version>/...
        # <key>.cache.maps.example/ngxmaps/versioned/<detail>/v1/<version>/package/...
        m = re.match(r"/ngxmaps/versioned/(?:full|light)/(?:v1/)?(\d+)/(.+)$", path)
        if not m or int(m.group(1)) != self.data.version:
            return
        rest = m.group(2)
        if rest == "Maps.xml":
            raise Reply(200, self.data.maps_xml, "text/xml; charset=utf-8")
        if rest in self.data.map_files:
            raise Reply(200, self.data.map_files[rest], "application/octet-stream")
        # the photos of a place, by its package and .skm line (line 1 is the header), which the map
        # engine hands out for the online POI providers it stands in for: views made of the place
        m = re.match(r"photos/([A-Z]+)/(\d+)-(\d+)\.png$", rest)
        places = self.data.package_places.get(m.group(1), []) if m else []
        if m and 2 <= int(m.group(2)) < len(places) + 2 and int(m.group(3)) >= 1:
            name = places[int(m.group(2)) - 2].name
            colour = hashlib.sha1(("%s/%s" % (name, m.group(3))).encode("utf-8")).hexdigest()[:6]
            raise Reply(200, make_png(colour, 96), "image/png")

    # ---------------------------------------------------------------- voice packs
    def sounds_xml(self, path):
        if path == "/3.0/sound_files/sound_files_android_navigation.xml":
            raise Reply(200, self.data.sounds_xml, "text/xml; charset=utf-8")

    def sound_zip(self, path):
        m = re.match(r"/3\.0/sound_files/(\d+)\.0/([a-z_]+)\.zip$", path)
        if m and (m.group(2), int(m.group(1))) in self.data.voice_zips:
            raise Reply(200, self.data.voice_zips[(m.group(2), int(m.group(1)))], "application/zip")
        if path.startswith("/3.0/sound_files/"):
            self.sounds_xml(path)

    # ---------------------------------------------------------------- speed cameras
    def speedcam_db(self, fixed, cams):
        fd, name = tempfile.mkstemp(suffix=".sqlite")
        os.close(fd)
        try:
            db = sqlite3.connect(name)
            db.execute("CREATE TABLE android_metadata (locale TEXT)")
            db.execute("INSERT INTO android_metadata VALUES ('en_US')")
            db.execute("CREATE TABLE type (id INTEGER PRIMARY KEY, name TEXT)")
            db.executemany("INSERT INTO type VALUES (?, ?)", sorted(self.data.cam_types.items()))
            db.execute("CREATE TABLE info (id INTEGER PRIMARY KEY, keyword TEXT, value TEXT)")
            db.executemany("INSERT INTO info (keyword, value) VALUES (?, ?)",
                           [("generated", utc_stamp()), ("count", str(len(cams)))])
            if fixed:
                db.execute("CREATE TABLE blitzerstat (id INTEGER PRIMARY KEY, lat REAL, long REAL, hdg INTEGER, "
                           "hdgtype INTEGER, spd TEXT, curve INTEGER, street TEXT, type INTEGER)")
                db.executemany("INSERT INTO blitzerstat VALUES (:id, :lat, :long, :hdg, :hdgtype, :spd, :curve, :street, :type)", cams)
            else:
                db.execute("CREATE TABLE blitzermob (id INTEGER PRIMARY KEY, lat REAL, long REAL, hdg INTEGER, "
                           "spd TEXT, curve INTEGER, street TEXT, type INTEGER, count INTEGER)")
                db.executemany("INSERT INTO blitzermob VALUES (:id, :lat, :long, :hdg, :spd, :curve, :street, :type, :count)", cams)
            db.commit()
            db.close()
            with open(name, "rb") as f:
                return f.read()
        finally:
            os.unlink(name)

    def speedcams_static(self, path):
        if path == "/output/static.php" and self.query.get("v") == "4":
            raise Reply(200, self.speedcam_db(True, self.data.fixed_cams), "application/octet-stream")

    MOBILE_RADIUS = 50000

    def speedcams_mobile(self, path):
        if path == "/output/mobile.php" and self.query.get("v") == "3":
            lat, lon = self.number("lat"), self.number("lon")
            with self.state.lock:
                cams = [dict(c) for c in self.data.mobile_cams
                        if distance(lat, lon, c["lat"], c["long"]) <= self.MOBILE_RADIUS]
            raise Reply(200, self.speedcam_db(False, cams), "application/octet-stream")

    def speedcams_report(self, path):
        if path == "/iphone_put.php":
            lat, lon = self.number("lat"), self.number("lon")
            art = self.param("art")
            if art not in ("0", "1"):
                raise Reply(400, b"art must be 0 (mobile) or 1 (fixed)")
            with self.state.lock:
                report = dict(self.query, id=self.state.new_id("cam"), time=utc_stamp())
                self.state.cam_reports.append(report)
                if art == "0":
                    try:
                        cam_type = int(self.query.get("type") or 5)
                    except ValueError:
                        cam_type = 5
                    try:
                        speed = str(int(float(self.query.get("speed") or 0)))
                    except ValueError:
                        speed = ""
                    self.data.mobile_cams.append(dict(id=report["id"], lat=lat, long=lon, hdg=0,
                                                      spd=speed, curve=0, street="",
                                                      type=cam_type if cam_type in self.data.cam_types else 5, count=1))
            raise Reply(200, ("OK %d\n" % report["id"]).encode())
        if path == "/confirm.php":
            try:
                ident, confirmed = int(self.param("id")), self.param("status") == "1"
            except ValueError:
                raise Reply(400, b"bad id")
            with self.state.lock:
                cam = next((c for c in self.data.mobile_cams if c["id"] == ident), None)
                if cam is None:
                    raise Reply(404, b"unknown camera")
                cam["count"] += 1 if confirmed else -1
                if cam["count"] <= 0:
                    self.data.mobile_cams.remove(cam)
            raise Reply(200, b"OK\n")

    # ---------------------------------------------------------------- blog
    def blog(self, path):
        # /<lang>/<lang>-<a-b-c>/ and its rss; the test URL /testproject_1/<lang>/
        m = re.match(r"/(?:testproject_1/([a-z_]+)/|([a-z_]+)/\2-\d+-\d+-\d+[-\d]*/)(rss)?$", path)
        if not m:
            return
        lang = m.group(1) or m.group(2)
        posts = sorted(self.data.blog.get(lang, []), reverse=True)
        if not posts:
            return
        if m.group(3):
            items = "".join("<item><title>%s</title><description>%s</description><pubDate>%s</pubDate></item>"
                            % (escape(t), escape(x), w.strftime("%a, %d %b %Y %H:%M:%S +0000")) for w, t, x in posts)
            rss = ('<?xml version="1.0" encoding="UTF-8"?>\n<rss version="2.0"><channel><title>News</title>'
                   "<link>http://inappnews.example%s</link><language>%s</language>%s</channel></rss>\n"
                   % (path[:-3], lang, items))
            raise Reply(200, rss.encode("utf-8"), "application/rss+xml; charset=utf-8")
        body = "".join("<article><h2>%s</h2><p><small>%s</small></p><p>%s</p></article>"
                       % (html.escape(t), w.strftime("%Y-%m-%d"), html.escape(x)) for w, t, x in posts)
        page = ('<!DOCTYPE html><html lang="%s"><head><meta charset="utf-8"><title>News</title></head>'
                "<body>%s</body></html>\n" % (lang, body))
        raise Reply(200, page.encode("utf-8"), "text/html; charset=utf-8")

    # ---------------------------------------------------------------- market (partner apps)
    def market(self, path):
        if path == "/api/apps":
            q = self.query.get("q", "")
            try:
                start, count = int(self.query.get("start") or 0), int(self.query.get("count") or 10)
            except ValueError:
                raise Reply(400, b"bad start or count")
            if q.startswith("pname:"):
                found = [a for a in self.data.apps if a["packageName"] == q[len("pname:"):]]
            else:
                wanted = set(words(q))
                found = [a for a in self.data.apps
                         if wanted and wanted <= set(words(" ".join((a["title"], a["creator"], a["description"]))))]
            apps = [{k: a[k] for k in ("id", "packageName", "title", "creator", "description")}
                    for a in found[start:start + count]]
            raise json_reply({"apps": apps})
        if path == "/api/image":
            app = next((a for a in self.data.apps if a["id"] == self.query.get("appId")), None)
            if app is not None:
                raise Reply(200, make_png(app["colour"]), "image/png")


ROUTES = {
    "tor.mapvendor.example": Handler.vendor,
    "cache.tiles.example": Handler.maps,
    "cache.maps.example": Handler.maps,
    "*.cache.maps.example": Handler.maps,
    "*.droid.sounds.example": Handler.sounds_xml,
    "droid-staging.sounds.example": Handler.sounds_xml,
    "droid.mapcdn.example": Handler.sound_zip,
    "droid-cf-staging.mapvendor.example": Handler.sound_zip,
    "*.files.example": Handler.sound_zip,
    "test-files.example": Handler.sound_zip,
    "speedcams.example": Handler.speedcams_static,
    "blitzer.mapcdn.example": Handler.speedcams_static,
    "data.blitzer.de": Handler.speedcams_mobile,
    "direct.blitzer.de": Handler.speedcams_report,
    "inappnews.example": Handler.blog,
    "inappnews.mapvendor.example": Handler.blog,
    "market.example": Handler.market,
}


class Server(ThreadingHTTPServer):
    daemon_threads = True
    allow_reuse_address = True


def main():
    parser = argparse.ArgumentParser(description=__doc__.split("\n\n")[0])
    parser.add_argument("--raw", help="write the app's local Maps.xml and voice-pack XML into this folder and exit")
    parser.add_argument("--bind", default="127.0.0.1")
    parser.add_argument("--http-port", type=int, default=80)
    parser.add_argument("--https-port", type=int, default=443)
    parser.add_argument("--stop-on-eof", action="store_true", help="stop when standard input closes")
    parser.add_argument("--verbose", action="store_true")
    args = parser.parse_args()
    data = Data()
    if args.raw:
        with open(os.path.join(args.raw, "maps_android.xml"), "wb") as f:
            f.write(data.maps_xml)
        with open(os.path.join(args.raw, "sound_files_android_navigation.xml"), "wb") as f:
            f.write(data.sounds_xml)
        return
    state = State()
    servers = [Server((args.bind, args.http_port), Handler)]
    tls = Server((args.bind, args.https_port), Handler)
    context = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    context.load_cert_chain(os.path.join(HERE, "tls", "server.pem"))
    tls.socket = context.wrap_socket(tls.socket, server_side=True)
    servers.append(tls)
    for s in servers:
        s.data, s.state, s.verbose = data, state, args.verbose
        threading.Thread(target=s.serve_forever, daemon=True).start()
    print("ready", flush=True)
    try:
        # the JUnit helper holds standard input open, so the server also ends when the JVM does
        sys.stdin.read() if args.stop_on_eof else threading.Event().wait()
    except KeyboardInterrupt:
        pass


if __name__ == "__main__":
    main()
