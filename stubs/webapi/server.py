#!/usr/bin/env python3
"""Stand-in for the Tablano WebAPI server, which this project can't have.

A small working replacement that serves the data folder beside it (accounts, POIs with their
attachments, templates, domains, POIs deleted on the server) and keeps every change in memory while
it runs. Paths may arrive with one or two leading slashes.

    python3 stubs/webapi/server.py PORT [DATA_FOLDER]

POST gotolistenapi/Token   form username/password -> {"access_token": T}; 400 for an unknown account
every other call needs "Authorization: Bearer T", else 401
POST gotolistenapi/Poi     {"poi": [poi]}: a negative id gets a new id and row_id, a known id is
                           replaced, an unknown id is refused (404)
GET  gotolistenapi/Poi?date=D   POIs, deleted POI ids and templates changed after D, the domains
POST gotolistenapi/File    multipart table, rowId, caption, filename: a new attachment of the POI
                           with that row_id
GET  gotolistenapi/File/ID      an attachment's bytes
GET  gotolistenapi/Template/ID  a template folder as a ZIP
"""
import hashlib
import io
import json
import os
import secrets
import sys
import threading
import uuid
import zipfile
from datetime import datetime, timezone
from email.parser import BytesParser
from email.policy import HTTP
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse


def now():
    return datetime.now(timezone.utc).isoformat(timespec='milliseconds').replace('+00:00', 'Z')


def parse_time(text):
    return datetime.fromisoformat(text.replace('Z', '+00:00'))


class Store:
    def __init__(self, folder):
        self.folder = folder
        self.lock = threading.Lock()
        self.tokens = set()
        self.accounts = {a['username']: a['password'] for a in self.load('accounts.json')}
        self.domains = self.load('domains.json')
        self.templates = self.load('templates.json')
        self.deleted = self.load('deleted.json')
        self.files = {}
        self.pois = {}
        for poi in self.load('pois.json'):
            for attachment in poi['attachments']:
                with open(os.path.join(folder, 'files', attachment['name']), 'rb') as f:
                    self.add_file(attachment, f.read())
            self.pois[poi['id']] = poi

    def load(self, name):
        with open(os.path.join(self.folder, name), encoding='utf-8') as f:
            return json.load(f)

    def add_file(self, attachment, data):
        attachment['sha1'] = hashlib.sha1(data).hexdigest()
        self.files[attachment['id']] = (attachment['mime_type'], data)

    def next_attachment_id(self):
        return max([a['id'] for p in self.pois.values() for a in p['attachments']], default=0) + 1

    def template_zip(self, template_id):
        folder = os.path.join(self.folder, 'templates', os.path.basename(template_id))
        if not os.path.isdir(folder):
            return None
        buffer = io.BytesIO()
        with zipfile.ZipFile(buffer, 'w') as archive:
            for root, _, names in os.walk(folder):
                for name in sorted(names):
                    path = os.path.join(root, name)
                    archive.write(path, os.path.relpath(path, folder))
        return buffer.getvalue()


