#!/usr/bin/env python3
"""Stand-in for the ambulance centre's server, for trying the app locally.

NOT the real server: a small replacement written from what the app sends and reads
(data/models/*.kt, data/api/ApiService.kt and the raw calls in the screens).
Python 3 standard library only.

    python3 stubs/server.py PORT [DBFILE]

Listens on 127.0.0.1:PORT. Without DBFILE the data lives in memory, freshly seeded from
stubs/seed.json at each start; a DBFILE is seeded once, when new, and kept afterwards.
The centre lookup (POST /api/center/lookup) hands out http://127.0.0.1:PORT/center/<number>/;
every route answers under that prefix and without it, and '//' in paths is collapsed.
Everything is stored in SQLite and every answer is computed from what is stored.
The centre's subscription always reports expired (licence check of the app stays in force).
"""
import datetime as dt, email.parser, email.policy, hashlib, html, json, math, os, re, secrets, sqlite3, struct, sys, threading, zlib
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

HERE = os.path.dirname(os.path.abspath(__file__))
DB, LOCK, PORT = None, threading.RLock(), 0

SCHEMA = """
CREATE TABLE users(id INTEGER PRIMARY KEY, username TEXT UNIQUE, pw TEXT, role TEXT, full_name TEXT, city TEXT, vehicle_id INT,
  can_read INT DEFAULT 1, can_write INT DEFAULT 1, can_edit INT DEFAULT 1, can_delete INT DEFAULT 0, is_active INT DEFAULT 1, fcm_token TEXT);
CREATE TABLE employees(id INTEGER PRIMARY KEY, user_id INT, name_ar TEXT, name_en TEXT, name_he TEXT, job TEXT, id_number TEXT, phone TEXT,
  blood_type TEXT, address TEXT, photo TEXT, is_active INT DEFAULT 1, card_expiry TEXT, emp_level TEXT);
CREATE TABLE kv(k TEXT PRIMARY KEY, v TEXT); CREATE TABLE sessions(token TEXT PRIMARY KEY, user_id INT, device_id TEXT, created_at TEXT);
CREATE TABLE devices(device_id TEXT PRIMARY KEY, user_id INT, info TEXT, fcm_token TEXT, ip TEXT, last_seen TEXT);
CREATE TABLE blocks(id INTEGER PRIMARY KEY, ip TEXT, device_id TEXT, reason TEXT, time TEXT, expires TEXT, count INT DEFAULT 1);
CREATE TABLE events(id INTEGER PRIMARY KEY, type TEXT, sev TEXT, msg TEXT, ip TEXT, time TEXT);
CREATE TABLE messages(id INTEGER PRIMARY KEY, title TEXT, body TEXT, type TEXT, time TEXT);
CREATE TABLE message_reads(message_id INT, user_id INT, PRIMARY KEY(message_id, user_id));
CREATE TABLE vehicles(id INTEGER PRIMARY KEY, number TEXT UNIQUE, vehicle_type TEXT, city TEXT, model TEXT, is_active INT DEFAULT 1);
CREATE TABLE cities(name TEXT PRIMARY KEY); CREATE TABLE price_rules(id INTEGER PRIMARY KEY, city_from TEXT, city_to TEXT, price REAL);
CREATE TABLE hospitals(name TEXT, city TEXT); CREATE TABLE supplies(id INTEGER PRIMARY KEY, name TEXT, grp TEXT, price REAL);
CREATE TABLE patients(id INTEGER PRIMARY KEY, receipt_number TEXT, name TEXT, father_name TEXT, family_name TEXT, id_number TEXT, phone TEXT,
  payment_type TEXT, price REAL, ambulance_type TEXT, from_city TEXT, to_city TEXT, transfer_to TEXT, insurance_company TEXT, created_at TEXT,
  created_by INT, vehicle_id INT, profile_id INT, data TEXT);
CREATE TABLE insurance_companies(id INTEGER PRIMARY KEY, name TEXT UNIQUE);
CREATE TABLE equipment(id INTEGER PRIMARY KEY, patient_id INT, name TEXT, price REAL);
CREATE TABLE payments(id INTEGER PRIMARY KEY, patient_id INT, amount REAL, method TEXT, notes TEXT, created_at TEXT, user_id INT);
CREATE TABLE profiles(id INTEGER PRIMARY KEY, name TEXT, id_number TEXT, age TEXT, gender TEXT, blood_type TEXT, allergies TEXT,
  chronic_diseases TEXT, medications TEXT, phone TEXT, address TEXT);
CREATE TABLE promissory(id INTEGER PRIMARY KEY, patient_id INT, amount REAL, status TEXT, receipt_number TEXT, paid_date TEXT, paid_by INT,
  created_at TEXT, data TEXT);
CREATE TABLE expenses(id INTEGER PRIMARY KEY, category TEXT, amount REAL, notes TEXT, expense_date TEXT, created_at TEXT, employee_id INT,
  vehicle_id INT, user_id INT);
CREATE TABLE claims(id INTEGER PRIMARY KEY, patient_id INT, company TEXT, status TEXT, amount REAL, notes TEXT, created_at TEXT);
CREATE TABLE memos(id INTEGER PRIMARY KEY, memo_number TEXT, memo_date TEXT, subject TEXT, body TEXT, to_user_id INT, to_name TEXT, to_org TEXT,
  from_user_id INT, priority TEXT, status TEXT, doc_type TEXT, created_at TEXT);
CREATE TABLE checklists(id INTEGER PRIMARY KEY, car_number TEXT, check_date TEXT, created_at TEXT, user_id INT, data TEXT);
CREATE TABLE memo_reads(memo_id INT, user_id INT, PRIMARY KEY(memo_id, user_id));
CREATE TABLE sos(id INTEGER PRIMARY KEY, user_id INT, sent_by TEXT, note TEXT, lat REAL, lng REAL, accuracy REAL, nearest INT, status TEXT,
  taken_by INT, taken_at TEXT, created_at TEXT);
CREATE TABLE bridge(id INTEGER PRIMARY KEY, created_at TEXT, user_id INT, data TEXT);
CREATE TABLE sos_log(sos_id INT, user_id INT, action TEXT, time TEXT, data TEXT);
CREATE TABLE locations(user_id INTEGER PRIMARY KEY, lat REAL, lng REAL, accuracy REAL, time TEXT);
CREATE TABLE duty(user_id INTEGER PRIMARY KEY, on_duty INT, time TEXT);
CREATE TABLE calls(id INTEGER PRIMARY KEY, kind TEXT, from_user INT, to_user INT, alert_id INT, body TEXT, status TEXT, created_at TEXT);
CREATE TABLE files(path TEXT PRIMARY KEY, ctype TEXT, data BLOB);
CREATE VIEW pm AS SELECT p.id AS pid, p.price + IFNULL((SELECT SUM(price) FROM equipment WHERE patient_id=p.id),0) AS due,
  IFNULL((SELECT SUM(amount) FROM payments WHERE patient_id=p.id),0) AS paid,
  IFNULL((SELECT SUM(amount) FROM payments WHERE patient_id=p.id AND method<>'waive'),0) AS collected,
  (SELECT COUNT(*) FROM equipment WHERE patient_id=p.id) AS equip FROM patients p;
CREATE TABLE app_versions(id INTEGER PRIMARY KEY, version TEXT, build TEXT, date TEXT, title TEXT, release_notes TEXT, download_url TEXT, items TEXT);
"""

# ── labels ──────────────────────────────────────────────────────────────────
PTYPE = {'paid': ('مدفوع', '#15803D', '#E7F5EC'), 'debt': ('دين', '#B91C1C', '#FDECEC'),
         'insurance': ('تأمين', '#1D4ED8', '#E8EEFD'), 'free': ('مجاني', '#64748B', '#F1F5F9')}
METHOD = {'cash': ('نقد', '#15803D', '#E7F5EC'), 'bank': ('تحويل بنكي', '#1D4ED8', '#E8EEFD'),
          'check': ('شيك', '#7C3AED', '#F3E8FF'), 'insurance': ('تأمين', '#0E7490', '#E0F2FE'),
          'promissory': ('كمبيالة', '#B45309', '#FEF3C7'), 'waive': ('إعفاء', '#64748B', '#F1F5F9')}
AR_METHOD = {v[0]: k for k, v in METHOD.items()} | {'تحويل': 'bank'}
CLAIM = {'pending': ('قيد الإعداد', '#B45309', '#FEF3C7'), 'sent': ('مُرسلة', '#1D4ED8', '#E8EEFD'),
         'received': ('مستلمة', '#15803D', '#E7F5EC'), 'rejected': ('مرفوضة', '#B91C1C', '#FDECEC')}
CAT = {'وقود': ('⛽', '#B45309'), 'صيانة': ('🔧', '#1D4ED8'), 'رواتب': ('👥', '#7C3AED'), 'مستهلكات طبية': ('💊', '#0E7490')}
JOBS = {'paramedic': ('مسعف', 'Paramedic', 'פרמדיק'), 'officer': ('ضابط إسعاف', 'EMS Officer', 'קצין'),
        'driver': ('سائق', 'Driver', 'נהג'), 'emt': ('فني طوارئ طبية', 'EMT', 'חובש'),
        'ems': ('مسعف طوارئ', 'EMS', 'חובש בכיר'), 'admin': ('إداري', 'Administrator', 'מנהל')}
DOC = {'memo': 'مذكرة', 'circular': 'تعميم', 'letter': 'كتاب رسمي', 'decision': 'قرار'}
CARD = [('name_ar', 'الاسم بالعربي'), ('name_en', 'الاسم بالإنجليزي'), ('id_number', 'رقم الهوية'), ('phone', 'رقم الهاتف'),
        ('job', 'الوظيفة'), ('blood_type', 'فصيلة الدم'), ('address', 'العنوان'), ('photo', 'الصورة الشخصية')]
CARD_KEYS = [k for k, _ in CARD if k != 'photo'] + ['name_he']
WD = ['الاثنين', 'الثلاثاء', 'الأربعاء', 'الخميس', 'الجمعة', 'السبت', 'الأحد']
MONTHS = ['يناير', 'فبراير', 'مارس', 'أبريل', 'مايو', 'يونيو', 'يوليو', 'أغسطس', 'سبتمبر', 'أكتوبر', 'نوفمبر', 'ديسمبر']
FIN_WORDS = ('مالي', 'اشتراك', 'دفع', 'فاتورة')
NO_PERM = 'لا تملك صلاحية لهذا الإجراء'
P_INT = {'age', 'pulse', 'oxygen', 'breath_rate', 'gcs_eyes', 'gcs_verbal', 'gcs_motor'}
P_FLOAT = {'price', 'temperature'}
P_COLS = ['name', 'father_name', 'family_name', 'id_number', 'phone', 'payment_type', 'price', 'ambulance_type', 'from_city',
          'to_city', 'transfer_to', 'insurance_company']
SKIN = ['normal', 'cyanotic', 'pale', 'jaundice']

# ── small helpers ───────────────────────────────────────────────────────────
def q(sql, *a):
    with LOCK: return [dict(r) for r in DB.execute(sql, a).fetchall()]
def q1(sql, *a): return (q(sql, *a) or [None])[0]
def val(sql, *a): return next(iter((q1(sql, *a) or {}).values()), None) or 0
def ex(sql, *a):
    with LOCK: cur = DB.execute(sql, a); DB.commit(); return cur.lastrowid
