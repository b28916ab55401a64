#!/usr/bin/env python3
"""Replacement server for the online services of Mp3TagsForTracks, which can't be had here.

One HTTPS server for all six hosts (told apart by the Host header); see ../shared/ENDPOINTS.md:
  rest.musicmeta.example   album search and album tracks of three sources, cover images
  service.example          lyrics (search, load, add) and messages
  rest.tagtool.example     contact form, tip of the day
  rest.tagservice.example  sign-in: a plain stand-in (signup, e-mail validation, login, settings),
                           users kept in memory
  rest.audioeditor.example releases and release notes, usage records
  errors.example           error reports
It works on the data in data.json (or the file named by STUB_DATA) and logs every POST.
Usage: server.py CERT.pem KEY.pem   (listens on 127.0.0.1, port STUB_PORT or 443)
"""
import base64, hashlib, hmac, json, os, random, re, ssl, struct, sys, threading, time, zlib
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, unquote, urlsplit

DATA = json.load(open(os.environ.get("STUB_DATA", os.path.join(os.path.dirname(__file__), "data.json")), encoding="utf-8"))
SOURCES = {"deezer": "d", "itunes": "i", "spotify": "s"}
SECRET = os.urandom(16)
USERS = {}  # e-mail -> user
LOCK = threading.Lock()


def words(text):
    return set(re.findall(r"\w+", text.lower()))


def png(rgb, size=64):
    """A square PNG of one colour."""
    raw = b"".join(b"\0" + bytes(rgb) * size for _ in range(size))
    chunk = lambda kind, data: struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data))
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", size, size, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(raw)) + chunk(b"IEND", b""))


def version_key(version):
    return [int(part) for part in version.split(".")]


def b64(data):
    return base64.urlsafe_b64encode(data).rstrip(b"=").decode()


def make_token(user):
    header = b64(json.dumps({"alg": "HS256", "typ": "JWT"}).encode())
    body = b64(json.dumps({"data": {k: user[k] for k in ("id", "email", "name", "username", "isAdmin")},
                           "exp": int(time.time()) + 3600}).encode())
    signature = b64(hmac.new(SECRET, f"{header}.{body}".encode(), hashlib.sha256).digest())
    return f"{header}.{body}.{signature}"


def user_of_token(authorization):
    """The user of a valid, unexpired token in an 'Authorization: Bearer' header, else None."""
    try:
        header, body, signature = authorization.split(" ", 1)[1].split(".")
        if not hmac.compare_digest(signature, b64(hmac.new(SECRET, f"{header}.{body}".encode(), hashlib.sha256).digest())):
            return None
        claims = json.loads(base64.urlsafe_b64decode(body + "=" * (-len(body) % 4)))
        if claims["exp"] < time.time():
            return None
        return next((u for u in USERS.values() if u["id"] == claims["data"]["id"]), None)
    except (AttributeError, IndexError, ValueError, KeyError):
        return None


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"

    def do_GET(self):
        self.route("GET", None)

    def do_POST(self):
        raw = self.rfile.read(int(self.headers.get("Content-Length", 0))).decode("utf-8")
        print(f"POST {self.host()}{self.path} {raw}", flush=True)
        self.route("POST", json.loads(raw) if raw else {})

    def host(self):
        return self.headers.get("Host", "").split(":")[0]

    def route(self, method, body):
        url = urlsplit(self.path)
        query = {k: v[0] for k, v in parse_qs(url.query, keep_blank_values=True).items()}
        for pattern, handler in ROUTES:
            match = re.fullmatch(pattern, f"{method} {self.host()}{url.path}")
            if match:
                try:
                    status, answer = handler(self, query, body, *[unquote(g) for g in match.groups()])
                except (KeyError, ValueError, TypeError) as e:
                    status, answer = 400, {"error": f"bad request: {e}"}
                return self.answer(status, answer)
        self.answer(404, {"error": "not found"})

    def answer(self, status, answer):
        data, kind = (answer, "image/png") if isinstance(answer, bytes) else (json.dumps(answer).encode(), "application/json")
        self.send_response(status)
        self.send_header("Content-Type", kind)
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def log_message(self, format, *args):
        pass