class Handler(BaseHTTPRequestHandler):
    store = None

    def send(self, status, body, content_type='application/json; charset=utf-8'):
        data = body if isinstance(body, bytes) else json.dumps(body).encode()
        self.send_response(status)
        self.send_header('Content-Type', content_type)
        self.send_header('Content-Length', str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def route(self):
        url = urlparse(self.path)
        return url.path.lstrip('/'), parse_qs(url.query)

    def authorized(self):
        token = self.headers.get('Authorization', '').removeprefix('Bearer ')
        return token in self.store.tokens

    def do_POST(self):
        path, _ = self.route()
        body = self.rfile.read(int(self.headers.get('Content-Length', 0)))
        if path == 'gotolistenapi/Token':
            return self.token(parse_qs(body.decode()))
        if not self.authorized():
            return self.send(401, {'message': 'Authorization has been denied for this request.'})
        if path == 'gotolistenapi/Poi':
            return self.post_pois(json.loads(body)['poi'])
        if path == 'gotolistenapi/File':
            return self.post_file(body)
        self.send(404, {'message': 'No such resource: ' + path})

    def do_GET(self):
        path, query = self.route()
        if not self.authorized():
            return self.send(401, {'message': 'Authorization has been denied for this request.'})
        if path == 'gotolistenapi/Poi':
            return self.get_pois(parse_time(query['date'][0]))
        kind, _, item = path.rpartition('/')
        if kind == 'gotolistenapi/File' and item.isdigit() and int(item) in self.store.files:
            mime_type, data = self.store.files[int(item)]
            return self.send(200, data, mime_type)
        if kind == 'gotolistenapi/Template':
            data = self.store.template_zip(item)
            if data is not None:
                return self.send(200, data, 'application/zip')
        self.send(404, {'message': 'No such resource: ' + path})

    def token(self, form):
        user = form.get('username', [''])[0]
        if user not in self.store.accounts or self.store.accounts[user] != form.get('password', [''])[0]:
            return self.send(400, {'error': 'invalid_grant', 'error_description': 'The user name or password is incorrect.'})
        token = secrets.token_hex(16)
        with self.store.lock:
            self.store.tokens.add(token)
        self.send(200, {'access_token': token, 'token_type': 'bearer', 'expires_in': 86400})

    def post_pois(self, pois):
        inserted = []
        with self.store.lock:
            for poi in pois:
                poi_id = int(poi['id'])
                if poi_id < 0:
                    new_id = max(self.store.pois, default=0) + 1
                    stored = dict(poi, id=new_id, row_id=uuid.uuid4().hex, attachments=[], timestamp=now())
                    inserted.append({'old_id': poi_id, 'new_id': new_id, 'row_id': stored['row_id']})
                elif poi_id in self.store.pois:
                    old = self.store.pois[poi_id]
                    stored = dict(poi, id=poi_id, row_id=old['row_id'], attachments=old['attachments'], timestamp=now())
                else:
                    return self.send(404, {'message': 'POI %d does not exist.' % poi_id})
                self.store.pois[stored['id']] = stored
        self.send(200, {'poi_inserted': inserted, 'poi_discarded': []})

    def post_file(self, body):
        message = BytesParser(policy=HTTP).parsebytes(
            b'Content-Type: ' + self.headers['Content-Type'].encode() + b'\r\n\r\n' + body)
        fields, upload = {}, None
        for part in message.iter_parts():
            if part.get_filename():
                upload = part
            else:
                fields[part.get_param('name', header='content-disposition')] = part.get_content()
        with self.store.lock:
            poi = next((p for p in self.store.pois.values() if p['row_id'] == fields.get('rowId')), None)
            if poi is None or upload is None:
                return self.send(404, {'message': 'No POI with row id %s.' % fields.get('rowId')})
            attachment = {'id': self.store.next_attachment_id(), 'mime_type': upload.get_content_type(),
                          'name': upload.get_filename(), 'caption': fields.get('caption', '')}
            self.store.add_file(attachment, upload.get_payload(decode=True))
            poi['attachments'].append(attachment)
            poi['timestamp'] = now()
        self.send(200, attachment)

    def get_pois(self, date):
        host = 'http://' + self.headers['Host'] + '/'
        with self.store.lock:
            changed = [p for p in self.store.pois.values() if parse_time(p['timestamp']) > date]
            deleted = [d['id'] for d in self.store.deleted if parse_time(d['deleted']) > date]
            templates = [dict(t, url=host + 'gotolistenapi/Template/' + t['id'])
                         for t in self.store.templates if parse_time(t['timestamp']) > date]
            self.send(200, {'poi': changed, 'poi_deleted': deleted, 'templates': templates,
                            'domains': self.store.domains})


def main():
    port = int(sys.argv[1])
    folder = sys.argv[2] if len(sys.argv) > 2 else os.path.join(os.path.dirname(os.path.abspath(__file__)), 'data')
    Handler.store = Store(folder)
    server = ThreadingHTTPServer(('127.0.0.1', port), Handler)
    print('WebAPI stand-in on http://127.0.0.1:%d/ serving %s' % (port, folder), flush=True)
    server.serve_forever()


if __name__ == '__main__':
    main()
