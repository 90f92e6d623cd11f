"""Stand-in for the ANGU AI parse server that bot/agent/RemoteAnguAiBrain calls (HTTPS, this machine).

POST /v1/agent/parse with {"text", "today"} answers with the JSON fields RemoteAnguAiBrain reads. It understands no
language: the text must be an IntentType name followed by key=value fields (quote a value with spaces), e.g.
    ADD_CUSTOMER customer=Rahim
    RECEIVE_PAYMENT docNumber=ORD-0001 amount=500
    SIZE_CALC item="glass top" length=10 width=8 rate=120 basis=PER_SQFT
and returns them as given; size fields go into "size". Any other text is {"intent": "UNKNOWN"}.

    python3 ai_server.py PORT CERT.pem KEY.pem     (stubs/start.sh runs it)
"""
import json
import shlex
import sys
from http.server import BaseHTTPRequestHandler

import https_server

INTENTS = {"HELP", "TODAY_SUMMARY", "SALES_REPORT", "LIST_DELIVERIES", "LIST_INSTALLATIONS", "CUSTOMER_DUE",
           "ALL_DUES", "PENDING_QUOTES", "STOCK", "LIST_TASKS", "ADD_DUE", "RECEIVE_PAYMENT", "NEW_QUOTE", "NEW_SALE",
           "SIZE_CALC", "INVOICE", "SCHEDULE_DELIVERY", "CREATE_REMINDER", "MARK_DELIVERED", "ADD_CUSTOMER",
           "CONVERT_QUOTE", "UNKNOWN"}
FIELDS = {"customer", "amount", "currency", "date", "time", "docKind", "description", "discount", "paid", "docNumber",
          "title"}
SIZE_FIELDS = {"item", "length", "lengthUnit", "width", "widthUnit", "pieces", "rate", "basis"}
UNKNOWN = {"intent": "UNKNOWN"}


def parse(text):
    """The intent and fields written in text, or UNKNOWN when it is not of that form."""
    try:
        words = shlex.split(text)
    except ValueError:  # an unclosed quote
        return UNKNOWN
    if not words or words[0].upper() not in INTENTS:
        return UNKNOWN
    reply, size = {"intent": words[0].upper()}, {}
    for word in words[1:]:
        key, eq, value = word.partition("=")
        if not eq or key not in FIELDS | SIZE_FIELDS:
            return UNKNOWN
        (size if key in SIZE_FIELDS else reply)[key] = value
    if size:
        reply["size"] = size
    return reply


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"

    def log_message(self, fmt, *args):
        sys.stderr.write("ai: %s\n" % (fmt % args))

    def reply(self, code, body):
        data = json.dumps(body).encode()
        self.send_response(code)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def do_POST(self):
        data = self.rfile.read(int(self.headers.get("Content-Length") or 0))
        if self.path.rstrip("/") != "/v1/agent/parse":
            return self.reply(404, {"error": "not found"})
        try:
            text = json.loads(data)["text"]
        except (ValueError, KeyError, TypeError):
            return self.reply(400, {"error": "the body must be JSON with a text field"})
        self.reply(200, parse(str(text)))


if __name__ == "__main__":
    https_server.serve("ai", Handler)
