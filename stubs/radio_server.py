#!/usr/bin/env python3
# STAND-IN: this program stands in for the app's web host and for its Shoutcast (v1) radio
# server, which are outside the app. It is not part of the app. Python 3 standard library only.
#
# It listens on localhost (port --port, default 8765) and serves:
#   /tracks/<name>.wav    the track files in stubs/www/tracks/
#   /playlists/mix.m3u    an extended M3U of two tracks, written with this server's port
#   /live                 a live stream: all listeners hear the same endless loop of the
#                         station's program (stubs/www/live/), paced in real time
#   /7.html               Shoutcast v1 statistics from the live state:
#                         currentlisteners,status,peaklisteners,maxlisteners,uniquelisteners,
#                         bitrate,songtitle
#
# Start it with: python3 stubs/radio_server.py [--port 8765] [--max-listeners 32]
import argparse
import html
import os
import struct
import threading
import time
import wave
from http.server import SimpleHTTPRequestHandler, ThreadingHTTPServer

WWW = os.path.join(os.path.dirname(os.path.abspath(__file__)), "www")

# The two tracks of playlists/mix.m3u: (title, path under www).
MIX = [
    ("Stand-in Mix - Track One", "tracks/m3u_track1.wav"),
    ("Stand-in Mix - Track Two", "tracks/m3u_track2.wav"),
]

# The live station's program, played in a loop: (song title, path under www). All files share
# one format (8000 Hz, 16-bit, mono), so their samples can follow each other in one stream.
PROGRAM = [
    ("Stand-in FM - Low Hum", "live/station_a.wav"),
    ("Stand-in FM - High Hum", "live/station_b.wav"),
]


def read_wav(path):
    with wave.open(os.path.join(WWW, path), "rb") as w:
        return w.getparams(), w.readframes(w.getnframes())


class Station:
    """The live state: the program on a clock, and the listeners connected to /live."""

    def __init__(self, max_listeners):
        self.songs = []
        for title, path in PROGRAM:
            params, frames = read_wav(path)
            self.songs.append((title, frames))
        self.params = params
        self.byte_rate = params.framerate * params.nchannels * params.sampwidth
        self.bitrate = self.byte_rate * 8 // 1000
        self.audio = b"".join(frames for _, frames in self.songs)
        self.started = time.monotonic()
        self.max_listeners = max_listeners
        self.peak = 0
        self.listeners = {}  # connection id -> client address
        self.lock = threading.Lock()

    def position(self):
        """Byte offset in the looped program that is on air now (frame aligned)."""
        offset = int((time.monotonic() - self.started) * self.byte_rate) % len(self.audio)
        return offset - offset % (self.params.nchannels * self.params.sampwidth)

    def title(self):
        offset = self.position()
        for title, frames in self.songs:
            if offset < len(frames):
                return title
            offset -= len(frames)
        return self.songs[-1][0]

    def join(self, key, address):
        with self.lock:
            if len(self.listeners) >= self.max_listeners:
                return False
            self.listeners[key] = address
            self.peak = max(self.peak, len(self.listeners))
            return True

    def leave(self, key):
        with self.lock:
            self.listeners.pop(key, None)

    def figures(self):
        with self.lock:
            current = len(self.listeners)
            unique = len(set(self.listeners.values()))
            peak = self.peak
        return [current, 1, peak, self.max_listeners, unique, self.bitrate]

    def wav_header(self):
        """A WAV header for a stream of unknown length (sizes set to the maximum)."""
        p = self.params
        return (b"RIFF" + struct.pack("<I", 0xFFFFFFFF) + b"WAVEfmt "
                + struct.pack("<IHHIIHH", 16, 1, p.nchannels, p.framerate, self.byte_rate,
                              p.nchannels * p.sampwidth, p.sampwidth * 8)
                + b"data" + struct.pack("<I", 0xFFFFFFFF - 36))


class Handler(SimpleHTTPRequestHandler):
    extensions_map = dict(SimpleHTTPRequestHandler.extensions_map,
                          **{".wav": "audio/wav", ".m3u": "audio/x-mpegurl"})

    def __init__(self, *args, **kwargs):
        super().__init__(*args, directory=WWW, **kwargs)

    def do_GET(self):
        path = self.path.split("?", 1)[0]
        if path == "/7.html":
            self.seven_html()
        elif path == "/playlists/mix.m3u":
            self.mix_m3u()
        elif path == "/live":
            self.live()
        else:
            super().do_GET()

    def send_text(self, body, content_type):
        data = body.encode("utf-8")
        self.send_response(200)
        self.send_header("Content-Type", content_type)
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def seven_html(self):
        station = self.server.station
        figures = ",".join(str(n) for n in station.figures())
        self.send_text('<HTML><meta http-equiv="Pragma" content="no-cache"></head><body>'
                       + figures + "," + html.escape(station.title()) + "</body></html>",
                       "text/html; charset=utf-8")

    def mix_m3u(self):
        port = self.server.server_address[1]
        lines = ["#EXTM3U"]
        for title, path in MIX:
            params, _ = read_wav(path)
            lines.append("#EXTINF:%d,%s" % (round(params.nframes / params.framerate), title))
            lines.append("http://localhost:%d/%s" % (port, path))
        self.send_text("\n".join(lines) + "\n", "audio/x-mpegurl")

    def live(self):
        station = self.server.station
        key = object()
        if not station.join(key, self.client_address[0]):
            self.send_error(503, "Server full")
            return
        try:
            self.send_response(200)
            self.send_header("Content-Type", "audio/wav")
            self.send_header("icy-name", "Stand-in FM")
            self.send_header("icy-br", str(station.bitrate))
            self.end_headers()
            self.wfile.write(station.wav_header())
            # Start where the station is now; send a second ahead, then keep pace with the clock.
            chunk = station.byte_rate // 4
            offset = station.position()
            start = time.monotonic() - 1.0
            sent = 0
            while True:
                end = min(offset + chunk, len(station.audio))
                self.wfile.write(station.audio[offset:end])
                sent += end - offset
                offset = end % len(station.audio)
                delay = start + sent / station.byte_rate - time.monotonic()
                if delay > 0:
                    time.sleep(delay)
        except (BrokenPipeError, ConnectionResetError):
            pass
        finally:
            station.leave(key)


def main():
    parser = argparse.ArgumentParser(description="Stand-in web host and Shoutcast server.")
    parser.add_argument("--port", type=int, default=8765)
    parser.add_argument("--max-listeners", type=int, default=32)
    args = parser.parse_args()
    server = ThreadingHTTPServer(("127.0.0.1", args.port), Handler)
    server.daemon_threads = True
    server.station = Station(args.max_listeners)
    print("Stand-in radio server on http://localhost:%d/ (serving %s)" % (server.server_address[1], WWW))
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass


if __name__ == "__main__":
    main()