# --- rest.musicmeta.example: albums -----------------------------------------------------------

def album_json(source, album):
    return {"artist": album["artist"], "album": album["album"], "tracks": len(album["tracks"]),
            "cover": f"https://rest.musicmeta.example/covers/{album['n']}.png" if album.get("color") else "null",
            "id": SOURCES[source] + str(album["n"])}


def search(handler, query, body, source, terms):
    wanted = words(terms.replace("+", " "))
    found = [a for a in DATA["albums"] if source in a["sources"] and any(
        wanted <= words(" ".join([t.get("artist", a["artist"]), a["album"], t["song"]])) for t in a["tracks"])]
    limit, index = int(query.get("limit", 3)), int(query.get("index", 0))
    answer = {"albums": [album_json(source, a) for a in found[index:index + limit]], "total": len(found)}
    if index + limit < len(found):
        rest = "&".join(f"{k}={v}" for k, v in query.items() if k not in ("limit", "index"))
        answer["next"] = (f"https://rest.musicmeta.example{urlsplit(handler.path).path}?"
                          + (rest + "&" if rest else "") + f"limit={limit}&index={index + limit}")
    return 200, answer


def album_tracks(handler, query, body, source, album_id):
    album = next((a for a in DATA["albums"] if source in a["sources"] and SOURCES[source] + str(a["n"]) == album_id), None)
    if album is None:
        return 404, {"error": "no such album"}
    artist = {"id": album["artistId"], "name": album["artist"]}
    return 200, [{
        "song": t["song"], "artist": artist, "album": album["album"], "year": album["year"], "trackNumber": i + 1,
        "additionalArtist": [artist] + t["feat"] if t.get("feat") else None,
        "genre": album.get("genre"), "albumArtist": album["artist"], "composer": album.get("composer", ""),
        "discNumber": 1, "publisher": album.get("publisher", ""), "bpm": t.get("bpm", -1),
        "albumCover": album_json(source, album)["cover"]} for i, t in enumerate(album["tracks"])]


def cover(handler, query, body, number):
    album = next(a for a in DATA["albums"] if str(a["n"]) == number and a.get("color"))
    return 200, png(bytes.fromhex(album["color"]))


# --- service.example: lyrics and messages ------------------------------------------------------

def lyric_hash(lyric):
    return hashlib.sha512(f"{lyric['artist']} {lyric['song']}".encode()).hexdigest()


def find_lyrics(handler, query, body):
    artist, song = query["artist"].lower(), query["song"].lower()
    return 200, [{"artist": l["artist"], "song": l["song"], "id": i, "tablename": l["tablename"],
                  "lyricShort": l["lyric"][:60]} for i, l in enumerate(DATA["lyrics"])
                 if artist in l["artist"].lower() and song in l["song"].lower()]


def load_lyric(handler, query, body, lyric_id):
    lyric = DATA["lyrics"][int(lyric_id)]
    if query.get("hash") != lyric_hash(lyric) or query.get("src") != lyric["tablename"]:
        return 403, {"error": "hash or source does not match"}
    return 200, {"lyric": lyric["lyric"]}


def add_lyric(handler, query, body):
    with LOCK:
        DATA["lyrics"].append({"artist": body["artist"], "song": body["song"], "lyric": body["lyric"], "tablename": "u"})
    return 200, {}


def messages(handler, query, body):
    return 200, [{"time": m["time"], "message": m.get(query.get("lang"), m["en"])}
                 for m in sorted(DATA["messages"], key=lambda m: m["time"]) if m["time"] > query["lastDate"]]


# --- rest.tagservice.example: sign-in stand-in -------------------------------------------------

