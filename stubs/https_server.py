"""Start-up shared by the stand-in servers in stubs/: HTTPS on localhost with the certificate that start.sh makes."""
import ssl
import sys
from http.server import ThreadingHTTPServer


def serve(name, handler):
    """Serves handler on https://localhost:PORT until killed; PORT CERT.pem KEY.pem come from the command line."""
    port, cert, key = int(sys.argv[1]), sys.argv[2], sys.argv[3]
    server = ThreadingHTTPServer(("localhost", port), handler)
    tls = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    tls.load_cert_chain(cert, key)
    server.socket = tls.wrap_socket(server.socket, server_side=True, do_handshake_on_connect=False)
    sys.stderr.write("%s: serving https://localhost:%d\n" % (name, port))
    server.serve_forever()
