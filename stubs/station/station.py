#!/usr/bin/env python3
"""Stand-in radio station for this machine: the internet radio / podcast server the app's playlists point at.

Python 3 standard library only. Serves, on 127.0.0.1 (port 8765 unless --port):
  GET /stream           an endless live audio stream (a WAV header, then generated samples in real time)
  GET /7.html           Shoutcast v1 status from its own state:
                        <html><body>current,status,peak,max,unique,bitrate,song title</body></html>
  GET /podcast.xml      an RSS 2.0 feed with one <item> (enclosure) per audio file it serves
  GET /audio/NAME.wav   those audio files (generated at start into a temporary folder, or --audio-dir)
Start: python3 stubs/station/station.py [--port 8765] [--max-listeners 32] [--title "..."]
"""
import argparse, math, os, tempfile, threading, time, wave
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from xml.sax.saxutils import escape

RATE = 8000  # 8 kHz mono 8-bit: 64 kbps
FILES = {'morning': ('Morning show', 'A rising tone', 330, 495),
         'evening': ('Evening show', 'A falling tone', 495, 330),
         'news': ('News bulletin', 'Three short beeps', 880, 880)}


def tone(f0, f1, secs, start=0.0):
    """8-bit samples of a tone sweeping f0 -> f1 Hz, and the phase to continue from."""
    n, ph, out = int(secs * RATE), start, bytearray()
    for i in range(n):
        ph += 2 * math.pi * (f0 + (f1 - f0) * i / n) / RATE
        out.append(128 + int(90 * math.sin(ph)))
    return bytes(out), ph


def make_files(folder):
    for name, (_, _, f0, f1) in FILES.items():
        data, _ = tone(f0, f1, 1.0)
        if name == 'news':  # beeps: silence every other 1/6 s
            data = bytes(b if (i * 6 // RATE) % 2 == 0 else 128 for i, b in enumerate(data))
        with wave.open(os.path.join(folder, name + '.wav'), 'wb') as w:
            w.setnchannels(1), w.setsampwidth(1), w.setframerate(RATE), w.writeframes(data)


def wav_header(size=0x7FFFFFF0):
    le = lambda v, n: v.to_bytes(n, 'little')
    return (b'RIFF' + le(size + 36, 4) + b'WAVEfmt ' + le(16, 4) + le(1, 2) + le(1, 2) + le(RATE, 4)
            + le(RATE, 4) + le(1, 2) + le(8, 2) + b'data' + le(size, 4))


class Station:
    def __init__(self, args):
        self.args, self.lock = args, threading.Lock()
        self.current = self.peak = 0
        self.clients = set()

    def listener(self, address, delta):
        with self.lock:
            self.current += delta
            self.peak = max(self.peak, self.current)
            self.clients.add(address)

    def status(self):
        with self.lock:
            a = self.args
            return '%d,1,%d,%d,%d,%d,%s' % (self.current, self.peak, a.max_listeners, len(self.clients), a.bitrate, a.title)


class Handler(BaseHTTPRequestHandler):
    def send(self, body, ctype):
        self.send_response(200)
        self.send_header('Content-Type', ctype)
        self.send_header('Content-Length', str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def do_GET(self):
        station, path = self.server.station, self.path.split('?')[0]
        if path == '/stream':
            return self.stream(station)
        if path == '/7.html':
            return self.send(('<html><body>%s</body></html>' % escape(station.status())).encode(), 'text/html')
        if path == '/podcast.xml':
            return self.send(self.feed().encode('utf-8'), 'application/rss+xml')
        name = os.path.basename(path)
        file = os.path.join(self.server.audio_dir, name)
        if path == '/audio/' + name and name.endswith('.wav') and os.path.isfile(file):
            with open(file, 'rb') as f:
                return self.send(f.read(), 'audio/wav')
        self.send_error(404)

    def feed(self):
        base = 'http://localhost:%d' % self.server.server_address[1]
        items = []
        order = lambda n: (list(FILES).index(n[:-4]) if n[:-4] in FILES else len(FILES), n)
        for name in sorted(os.listdir(self.server.audio_dir), key=order):
            if not name.endswith('.wav'):
                continue
            title, description, _, _ = FILES.get(name[:-4], (name[:-4], name, 0, 0))
            size = os.path.getsize(os.path.join(self.server.audio_dir, name))
            items.append('<item><title>%s</title><description>%s</description><enclosure url="%s/audio/%s" '
                         'type="audio/wav" length="%d"/></item>' % (escape(title), escape(description), base, name, size))
        return ('<?xml version="1.0" encoding="UTF-8"?>\n<rss version="2.0"><channel><title>%s</title><link>%s</link>'
                '<description>Shows of the stand-in station</description>%s</channel></rss>\n'
                % (escape(self.server.station.args.title), base, ''.join(items)))

    def stream(self, station):
        self.send_response(200)
        self.send_header('Content-Type', 'audio/wav')
        self.send_header('icy-name', station.args.title)
        self.send_header('icy-br', str(station.args.bitrate))
        self.end_headers()
        station.listener(self.client_address[0], +1)
        try:
            self.wfile.write(wav_header())
            phase, t = 0.0, 0
            while True:  # 0.1 s of audio every 0.1 s until the client goes away
                f = 440 if (t // 10) % 2 == 0 else 550
                data, phase = tone(f, f, 0.1, phase)
                self.wfile.write(data)
                self.wfile.flush()
                t += 1
                time.sleep(0.1)
        except (BrokenPipeError, ConnectionResetError, OSError):
            pass
        finally:
            station.listener(self.client_address[0], -1)
            self.close_connection = True

    def log_message(self, fmt, *args):
        pass


def main():
    p = argparse.ArgumentParser(description='Stand-in radio station (live stream, 7.html, podcast feed, audio files)')
    p.add_argument('--port', type=int, default=8765)
    p.add_argument('--max-listeners', type=int, default=32)
    p.add_argument('--bitrate', type=int, default=RATE * 8 // 1000)
    p.add_argument('--title', default='Stand-in Station - Tones')
    p.add_argument('--audio-dir', help='serve these .wav files instead of generated ones')
    args = p.parse_args()
    server = ThreadingHTTPServer(('127.0.0.1', args.port), Handler)
    server.daemon_threads = True
    server.station = Station(args)
    with tempfile.TemporaryDirectory(prefix='station-audio-') as generated:
        server.audio_dir = args.audio_dir or generated
        if not args.audio_dir:
            make_files(generated)
        print('station: http://localhost:%d (/stream /7.html /podcast.xml /audio/)' % args.port, flush=True)
        try:
            server.serve_forever()
        except KeyboardInterrupt:
            pass


if __name__ == '__main__':
    main()