def signup(handler, query, body, language):
    if body["password"] != body["passwordConfirm"]:
        return 200, {"error": {"internal_status": 971}}
    if body["email"] in USERS:
        return 200, {"error": {"internal_status": 972}}
    if len(body["password"]) < 8 or not re.search(r"\d", body["password"]) or not re.search(r"[A-Za-z]", body["password"]):
        return 200, {"error": {"internal_status": 973}}
    if any(u["username"] == body["username"] for u in USERS.values()):
        return 200, {"error": {"internal_status": 974}}
    code = f"{random.randrange(1000000):06d}"
    with LOCK:
        USERS[body["email"]] = {"id": len(USERS) + 1, "email": body["email"], "name": body["name"],
                                "username": body["username"], "password": body["password"], "isAdmin": 0,
                                "validated": False, "code": code, "settings": {}}
    print(f"MAIL to {body['email']} ({language}): validation code {code}", flush=True)
    return 200, {}


def validate(handler, query, body):
    user = USERS.get(body["email"])
    if user is None or user["code"] != body["code"]:
        return 200, {"error": "wrong code"}
    user["validated"] = True
    return 200, {}


def login(handler, query, body):
    user = USERS.get(body["email"])
    if user is None or not user["validated"] or user["password"] != body["password"]:
        return 200, {"error": "wrong credentials"}
    return 200, {"token": make_token(user)}


def settings(handler, query, body):
    user = user_of_token(handler.headers.get("Authorization", ""))
    if user is None:
        return 401, {"error": "not logged in"}
    if body is not None:
        user["settings"].update(body)
    return 200, user["settings"]


# --- the other hosts ----------------------------------------------------------------------------

def current_release(handler, query, body):
    return 200, {"version": max((r["version"] for r in DATA["releases"]), key=version_key)}


def release_notes(handler, query, body, version):
    return 200, [dict(note, version=r["version"]) for r in DATA["releases"] if r["version"] == version for note in r["notes"]]


def tip(handler, query, body):
    return 200, random.choice(DATA["tips"])


def received(handler, query, body):
    return 200, {}


ROUTES = [
    (r"GET rest\.musicmeta\.example/api/v1/search/(deezer|itunes|spotify)/(.+)", search),
    (r"GET rest\.musicmeta\.example/api/v1/album/(deezer|itunes|spotify)/([^/]+)", album_tracks),
    (r"GET rest\.musicmeta\.example/covers/(\d+)\.png", cover),
    (r"GET service\.example/api/v1/lyrics", find_lyrics),
    (r"GET service\.example/api/v1/lyrics/(\d+)", load_lyric),
    (r"POST service\.example/api/v1/lyrics", add_lyric),
    (r"GET service\.example/api/v1/user/messages", messages),
    (r"POST rest\.tagtool\.example/api/v1/support/contact", received),
    (r"GET rest\.tagtool\.example/api/v1/tipoftheday/random", tip),
    (r"POST rest\.tagservice\.example/api/v1/user/signup/(\w+)", signup),
    (r"POST rest\.tagservice\.example/api/v1/user/validate", validate),
    (r"POST rest\.tagservice\.example/api/v1/user/login", login),
    (r"(?:GET|POST) rest\.tagservice\.example/api/v1/user/settings", settings),
    (r"GET rest\.audioeditor\.example/api/v1/release/current", current_release),
    (r"GET rest\.audioeditor\.example/api/v1/release/notes/([\d.]+)", release_notes),
    (r"POST rest\.audioeditor\.example/api/v1/user/analyze", received),
    (r"POST errors\.example/mp3tagsfortracks/api/v1/error", received),
]

if __name__ == "__main__":
    server = ThreadingHTTPServer(("127.0.0.1", int(os.environ.get("STUB_PORT", 443))), Handler)
    context = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    context.load_cert_chain(sys.argv[1], sys.argv[2])
    server.socket = context.wrap_socket(server.socket, server_side=True)
    print("stub server ready", flush=True)
    server.serve_forever()