def kv(k, default=''): return (q1("SELECT v FROM kv WHERE k=?", k) or {'v': default})['v']
def set_kv(k, v): ex("INSERT OR REPLACE INTO kv(k,v) VALUES(?,?)", k, '' if v is None else str(v))
def now(): return dt.datetime.now().replace(microsecond=0)
def ts(d=None): return (d or now()).strftime('%Y-%m-%d %H:%M:%S')
def day(d=None): return (d or now()).strftime('%Y-%m-%d')
def midnight(): return dt.datetime.combine(now().date(), dt.time())
def s(x): return '' if x is None else str(x)
def r2(x): return round(float(x or 0), 2)
def pct(a, b): return round(a * 100.0 / b, 1) if b else 0.0
def chg(cur, prev): return round((cur - prev) * 100.0 / prev, 1) if prev else None
def b(x): return bool(x) and x not in ('0', 'false', 'False')
def total(rows, k): return r2(sum(x[k] or 0 for x in rows))
def month_label(d): return f"{MONTHS[d.month - 1]} {d.year}"
def pages(n, per): return max(1, -(-n // per))

def num(x, kind=float):
    try: return kind(float(str(x).replace(',', '.').strip()))
    except (TypeError, ValueError): return None

def pw_hash(p, salt=None):
    salt = salt or secrets.token_hex(8)
    return salt + '$' + hashlib.pbkdf2_hmac('sha256', p.encode(), salt.encode(), 20000).hex()
def pw_ok(p, h): return bool(h) and pw_hash(p, h.split('$')[0]) == h

def month_start(d, shift=0):
    m = d.year * 12 + d.month - 1 + shift
    return dt.datetime(m // 12, m % 12 + 1, 1)

def period_range(p):
    t = midnight()
    return {'today': (t, None), 'week': (t - dt.timedelta(days=6), None), 'month': (month_start(t), None),
            'prev': (month_start(t, -1), month_start(t)), 'year': (dt.datetime(t.year, 1, 1), None)}.get(p, (None, None))
def in_range(stamp, rng): return (rng[0] is None or s(stamp) >= ts(rng[0])) and (rng[1] is None or s(stamp) < ts(rng[1]))

def png(w, bands):
    """A plain PNG made of horizontal colour bands [(height, (r,g,b)), …]."""
    rows = b''.join((b'\x00' + bytes(c) * w) * h for h, c in bands)
    ch = lambda t, d: struct.pack('>I', len(d)) + t + d + struct.pack('>I', zlib.crc32(t + d) & 0xffffffff)
    return (b'\x89PNG\r\n\x1a\n' + ch(b'IHDR', struct.pack('>IIBBBBB', w, sum(h for h, _ in bands), 8, 2, 0, 0, 0))
            + ch(b'IDAT', zlib.compress(rows)) + ch(b'IEND', b''))

def rgb(hexs):
    try: return tuple(int(hexs.lstrip('#')[i:i + 2], 16) for i in (0, 2, 4))
    except ValueError: return (29, 78, 216)

class Http(Exception):
    def __init__(self, code, message, **extra):
        super().__init__(message)
        self.code, self.body = code, {'ok': False, 'message': message, 'msg': message, **extra}

class Raw:
    def __init__(self, data, ctype='text/html; charset=utf-8', code=200, headers=None):
        self.data, self.ctype, self.code, self.headers = data, ctype, code, headers or {}
def is_admin(u): return u['role'] == 'admin'
def can(u, flag): return is_admin(u) or (flag != 'admin' and b(u[flag]))
def need(r, flag):
    if not can(r.user, flag): raise Http(403, NO_PERM)

def one(sql, *a, msg='غير موجود'):
    row = q1(sql, *a)
    if not row: raise Http(404, msg)
    return row

# ── router: (method, regex, handler, access) — access None = public, 'user', 'admin', 'web' (HTML pages) ──
ROUTES = []
def route(method, pattern, access='user'):
    return lambda fn: ROUTES.append((method, re.compile(pattern), fn, access)) or fn

# paths a user with an incomplete employee card may still use
CARD_FREE = re.compile(r'/api/(mobile/(profile(/change-password)?|upload-photo|lockdown-status|device/.*|fcm-token'
                       r'|memos/unread)|messages(/.*)?)$|/static/')

# ── users, cards, sessions ──────────────────────────────────────────────────
def card_of(uid): return q1("SELECT * FROM employees WHERE user_id=?", uid)
def missing(emp): return [lbl for k, lbl in CARD if not (emp or {}).get(k)]
def uname(uid):
    u = q1("SELECT full_name, username FROM users WHERE id=?", uid) if uid else None
    return (u['full_name'] or u['username']) if u else ''
def emp_id(uid): return (card_of(uid) or {}).get('id') if uid else None
def vnum(vid): return (q1("SELECT number FROM vehicles WHERE id=?", vid) or {}).get('number') if vid else None

def user_json(u):
    e = card_of(u['id']) or {}
    return {'id': u['id'], 'username': u['username'], 'full_name': u['full_name'] or e.get('name_ar'), 'role': u['role'], 'city': u['city'],
            'vehicle_number': vnum(u['vehicle_id']), 'vehicle_id': u['vehicle_id'] or 0, 'photo': e.get('photo'),
            **{k: b(u[k]) for k in ('can_read', 'can_write', 'can_edit', 'can_delete', 'is_active')}}

def emp_json(e):
    j = JOBS.get(e['job'] or '', (e['job'],) * 3)
    return {**{k: e[k] for k in ('id', 'name_ar', 'name_en', 'name_he', 'id_number', 'blood_type', 'phone', 'photo', 'user_id',
                                 'card_expiry', 'emp_level')}, 'job': s(e['job']), 'job_ar': j[0], 'job_en': j[1], 'job_he': j[2],
            'address': s(e['address']), 'is_active': b(e['is_active']), 'missing': missing(e)}

def auth_user(r):
    tok = r.h('X-Auth-Token') or re.sub(r'^Bearer\s+', '', r.h('Authorization')) or r.cookie('sid')
    return q1("SELECT u.* FROM sessions s JOIN users u ON u.id=s.user_id WHERE s.token=? AND u.is_active=1", tok) if tok else None
def event(type_, sev, msg, ip): ex("INSERT INTO events(type,sev,msg,ip,time) VALUES(?,?,?,?,?)", type_, sev, msg, ip, ts())

def device_block(dev):
    return q1("SELECT * FROM blocks WHERE device_id=? AND device_id<>'' AND expires>? ORDER BY id DESC", dev, ts()) if dev else None

def subscription():
    """The centre's licence: always reported expired, with an end date in the past (days left below zero)."""
    end = min(kv('sub_end_date', '2000-01-01'), day(now() - dt.timedelta(days=1)))
    return {'sub_expired': True, 'sub_end_date': end, 'sub_days_left': (dt.date.fromisoformat(end) - now().date()).days}

def save_device(dev, uid, info, ip, fcm=None):
    old = q1("SELECT * FROM devices WHERE device_id=?", dev) or {}
    info = {**json.loads(old.get('info') or '{}'), **{k: v for k, v in info.items() if v not in (None, '')}}
    ex("INSERT OR REPLACE INTO devices VALUES(?,?,?,?,?,?)", dev, uid, json.dumps(info, ensure_ascii=False), fcm or old.get('fcm_token'), ip, ts())

# ── centre lookup, login, device, lockdown ──────────────────────────────────
@route('POST', r'/api/center/lookup', None)
def center_lookup(r):
    if s(r.body.get('code')).strip().lower() != f"{kv('center_code')}/{kv('center_number')}".lower():
        raise Http(404, 'رقم المركز غير صحيح')
    return {'ok': True, 'url': f"http://127.0.0.1:{PORT}/center/{kv('center_number')}/", 'name_ar': kv('center_name_ar'),
            'logo_path': kv('center_logo')}
@route('POST', r'/api/mobile/login', None)
def login(r):
    dev, name = r.h('X-Device-ID'), s(r.body.get('username')).strip()
    if device_block(dev): raise Http(403, 'تم حظر هذا الجهاز — تواصل مع الإدارة')
    u = q1("SELECT * FROM users WHERE username=?", name)
    if not u or not pw_ok(s(r.body.get('password')), u['pw']):
        event('login_fail', 'medium', f'دخول فاشل: {name}', r.ip)
        fails = val("SELECT COUNT(*) FROM events WHERE type='login_fail' AND ip=? AND time>?", r.ip, ts(now() - dt.timedelta(minutes=15)))
        if fails >= 5 and dev:
            ex("INSERT INTO blocks(ip,device_id,reason,time,expires,count) VALUES(?,?,?,?,?,?)", r.ip, dev, 'محاولات دخول فاشلة متكررة',
               ts(), ts(now() + dt.timedelta(hours=1)), fails)
            event('brute', 'high', f'حظر بعد {fails} محاولات فاشلة', r.ip)
        raise Http(401, 'اسم المستخدم أو كلمة المرور غير صحيحة')
    if not u['is_active']: raise Http(403, 'الحساب موقوف — تواصل مع الإدارة')
    tok = secrets.token_hex(24)
    ex("INSERT INTO sessions VALUES(?,?,?,?)", tok, u['id'], dev, ts())
    if dev:
        save_device(dev, u['id'], {k: r.h('X-' + h) for k, h in [
            ('device_brand', 'Device-Brand'), ('device_model', 'Device-Model'), ('android_ver', 'Android-Ver'), ('app_version', 'App-Version'),
            ('screen_width', 'Screen-W'), ('screen_height', 'Screen-H'), ('screen_dpi', 'Screen-DPI')]}, r.ip)
    event('login', 'low', f'دخول ناجح: {name}', r.ip)
    return {'ok': True, 'token': tok, 'user': user_json(u), 'fcm_topic': f"center_{kv('center_number')}", **subscription()}
@route('GET', r'/api/mobile/device/status', None)
def device_status(r):
    blk = device_block(r.h('X-Device-ID'))
    if r.user and r.h('X-Device-ID'): ex("UPDATE devices SET last_seen=?, ip=? WHERE device_id=?", ts(), r.ip, r.h('X-Device-ID'))
    return {'ok': True, 'blocked': bool(blk), 'reason': blk['reason'] if blk else None}
@route('POST', r'/api/mobile/device/info')
def device_register(r):
    dev = s(r.body.get('device_id')) or r.h('X-Device-ID')
    if not dev: raise Http(400, 'معرّف الجهاز مطلوب')
    save_device(dev, r.user['id'], {k: v for k, v in r.body.items() if k not in ('token', 'device_id')}, r.ip)
    return {'ok': True}
@route('GET', r'/api/mobile/lockdown-status')
def lockdown_status(r):
    locked = kv('locked') == '1'
    return {'ok': True, 'locked': locked, 'reason': kv('lock_reason') if locked else None, 'lock_time': kv('lock_time') or None,
            **subscription(), 'maintenance': kv('maintenance') == '1', 'maintenance_msg': kv('maintenance_msg') or None}

# ── security console (admin) ────────────────────────────────────────────────
EV_LABEL = {'login': ('دخول', '✅'), 'login_fail': ('دخول فاشل', '⚠️'), 'brute': ('هجوم تخمين', '🚨'), 'lock': ('إيقاف النظام', '🔒'),
            'unlock': ('رفع الإيقاف', '🔓'), 'unblock': ('رفع الحظر', '♻️')}
@route('GET', r'/api/mobile/security/status', 'admin')
def security_status(r):
    t, week = now(), ts(now() - dt.timedelta(days=7))
    evs = q("SELECT * FROM events ORDER BY id DESC")
    recent, blocks = [x for x in evs if x['time'] >= week], q("SELECT * FROM blocks ORDER BY id DESC")
    locked, reason = kv('locked') == '1', kv('lock_reason')
    fin, active = locked and any(w in reason for w in FIN_WORDS), {x['ip'] for x in blocks if x['expires'] > ts()}
    ips = {}
    for x in recent:
        if x['type'] != 'login': ips[x['ip']] = ips.get(x['ip'], 0) + 1
    cnt = lambda k, v, rows=recent: sum(x[k] == v for x in rows)
    days = [(t - dt.timedelta(days=i)) for i in range(6, -1, -1)]
    return {'ok': True, 'admin': True, 'locked': locked, 'lock_info': {'time': kv('lock_time'), 'reason': reason} if locked else None,
            'is_financial': fin, 'can_unlock': locked and not fin, 'unlock_block': 'الإيقاف المالي يُرفع بعد تجديد الاشتراك' if fin else '',
            'level': 'high' if cnt('sev', 'high') or active else 'medium' if cnt('sev', 'medium') else 'ok',
            'stats': {'total': len(evs), 'high_7d': cnt('sev', 'high'), 'medium_7d': cnt('sev', 'medium'),
                      'fails_24h': sum(x['type'] == 'login_fail' and x['time'] >= ts(t - dt.timedelta(days=1)) for x in evs),
                      'fails_7d': cnt('type', 'login_fail'), 'brute_7d': cnt('type', 'brute'),
                      'blocked_hits_7d': sum(x['count'] for x in blocks if x['time'] >= week), 'since': evs[-1]['time'] if evs else ''},
            'days': [{'d': day(d), 'lbl': WD[d.weekday()], 'today': d.date() == t.date(),
                      **{k: sum(x['sev'] == k and x['time'].startswith(day(d)) for x in evs) for k in ('high', 'medium', 'low')}} for d in days],
            'events': [{'type': x['type'], 'label': EV_LABEL.get(x['type'], (x['type'], ''))[0], 'icon': EV_LABEL.get(x['type'], ('', '•'))[1],
                        'msg': x['msg'], 'ip': s(x['ip']), 'sev': x['sev'], 'time': x['time']} for x in evs[:50]],
            'blocked': [{'ip': s(x['ip']), 'reason': s(x['reason']), 'time': x['time'], 'expires': x['expires'], 'count': x['count'],
                         'expired': x['expires'] <= ts()} for x in blocks],
            'top_ips': [{'ip': ip, 'count': n, 'blocked': ip in active} for ip, n in sorted(ips.items(), key=lambda x: -x[1])[:5]],
            'lock_reasons': json.loads(kv('lock_reasons', '[]'))}
@route('POST', r'/api/mobile/security/(lock|unlock)', 'admin')
def security_lock(r, act):
    reason = s(r.body.get('reason')).strip()
    if act == 'lock' and not reason: raise Http(400, 'أدخل سبب الإيقاف')
    if act == 'unlock' and kv('locked') != '1': return {'ok': True, 'message': 'النظام غير موقوف'}
    if act == 'unlock' and any(w in kv('lock_reason') for w in FIN_WORDS): raise Http(403, 'الإيقاف المالي يُرفع بعد تجديد الاشتراك')
    set_kv('locked', int(act == 'lock')); set_kv('lock_reason', reason); set_kv('lock_time', ts() if act == 'lock' else '')
    event(act, 'high' if act == 'lock' else 'medium', f'إيقاف النظام: {reason}' if act == 'lock' else 'رفع الإيقاف عن النظام', r.ip)
    if act == 'unlock':
        ex("INSERT INTO messages(title,body,type,time) VALUES(?,?,?,?)", 'عاد النظام للعمل', 'تم رفع الإيقاف عن النظام', 'success', ts())
    return {'ok': True, 'message': 'تم إيقاف النظام' if act == 'lock' else 'تم رفع الإيقاف'}
@route('POST', r'/api/mobile/security/unblock', 'admin')
def security_unblock(r):
    ip = s(r.body.get('ip')).strip()
    one("SELECT id FROM blocks WHERE ip=?", ip, msg='العنوان غير محظور')
    ex("DELETE FROM blocks WHERE ip=?", ip)
    event('unblock', 'low', f'رفع الحظر عن {ip}', r.ip)
    return {'ok': True, 'message': 'تم رفع الحظر'}

# ── messages, push token, app updates, files ────────────────────────────────
@route('GET', r'/api/messages')
def messages(r):
    return [{k: m[k] for k in ('id', 'title', 'body', 'type', 'time')} for m in q(
        "SELECT * FROM messages WHERE id NOT IN (SELECT message_id FROM message_reads WHERE user_id=?) ORDER BY id DESC", r.user['id'])]
@route('POST', r'/api/messages/(\d+)/dismiss')
def message_dismiss(r, mid):
    one("SELECT id FROM messages WHERE id=?", mid)
    ex("INSERT OR IGNORE INTO message_reads VALUES(?,?)", mid, r.user['id'])
    return {'ok': True}
@route('POST', r'/api/mobile/fcm-token')
def fcm_token(r):
    ex("UPDATE users SET fcm_token=? WHERE id=?", s(r.body.get('token')), r.user['id'])
    if r.h('X-Device-ID'): save_device(r.h('X-Device-ID'), r.user['id'], {}, r.ip, s(r.body.get('token')))
    return {'ok': True}
def versions(): return q("SELECT * FROM app_versions ORDER BY CAST(build AS INT) DESC")
@route('GET', r'/static/app/version\.json', None)
def version_json(r): return {k: versions()[0][k] for k in ('version', 'build', 'release_notes', 'download_url')}
@route('GET', r'/static/app/changelog\.json', None)
def changelog_json(r): return [{**{k: v[k] for k in ('version', 'title', 'date')}, 'items': json.loads(v['items'] or '[]')} for v in versions()]
@route('GET', r'/(static|uploads)/.+', None)
def static_file(r, _):
    f = one("SELECT * FROM files WHERE path=?", r.path, msg='الملف غير موجود')
    return Raw(f['data'], f['ctype'])

# ── profile & employee card ─────────────────────────────────────────────────
def profile_json(u):
    e, miss = card_of(u['id']), missing(card_of(u['id']))
    e = emp_json(e) if e else {}
    return {'ok': True, 'complete': not miss, 'missing': miss, 'user': user_json(u),
            **{k: e.get(k) for k in ('name_ar', 'name_en', 'name_he', 'id_number', 'phone', 'job', 'job_ar', 'blood_type', 'address', 'photo')}}
@route('GET', r'/api/mobile/profile')
def profile_get(r): return profile_json(r.user)
@route('PUT', r'/api/mobile/profile')
def profile_put(r):
    save_card(r.user['id'], r.body)
    return profile_json(q1("SELECT * FROM users WHERE id=?", r.user['id']))

def save_card(uid, body, emp=None):
    """Creates or updates an employee card (linked to uid when given) from the keys present in body."""
    e = emp or (card_of(uid) if uid else None)
    vals = {k: s(body[k]).strip() or None for k in CARD_KEYS if k in body}
    if 'is_active' in body: vals['is_active'] = int(b(body['is_active']))
    eid = e['id'] if e else ex("INSERT INTO employees(user_id) VALUES(?)", uid)
    for k, v in vals.items(): ex(f"UPDATE employees SET {k}=? WHERE id=?", v, eid)
    if uid and vals.get('name_ar'): ex("UPDATE users SET full_name=? WHERE id=?", vals['name_ar'], uid)
    return eid
@route('POST', r'/api/mobile/profile/change-password')
def change_password(r):
    if not pw_ok(s(r.body.get('old_password')), r.user['pw']): raise Http(400, 'كلمة المرور الحالية غير صحيحة')
    if len(s(r.body.get('new_password'))) < 4: raise Http(400, 'كلمة المرور الجديدة قصيرة')
    ex("UPDATE users SET pw=? WHERE id=?", pw_hash(r.body['new_password']), r.user['id'])
    return {'ok': True, 'message': 'تم تغيير كلمة المرور'}

def store_photo(r, eid):
    part = r.files.get('photo')
    if not part: return 400, {'ok': False, 'msg': 'لم تُرسل صورة'}
    path = f"/uploads/emp_{eid}_{secrets.token_hex(4)}.jpg"
    ex("INSERT INTO files VALUES(?,?,?)", path, part[0] or 'image/jpeg', part[1])
    ex("UPDATE employees SET photo=? WHERE id=?", path, eid)
    return {'ok': True, 'photo': path}
@route('POST', r'/api/mobile/upload-photo')
def upload_photo(r): return store_photo(r, (card_of(r.user['id']) or {}).get('id') or save_card(r.user['id'], {}))
@route('POST', r'/api/mobile/employees/(\d+)/photo', 'admin')
def employee_photo(r, eid): return store_photo(r, one("SELECT id FROM employees WHERE id=?", eid)['id'])
@route('GET', r'/api/mobile/my-card\.png')
def my_card_png(r):
    """Both faces of the card as one PNG in the centre's card colour (no text rendering in the standard library)."""
    e = one("SELECT * FROM employees WHERE user_id=?", r.user['id'], msg='لا توجد بطاقة موظف')
    c, face = rgb(kv('s_card_color', '#1D4ED8')), (250, 250, 250)
    return Raw(png(540, [(90, c), (200, face), (40, (226, 232, 240) if missing(e) else (220, 252, 231)), (10, (148, 163, 184)),
                         (60, c), (230, face), (30, c)]), 'image/png')
@route('GET', r'/api/mobile/user-info/(\d+)')
def user_info(r, uid):
    u = one("SELECT * FROM users WHERE id=?", uid)
    e = emp_json(card_of(u['id'])) if card_of(u['id']) else {}
    return {'full_name': u['full_name'] or u['username'],
            **{k: e.get(k) for k in ('name_ar', 'name_en', 'name_he', 'job_ar', 'job_en', 'job_he', 'blood_type', 'id_number', 'photo')}}

# ── patients ────────────────────────────────────────────────────────────────
PT = ("SELECT p.*, pm.due, pm.paid, pm.collected, pm.equip, CASE WHEN p.payment_type='free' THEN 0 ELSE MAX(0, pm.due-pm.paid) END"
      " AS remaining, IFNULL(u.full_name,u.username) AS by_name, IFNULL(v.number,'') AS vehicle FROM patients p JOIN pm ON pm.pid=p.id"
      " LEFT JOIN users u ON u.id=p.created_by LEFT JOIN vehicles v ON v.id=p.vehicle_id")
def pts(where='1', *a): return q(f"{PT} WHERE {where} ORDER BY p.id DESC", *a)
def pt(pid):
    rows = pts("p.id=?", pid)
    if not rows: raise Http(404, 'الحالة غير موجودة')
    return rows[0]
def full_name(p): return ' '.join(x for x in (p['name'], p.get('father_name'), p.get('family_name')) if x)
def claim_of(pid): return q1("SELECT * FROM claims WHERE patient_id=? ORDER BY id DESC", pid)
def state(p): return 'free' if p['payment_type'] == 'free' else 'due' if p['remaining'] > 0 else 'settled'
def paid_pct(p): return int(min(100, pct(p['paid'], p['due'])))

def patient_json(p):
    d, c = json.loads(p['data'] or '{}'), claim_of(p['id'])
    d.update({k: p[k] for k in P_COLS})
    skin = d.get('skin_color')
    d.update(id=p['id'], name=s(p['name']), payment_type=p['payment_type'] or 'paid', price=r2(p['price']), created_at=p['created_at'],
             receipt_number=p['receipt_number'], profile_id=p['profile_id'], created_by_name=p['by_name'],
             created_by_emp_id=emp_id(p['created_by']), insurance_status=c['status'] if c else d.get('insurance_status'),
             skin_color=SKIN.index(skin) if skin in SKIN else num(skin, int),
             payments=[{'id': y['id'], 'amount': r2(y['amount']), 'method': y['method'], 'notes': y['notes'], 'created_at': y['created_at'],
                        'by_name': uname(y['user_id']), 'by_emp_id': emp_id(y['user_id'])}
                       for y in q("SELECT * FROM payments WHERE patient_id=? ORDER BY id", p['id'])],
             equipment=[{'id': x['id'], 'name': x['name'], 'price': r2(x['price'])}
                        for x in q("SELECT * FROM equipment WHERE patient_id=? ORDER BY id", p['id'])])
    d.setdefault('epcr_issues', [l for k, l in (('triage', 'الأولوية'), ('chief_complaint', 'الشكوى الرئيسية'), ('disposition', 'المآل'),
                                                ('blood_pressure', 'الضغط'), ('pulse', 'النبض'), ('sig_paramedic', 'توقيع المسعف')) if not d.get(k)])
    return d

def coerce(body):
    """Types the patient body; the offline queue sends every value as a string (equipment as JSON text)."""
    out = {}
    for k, v in body.items():
        if k == 'equipment' and isinstance(v, str):
            try: v = json.loads(v)
            except ValueError: v = []
        elif k in P_INT: v = num(v, int)
        elif k in P_FLOAT: v = num(v)
        elif isinstance(v, str): v = v.strip() or None
        out[k] = v
    return out
def merge_list(a, b_): return ','.join(dict.fromkeys(x.strip() for x in (s(a) + ',' + s(b_)).split(',') if x.strip()))

def upsert_profile(p):
    """Keeps one medical record per person: by id number, else by full name."""
    name = full_name(p)
    pr = (q1("SELECT * FROM profiles WHERE id_number=?", p['id_number']) if p.get('id_number') else None) or \
        q1("SELECT * FROM profiles WHERE name=? AND IFNULL(id_number,'')=''", name)
    if not pr: pr = {'id': ex("INSERT INTO profiles(name) VALUES(?)", name), 'allergies': '', 'chronic_diseases': '', 'medications': ''}
    for k, v in {'name': name, 'id_number': p.get('id_number'), 'age': s(p.get('age')) or None, 'gender': p.get('gender'),
                 'blood_type': p.get('blood_type'), 'phone': p.get('phone'), 'address': p.get('address')}.items():
        if v: ex(f"UPDATE profiles SET {k}=? WHERE id=?", v, pr['id'])
    ex("UPDATE profiles SET allergies=?, chronic_diseases=?, medications=? WHERE id=?", merge_list(pr['allergies'], p.get('allergy')),
       merge_list(pr['chronic_diseases'], p.get('chronic_diseases')), merge_list(pr['medications'], p.get('medications')), pr['id'])
    return pr['id']

def save_patient(r, body, pid=None):
    d = coerce(body)
    if (pid is None or 'name' in d) and not s(d.get('name')).strip(): raise Http(400, 'أدخل اسم المريض')
    if (pid is None or 'payment_type' in d) and d.get('payment_type') not in PTYPE: d['payment_type'] = 'paid'
    if pid is None or 'price' in d: d['price'] = d.get('price') or 0.0
    equip, old = d.pop('equipment', None), {}
    if pid is None:
        receipt = str(max(1000, val("SELECT MAX(CAST(receipt_number AS INT)) FROM patients")) + 1)
        pid = ex("INSERT INTO patients(receipt_number,created_at,created_by,vehicle_id) VALUES(?,?,?,?)", receipt, ts(), r.user['id'],
                 r.user['vehicle_id'])
    else:
        row = one("SELECT * FROM patients WHERE id=?", pid, msg='الحالة غير موجودة')
        old = {**json.loads(row['data'] or '{}'), **{k: row[k] for k in P_COLS}}
    merged = {**old, **d}
    data = {k: v for k, v in merged.items() if k not in P_COLS and k not in ('id', 'payments', 'created_at', 'receipt_number')}
    ex("UPDATE patients SET " + ", ".join(f"{k}=?" for k in P_COLS) + ", data=? WHERE id=?",
       *[merged.get(k) for k in P_COLS], json.dumps(data, ensure_ascii=False), pid)
    if isinstance(equip, list):
        ex("DELETE FROM equipment WHERE patient_id=?", pid)
        add_equipment(pid, equip)
    ex("UPDATE patients SET profile_id=? WHERE id=?", upsert_profile(merged), pid)
    return pid

def add_equipment(pid, items):
    for it in items or []:
        if isinstance(it, dict) and s(it.get('name')).strip():
            ex("INSERT INTO equipment(patient_id,name,price) VALUES(?,?,?)", pid, it['name'].strip(), num(it.get('price')) or 0.0)
@route('POST', r'/api/mobile/(patients|patient-form)')  # patient-form: cases filled in the offline form
def patient_create(r, _):
    need(r, 'can_write')
    pid = save_patient(r, r.body)
    return {'ok': True, 'id': pid, 'data': {'id': pid}, 'message': 'تم الحفظ'}
@route('GET', r'/api/mobile/patients/(\d+)')
def patient_get(r, pid): return patient_json(pt(pid))
@route('PUT', r'/api/mobile/patients/(\d+)')
def patient_update(r, pid):
    need(r, 'can_edit')
    save_patient(r, r.body, int(pid))
    return {'ok': True, 'message': 'تم حفظ التعديل'}
@route('POST', r'/api/mobile/patients/(\d+)/extra')
def patient_extra(r, pid):
    need(r, 'can_edit')
    d = json.loads(one("SELECT data FROM patients WHERE id=?", pid)['data'] or '{}')
    ex("UPDATE patients SET data=? WHERE id=?", json.dumps({**d, **coerce(r.body)}, ensure_ascii=False), pid)
    return {'ok': True}
@route('DELETE', r'/api/mobile/patients/(\d+)/delete')
def patient_delete(r, pid):
    need(r, 'can_delete')
    one("SELECT id FROM patients WHERE id=?", pid)
    for t in ('equipment', 'payments', 'claims', 'promissory'): ex(f"DELETE FROM {t} WHERE patient_id=?", pid)
    ex("DELETE FROM patients WHERE id=?", pid)
    return {'ok': True, 'message': 'تم حذف الحالة'}
@route('POST', r'/api/mobile/patients/(\d+)/equipment')
def equipment_add(r, pid):
    need(r, 'can_write')
    add_equipment(one("SELECT id FROM patients WHERE id=?", pid)['id'], r.body.get('items'))
    return {'ok': True}

# simple deletes: path word → (table, permission)
DROP = {'equipment': ('equipment', 'can_edit'), 'payment': ('payments', 'can_delete'), 'price-rules': ('price_rules', 'admin'),
        'insurance-companies': ('insurance_companies', 'admin'), 'checklists': ('checklists', 'admin'), 'employees': ('employees', 'admin')}
@route('DELETE', r'/api/mobile/(equipment|payment|price-rules|insurance-companies|checklists|employees)/(\d+)')
def drop(r, kind, rid):
    t, perm = DROP[kind]
    need(r, perm)
    one(f"SELECT id FROM {t} WHERE id=?", rid)
    ex(f"DELETE FROM {t} WHERE id=?", rid)
    return {'ok': True}

def pt_filter(rows, qtext='', ptype='', status='', period=''):
    qtext, rng = s(qtext).strip(), period_range(period)
    return [p for p in rows if (not ptype or p['payment_type'] == ptype) and (not status or state(p) == status) and in_range(p['created_at'], rng)
            and (not qtext or qtext in full_name(p) or any(qtext in s(p[k]) for k in ('receipt_number', 'phone', 'id_number')))]
@route('GET', r'/api/mobile/patients')
def patients_page(r):
    rows, page = pt_filter(pts(), r.qs.get('q'), r.qs.get('ptype') or r.qs.get('type')), max(1, num(r.qs.get('page'), int) or 1)
    return {'patients': [patient_json(p) for p in rows[(page - 1) * 20: page * 20]], 'total': len(rows), 'pages': pages(len(rows), 20)}

def ptype_fields(p):
    lab = PTYPE.get(p['payment_type'], PTYPE['paid'])
    return {'ptype': p['payment_type'], 'ptype_ar': lab[0], 'pfg': lab[1], 'pbg': lab[2]}

def pt_row(p):
    c, d, st = claim_of(p['id']), json.loads(p['data'] or '{}'), state(p)
    return {'id': p['id'], 'name': full_name(p), 'first': s(p['name']), 'age': d.get('age'), 'gender': s(d.get('gender')), 'phone': s(p['phone']),
            'id_number': s(p['id_number']), 'receipt': s(p['receipt_number']), 'icu': p['ambulance_type'] == 'icu', 'from': s(p['from_city']),
            'to': s(p['to_city']), 'dest': s(p['transfer_to']), **ptype_fields(p), 'due': r2(p['due']), 'paid': r2(p['paid']),
            'collected': r2(p['collected']), 'remaining': r2(p['remaining']), 'pct': paid_pct(p), 'status': st,
            'status_ar': {'free': 'مجاني', 'due': 'مستحق', 'settled': 'مسدّد'}[st], 'equip': p['equip'],
            'claim': {'company': s(c['company']), 'status': c['status'], 'status_ar': CLAIM[c['status']][0], 'fg': CLAIM[c['status']][1],
                      'bg': CLAIM[c['status']][2], 'amount': r2(c['amount'])} if c else None,
            'by': s(p['by_name']), 'vehicle': s(p['vehicle']), 'date': p['created_at'][:10], 'time': p['created_at'][11:16]}
@route('GET', r'/api/mobile/patients/list')
def patients_list(r):
    g, u = r.qs.get, r.user
    base = pt_filter(pts(), g('q'), '', g('status'), g('period') or 'all')
    tabs = [('', 'الكل')] + [(k, v[0]) for k, v in PTYPE.items()] + [('icu', 'عناية مركزة')]
    tab_rows = lambda k: [p for p in base if not k or p['payment_type'] == k or (k == 'icu' and p['ambulance_type'] == 'icu')]
    counts, rows = {k or 'all': len(tab_rows(k)) for k, _ in tabs}, tab_rows(g('tab'))
    rows.sort(key={'old': lambda p: p['id'], 'due': lambda p: -p['remaining'], 'name': full_name}.get(g('sort'), lambda p: -p['id']))
    page = max(1, num(g('page'), int) or 1)
    opts = lambda pairs: [{'key': k, 'label': l} for k, l in pairs]
    return {'ok': True, 'items': [pt_row(p) for p in rows[(page - 1) * 30: page * 30]],
            'stats': {'count': len(rows), 'due': total(rows, 'due'), 'collected': total(rows, 'collected'), 'remaining': total(rows, 'remaining'),
                      'icu': sum(p['ambulance_type'] == 'icu' for p in rows),
                      'claims_open': sum((claim_of(p['id']) or {}).get('status') in ('pending', 'sent') for p in rows)},
            'counts': counts, 'page': page, 'pages': pages(len(rows), 30), 'is_admin': is_admin(u),
            'tabs': [{'key': k, 'label': l, 'count': counts[k or 'all']} for k, l in tabs],
            'periods': opts([('all', 'الكل'), ('today', 'اليوم'), ('week', 'الأسبوع'), ('month', 'الشهر')]),
            'sorts': opts([('new', 'الأحدث'), ('old', 'الأقدم'), ('due', 'الأعلى مستحقًا'), ('name', 'الاسم')]),
            **{k: can(u, k) for k in ('can_write', 'can_edit', 'can_delete')}}
@route('GET', r'/api/patient-info/(\d+)')
def patient_info(r, pid):
    p = pt(pid)
    d = json.loads(p['data'] or '{}')
    return {'id': p['id'], 'receipt_number': s(p['receipt_number']), 'report_number': s(d.get('report_number') or p['receipt_number']),
            'phone': s(p['phone']), 'address': s(d.get('address')), 'from_city': s(p['from_city']), 'to_city': s(p['to_city']), 'price': r2(p['due'])}
@route('GET', r'/api/search_patients')
def search_patients(r):
    return [{'id': p['id'], 'label': f"{full_name(p)} — {p['receipt_number']}", 'id_number': s(p['id_number'])}
            for p in pt_filter(pts(), r.qs.get('q'))[:20]]
@route('GET', r'/api/hospitals')
def hospitals(r):
    qt, city = s(r.qs.get('q')).strip(), s(r.qs.get('city')).strip()
    rows = q("SELECT name, city FROM hospitals UNION SELECT DISTINCT transfer_to, to_city FROM patients WHERE IFNULL(transfer_to,'')<>''")
    hits = [h for h in rows if qt in h['name'] and (not city or h['city'] == city)] or [h for h in rows if qt in h['name']]
    return sorted({h['name'] for h in hits})
@route('GET', r'/api/mobile/supplies')
def supplies(r): return {'ok': True, 'items': q("SELECT name, grp AS [group], price FROM supplies ORDER BY grp, id")}
@route('GET', r'/api/mobile/patient-form')
def patient_form_pack(r):
    """The offline patient form (HTML with the OFFLINE_FORM marker); what it collects is queued and posted back to this path."""
    opts = ''.join(f"<option value='{html.escape(c['name'])}'>" for c in q("SELECT name FROM cities ORDER BY name"))
    body = (f"<!doctype html><html dir=rtl lang=ar><head><meta charset=utf-8><title>OFFLINE_FORM</title></head><body><!-- OFFLINE_FORM -->"
            f"<h3>{html.escape(kv('s_center_ar'))} — تسجيل حالة</h3><form id=offline_form><datalist id=cities>{opts}</datalist>"
            + ''.join(f"<label>{l}<input name={n} {a}></label><br>" for n, l, a in [
                ('name', 'الاسم', 'required'), ('father_name', 'اسم الأب', ''), ('family_name', 'العائلة', ''), ('id_number', 'رقم الهوية', ''),
                ('phone', 'الهاتف', 'type=tel'), ('age', 'العمر', 'type=number'), ('from_city', 'من', 'list=cities'),
                ('to_city', 'إلى', 'list=cities'), ('transfer_to', 'المستشفى', ''), ('price', 'السعر', 'type=number')])
            + "<select name=payment_type>" + ''.join(f"<option value='{k}'>{v[0]}</option>" for k, v in PTYPE.items())
            + "</select><textarea name=notes></textarea><button>حفظ</button></form></body></html>")
    etag = '"' + hashlib.sha1(body.encode()).hexdigest()[:16] + '"'
    return Raw(b'', code=304, headers={'ETag': etag}) if r.h('If-None-Match') == etag else Raw(body.encode(), headers={'ETag': etag})

# ── profiles (medical records) ──────────────────────────────────────────────
def profile_row(p):
    trips = q("SELECT created_at FROM patients WHERE profile_id=? ORDER BY id DESC", p['id'])
    return {'id': p['id'], 'label': s(p['name']), 'trips_count': len(trips), 'last_trip': trips[0]['created_at'][:10] if trips else '',
            **{k: s(p[k]) for k in ('id_number', 'age', 'gender', 'blood_type', 'allergies', 'chronic_diseases', 'medications', 'phone', 'address')}}
@route('GET', r'/api/mobile/profiles')
def profiles(r):
    qt = s(r.qs.get('q')).strip()
    return [profile_row(p) for p in q("SELECT * FROM profiles WHERE ?='' OR name LIKE ? OR id_number LIKE ? OR phone LIKE ? OR CAST(id AS TEXT)=?"
                                      " ORDER BY id DESC LIMIT 100", qt, f'%{qt}%', f'%{qt}%', f'%{qt}%', qt)]
@route('GET', r'/api/search_profile')
def search_profile(r):
    qt = s(r.qs.get('q')).strip()
    return [profile_row(p) for p in q("SELECT * FROM profiles WHERE name LIKE ? OR id_number LIKE ? ORDER BY id DESC LIMIT 20",
                                      f'%{qt}%', f'{qt}%')] if len(qt) >= 2 else []
@route('PUT', r'/api/mobile/profiles/(\d+)/medical')
def profile_medical(r, pid):
    p, rep = one("SELECT * FROM profiles WHERE id=?", pid), r.body.get('mode') == 'replace'
    for k in ('allergies', 'chronic_diseases', 'medications'):
        if k in r.body: ex(f"UPDATE profiles SET {k}=? WHERE id=?", s(r.body[k]).strip() if rep else merge_list(p[k], r.body[k]), pid)
    return {'ok': '1', 'id': str(pid)}

# ── pricing, cities, insurance companies ────────────────────────────────────
@route('GET', r'/api/price')
def price(r):
    a, z = s(r.qs.get('city')).strip(), s(r.qs.get('city_to')).strip()
    rule = q1("SELECT price FROM price_rules WHERE (city_from=? AND city_to=?) OR (city_from=? AND city_to=?) ORDER BY city_from=? DESC",
              a, z, z, a, a)
    if not rule: return {'ok': False, 'price': 0}
    return {'ok': True, 'price': rule['price'] + ((num(kv('village_surcharge')) or 0) if b(r.qs.get('village')) else 0)}
def rule_json(rid): return q1("SELECT id, city_from, city_to, price FROM price_rules WHERE id=?", rid)
@route('GET', r'/api/mobile/price-rules')
def price_rules(r): return q("SELECT id, city_from, city_to, price FROM price_rules ORDER BY city_from, city_to")
@route('GET', r'/api/mobile/price-rules/cities')
def cities(r):
    return {'ok': True, 'cities': [c['c'] for c in q("SELECT name AS c FROM cities UNION SELECT city_from FROM price_rules "
                                                     "UNION SELECT city_to FROM price_rules ORDER BY 1") if c['c']]}
@route('POST', r'/api/mobile/price-rules', 'admin')
@route('PUT', r'/api/mobile/price-rules/(\d+)', 'admin')
def price_rule_save(r, rid=None):
    a, z = s(r.body.get('city_from')).strip(), s(r.body.get('city_to')).strip()
    if not a or not z: raise Http(400, 'أدخل المدينتين')
    if q1("SELECT id FROM price_rules WHERE city_from=? AND city_to=? AND id<>?", a, z, rid or 0): raise Http(400, 'هذا المسار موجود')
    if rid: ex("UPDATE price_rules SET city_from=?, city_to=?, price=? WHERE id=?", a, z, num(r.body.get('price')) or 0.0,
               one("SELECT id FROM price_rules WHERE id=?", rid)['id'])
    else: rid = ex("INSERT INTO price_rules(city_from,city_to,price) VALUES(?,?,?)", a, z, num(r.body.get('price')) or 0.0)
    return {'ok': True, **rule_json(rid)}
@route('GET', r'/api/mobile/insurance-companies')
def insurers(r): return q("SELECT id, name FROM insurance_companies ORDER BY name")
@route('POST', r'/api/mobile/insurance-companies', 'admin')
@route('PUT', r'/api/mobile/insurance-companies/(\d+)', 'admin')
def insurer_save(r, iid=None):
    name = s(r.body.get('name')).strip()
    if not name: raise Http(400, 'أدخل اسم الشركة')
    if q1("SELECT id FROM insurance_companies WHERE name=? AND id<>?", name, iid or 0): raise Http(400, 'الشركة موجودة مسبقًا')
    if not iid:
        iid = ex("INSERT INTO insurance_companies(name) VALUES(?)", name)
        return {'ok': True, 'id': iid, 'data': {'id': iid}}
    old = one("SELECT * FROM insurance_companies WHERE id=?", iid)['name']
    for sql in ("UPDATE insurance_companies SET name=? WHERE name=?", "UPDATE patients SET insurance_company=? WHERE insurance_company=?",
                "UPDATE claims SET company=? WHERE company=?"): ex(sql, name, old)
    return {'ok': True, 'id': int(iid), 'name': name}
@route('GET', r'/api/mobile/insurance/overview')
def insurance_overview(r):
    reg = q("SELECT id, name FROM insurance_companies ORDER BY name")
    used = {x['c'] for x in q("SELECT insurance_company AS c FROM patients UNION SELECT company FROM claims") if x['c']}
    month, out = ts(month_start(now())), []
    for iid, name, ext in [(x['id'], x['name'], False) for x in reg] + [(0, n, True) for n in sorted(used - {x['name'] for x in reg})]:
        cl = q("SELECT * FROM claims WHERE company=?", name)
        by = {st: [c for c in cl if c['status'] == st] for st in CLAIM}
        out.append({'id': iid, 'name': name, 'external': ext, 'patients': val("SELECT COUNT(*) FROM patients WHERE insurance_company=?", name),
                    'patients_month': val("SELECT COUNT(*) FROM patients WHERE insurance_company=? AND created_at>=?", name, month),
                    'claims': len(cl), **{st: len(by[st]) for st in CLAIM}, 'pending_amount': total(by['pending'], 'amount'),
                    'sent_amount': total(by['sent'], 'amount'), 'received_amount': total(by['received'], 'amount'),
                    'outstanding': total(by['pending'] + by['sent'], 'amount'), 'last_claim': max((c['created_at'][:10] for c in cl), default=None)})
    return {'companies': out, 'is_admin': is_admin(r.user),
            'totals': {'companies': len(reg), 'claims': sum(c['claims'] for c in out), 'outstanding': total(out, 'outstanding'),
                       'received': total(out, 'received_amount'), 'pending': sum(c['pending'] for c in out), 'sent': sum(c['sent'] for c in out)}}

# ── payments, invoices, promissory notes ────────────────────────────────────
def norm_method(m): return AR_METHOD.get(s(m).strip(), s(m).strip() if s(m).strip() in METHOD else 'cash')

def amount_of(v):
    amount = num(v) or 0
    if amount <= 0: raise Http(400, 'أدخل مبلغًا صحيحًا')
    return amount
@route('POST', r'/api/mobile/payments/(\d+)')
def payment_add(r, pid):
    need(r, 'can_write')
    one("SELECT id FROM patients WHERE id=?", pid, msg='الحالة غير موجودة')
    yid = ex("INSERT INTO payments(patient_id,amount,method,notes,created_at,user_id) VALUES(?,?,?,?,?,?)", pid, amount_of(r.body.get('amount')),
             norm_method(r.body.get('method')), s(r.body.get('notes')).strip() or None, ts(), r.user['id'])
    return {'ok': True, 'data': {'id': yid}, 'id': yid, 'message': 'تم تسجيل الدفعة'}
@route('PUT', r'/api/mobile/payment/(\d+)')
def payment_put(r, yid):
    need(r, 'can_edit')
    y, g = one("SELECT * FROM payments WHERE id=?", yid), r.body.get
    ex("UPDATE payments SET amount=?, method=?, notes=? WHERE id=?", amount_of(g('amount', y['amount'])), norm_method(g('method', y['method'])),
       s(g('notes', y['notes'])).strip() or None, yid)
    return {'ok': True}
@route('GET', r'/api/mobile/invoices')
def invoices(r):
    g = r.qs.get
    base = pt_filter(pts(), g('q'), '', g('status'), g('period'))
    rows = [p for p in base if not g('type') or p['payment_type'] == g('type')]
    items = [{'id': p['id'], 'receipt': s(p['receipt_number']), 'name': full_name(p), 'payment_type': p['payment_type'], 'due': r2(p['due']),
              'paid': r2(p['paid']), 'remaining': r2(p['remaining']), 'state': state(p), 'pct': paid_pct(p), 'from_city': s(p['from_city']),
              'to_city': s(p['to_city']), 'created_at': p['created_at'], 'creator': s(p['by_name']),
              'claim_company': s((claim_of(p['id']) or {}).get('company')), 'claim_status': CLAIM.get((claim_of(p['id']) or {}).get('status'), ('',))[0]} for p in rows]
    return {'ok': True, 'summary': {'count': len(rows), 'due': total(rows, 'due'), 'paid': total(rows, 'paid'), 'remaining': total(rows, 'remaining')},
            'counts': {'all': len(base), **{k: sum(p['payment_type'] == k for p in base) for k in PTYPE}}, 'items': items}

PROM_KEYS = ['invoice_number', 'report_number', 'car_number', 'service_type', 'transport_from', 'transport_to', 'p_name', 'p_id_number', 'p_phone',
             'p_address', 'p_house_number', 'p_neighborhood', 'g_name', 'g_id_number', 'g_phone', 'g_address', 'g_house_number', 'g_neighborhood',
             'service_date']
@route('GET', r'/api/mobile/promissory')
def promissories(r):
    return [{**{k: None for k in PROM_KEYS}, **json.loads(x['data'] or '{}'), 'id': x['id'], 'patient_id': x['patient_id'], 'amount': r2(x['amount']),
             'status': x['status'], 'receipt_number': x['receipt_number'], 'paid_date': x['paid_date'], 'created_at': x['created_at'],
             'paid_by_name': uname(x['paid_by']) or None, 'paid_by_emp_id': emp_id(x['paid_by'])} for x in q("SELECT * FROM promissory ORDER BY id DESC")]
@route('POST', r'/api/mobile/promissory')
def promissory_add(r):
    need(r, 'can_write')
    pid = num(r.body.get('patient_id'), int)
    if pid: one("SELECT id FROM patients WHERE id=?", pid, msg='الحالة غير موجودة')
    xid = ex("INSERT INTO promissory(patient_id,amount,status,created_at,data) VALUES(?,?,?,?,?)", pid, num(r.body.get('amount')) or 0.0, 'pending',
             ts(), json.dumps({k: (s(r.body[k]).strip() or None) for k in PROM_KEYS if k in r.body}, ensure_ascii=False))
    return {'ok': True, 'id': xid, 'data': {'id': xid}}
@route('POST', r'/api/mobile/promissory/(\d+)/status')
def promissory_status(r, xid):
    need(r, 'can_edit')
    one("SELECT id FROM promissory WHERE id=?", xid)
    st = s(r.body.get('status')) or 'paid'
    if st not in ('paid', 'pending'): raise Http(400, 'حالة غير معروفة')
    paid = st == 'paid'
    ex("UPDATE promissory SET status=?, receipt_number=?, paid_date=?, paid_by=? WHERE id=?", st,
       (s(r.body.get('receipt_number')).strip() or None) if paid else None, (s(r.body.get('paid_date')) or day()) if paid else None,
       r.user['id'] if paid else None, xid)
    return {'ok': True}

# ── expenses ────────────────────────────────────────────────────────────────
def exp_json(x, u):
    own = is_admin(u) or x['user_id'] == u['id']
    return {**{k: x[k] for k in ('id', 'category', 'notes', 'expense_date', 'created_at', 'employee_id', 'vehicle_id')}, 'amount': r2(x['amount']),
            'employee_name': (q1("SELECT name_ar FROM employees WHERE id=?", x['employee_id']) or {}).get('name_ar'),
            'vehicle_number': vnum(x['vehicle_id']), 'created_by_name': uname(x['user_id']) or None,
            'can_edit': own and can(u, 'can_edit'), 'can_delete': own and can(u, 'can_delete')}
@route('GET', r'/api/mobile/expenses')
def expenses(r):
    g, u = lambda k: s(r.qs.get(k)), r.user
    rows = q("SELECT * FROM expenses WHERE (?='' OR expense_date>=?) AND (?='' OR expense_date<=?) AND (?='' OR category=?) AND (? OR user_id=?)"
             " ORDER BY expense_date DESC, id DESC", g('from'), g('from'), g('to'), g('to'), g('category'), g('category'), int(is_admin(u)), u['id'])
    qt = g('q').strip()
    return [x for x in (exp_json(x, u) for x in rows) if not qt or any(qt in s(x[k]) for k in ('category', 'notes', 'employee_name', 'vehicle_number'))]
@route('GET', r'/api/mobile/expenses/meta')
def expenses_meta(r):
    u = r.user
    return {'categories': json.loads(kv('expense_categories', '[]')), 'user_vehicle_id': u['vehicle_id'], 'is_admin': is_admin(u),
            'vehicles': q("SELECT id, number FROM vehicles WHERE is_active=1 ORDER BY number"),
            'employees': q("SELECT id, IFNULL(name_ar,'') AS name FROM employees WHERE is_active=1 ORDER BY id"),
            'can_edit': can(u, 'can_edit'), 'can_delete': can(u, 'can_delete')}
@route('POST', r'/api/mobile/expenses')
@route('PUT', r'/api/mobile/expenses/(\d+)')
def expense_save(r, xid=None):
    old = my_expense(r, xid, 'can_edit') if xid else {}
    if not xid: need(r, 'can_write')
    g = lambda k: r.body.get(k, old.get(k))
    if not s(g('category')).strip(): raise Http(400, 'اختر الفئة')
    vals = (s(g('category')).strip(), amount_of(g('amount')), s(g('notes')).strip() or None, s(g('expense_date')) or day(),
            num(g('employee_id'), int) or None, num(g('vehicle_id'), int) or None)
    if xid: ex("UPDATE expenses SET category=?,amount=?,notes=?,expense_date=?,employee_id=?,vehicle_id=? WHERE id=?", *vals, xid)
    else: xid = ex("INSERT INTO expenses(category,amount,notes,expense_date,employee_id,vehicle_id,created_at,user_id) VALUES(?,?,?,?,?,?,?,?)",
                   *vals, ts(), r.user['id'])
    return {'ok': True, 'id': int(xid)}

def my_expense(r, xid, flag):
    x = one("SELECT * FROM expenses WHERE id=?", xid)
    if not exp_json(x, r.user)[flag]: raise Http(403, NO_PERM)
    return x
@route('DELETE', r'/api/mobile/expenses/(\d+)')
def expense_del(r, xid):
    my_expense(r, xid, 'can_delete')
    ex("DELETE FROM expenses WHERE id=?", xid)
    return {'ok': True}

# ── accounting (admin) ──────────────────────────────────────────────────────
def pays(where='1', *a):
    return q("SELECT y.*, p.name, p.father_name, p.family_name, p.receipt_number, p.vehicle_id FROM payments y "
             f"JOIN patients p ON p.id=y.patient_id WHERE {where} ORDER BY y.id DESC", *a)

def money_in(a, z=None, uid=None):
    """(collected without waivers, expenses, cases) between datetimes a and z; uid limits to one user's cases/expenses."""
    z, who = z or now() + dt.timedelta(days=1), " AND p.created_by=%d" % uid if uid else ''
    return (r2(val("SELECT SUM(y.amount) FROM payments y JOIN patients p ON p.id=y.patient_id WHERE y.method<>'waive' AND y.created_at>=? "
                   "AND y.created_at<?" + who, ts(a), ts(z))),
            r2(val("SELECT SUM(amount) FROM expenses WHERE expense_date>=? AND expense_date<?" + (" AND user_id=%d" % uid if uid else ''), day(a), day(z))),
            val("SELECT COUNT(*) FROM patients p WHERE created_at>=? AND created_at<?" + who, ts(a), ts(z)))

def acc_pay(y):
    m = METHOD.get(y['method'], METHOD['cash'])
    return {'id': y['id'], 'patient_id': y['patient_id'], 'patient_name': full_name(y), 'receipt_number': s(y['receipt_number']),
            'amount': r2(y['amount']), 'method': y['method'], 'method_ar': m[0], 'notes': s(y['notes']), 'created_at': y['created_at'],
            'date': y['created_at'][:10], 'time': y['created_at'][11:16], 'by_name': uname(y['user_id']), 'fg': m[1], 'bg': m[2]}

def shares(rows):
    return [{'key': k, 'label': v[0], 'amount': total([y for y in rows if y['method'] == k], 'amount'), 'fg': v[1],
             'count': sum(y['method'] == k for y in rows), 'pct': pct(total([y for y in rows if y['method'] == k], 'amount'), total(rows, 'amount'))}
            for k, v in METHOD.items() if any(y['method'] == k for y in rows)]

def cat_rows(rows):
    cats = {}
    for x in rows: cats[x['category']] = cats.get(x['category'], 0) + x['amount']
    return [{'cat': c, 'amount': r2(a), 'pct': pct(a, total(rows, 'amount')), 'fg': CAT.get(c, ('📦', '#475569'))[1], 'icon': CAT.get(c, ('📦',))[0],
             'emoji': CAT.get(c, ('📦',))[0]} for c, a in sorted(cats.items(), key=lambda x: -x[1])]
@route('GET', r'/api/mobile/accounting/summary', 'admin')
def acc_summary(r):
    allp, ms, exp = pts(), month_start(now()), val("SELECT SUM(amount) FROM expenses")
    return {'total_invoiced': total(allp, 'due'), 'total_collected': total(allp, 'collected'), 'total_debt': total(allp, 'remaining'),
            'total_expenses': r2(exp), 'net_profit': r2(total(allp, 'collected') - exp), 'today_collected': money_in(midnight())[0],
            'month_collected': money_in(ms)[0], 'month_expenses': money_in(ms)[1],
            'by_category': [{'category': c['cat'], 'total': c['amount']} for c in cat_rows(q("SELECT * FROM expenses"))],
            'recent_expenses': [exp_json(x, r.user) for x in q("SELECT * FROM expenses ORDER BY id DESC LIMIT 10")],
            'recent_payments': [{k: acc_pay(y)[k] for k in ('id', 'patient_id', 'amount', 'method', 'patient_name', 'created_at')} for y in pays()[:10]]}
@route('GET', r'/api/mobile/accounting/overview', 'admin')
def acc_overview(r):
    t, allp, exp = now(), pts(), val("SELECT SUM(amount) FROM expenses")
    ms, pms = month_start(t), month_start(t, -1)
    m, prev_m, td = money_in(ms), money_in(pms, ms), money_in(midnight())
    debtors = sorted([p for p in allp if p['remaining'] > 0], key=lambda p: -p['remaining'])
    open_claims = q("SELECT * FROM claims WHERE status IN ('pending','sent')")
    trend = [(month_start(t, -i), money_in(month_start(t, -i), month_start(t, -i + 1))) for i in range(5, -1, -1)]
    return {'month_label': month_label(ms), 'prev_label': month_label(pms), 'today': day(), 'invoiced': total(allp, 'due'),
            'collected': total(allp, 'collected'), 'debt': total(allp, 'remaining'), 'expenses': r2(exp), 'net': r2(total(allp, 'collected') - exp),
            'rate': pct(total(allp, 'collected'), total(allp, 'due')), 'pr_open': r2(val("SELECT SUM(amount) FROM promissory WHERE status='pending'")),
            'ins_count': len(open_claims), 'ins_amount': total(open_claims, 'amount'),
            'm': {'collected': m[0], 'expenses': m[1], 'cases': m[2], 'net': r2(m[0] - m[1])},
            't': {'collected': td[0], 'expenses': td[1], 'cases': td[2], 'payments': len(pays("y.created_at>=?", ts(midnight())))},
            'chg': {'collected': chg(m[0], prev_m[0]), 'expenses': chg(m[1], prev_m[1]), 'cases': chg(m[2], prev_m[2])}, 'pm_day': t.day,
            'trend': [{'ym': a.strftime('%Y-%m'), 'label': MONTHS[a.month - 1], 'collected': c[0], 'expenses': c[1], 'net': r2(c[0] - c[1])}
                      for a, c in trend],
            'methods': shares(pays("y.created_at>=?", ts(ms))), 'cats': cat_rows(q("SELECT * FROM expenses WHERE expense_date>=?", day(ms))),
            'debtors': [{'id': p['id'], 'name': full_name(p), 'remaining': r2(p['remaining']), 'total': r2(p['due']), 'type': p['payment_type'],
                         'date': p['created_at'][:10]} for p in debtors[:10]],
            'debtors_count': len(debtors), 'debtors_sum': total(debtors, 'remaining'), 'recent_payments': [acc_pay(y) for y in pays()[:8]],
            'recent_expenses': [exp_json(x, r.user) for x in q("SELECT * FROM expenses ORDER BY id DESC LIMIT 8")]}
@route('GET', r'/api/mobile/accounting/payments', 'admin')
def acc_payments(r):
    g, per = r.qs.get, r.qs.get('period') or 'month'
    a, z = period_range(per)
    qt, page = s(g('q')).strip(), max(1, num(g('page'), int) or 1)
    rows = [y for y in pays() if in_range(y['created_at'], (a, z)) and (not g('method') or y['method'] == g('method'))
            and (not qt or qt in full_name(y) or qt in s(y['receipt_number']) or qt in s(y['notes']))]
    items, nonw = [acc_pay(y) for y in rows], [y for y in rows if y['method'] != 'waive']
    return {'period': per, 'from': day(a) if a else '', 'to': day(z - dt.timedelta(days=1)) if z else day(), 'count': len(items),
            'total': total(nonw, 'amount'), 'waived': r2(total(rows, 'amount') - total(nonw, 'amount')),
            'avg': r2(total(nonw, 'amount') / len(nonw)) if nonw else 0.0, 'patients': len({y['patient_id'] for y in rows}), 'methods': shares(rows),
            'items': items[(page - 1) * 30: page * 30], 'page': page, 'pages': pages(len(items), 30), 'can_edit': True, 'can_delete': True}
@route('GET', r'/api/mobile/accounting/vehicles', 'admin')
def acc_vehicles(r):
    try: a = dt.datetime.strptime(s(r.qs.get('month')).strip(), '%Y-%m') if s(r.qs.get('month')).strip() else month_start(now())
    except ValueError: raise Http(400, 'شهر غير صالح')
    z = month_start(a, 1)
    plist = [p for p in pts() if in_range(p['created_at'], (a, z))]
    ylist = pays("y.created_at>=? AND y.created_at<? AND y.method<>'waive'", ts(a), ts(z))
    xlist = q("SELECT * FROM expenses WHERE expense_date>=? AND expense_date<?", day(a), day(z))
    out = []
    for v in q("SELECT * FROM vehicles ORDER BY number") + [{'id': 0, 'number': 'بدون سيارة', 'city': '', 'model': '', 'vehicle_type': 'normal'}]:
        mine = lambda rows: [x for x in rows if (x['vehicle_id'] or 0) == v['id']]
        vp, vx, col = mine(plist), mine(xlist), total(mine(ylist), 'amount')
        if v['id'] == 0 and not (vp or vx): continue
        out.append({'id': v['id'], 'number': v['number'], 'city': s(v['city']), 'model': s(v['model']), 'type': v['vehicle_type'], 'cases': len(vp),
                    'invoiced': total(vp, 'due'), 'collected': col, 'outstanding': total(vp, 'remaining'), 'expenses': total(vx, 'amount'),
                    'net': r2(col - total(vx, 'amount')), 'rate': pct(col, total(vp, 'due')), 'share': pct(total(vp, 'due'), total(plist, 'due')),
                    'cats': [{k: c[k] for k in ('cat', 'amount', 'emoji', 'fg', 'pct')} for c in cat_rows(vx)]})
    best = max((v for v in out if v['id']), key=lambda v: v['net'], default=None)  # a real vehicle, not the no-vehicle row
    return {'month': a.strftime('%Y-%m'), 'label': month_label(a), 'prev': month_start(a, -1).strftime('%Y-%m'), 'next': z.strftime('%Y-%m'),
            'is_current': a == month_start(now()), 'vehicles': out, 'best': best['number'] if best and best['cases'] else None,
            'totals': {'cases': sum(v['cases'] for v in out), **{k: total(out, k) for k in ('invoiced', 'collected', 'expenses', 'net', 'outstanding')}}}

# ── vehicles ────────────────────────────────────────────────────────────────
def veh_json(v): return {**{k: v[k] for k in ('id', 'number', 'city', 'model')}, 'vehicle_type': v['vehicle_type'], 'is_active': b(v['is_active'])}
@route('GET', r'/api/mobile/vehicles')
def vehicles(r): return [veh_json(v) for v in q("SELECT * FROM vehicles ORDER BY number")]
@route('GET', r'/api/mobile/vehicles/overview', 'admin')
def vehicles_overview(r):
    ms, out = month_start(now()), []
    for v in q("SELECT * FROM vehicles ORDER BY number"):
        vp = pts("p.vehicle_id=?", v['id'])
        mp, xs = [p for p in vp if p['created_at'] >= ts(ms)], q("SELECT * FROM expenses WHERE vehicle_id=? AND expense_date>=?", v['id'], day(ms))
        col = r2(val("SELECT SUM(y.amount) FROM payments y JOIN patients p ON p.id=y.patient_id WHERE p.vehicle_id=? AND y.method<>'waive' "
                     "AND y.created_at>=?", v['id'], ts(ms)))
        chk = q1("SELECT created_at FROM checklists WHERE car_number=? ORDER BY id DESC", v['number'])
        out.append({**veh_json(v), 'cases_month': len(mp), 'cases_total': len(vp), 'revenue_month': total(mp, 'due'), 'collected_month': col,
                    'expenses_month': total(xs, 'amount'), 'fuel_month': total([x for x in xs if x['category'] == 'وقود'], 'amount'),
                    'maint_month': total([x for x in xs if x['category'] == 'صيانة'], 'amount'), 'net_month': r2(col - total(xs, 'amount')),
                    'last_case': vp[0]['created_at'] if vp else None, 'last_check': chk['created_at'] if chk else None,
                    'crew': [{'id': u['id'], 'name': u['full_name'] or u['username']} for u in q("SELECT * FROM users WHERE vehicle_id=?", v['id'])]})
    return {'vehicles': out, 'is_admin': True,
            'totals': {'vehicles': len(out), 'active': sum(v['is_active'] for v in out), 'icu': sum(v['vehicle_type'] == 'icu' for v in out),
                       'cases_month': sum(v['cases_month'] for v in out), 'revenue_month': total(out, 'revenue_month'),
                       'expenses_month': total(out, 'expenses_month')}}
@route('POST', r'/api/mobile/vehicles', 'admin')
@route('PUT', r'/api/mobile/vehicles/(\d+)', 'admin')
def vehicle_save(r, vid=None):
    old = one("SELECT * FROM vehicles WHERE id=?", vid) if vid else {}
    g = lambda k, d=None: r.body.get(k, old.get(k, d))
    number = s(g('number')).strip()
    if not number: raise Http(400, 'أدخل رقم السيارة')
    if q1("SELECT id FROM vehicles WHERE number=? AND id<>?", number, vid or 0): raise Http(400, 'رقم السيارة موجود مسبقًا')
    vals = (number, g('vehicle_type') if g('vehicle_type') in ('icu', 'normal') else 'normal', s(g('city')).strip() or None,
            s(g('model')).strip() or None, int(b(g('is_active', 1))))
    if vid:
        ex("UPDATE vehicles SET number=?, vehicle_type=?, city=?, model=?, is_active=? WHERE id=?", *vals, vid)
        return {'ok': True, 'message': 'تم حفظ السيارة'}
    vid = ex("INSERT INTO vehicles(number,vehicle_type,city,model,is_active) VALUES(?,?,?,?,?)", *vals)
    return {'ok': True, 'id': vid, 'data': {'id': vid}, 'message': 'تمت إضافة السيارة'}
@route('POST', r'/api/mobile/vehicles/(\d+)/toggle', 'admin')
def vehicle_toggle(r, vid):
    on = not one("SELECT * FROM vehicles WHERE id=?", vid)['is_active']
    ex("UPDATE vehicles SET is_active=? WHERE id=?", int(on), vid)
    return {'ok': True, 'is_active': on, 'message': 'تم تفعيل السيارة' if on else 'تم إيقاف السيارة'}
@route('DELETE', r'/api/mobile/vehicles/(\d+)', 'admin')
def vehicle_del(r, vid):
    one("SELECT id FROM vehicles WHERE id=?", vid)
    ex("UPDATE users SET vehicle_id=NULL WHERE vehicle_id=?", vid)
    ex("DELETE FROM vehicles WHERE id=?", vid)
    return {'ok': True, 'message': 'تم حذف السيارة'}

# ── checklists (the posted item map is stored as sent and echoed back, with the counts of
#    the medical items the detail compares: the form sends presence only, so a tick counts 1) ──
CL_LIST = ('id', 'car_number', 'paramedic_name', 'check_date', 'shift', 'car_type', 'created_at')
CL_MED = ('o2_m', 'o2_s', 'ambo_bag', 'neck_collars', 'long_spinal', 'short_spinal', 'defibrillator', 'pulse_oximeter',
          'stethoscope', 'gluco_meter', 'field_bandage', 'iv_cannula', 'normal_saline', 'tourniquet', 'gauze_pad')
def cl_json(x):
    d = json.loads(x['data'] or '{}')
    qty = {k: {'actual': int(d[k] in (True, 'true', '1'))} for k in CL_MED if k in d}
    return {**d, 'quantities': qty, 'id': x['id'], 'created_at': x['created_at']}
@route('GET', r'/api/mobile/checklists')
def checklists(r): return [{k: cl_json(x).get(k) for k in CL_LIST} for x in q("SELECT * FROM checklists ORDER BY id DESC")]
@route('GET', r'/api/mobile/checklists/(\d+)')
def checklist_get(r, cid): return cl_json(one("SELECT * FROM checklists WHERE id=?", cid))
@route('POST', r'/api/mobile/checklists')
def checklist_add(r):
    d = dict(r.body)
    if not s(d.get('car_number')).strip(): raise Http(400, 'أدخل رقم السيارة')
    d['check_date'] = d.get('check_date') or day()
    cid = ex("INSERT INTO checklists(car_number,check_date,created_at,user_id,data) VALUES(?,?,?,?,?)", d['car_number'], d['check_date'], ts(),
             r.user['id'], json.dumps(d, ensure_ascii=False))
    return {'ok': True, 'data': {'id': cid}}

# ── memos ───────────────────────────────────────────────────────────────────
def memo_rows(u):
    rows = q("SELECT m.*, (SELECT COUNT(*) FROM memo_reads WHERE memo_id=m.id AND user_id=?) AS seen FROM memos m ORDER BY m.id DESC", u['id'])
    for m in rows:
        m['inbox'] = m['status'] != 'draft' and m['from_user_id'] != u['id'] and m['to_user_id'] in (None, u['id'])
        m['unread'], m['mine'] = m['inbox'] and not m['seen'], m['from_user_id'] == u['id']
    return [m for m in rows if m['inbox'] or m['mine'] or (is_admin(u) and m['status'] != 'draft')]

MEMO_TABS = {'inbox': lambda m: m['inbox'], 'sent': lambda m: m['mine'] and m['status'] != 'draft', 'unread': lambda m: m['unread'],
             'draft': lambda m: m['mine'] and m['status'] == 'draft', 'urgent': lambda m: m['priority'] == 'urgent'}

def memo_counts(u):
    rows = memo_rows(u)
    return {'all': len(rows), **{k: sum(map(f, rows)) for k, f in MEMO_TABS.items()}}
@route('GET', r'/api/mobile/memos/unread')
def memos_unread(r): return {'ok': True, 'count': memo_counts(r.user)['unread']}
@route('GET', r'/api/mobile/memos')
def memos(r):
    u, qt, keep = r.user, s(r.qs.get('q')).strip(), MEMO_TABS.get(s(r.qs.get('tab')), lambda m: True)
    items = [{'id': m['id'], **{k: s(m[k]) for k in ('memo_number', 'memo_date', 'subject', 'body', 'to_org')},
              'to_name': s(m['to_name'] or uname(m['to_user_id']) or 'جميع الموظفين'), 'from_name': uname(m['from_user_id']),
              'priority': m['priority'] or 'normal', 'doc_type': m['doc_type'] or 'memo', 'doc_type_ar': DOC.get(m['doc_type'], 'مذكرة'),
              'status': 'read' if m['status'] == 'sent' and val("SELECT COUNT(*) FROM memo_reads WHERE memo_id=?", m['id']) else m['status'],
              'inbox': m['inbox'], 'unread': m['unread'], 'can_edit': m['mine'] and can(u, 'can_edit')}
             for m in memo_rows(u) if keep(m) and (not qt or qt in s(m['subject']) + s(m['body']) + s(m['memo_number']))]
    return {'ok': True, 'counts': memo_counts(u), 'items': items}
@route('DELETE', r'/api/mobile/memos/(\d+)/delete')
def memo_del(r, mid):
    if not is_admin(r.user) and one("SELECT * FROM memos WHERE id=?", mid)['from_user_id'] != r.user['id']: raise Http(403, NO_PERM)
    ex("DELETE FROM memos WHERE id=?", mid); ex("DELETE FROM memo_reads WHERE memo_id=?", mid)
    return {'ok': True}

# ── bridge forms ────────────────────────────────────────────────────────────
@route('GET', r'/api/mobile/bridge')
def bridge(r):
    return [{**{k: json.loads(x['data']).get(k) for k in ('form_date', 'driver_name', 'car_number', 'patient_name', 'patient_id')},
             'form_type': json.loads(x['data']).get('form_type') or 'إدخال', 'id': x['id'], 'created_at': x['created_at']}
            for x in q("SELECT * FROM bridge ORDER BY id DESC")]
@route('POST', r'/api/mobile/bridge')
def bridge_add(r):
    need(r, 'can_write')
    d = {k: s(v).strip() for k, v in r.body.items()}
    if not s(r.body.get('driver_name')) or not s(r.body.get('patient_name')): raise Http(400, 'أدخل بيانات السائق والمريض')
    if d.get('form_type') not in ('إدخال', 'إخراج'): d['form_type'] = 'إدخال'
    bid = ex("INSERT INTO bridge(created_at,user_id,data) VALUES(?,?,?)", ts(), r.user['id'], json.dumps(d, ensure_ascii=False))
    return {'ok': True, 'data': {'id': bid}}

# ── users & employees (admin) ───────────────────────────────────────────────
@route('GET', r'/api/mobile/employees')
def employees(r): return [emp_json(e) for e in q("SELECT * FROM employees ORDER BY id")]
@route('POST', r'/api/mobile/employees', 'admin')
@route('PUT', r'/api/mobile/employees/(\d+)', 'admin')
def employee_save(r, eid=None):
    e = one("SELECT * FROM employees WHERE id=?", eid) if eid else None
    if not e and not s(r.body.get('name_ar')).strip(): raise Http(400, 'أدخل الاسم بالعربي')
    eid = save_card(e and e['user_id'], r.body, e)
    if 'user_id' in r.body:
        uid = num(r.body.get('user_id'), int) or None
        if uid and q1("SELECT id FROM employees WHERE user_id=? AND id<>?", uid, eid): raise Http(400, 'المستخدم مرتبط ببطاقة أخرى')
        ex("UPDATE employees SET user_id=? WHERE id=?", uid, eid)
    return {'ok': True, 'id': int(eid), 'data': {'id': int(eid)}, **emp_json(q1("SELECT * FROM employees WHERE id=?", eid))}
@route('GET', r'/api/mobile/users', 'admin')
def users(r): return [user_json(u) for u in q("SELECT * FROM users ORDER BY id")]
@route('GET', r'/api/mobile/users/for-linking', 'admin')
def users_for_linking(r):
    return [{k: u[k] for k in ('id', 'username', 'full_name', 'role')} for u in q(
        "SELECT * FROM users WHERE id NOT IN (SELECT user_id FROM employees WHERE user_id IS NOT NULL AND id<>?) ORDER BY id",
        num(r.qs.get('emp_id'), int) or 0)]
@route('POST', r'/api/mobile/users', 'admin')
@route('PUT', r'/api/mobile/users/(\d+)', 'admin')
def user_save(r, uid=None):
    g, creating = r.body.get, uid is None
    vals = {k: int(b(g(k))) for k in ('can_read', 'can_write', 'can_edit', 'can_delete', 'is_active') if k in r.body}
    if 'role' in r.body: vals['role'] = 'admin' if g('role') == 'admin' else 'user'
    if 'city' in r.body: vals['city'] = s(g('city')).strip() or None
    if 'vehicle_id' in r.body: vals['vehicle_id'] = num(g('vehicle_id'), int) or None
    if s(g('password')):
        if len(g('password')) < 4: raise Http(400, 'كلمة المرور قصيرة (4 أحرف على الأقل)')
        vals['pw'] = pw_hash(g('password'))
    if creating:
        name = s(g('username')).strip()
        if not re.fullmatch(r'[A-Za-z0-9_]+', name): raise Http(400, 'اسم المستخدم بالأحرف الإنجليزية والأرقام فقط')
        if q1("SELECT id FROM users WHERE username=?", name): raise Http(400, 'اسم المستخدم موجود مسبقًا')
        if 'pw' not in vals: raise Http(400, 'أدخل كلمة المرور')
        uid = ex("INSERT INTO users(username, role, full_name) VALUES(?,?,?)", name, 'user', s(g('full_name') or g('name_ar')) or None)
    else:
        one("SELECT id FROM users WHERE id=?", uid)
        if int(uid) == r.user['id'] and (vals.get('role') == 'user' or vals.get('is_active') == 0):
            raise Http(400, 'لا يمكنك إيقاف حسابك أو سحب صلاحية المدير منه')
    for k, v in vals.items(): ex(f"UPDATE users SET {k}=? WHERE id=?", v, uid)
    if creating or any(k in r.body for k in CARD_KEYS): save_card(int(uid), r.body)
    return {'ok': True, 'id': int(uid), 'data': {'id': int(uid)}, 'message': 'تمت إضافة المستخدم' if creating else 'تم حفظ المستخدم'}

# ── settings ────────────────────────────────────────────────────────────────
SETTING_KEYS = ['center_ar', 'center_en', 'center_he', 'emergency_num', 'phone', 'phone2', 'logo_path', 'card_color', 'address', 'email',
                'invoice_title_ar', 'invoice_title_en', 'bank_info', 'bank_account', 'back_text_ar', 'back_text_en', 'back_text_he', 'footer_text']
@route('GET', r'/api/mobile/settings')
def settings(r): return {k: kv('s_' + k) for k in SETTING_KEYS}
@route('PUT', r'/api/mobile/settings', 'admin')
def settings_put(r):
    for k in SETTING_KEYS:
        if k in r.body and k != 'logo_path': set_kv('s_' + k, s(r.body[k]).strip())
    return {'ok': True, 'message': 'تم حفظ الإعدادات'}

# ── SOS, location, duty, calls ──────────────────────────────────────────────
def km(lat1, lng1, lat2, lng2):
    p = math.pi / 180
    return 12742 * math.asin(math.sqrt(math.sin((lat2 - lat1) * p / 2) ** 2 + math.cos(lat1 * p) * math.cos(lat2 * p) * math.sin((lng2 - lng1) * p / 2) ** 2))
@route('POST', r'/api/mobile/sos')
def sos_send(r):
    lat, lng, nearest = num(r.body.get('lat')), num(r.body.get('lng')), 0
    if lat is not None and lng is not None:  # rings the (up to 3) nearest crews on duty that reported a location in the last 30 min
        crews = q("SELECT l.* FROM locations l LEFT JOIN duty d ON d.user_id=l.user_id WHERE l.user_id<>? AND l.time>? AND IFNULL(d.on_duty,1)=1",
                  r.user['id'], ts(now() - dt.timedelta(minutes=30)))
        nearest = len(sorted(crews, key=lambda c: km(lat, lng, c['lat'], c['lng']))[:3])
    sid = ex("INSERT INTO sos(user_id,sent_by,note,lat,lng,accuracy,nearest,status,created_at) VALUES(?,?,?,?,?,?,?,?,?)", r.user['id'],
             s(r.body.get('sent_by')) or uname(r.user['id']), s(r.body.get('note')), lat, lng, num(r.body.get('accuracy')), nearest, 'open', ts())
    return {'ok': True, 'id': sid, 'domain': f"center/{kv('center_number')}", 'nearest': nearest}
@route('POST', r'/api/mobile/sos/(\d+)/(accept|dismiss|ack)')
def sos_act(r, sid, act):
    a, me = one("SELECT * FROM sos WHERE id=?", sid, msg='النداء غير موجود'), r.user['id']
    ex("INSERT INTO sos_log VALUES(?,?,?,?,?)", sid, me, act, ts(), json.dumps(r.body, ensure_ascii=False))
    if act == 'ack': return {'ok': True, 'seen': val("SELECT COUNT(DISTINCT user_id) FROM sos_log WHERE sos_id=? AND action='ack'", sid)}
    if act == 'dismiss':  # "responded": the alert is closed
        ex("UPDATE sos SET status='closed' WHERE id=?", sid)
        return {'ok': True}
    if a['user_id'] == me: raise Http(400, 'لا يمكنك قبول ندائك')
    if a['taken_by'] and a['taken_by'] != me: return {'ok': False, 'taken': True, 'by': uname(a['taken_by'])}
    if a['status'] == 'closed': return {'ok': False, 'message': 'النداء مغلق'}
    ex("UPDATE sos SET taken_by=?, taken_at=?, status='taken' WHERE id=?", me, ts(), sid)
    return {'ok': True}
@route('POST', r'/api/mobile/location')
def location(r):
    lat, lng = num(r.body.get('lat')), num(r.body.get('lng'))
    if lat is None or lng is None: raise Http(400, 'الموقع ناقص')
    ex("INSERT OR REPLACE INTO locations VALUES(?,?,?,?,?)", r.user['id'], lat, lng, num(r.body.get('accuracy')), ts())
    return {'ok': True}
@route('POST', r'/api/mobile/duty')
def duty(r):
    v = next((r.body[k] for k in ('on', 'duty', 'on_duty', 'active', 'status', 'enabled') if k in r.body), True)
    on = v is True or v in ('on', 'true', '1', 1)
    ex("INSERT OR REPLACE INTO duty VALUES(?,?,?)", r.user['id'], int(on), ts())
    return {'ok': True, 'on': on, 'on_duty': on}
@route('POST', r'/call-api/(\d+)/reject')
def call_reject(r, cid):
    ex("UPDATE calls SET status='rejected' WHERE id=?", one("SELECT id FROM calls WHERE id=?", cid)['id'])
    return {'ok': True}
@route('GET', r'/api/dashboard/badges')
def badges(r):
    ra, ca, uid = num(r.qs.get('radio_after'), int) or 0, num(r.qs.get('calls_after'), int) or 0, r.user['id']
    radio = q("SELECT id FROM calls WHERE kind='radio' AND id>? AND from_user<>? ORDER BY id DESC", ra, uid)
    calls = q("SELECT id FROM calls WHERE kind='call' AND id>? AND to_user=? ORDER BY id DESC", ca, uid)
    return {'ok': True, 'radio': len(radio), 'calls': len(calls), 'radio_last': radio[0]['id'] if radio else ra,
            'calls_last': calls[0]['id'] if calls else ca,
            'memos': memo_counts(r.user)['unread'], 'sos_open': val("SELECT COUNT(*) FROM sos WHERE status='open'")}

# ── dashboard ───────────────────────────────────────────────────────────────
@route('GET', r'/api/dashboard-stats')
def dashboard_stats(r): return {'today': val("SELECT COUNT(*) FROM patients WHERE created_at>=?", ts(midnight()))}
def crew_names(vid): return [x['full_name'] or x['username'] for x in q("SELECT * FROM users WHERE vehicle_id=?", vid)]
@route('GET', r'/api/mobile/dashboard')
def dashboard(r):
    u, t, t0 = r.user, now(), midnight()
    adm = is_admin(u)
    uid, allp, mine = None if adm else u['id'], pts() if adm else pts("p.created_by=?", u['id']), '' if adm else ' AND p.created_by=%d' % u['id']
    ms, pms = month_start(t), month_start(t, -1)
    td, yd, m, prev_m = money_in(t0, None, uid), money_in(t0 - dt.timedelta(days=1), t0, uid), money_in(ms, None, uid), money_in(pms, ms, uid)
    h24, debt = [p for p in allp if p['created_at'] >= ts(t - dt.timedelta(hours=24))], [p for p in allp if p['remaining'] > 0]
    days = [(d, money_in(d, d + dt.timedelta(days=1), uid)) for d in (t0 - dt.timedelta(days=i) for i in range(6, -1, -1))]
    icu, dest = sum(p['ambulance_type'] == 'icu' for p in allp), {}
    for p in allp:
        if p['to_city']: dest[p['to_city']] = dest.get(p['to_city'], 0) + 1
    checked, fleet = {c['car_number'] for c in q("SELECT car_number FROM checklists WHERE created_at>=?", ts(t0))}, []
    for v in q("SELECT * FROM vehicles WHERE is_active=1 ORDER BY number"):
        last = val("SELECT MAX(l.time) FROM locations l JOIN users u ON u.id=l.user_id WHERE u.vehicle_id=?", v['id'])
        fleet.append({'id': v['id'], 'number': v['number'], 'icu': v['vehicle_type'] == 'icu', 'city': s(v['city']), 'crew': crew_names(v['id']),
                      'checked': v['number'] in checked, 'mins': int((t - dt.datetime.fromisoformat(last)).total_seconds() // 60) if last else None,
                      'cases_today': val("SELECT COUNT(*) FROM patients WHERE vehicle_id=? AND created_at>=?", v['id'], ts(t0))})
    alerts, n_open = [], val("SELECT COUNT(*) FROM sos WHERE status='open'")
    add = lambda lvl, icon, title, desc, url='': alerts.append({'lvl': lvl, 'icon': icon, 'title': title, 'desc': desc, 'url': url})
    if kv('locked') == '1': add('danger', '🔒', 'النظام موقوف', kv('lock_reason'))
    if n_open: add('danger', '🚨', f'نداءات مفتوحة: {n_open}', 'نداءات SOS لم تُقبل بعد', '/sos/report')
    if [f for f in fleet if not f['checked']]: add('warn', '🧰', 'سيارات بلا فحص اليوم', '، '.join(f['number'] for f in fleet if not f['checked']))
    if debt: add('info', '💰', f'ديون مستحقة: {len(debt)}', f"المجموع {total(debt, 'remaining')}", '/invoices?type=debt')
    inc = [x['name_ar'] or str(x['id']) for x in q("SELECT * FROM employees WHERE user_id IS NOT NULL") if missing(x)] if adm else []
    if inc: add('warn', '🪪', 'بطاقات موظفين ناقصة', '، '.join(inc))
    mv = q1("SELECT * FROM vehicles WHERE id=?", u['vehicle_id']) if u['vehicle_id'] else None
    ev = q("SELECT * FROM events WHERE time>=?", ts(t - dt.timedelta(days=7)))
    return {'greet': 'صباح الخير' if t.hour < 12 else 'مساء الخير', 'name': u['full_name'] or u['username'], 'role': 'مدير' if adm else 'موظف',
            'date_label': f"{WD[t.weekday()]} {t.day} {MONTHS[t.month - 1]} {t.year}", 'time': t.strftime('%H:%M'), 'center': kv('s_center_ar'),
            'is_admin': adm, 'can_write': can(u, 'can_write'), 'scope': 'all' if adm else 'mine', 'app_version': versions()[0]['version'],
            'kpi': {'cases_today': td[2], 'cases_yesterday': yd[2], 'collected_today': td[0], 'expenses_today': td[1],
                    'payments_today': val("SELECT COUNT(*) FROM payments y JOIN patients p ON p.id=y.patient_id WHERE y.created_at>=?" + mine, ts(t0)),
                    'cases_month': m[2], 'collected_month': m[0], 'expenses_month': m[1], 'net_month': r2(m[0] - m[1]),
                    'chg': {'collected': chg(m[0], prev_m[0]), 'expenses': chg(m[1], prev_m[1]), 'cases': chg(m[2], prev_m[2])},
                    'prev_label': month_label(pms), 'month_label': month_label(ms), 'debt': total(debt, 'remaining'), 'debtors': len(debt),
                    'rate': pct(total(allp, 'collected'), total(allp, 'due')), 'total_cases': len(allp), 'collected_all': total(allp, 'collected'),
                    'cases_24h': len(h24), 'remaining_24h': total(h24, 'remaining'),
                    'collected_24h': r2(val("SELECT SUM(y.amount) FROM payments y JOIN patients p ON p.id=y.patient_id WHERE y.method<>'waive' "
                                            "AND y.created_at>=?" + mine, ts(t - dt.timedelta(hours=24))))},
            'days': [{'d': day(d), 'lbl': d.strftime('%d/%m'), 'wd': WD[d.weekday()], 'cases': c[2], 'collected': c[0], 'today': d == t0} for d, c in days],
            'days_total': sum(c[2] for _, c in days), 'days_avg': round(sum(c[2] for _, c in days) / 7.0, 1), 'mix_total': len(allp),
            'mix': [{'key': k, 'label': v[0], 'fg': v[1], 'count': sum(p['payment_type'] == k for p in allp),
                     'pct': pct(sum(p['payment_type'] == k for p in allp), len(allp))} for k, v in PTYPE.items()],
            'amb': {'icu': icu, 'normal': len(allp) - icu, 'icu_pct': pct(icu, len(allp))},
            'dest': [{'city': c, 'count': n, 'pct': pct(n, len(allp))} for c, n in sorted(dest.items(), key=lambda x: -x[1])[:5]],
            'fleet': fleet, 'fleet_online': sum(f['mins'] is not None and f['mins'] <= 10 for f in fleet), 'fleet_checked': sum(f['checked'] for f in fleet),
            'alerts': alerts, 'recent': [{'id': p['id'], 'name': full_name(p), 'from': s(p['from_city']), 'to': s(p['to_city']),
                                          'icu': p['ambulance_type'] == 'icu', **ptype_fields(p), 'total': r2(p['due']), 'remaining': r2(p['remaining']),
                                          'time': p['created_at'][11:16], 'date': p['created_at'][:10], 'by': s(p['by_name']), 'vehicle': s(p['vehicle'])}
                                         for p in allp[:10]],
            'my_vehicle': {'number': mv['number'], 'icu': mv['vehicle_type'] == 'icu', 'city': s(mv['city']), 'model': s(mv['model']),
                           'crew': crew_names(mv['id']), 'checked': mv['number'] in checked} if mv else None,
            'security': {'total': len(ev), 'high': sum(x['sev'] == 'high' for x in ev), 'medium': sum(x['sev'] == 'medium' for x in ev),
                         'brute': sum(x['type'] == 'brute' for x in ev), 'fails': sum(x['type'] == 'login_fail' for x in ev)} if adm else None}

# ── web pages: the app opens <base>/m/open?next=<path> with X-Auth-Token; plain HTML built from stored data ──
CSS = ("body{font-family:sans-serif;margin:14px;color:#0f172a}table{border-collapse:collapse;width:100%;margin:8px 0}td,th{border:1px solid #cbd5e1;"
       "padding:6px;text-align:right}th{background:#f1f5f9}input,select,textarea{width:100%;padding:6px;margin:3px 0 8px;box-sizing:border-box}"
       "button{padding:8px 18px;background:#1D4ED8;color:#fff;border:0;border-radius:6px}.m{color:#64748b;font-size:13px}")
e = lambda x: html.escape(s(x))
class Safe(str): pass  # table cells holding markup

def page(title, *parts, code=200):
    return Raw((f"<!doctype html><html lang=ar dir=rtl><head><meta charset=utf-8><meta name=viewport content='width=device-width'><title>{e(title)}"
                f"</title><style>{CSS}</style></head><body><div class=m>{e(kv('s_center_ar'))}</div><h2>{e(title)}</h2>{''.join(parts)}</body></html>"
                ).encode(), code=code)

def table(heads, rows):
    if not rows: return "<p class=m>لا توجد بيانات</p>"
    cell = lambda c: c if isinstance(c, Safe) else e(c)
    return ("<table><tr>" + ''.join(f"<th>{e(h)}</th>" for h in heads) + "</tr>"
            + ''.join("<tr>" + ''.join(f"<td>{cell(c)}</td>" for c in row) + "</tr>" for row in rows) + "</table>")
def pairs(*kvs): return table(['البند', 'القيمة'], list(kvs))

def form(fields, button='حفظ'):
    def ctl(name, value, opts):
        if isinstance(opts, list):
            return (f"<select name={name}>" + ''.join(f"<option value='{e(k)}'{' selected' if s(k) == s(value) else ''}>{e(l)}</option>"
                                                     for k, l in opts) + "</select>")
        if opts == 'area': return f"<textarea name={name} rows=5>{e(value)}</textarea>"
        return f"<input name={name} type={opts or 'text'} step=any value='{e(value)}'>"
    return "<form method=post>" + ''.join(f"<label>{e(l)}{ctl(n, v, o)}</label>" for n, l, v, o in fields) + f"<button>{e(button)}</button></form>"
def redirect(r, path): return Raw(b'', code=302, headers={'Location': r.prefix + path})
def admin_only(r): need(r, 'admin')
@route('GET', r'/m/open', 'web')
def m_open(r):
    nxt = s(r.qs.get('next')) or '/'
    nxt = nxt if nxt.startswith('/') and not nxt.startswith('//') else '/'
    return Raw(b'', code=302, headers={'Location': r.prefix + nxt, 'Set-Cookie': f"sid={r.h('X-Auth-Token') or r.cookie('sid')}; Path=/; HttpOnly"})
@route('GET', r'/invoices', 'web')
def w_invoices(r):
    rows = pt_filter(pts(), r.qs.get('q'), r.qs.get('type'), r.qs.get('status'), r.qs.get('period'))
    return page('الفواتير' + (f" — {PTYPE[r.qs['type']][0]}" if r.qs.get('type') in PTYPE else ''),
                table(['الإيصال', 'المريض', 'المستحق', 'المدفوع', 'المتبقي', 'التاريخ'], [(p['receipt_number'], full_name(p), r2(p['due']), r2(p['paid']),
                      r2(p['remaining']), p['created_at'][:10]) for p in rows]), f"<p>المجموع المتبقي: <b>{total(rows, 'remaining')}</b></p>")
@route('GET', r'/invoice/(\d+)', 'web')
def w_invoice(r, pid):
    p = pt(pid)
    j = patient_json(p)
    return page(f"{kv('s_invoice_title_ar')} رقم {p['receipt_number']}",
                pairs(('المريض', full_name(p)), ('من', p['from_city']), ('إلى', p['to_city']), ('نوع الدفع', PTYPE[p['payment_type']][0]),
                      ('سعر النقل', r2(p['price']))),
                table(['المعدّات', 'السعر'], [(x['name'], x['price']) for x in j['equipment']]),
                table(['الدفعة', 'المبلغ', 'الطريقة', 'التاريخ'], [(y['id'], y['amount'], METHOD.get(y['method'], ('',))[0], y['created_at'])
                                                                   for y in j['payments']]),
                pairs(('الإجمالي', r2(p['due'])), ('المدفوع', r2(p['paid'])), ('المتبقي', r2(p['remaining']))), f"<p class=m>{e(kv('s_footer_text'))}</p>")

P_LABELS = [('age', 'العمر'), ('gender', 'الجنس'), ('blood_type', 'فصيلة الدم'), ('blood_pressure', 'الضغط'), ('pulse', 'النبض'), ('oxygen', 'الأكسجين'),
            ('temperature', 'الحرارة'), ('blood_sugar', 'السكر'), ('awareness', 'الوعي'), ('breathing', 'التنفس'), ('gcs_eyes', 'GCS E'),
            ('gcs_verbal', 'GCS V'), ('gcs_motor', 'GCS M'), ('case_nature', 'طبيعة الحالة'), ('case_description', 'وصف الحالة'),
            ('care_provided', 'العلاج المقدم'), ('allergy', 'الحساسية'), ('medications', 'الأدوية'), ('chronic_diseases', 'أمراض مزمنة'),
            ('transfer_to', 'المستشفى'), ('notes', 'ملاحظات'), ('triage', 'الأولوية'), ('chief_complaint', 'الشكوى الرئيسية'),
            ('disposition', 'المآل'), ('sig_paramedic', 'توقيع المسعف')]
@route('GET', r'/patient/(\d+)/(epcr|handover|report)', 'web')
def w_patient(r, pid, kind):
    p = patient_json(pt(pid))
    title = {'epcr': 'التقرير الطبي الإلكتروني', 'handover': 'تسليم المريض', 'report': 'تقرير الحالة'}[kind]
    return page(f"{title} — {full_name(p)}", pairs(('رقم الإيصال', p['receipt_number']), ('التاريخ', p['created_at']), ('المسعف', p['created_by_name']),
                                                 *[(l, p.get(k)) for k, l in P_LABELS if p.get(k) not in (None, '')]))
@route('GET|POST', r'/claim/new/(\d+)', 'web')
def w_claim(r, pid):
    p = pt(pid)
    if r.method == 'POST':
        need(r, 'can_write')
        company = s(r.body.get('company')).strip() or s(p['insurance_company'])
        if not company: raise Http(400, 'اختر شركة التأمين')
        ex("INSERT INTO claims(patient_id,company,status,amount,notes,created_at) VALUES(?,?,?,?,?,?)", pid, company, 'pending',
           num(r.body.get('amount')) or r2(p['remaining']), s(r.body.get('notes')) or None, ts())
        return redirect(r, f"/invoice/{pid}")
    comps = [(c['name'], c['name']) for c in q("SELECT name FROM insurance_companies ORDER BY name")]
    return page(f"مطالبة مالية — {full_name(p)}", pairs(('المستحق', r2(p['due'])), ('المتبقي', r2(p['remaining']))),
                form([('company', 'شركة التأمين', p['insurance_company'], comps or 'text'), ('amount', 'المبلغ', r2(p['remaining']), 'number'),
                      ('notes', 'ملاحظات', '', 'area')], 'إنشاء المطالبة'))
@route('GET', r'/payment/(\d+)/receipt', 'web')
def w_receipt(r, yid):
    y = pays("y.id=?", yid)
    if not y: raise Http(404, 'الدفعة غير موجودة')
    x = acc_pay(y[0])
    return page(f"{kv('s_invoice_title_ar')} — دفعة {x['id']}", pairs(('المريض', x['patient_name']), ('رقم الإيصال', x['receipt_number']),
                ('المبلغ', x['amount']), ('الطريقة', x['method_ar']), ('التاريخ', x['created_at']), ('استلمها', x['by_name']), ('ملاحظات', x['notes'])))
@route('GET', r'/expenses/(\d+)/print', 'web')
def w_expense(r, xid):
    x = exp_json(one("SELECT * FROM expenses WHERE id=?", xid), r.user)
    return page(f"سند صرف رقم {x['id']}", pairs(('الفئة', x['category']), ('المبلغ', x['amount']), ('التاريخ', x['expense_date']),
                ('الموظف', x['employee_name']), ('السيارة', x['vehicle_number']), ('ملاحظات', x['notes']), ('أنشأه', x['created_by_name'])))
@route('GET', r'/accounting', 'web')
def w_accounting(r):
    admin_only(r)
    g, tab = r.qs.get, r.qs.get('tab') or 'report'
    a, z, veh = s(g('from')) or day(month_start(now())), s(g('to')) or day(), s(g('vehicle'))
    xs = q("SELECT * FROM expenses WHERE expense_date>=? AND expense_date<=? AND (?='' OR vehicle_id=?) ORDER BY expense_date", a, z, veh, veh)
    if tab == 'salaries':
        return page('الرواتب', table(['الموظف', 'عدد الدفعات', 'المجموع'], [(x['name_ar'] or '—', x['n'], r2(x['t'])) for x in q(
            "SELECT e.name_ar, SUM(x.amount) AS t, COUNT(*) AS n FROM expenses x LEFT JOIN employees e ON e.id=x.employee_id WHERE x.category='رواتب' "
            "GROUP BY x.employee_id ORDER BY t DESC")]))
    if tab == 'expenses':
        return page(f"المصروفات {a} — {z}", table(['التاريخ', 'الفئة', 'المبلغ', 'ملاحظات'], [(x['expense_date'], x['category'], r2(x['amount']),
                    x['notes']) for x in xs]), f"<p>المجموع: <b>{total(xs, 'amount')}</b></p>")
    ys, cases = pays("y.created_at>=? AND y.created_at<=?", a, z + ' 23:59:59'), pts("p.created_at>=? AND p.created_at<=?", a, z + ' 23:59:59')
    col = total([y for y in ys if y['method'] != 'waive'], 'amount')
    return page(f"التقرير المالي {a} — {z}", pairs(('عدد الحالات', len(cases)), ('المفوتر', total(cases, 'due')), ('المحصّل', col),
                ('المصروفات', total(xs, 'amount')), ('الصافي', r2(col - total(xs, 'amount')))),
                table(['طريقة الدفع', 'العدد', 'المبلغ'], [(m['label'], m['count'], m['amount']) for m in shares(ys)]),
                table(['فئة المصروف', 'المبلغ', '%'], [(c['cat'], c['amount'], c['pct']) for c in cat_rows(xs)]))
@route('GET|POST', r'/supplies', 'web')
def w_supplies(r):
    if r.method == 'POST':
        admin_only(r)
        for x in q("SELECT id FROM supplies"):
            if f"price_{x['id']}" in r.body: ex("UPDATE supplies SET price=? WHERE id=?", num(r.body[f"price_{x['id']}"]), x['id'])
        if s(r.body.get('new_name')).strip():
            ex("INSERT INTO supplies(name,grp,price) VALUES(?,?,?)", r.body['new_name'].strip(), s(r.body.get('new_group')).strip() or 'أخرى',
               num(r.body.get('new_price')))
        return redirect(r, '/supplies')
    return page('أسعار المستهلكات', "<form method=post>", table(['المجموعة', 'الصنف', 'السعر'], [
        (x['grp'], x['name'], Safe(f"<input name=price_{x['id']} type=number step=any value='{e(x['price'])}'>"))
        for x in q("SELECT * FROM supplies ORDER BY grp, id")]),
        "<h3>صنف جديد</h3><input name=new_name placeholder='الاسم'><input name=new_group placeholder='المجموعة'>"
        "<input name=new_price type=number step=any placeholder='السعر'><button>حفظ</button></form>")
@route('GET', r'/sos/report', 'web')
def w_sos(r):
    st = {'open': 'مفتوح', 'taken': 'مقبول', 'closed': 'مغلق'}
    return page('تقرير نداءات SOS', table(['#', 'المرسل', 'الملاحظة', 'الموقع', 'الحالة', 'قبله', 'الوقت'], [
        (x['id'], x['sent_by'], x['note'], f"{x['lat']},{x['lng']}" if x['lat'] is not None else '—', st.get(x['status']), uname(x['taken_by']),
         x['created_at']) for x in q("SELECT * FROM sos ORDER BY id DESC")]))
@route('GET|POST', r'/call/radio', 'web')
def w_radio(r):
    if r.method == 'POST' and s(r.body.get('body')).strip():
        ex("INSERT INTO calls(kind,from_user,body,status,created_at) VALUES('radio',?,?,?,?)", r.user['id'], r.body['body'].strip(), 'sent', ts())
        return redirect(r, '/call/radio')
    return page('المخشير', form([('body', 'رسالة', '', 'text')], 'إرسال'), table(['من', 'الرسالة', 'الوقت'], [
        (uname(x['from_user']), x['body'], x['created_at'][11:16]) for x in q("SELECT * FROM calls WHERE kind='radio' ORDER BY id DESC LIMIT 50")]))
@route('GET', r'/call/new', 'web')
def w_call_new(r):
    to, alert = num(r.qs.get('to'), int), num(r.qs.get('alert'), int)
    if not to and alert:
        a = one("SELECT * FROM sos WHERE id=?", alert)
        to = a['taken_by'] if r.qs.get('peer') == 'responder' else a['user_id']
    cid = ex("INSERT INTO calls(kind,from_user,to_user,alert_id,status,created_at) VALUES('call',?,?,?,?,?)", r.user['id'], to, alert, 'ringing', ts())
    return redirect(r, f"/call/{cid}")
@route('GET', r'/call/(\d+)', 'web')
def w_call(r, cid):
    c = one("SELECT * FROM calls WHERE id=?", cid)
    if r.qs.get('answer') == '1' and c['to_user'] == r.user['id']: ex("UPDATE calls SET status='answered' WHERE id=?", cid); c['status'] = 'answered'
    return page(f"مكالمة {cid}", pairs(('من', uname(c['from_user'])), ('إلى', uname(c['to_user'])), ('الحالة', c['status']), ('نداء', c['alert_id'] or '—'),
                                       ('الوقت', c['created_at'])), "<p class=m>لا يتوفر صوت في هذه النسخة المحلية من الخادم.</p>")
@route('GET', r'/calls', 'web')
def w_calls(r):
    return page('مكالمات الطواقم', table(['#', 'من', 'إلى', 'الحالة', 'الوقت'], [
        (Safe(f"<a href='{r.prefix}/call/{x['id']}'>{x['id']}</a>"), uname(x['from_user']), uname(x['to_user']), x['status'], x['created_at'])
        for x in q("SELECT * FROM calls WHERE kind='call' AND (from_user=? OR to_user=? OR ?) ORDER BY id DESC", r.user['id'], r.user['id'],
                   int(is_admin(r.user)))]))
@route('GET', r'/employees/(\d+)/(card|details)', 'web')
def w_employee(r, eid, kind):
    x = emp_json(one("SELECT * FROM employees WHERE id=?", eid))
    parts = [f"<img src='{r.prefix}{e(x['photo'])}' width=120>" if x['photo'] else '',
             pairs(('الاسم', x['name_ar']), ('Name', x['name_en']), ('الوظيفة', x['job_ar']), ('رقم الهوية', x['id_number']), ('فصيلة الدم', x['blood_type']),
                   ('الهاتف', x['phone']), ('العنوان', x['address']), ('نواقص البطاقة', '، '.join(x['missing']) or 'مكتملة'))]
    if kind == 'details' and x['user_id']:
        parts += [table(['الدفعات المستلمة', 'المبلغ', 'التاريخ'], [(y['patient_name'], y['amount'], y['created_at'])
                                                                   for y in map(acc_pay, pays("y.user_id=?", x['user_id'])[:30])]),
                  f"<p>الحالات المسجّلة: {val('SELECT COUNT(*) FROM patients WHERE created_by=?', x['user_id'])}</p>"]
    return page(('بطاقة ' if kind == 'card' else 'تفاصيل ') + s(x['name_ar']), *parts)
@route('GET|POST', r'/vehicles/(\d+)/edit', 'web')
def w_vehicle_crew(r, vid):
    admin_only(r)
    v = one("SELECT * FROM vehicles WHERE id=?", vid)
    if r.method == 'POST':
        chosen = {num(x, int) for x in r.form_all.get('crew', [])}
        for u in q("SELECT id, vehicle_id FROM users"):
            if u['id'] in chosen or u['vehicle_id'] == v['id']:
                ex("UPDATE users SET vehicle_id=? WHERE id=?", v['id'] if u['id'] in chosen else None, u['id'])
        return redirect(r, f"/vehicles/{vid}/edit")
    boxes = ''.join(f"<label><input type=checkbox name=crew value={u['id']}{' checked' if u['vehicle_id'] == v['id'] else ''} style='width:auto'> "
                    f"{e(u['full_name'] or u['username'])}</label><br>" for u in q("SELECT * FROM users ORDER BY id"))
    return page(f"طاقم السيارة {v['number']}", f"<form method=post>{boxes}<button>حفظ</button></form>")
@route('GET|POST', r'/memos/new', 'web')
@route('GET|POST', r'/memos/(\d+)/edit', 'web')
def w_memo_edit(r, mid=None):
    m = one("SELECT * FROM memos WHERE id=?", mid) if mid else {}
    need(r, 'can_write')
    if mid and not is_admin(r.user) and m['from_user_id'] != r.user['id']: raise Http(403, NO_PERM)
    if r.method == 'POST':
        g = r.body.get
        if not s(g('subject')).strip(): raise Http(400, 'أدخل الموضوع')
        to = num(g('to_user_id'), int) or None
        vals = (s(g('subject')).strip(), s(g('body')), to, uname(to) or None, s(g('to_org')) or None, g('priority') or 'normal',
                g('status') if g('status') in ('sent', 'draft') else 'sent', g('doc_type') if g('doc_type') in DOC else 'memo')
        if mid: ex("UPDATE memos SET subject=?, body=?, to_user_id=?, to_name=?, to_org=?, priority=?, status=?, doc_type=? WHERE id=?", *vals, mid)
        else:
            n = val("SELECT COUNT(*) FROM memos WHERE memo_date LIKE ?", f"{now().year}%") + 1
            mid = ex("INSERT INTO memos(subject,body,to_user_id,to_name,to_org,priority,status,doc_type,memo_number,memo_date,from_user_id,created_at)"
                     " VALUES(?,?,?,?,?,?,?,?,?,?,?,?)", *vals, f"{now().year}/{n:03d}", day(), r.user['id'], ts())
        return redirect(r, f"/memos/{mid}/print")
    users_ = [('', 'جميع الموظفين')] + [(u['id'], u['full_name'] or u['username']) for u in q("SELECT * FROM users WHERE is_active=1")]
    return page(f"تعديل المذكرة {m['memo_number']}" if mid else 'مذكرة جديدة', form([
        ('subject', 'الموضوع', m.get('subject'), 'text'), ('body', 'النص', m.get('body'), 'area'), ('to_user_id', 'إلى', m.get('to_user_id'), users_),
        ('to_org', 'الجهة', m.get('to_org'), 'text'), ('priority', 'الأولوية', m.get('priority'), [('normal', 'عادي'), ('high', 'مهم'), ('urgent', 'عاجل')]),
        ('doc_type', 'النوع', m.get('doc_type'), list(DOC.items())), ('status', 'الحالة', m.get('status'), [('sent', 'إرسال'), ('draft', 'مسودة')])]))
@route('GET', r'/memos/(\d+)/print', 'web')
def w_memo(r, mid):
    m = one("SELECT * FROM memos WHERE id=?", mid)
    if m['to_user_id'] in (None, r.user['id']) and m['from_user_id'] != r.user['id'] and m['status'] != 'draft':
        ex("INSERT OR IGNORE INTO memo_reads VALUES(?,?)", mid, r.user['id'])  # opening it marks it read
    return page(f"{DOC.get(m['doc_type'], 'مذكرة')} رقم {m['memo_number']}", pairs(('التاريخ', m['memo_date']), ('من', uname(m['from_user_id'])),
                ('إلى', m['to_name'] or 'جميع الموظفين'), ('الجهة', m['to_org']), ('الموضوع', m['subject'])),
                f"<p style='white-space:pre-wrap'>{e(m['body'])}</p>")

# ── HTTP plumbing ───────────────────────────────────────────────────────────
class Req: pass

class Handler(BaseHTTPRequestHandler):
    protocol_version = 'HTTP/1.1'
    def do_GET(self): self.serve(self.command)
    do_POST = do_PUT = do_DELETE = do_GET
    def log_message(self, fmt, *args): sys.stderr.write("%s %s\n" % (self.log_date_time_string(), fmt % args))

    def serve(self, method):
        r, web = Req(), False
        try:
            u = urlsplit(self.path)
            path, r.prefix = re.sub(r'/{2,}', '/', u.path), ''
            m = re.match(r'/center/([^/]+)(/.*)?$', path)
            if m:
                if m.group(1) != kv('center_number'): raise Http(404, 'رقم المركز غير صحيح')
                r.prefix, path = '/center/' + m.group(1), m.group(2) or '/'
            r.path, r.method, r.ip = path.rstrip('/') or '/', method, self.client_address[0]
            r.qs = {k: v[0] for k, v in parse_qs(u.query, keep_blank_values=True).items()}
            r.h = lambda name: (self.headers.get(name) or '').strip()
            cookies = dict(c.strip().split('=', 1) for c in r.h('Cookie').split(';') if '=' in c)
            r.cookie = lambda name: cookies.get(name, '')
            self.read_body(r)
            match = next(((fn, access, mm) for meth, rx, fn, access in ROUTES if method in meth.split('|') for mm in [rx.fullmatch(r.path)] if mm), None)
            if not match: raise Http(404, 'المسار غير موجود')
            fn, access, mm = match
            web, r.user = access == 'web', auth_user(r)
            if access and not r.user: raise Http(401, 'انتهت الجلسة — سجّل الدخول مجددًا')
            if access == 'admin': admin_only(r)
            if access and not CARD_FREE.match(r.path) and missing(card_of(r.user['id'])):
                raise Http(403, 'أكمل بطاقة الموظف والصورة الشخصية أولاً', error='profile_incomplete')
            out = fn(r, *[g for g in mm.groups() if g is not None])
        except Http as err:
            out = page('خطأ', f"<p>{e(err.body['message'])}</p>", code=err.code) if web else (err.code, err.body)
        except Exception as err:  # a fault in the stub itself
            import traceback; traceback.print_exc()
            out = (500, {'ok': False, 'message': f'خطأ في الخادم: {err}'})
        if isinstance(out, Raw): return self.send(out.code, out.data, out.ctype, out.headers)
        code, obj = out if isinstance(out, tuple) else (200, out)
        self.send(code, json.dumps(obj, ensure_ascii=False).encode(), 'application/json; charset=utf-8')

    def read_body(self, r):
        n = int(self.headers.get('Content-Length') or 0)
        raw, ctype = self.rfile.read(n) if n else b'', self.headers.get('Content-Type') or ''
        r.body, r.files, r.form_all = {}, {}, {}
        if 'multipart/form-data' in ctype:
            msg = email.parser.BytesParser(policy=email.policy.HTTP).parsebytes(b'Content-Type: ' + ctype.encode() + b'\r\n\r\n' + raw)
            for part in msg.iter_parts():
                name = part.get_param('name', header='content-disposition')
                if part.get_filename() is not None: r.files[name] = (part.get_content_type(), part.get_payload(decode=True))
                else: r.body[name] = part.get_payload(decode=True).decode('utf-8', 'replace')
        elif 'application/x-www-form-urlencoded' in ctype:
            r.form_all = parse_qs(raw.decode('utf-8', 'replace'), keep_blank_values=True)
            r.body = {k: v[0] for k, v in r.form_all.items()}
        elif raw.strip():
            try: r.body = json.loads(raw)
            except ValueError: raise Http(400, 'JSON غير صالح')
            if not isinstance(r.body, dict): raise Http(400, 'JSON غير صالح')

    def send(self, code, data, ctype, headers=None):
        self.send_response(code)
        for k, v in [('Content-Type', ctype), ('Content-Length', str(len(data)))] + list((headers or {}).items()): self.send_header(k, v)
        self.end_headers()
        self.wfile.write(data)

# ── seeding & start ─────────────────────────────────────────────────────────
def seed(db_path):
    global DB
    new = db_path == ':memory:' or not os.path.exists(db_path)
    DB = sqlite3.connect(db_path, check_same_thread=False)
    DB.row_factory = sqlite3.Row
    if not new: return
    DB.executescript(SCHEMA)
    sd = json.load(open(os.path.join(HERE, 'seed.json'), encoding='utf-8'))
    c = sd['center']
    for k, v in [('center_code', c['code']), ('center_number', c['number']), ('center_name_ar', c['name_ar']), ('center_logo', c['logo_path']),
                 ('sub_end_date', c['sub_end_date']), ('village_surcharge', c['village_surcharge']), ('locked', 0), ('maintenance', 0),
                 ('lock_reasons', json.dumps(sd['lock_reasons'], ensure_ascii=False)),
                 ('expense_categories', json.dumps(sd['expense_categories'], ensure_ascii=False))] + [('s_' + k, v) for k, v in sd['settings'].items()]:
        set_kv(k, v)
    ex("INSERT INTO files VALUES(?,?,?)", c['logo_path'], 'image/png',
       png(128, [(40, (255, 255, 255)), (48, rgb(sd['settings']['card_color'])), (40, (255, 255, 255))]))
    for v in sd['app_versions']:
        ex("INSERT INTO app_versions(version,build,date,title,release_notes,download_url,items) VALUES(?,?,?,?,?,?,?)", v['version'], v['build'], v['date'],
           v['title'], v['release_notes'], v['download_url'], json.dumps(v['items'], ensure_ascii=False))
    for v in sd['vehicles']:
        ex("INSERT INTO vehicles(number,vehicle_type,city,model) VALUES(?,?,?,?)", v['number'], v['vehicle_type'], v['city'], v['model'])
    for u in sd['users']:
        uid = ex("INSERT INTO users(username,pw,role,full_name,city,vehicle_id,can_read,can_write,can_edit,can_delete) VALUES(?,?,?,?,?,?,?,?,?,?)",
                 u['username'], pw_hash(u['password']), u['role'], u['full_name'], u['city'],
                 (q1("SELECT id FROM vehicles WHERE number=?", u.get('vehicle', '')) or {}).get('id'), u['can_read'], u['can_write'], u['can_edit'],
                 u['can_delete'])
        eid = save_card(uid, {k: v for k, v in u['card'].items() if k != 'photo'})
        if u['card'].get('photo'):  # a plain coloured square stands in for the photo
            ex("INSERT INTO files VALUES(?,?,?)", f"/uploads/emp_{eid}.png", 'image/png', png(96, [(96, ((eid * 70) % 256, 120, 200))]))
            ex("UPDATE employees SET photo=?, card_expiry=? WHERE id=?", f"/uploads/emp_{eid}.png", f"{now().year + 1}-12-31", eid)
    for sql, rows in [("INSERT INTO cities VALUES(?)", [(x,) for x in sd['cities']]),
                      ("INSERT INTO price_rules(city_from,city_to,price) VALUES(?,?,?)", [tuple(x.values()) for x in sd['price_rules']]),
                      ("INSERT INTO insurance_companies(name) VALUES(?)", [(x,) for x in sd['insurance_companies']]),
                      ("INSERT INTO hospitals VALUES(?,?)", [(x['name'], x['city']) for x in sd['hospitals']]),
                      ("INSERT INTO supplies(name,grp,price) VALUES(?,?,?)", [(x['name'], x['group'], x['price']) for x in sd['supplies']]),
                      ("INSERT INTO messages(title,body,type,time) VALUES(?,?,?,?)", [(x['title'], x['body'], x['type'], ts()) for x in sd['messages']])]:
        for row in rows: ex(sql, *row)

def main():
    global PORT
    if len(sys.argv) < 2 or not sys.argv[1].isdigit(): sys.exit("usage: python3 stubs/server.py PORT [DBFILE]")
    PORT = int(sys.argv[1])
    seed(sys.argv[2] if len(sys.argv) > 2 else ':memory:')
    print(f"stand-in centre server (not the real one) on http://127.0.0.1:{PORT}/center/{kv('center_number')}/ "
          f"— centre code {kv('center_code')}/{kv('center_number')}", flush=True)
    ThreadingHTTPServer(('127.0.0.1', PORT), Handler).serve_forever()

if __name__ == '__main__':
    main()
