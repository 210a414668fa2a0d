#!/usr/bin/env python3
# Stands in for the app's backend, which can't be had: the API that com.bridenia.Api.ApiService
# posts to, the media, image and update files, all served from in-memory state loaded fresh from
# data.json at each start. The SMS gateway is stood in for by a log file (env SMS_LOG, default
# target/server/sms.log under the cwd) that gets a line "<phone> <code>" per login code sent.
# Billing is not available here: payment links lead to a page saying so, and no plan is ever
# credited. Usage: server.py [port]  (or env PORT; default 8080), listens on 127.0.0.1.
import hashlib
import io
import json
import math
import os
import random
import re
import struct
import sys
import threading
import time
import wave
from datetime import datetime
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

HERE = os.path.dirname(os.path.abspath(__file__))
DRAWABLE = os.path.join(HERE, '..', '..', 'src', 'main', 'res', 'drawable')
TOKEN = hashlib.md5(b'YOUR_API_TOKEN_SECRET').hexdigest()  # Constant.Token of the app
SMS_LOG = os.environ.get('SMS_LOG', os.path.join('target', 'server', 'sms.log'))
DATE_FORMAT = '%Y-%m-%dT%H:%M:%S%z'

with open(os.path.join(HERE, 'data.json'), encoding='utf-8') as f:
    DATA = json.load(f)
CATALOGUE = DATA['catalogue']
MEDIA = {m['MediaId']: m for m in CATALOGUE['mediae']}
PLANS = {p['SalesPlanTypeId']: p for p in DATA['salesPlanTypes']}
users = {u['PhoneNumber']: u for u in DATA['users']}  # phone -> user with the PascalCase keys
codes = {}         # phone -> login code waiting to be verified
downloads = {}     # phone -> [{D, C = media id, Desc = device}]
actions = {}       # phone -> [{C, D, Desc}]
messages = []      # messages sent from the app, with sender phone, device and time
push_tokens = {}   # phone (or device id when no phone) -> push token
payments = {}      # payment request id -> {Phone, SalesPlanTypeId, D}
lock = threading.Lock()


def now_ms():
    return int(time.time() * 1000)


def now_str():
    return time.strftime('%Y-%m-%dT%H:%M:%S+0000', time.gmtime())


def make_wav(media_id, seconds=4, rate=8000):
    """A few seconds of sine tone, pitch by media id, as 16-bit mono WAV."""
    freq = 220 + 55 * media_id
    frames = b''.join(struct.pack('<h', int(8000 * math.sin(2 * math.pi * freq * i / rate)))
                      for i in range(seconds * rate))
    out = io.BytesIO()
    with wave.open(out, 'wb') as w:
        w.setnchannels(1)
        w.setsampwidth(2)
        w.setframerate(rate)
        w.writeframes(frames)
    return out.getvalue(), seconds


AUDIO = {}
for mid, media in MEDIA.items():
    AUDIO[mid], secs = make_wav(mid)
    media['GetMediaLength'] = '%d:%02d' % divmod(secs, 60)
    media['GetMediaSizeStr'] = '%d KB' % (len(AUDIO[mid]) // 1024)


def image_paths(node):
    """Every path in data.json that names an image: ImageUrl values and slider labels."""
    if isinstance(node, dict):
        for k, v in node.items():
            if k in ('ImageUrl', 'ContentLabel') and isinstance(v, str) and v.startswith('/'):
                yield v.lower()
            else:
                yield from image_paths(v)
    elif isinstance(node, list):
        for v in node:
            yield from image_paths(v)


IMAGES = set(image_paths(CATALOGUE))


def image_file(path):
    """The app's own placeholder drawable that fits the kind of image the path names."""
    name = ('default_speaker' if 'speaker' in path else 'empty_album_cover' if 'album' in path or 'folder' in path
            or 'categor' in path or 'occasion' in path else 'track' if 'media' in path else 'main_logo')
    return os.path.join(DRAWABLE, name + '.png')


def has_active_plan(user):
    exp = user.get('LastActivePlanExpiration') if user else None
    return bool(exp and user.get('PlanUsageLimit') and datetime.strptime(exp, DATE_FORMAT).timestamp() > time.time())


def credit(user):
    """PlanUsageLimit and LastActivePlanExpiration; nobody here has a plan, so no expiration."""
    res = {'PlanUsageLimit': (user or {}).get('PlanUsageLimit') or 0}
    if user and user.get('LastActivePlanExpiration'):
        res['LastActivePlanExpiration'] = user['LastActivePlanExpiration']
    return res


def media_row(m, phone):
    fetched = {d['C'] for d in downloads.get(phone, [])}
    dl = sum(1 for rows in downloads.values() for d in rows if d['C'] == m['MediaId'])
    return dict(m, OpenState=1 if m['MediaId'] in fetched else 0, DownloadCount=m['DownloadCount'] + dl)


def base_info(phone, since):
    """Full rows for media published after `since` (ms; 0 = everything), counters for the rest."""
    res = dict(CATALOGUE, mediae=[], oldMediae=[])
    for m in MEDIA.values():
        row = media_row(m, phone)
        if datetime.strptime(m['PublishDate'], DATE_FORMAT).timestamp() * 1000 > since:
            res['mediae'].append(row)
        else:
            res['oldMediae'].append({'mId': row['MediaId'], 'FR': int(row['IsFree']), 'ST': row['OpenState'],
                                     'PC': row['PlayCount'], 'DC': row['DownloadCount'], 'FC': row['FavoriteCount']})
    if phone in users:
        res['clientUser'] = credit(users[phone])
    return res


PROFILE_KEYS = {'city': 'City', 'province': 'Province', 'aliasName': 'AliasName', 'isMale': 'IsMale',
                'birthYear': 'BirthYear', 'isMarried': 'IsMarried', 'jobTypeId': 'JobTypeId',
                'educationalDegree': 'EducationalDegree'}


def api(verb, body, base):
    """Answers POST /api/<verb>: (HTTP status, JSON object)."""
    if body.get('Token') != TOKEN:
        return 401, {'message': 'توکن نامعتبر است'}
    phone, dev = body.get('Phone') or '', body.get('DevId') or ''
    user = users.get(phone)
    since = body.get('From') or 0
    if verb == 'BaseInfo':
        return 200, base_info(phone, body.get('LastDate') or 0)
    if verb == 'Login':
        if re.fullmatch(r'(\+98|0098|09)\d{9}', phone):
            codes[phone] = '%04d' % random.randrange(10000)
            os.makedirs(os.path.dirname(SMS_LOG) or '.', exist_ok=True)
            with open(SMS_LOG, 'a', encoding='utf-8') as log:
                log.write('%s %s\n' % (phone, codes[phone]))
            return 200, {'status': 200, 'message': 'کد تایید پیامک شد'}
        if re.fullmatch(r'(\+|00)\d{7,15}', phone):
            codes[phone] = '2373'  # no SMS abroad: the app sends this code for international numbers
            return 201, {'status': 201}
        return 400, {'status': 400, 'message': 'شماره همراه نامعتبر است'}
    if verb == 'Verify':
        if not codes.get(phone) or codes[phone] != body.get('Code'):
            return 401, {'message': 'کد تایید اشتباه است'}
        del codes[phone]
        if user is None:
            user = users[phone] = {'PhoneNumber': phone, 'VerifyPhone': True, 'IsMale': True,
                                   'PlanUsageLimit': 0, 'ActiveDate': now_str()}
        return 200, {k: v for k, v in user.items() if v is not None}
    if verb == 'PlanList':
        return 200, {'clientUser': credit(user), 'salesPlanTypes': list(PLANS.values())}
    if verb == 'UserCredit':
        return 200, credit(user)
    if verb == 'FcmToken':
        push_tokens[phone or dev] = body.get('FcmToken')
        return 200, {'ver': DATA['updateLog'][0]['version']}
    if verb == 'Message':
        messages.append(dict(body.get('Message') or {}, Phone=phone, DevId=dev, D=now_ms()))
        return 200, {}
    if user is None:
        return 404, {'message': 'کاربر یافت نشد'}
    if verb == 'UserProfile':
        profile = body.get('Profile') or {}
        user.update({pascal: profile.get(camel) for camel, pascal in PROFILE_KEYS.items()})
        return 200, {}
    if verb == 'SalesPlanRequest':
        if body.get('SalesPlanTypeId') not in PLANS:
            return 404, {'message': 'طرح یافت نشد'}
        pay_id = len(payments) + 1
        payments[pay_id] = {'Phone': phone, 'SalesPlanTypeId': body['SalesPlanTypeId'], 'D': now_ms()}
        return 200, {'link': '%s/pay/%d' % (base, pay_id)}
    if verb == 'SoldPlans':
        return 200, {'sp': []}  # nothing is ever sold here
    if verb == 'DownloadHistory':
        return 200, {'ua': [d for d in downloads.get(phone, []) if d['D'] >= since]}
    if verb == 'ActionHistory':
        return 200, {'ua': [a for a in actions.get(phone, []) if a['D'] > since]}
    if verb == 'ActionLog':
        for a in body.get('Actions') or []:
            code = a.get('C', 0) & 0xFFFFFFFF  # bits 32+ carry the phone in the first action
            row = {'C': code - (1 << 32) if code >= 1 << 31 else code, 'D': a.get('D', 0)}
            if a.get('Desc') is not None:
                row['Desc'] = a['Desc']
            actions.setdefault(phone, []).append(row)
        return 200, {}
    return 404, {'message': 'not found'}


PAY_PAGE = ('<!DOCTYPE html><html lang="fa" dir="rtl"><head><meta charset="utf-8"><title>پرداخت</title></head>'
            '<body><h1>پرداخت در دسترس نیست</h1><p>درگاه پرداخت در این نسخه در دسترس نیست و هیچ طرحی خریداری '
            'نشد.</p></body></html>')


class Handler(BaseHTTPRequestHandler):
    protocol_version = 'HTTP/1.1'

    def reply(self, code, body=b'', ctype='application/json; charset=utf-8', headers=()):
        if isinstance(body, (dict, list)):
            body = json.dumps(body, ensure_ascii=False).encode('utf-8')
        elif isinstance(body, str):
            body = body.encode('utf-8')
        self.send_response(code)
        self.send_header('Content-Type', ctype)
        self.send_header('Content-Length', str(len(body)))
        for k, v in headers:
            self.send_header(k, v)
        self.end_headers()
        if self.command != 'HEAD':
            self.wfile.write(body)

    def do_POST(self):
        m = re.fullmatch(r'/api/(\w+)', urlsplit(self.path).path)
        raw = self.rfile.read(int(self.headers.get('Content-Length') or 0))
        try:
            body = json.loads(raw or b'{}')
        except ValueError:
            return self.reply(400, {'message': 'bad json'})
        if not m or not isinstance(body, dict):
            return self.reply(404, {'message': 'not found'})
        with lock:
            code, res = api(m.group(1), body, 'http://' + (self.headers.get('Host') or '127.0.0.1'))
        self.reply(code, res)

    def do_GET(self):
        url = urlsplit(self.path)
        path = url.path
        if path == '/':
            return self.reply(200, 'ok', 'text/plain; charset=utf-8')
        if path.rstrip('/') == '/api/ClientMedia':
            return self.media(parse_qs(url.query))
        if path == '/app/update.json':
            return self.reply(200, DATA['updateLog'])
        m = re.fullmatch(r'/app/update-(\d+\.\d+\.\d+)\.json', path)
        if m:  # the update log as it will read once version X is published
            return self.reply(200, [{'version': m.group(1), 'improvements': ['نسخۀ آزمایشی']}] + DATA['updateLog'])
        if re.fullmatch(r'/app/[\w.-]+\.apk', path):
            # Placeholder bytes, not an installable package: no build of the app is served here.
            return self.reply(200, b'PK\x03\x04 placeholder apk', 'application/vnd.android.package-archive')
        m = re.fullmatch(r'/pay/(\d+)', path)
        if m and int(m.group(1)) in payments:
            return self.reply(200, PAY_PAGE, 'text/html; charset=utf-8')
        if path.lower() in IMAGES:
            with open(image_file(path.lower()), 'rb') as png:
                return self.reply(200, png.read(), 'image/png')
        self.reply(404, {'message': 'not found'})

    do_HEAD = do_GET

    def media(self, q):
        """The audio of IntroId, for a signed-up phone with the app's token; non-free media only
        with an active plan, whose credit the first fetch of each track spends. Supports Range; a fetch
        from byte 0 goes into the download history."""
        arg = lambda k: (q.get(k) or [''])[0]
        phone = arg('Phone').replace(' ', '+')  # the app does not encode a leading '+'
        media_id = int(arg('IntroId')) if arg('IntroId').isdigit() else 0
        with lock:
            user = users.get(phone)
            if arg('Token') != TOKEN or user is None:
                return self.reply(401, {'message': 'ابتدا ثبت نام کنید'})
            if media_id not in MEDIA:
                return self.reply(404, {'message': 'سخنرانی یافت نشد'})
            if not MEDIA[media_id]['IsFree'] and not has_active_plan(user):
                return self.reply(403, {'message': 'برای این سخنرانی طرح فعال لازم است'})
            data = AUDIO[media_id]
            m = re.fullmatch(r'bytes=(\d*)-(\d*)', self.headers.get('Range') or '')
            start = int(m.group(1)) if m and m.group(1) else 0
            end = min(int(m.group(2)), len(data) - 1) if m and m.group(2) else len(data) - 1
            if m and not m.group(1) and m.group(2):  # suffix range: the last N bytes
                start, end = max(0, len(data) - int(m.group(2))), len(data) - 1
            if start >= len(data) or start > end:
                return self.reply(416, b'', 'audio/wav', [('Content-Range', 'bytes */%d' % len(data))])
            if start == 0 and self.command == 'GET':
                if not MEDIA[media_id]['IsFree'] and all(d['C'] != media_id for d in downloads.get(phone, [])):
                    user['PlanUsageLimit'] -= 1  # one unit of credit per track per phone, spent once
                downloads.setdefault(phone, []).append({'D': now_ms(), 'C': media_id, 'Desc': arg('DevId')})
        headers = [('Accept-Ranges', 'bytes')]
        if m:
            headers.append(('Content-Range', 'bytes %d-%d/%d' % (start, end, len(data))))
        self.reply(206 if m else 200, data[start:end + 1], 'audio/wav', headers)


if __name__ == '__main__':
    port = int(sys.argv[1] if len(sys.argv) > 1 else os.environ.get('PORT', 8080))
    server = ThreadingHTTPServer(('127.0.0.1', port), Handler)
    print('serving on http://127.0.0.1:%d' % port, flush=True)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass
