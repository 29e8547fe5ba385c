/*
 * Small stand-in for the app's backend, which can't be had here. It answers the same JSON API
 * (Config.EP_* and /app/bridge) from state kept in memory, with its data in stubs/data/:
 *   users.json      seed pupils {name, email, classe, points} that fill the leaderboard (they have
 *                   no password; Google sign-in with their email reaches them);
 *   questions.json  the offline pack (classes > matieres > questions), also used by the chat;
 *   exams/          past exam files named <classe>_<année>_<matière>.<ext>, e.g.
 *                   9e_2023_francais.png or ns4_2022_mathematiques.pdf; the listing groups them by
 *                   classe and year, names them after the subject's label in the pack.
 * Plain stand-ins: Google sign-in (trusts any non-empty id_token with an email), the GB AI chat
 * (answers with the pack question closest to the message) and the match / simulation web pages
 * (/app/bridge shows a plain page naming the user and the destination).
 * Usage: node stubs/server.js [--port N] [--moved-to URL]   (port 0: a free port)
 */
'use strict';
const http = require('node:http');
const fs = require('node:fs');
const path = require('node:path');
const crypto = require('node:crypto');

const arg = (name, def) => {
    const i = process.argv.indexOf(name);
    return i > 1 && i + 1 < process.argv.length ? process.argv[i + 1] : def;
};
const PORT = Number(arg('--port', '8080'));
const MOVED_TO = arg('--moved-to', '').replace(/\/+$/, '');
const DATA = path.join(__dirname, 'data');
const EXAMS = path.join(DATA, 'exams');
const CLASSES = ['9e', 'ns4', 'prefac'];
const CLASSE_LABELS = { '9e': '9ème AF', ns4: 'NS4', prefac: 'Préfac' };
const PROFILE_FIELDS = ['first_name', 'last_name', 'username', 'phone', 'bio', 'country', 'city', 'email', 'classe'];
const TYPES = { pdf: 'application/pdf', png: 'image/png', jpg: 'image/jpeg', jpeg: 'image/jpeg' };

const pack = JSON.parse(fs.readFileSync(path.join(DATA, 'questions.json'), 'utf8'));
const users = [];               // the public user fields plus hash, salt, fcm_token, seen (last heartbeat)
const tokens = new Map();       // bearer token -> user record
const avatars = new Map();      // user id -> image bytes
const contacts = [];            // messages sent through /api/contact

class Fail extends Error { constructor(status, message) { super(message); this.status = status; } }
const str = v => (v == null ? '' : String(v).trim());
const validEmail = e => /^[^@\s]+@[^@\s]+$/.test(e);
const findByEmail = e => users.find(u => u.email === e.toLowerCase());
const esc = s => String(s).replace(/[&<>"']/g, c => `&#${c.charCodeAt(0)};`);

function createUser({ name, email, classe, avatar, points }) {
    const words = str(name).split(/\s+/);
    const u = {
        id: users.length + 1, name: str(name), email: str(email).toLowerCase(), classe: str(classe),
        avatar: str(avatar), points: Number(points) || 0, first_name: words[0] || '',
        last_name: words.slice(1).join(' '), username: str(email).split('@')[0].toLowerCase(),
        phone: '', bio: '', country: '', city: '',
    };
    users.push(u);
    return u;
}
const USER_FIELDS = ['id', 'name', 'email', 'classe', 'avatar', 'points', 'first_name', 'last_name',
    'username', 'phone', 'bio', 'country', 'city'];
const publicUser = u => Object.fromEntries(USER_FIELDS.map(k => [k, u[k]]));

function setPassword(u, password) {
    u.salt = crypto.randomBytes(16).toString('base64');
    u.hash = crypto.scryptSync(password, u.salt, 32).toString('base64');
}
function checkPassword(u, password) {
    if (!u || !u.hash) return false;
    const a = crypto.scryptSync(password, u.salt, 32), b = Buffer.from(u.hash, 'base64');
    return crypto.timingSafeEqual(a, b);
}
function session(u) {
    const token = crypto.randomBytes(32).toString('hex');
    tokens.set(token, u);
    return { token, user: publicUser(u) };
}
function needUser(c) {
    if (!c.token) throw new Fail(401, 'Connexion requise.');
    if (!c.user) throw new Fail(401, 'Session expirée ou jeton invalide. Reconnecte-toi.');
    return c.user;
}

// ── Pack helpers
const prettify = slug => { const s = String(slug).replace(/-/g, ' '); return s.charAt(0).toUpperCase() + s.slice(1); };
const subjectLabel = (classe, slug) =>
    pack.classes[classe]?.matieres?.[slug]?.label || prettify(slug);
function* allQuestions() {
    for (const [classe, c] of Object.entries(pack.classes))
        for (const [slug, m] of Object.entries(c.matieres || {}))
            for (const q of m.questions || []) yield { classe, label: m.label || prettify(slug), q };
}
const STOP = new Set(['les', 'des', 'une', 'est', 'que', 'qui', 'quel', 'quelle', 'quels', 'quelles',
    'pour', 'par', 'sur', 'dans', 'avec', 'cette', 'ces', 'son', 'ses', 'aux', 'comment', 'pourquoi',
    'quoi', 'elle', 'ils', 'sont', 'combien', 'vaut', 'font', 'dis', 'moi', 'explique']);
const words = s => new Set(String(s).toLowerCase().normalize('NFD').replace(/[\u0300-\u036f]/g, '')
    .split(/[^a-z0-9]+/).filter(w => w.length > 2 && !STOP.has(w)));

// ── Exams listing, from the files' names
function examFiles() {
    const rank = c => (CLASSES.includes(c) ? CLASSES.indexOf(c) : CLASSES.length);
    return fs.readdirSync(EXAMS).map(f => {
        const m = /^([^_]+)_(\d{4})_(.+)\.([A-Za-z0-9]+)$/.exec(f);
        return m && { fichier: f, classe: m[1], annee: m[2], slug: m[3], ext: m[4].toLowerCase() };
    }).filter(Boolean).sort((a, b) => rank(a.classe) - rank(b.classe)
        || b.annee.localeCompare(a.annee) || a.fichier.localeCompare(b.fichier));
}

// ── Routes
const routes = {
    'POST /api/register'(c) {
        const b = c.body, name = str(b.name), email = str(b.email).toLowerCase(), classe = str(b.classe);
        const password = typeof b.password === 'string' ? b.password : '';
        if (name.length < 2) throw new Fail(422, 'Le nom doit contenir au moins 2 caractères.');
        if (!validEmail(email)) throw new Fail(422, 'Adresse email invalide.');
        if (password.length < 6) throw new Fail(422, 'Le mot de passe doit contenir au moins 6 caractères.');
        if (password !== b.password_confirmation) throw new Fail(422, 'La confirmation du mot de passe ne correspond pas.');
        if (!CLASSES.includes(classe)) throw new Fail(422, 'Classe invalide : choisis 9e, ns4 ou prefac.');
        if (findByEmail(email)) throw new Fail(422, 'Cette adresse email est déjà utilisée.');
        const u = createUser({ name, email, classe });
        setPassword(u, password);
        return [201, session(u)];
    },
    'POST /api/login'(c) {
        const email = str(c.body.email), password = typeof c.body.password === 'string' ? c.body.password : '';
        if (!email || !password) throw new Fail(422, "L'email et le mot de passe sont obligatoires.");
        const u = findByEmail(email);
        if (!checkPassword(u, password)) throw new Fail(401, 'Email ou mot de passe incorrect.');
        return session(u);
    },
    'POST /api/auth/google'(c) {
        const b = c.body, email = str(b.email).toLowerCase();
        if (!str(b.id_token)) throw new Fail(422, 'Jeton Google manquant.');
        if (!validEmail(email)) throw new Fail(422, 'Adresse email Google manquante ou invalide.');
        let u = findByEmail(email);
        if (!u) {
            const classe = CLASSES.includes(str(b.classe)) ? str(b.classe) : '';
            u = createUser({ name: str(b.name) || email.split('@')[0], email, classe, avatar: b.avatar });
        }
        return session(u);
    },
    'GET /api/me': c => ({ user: publicUser(needUser(c)) }),
    'POST /api/score'(c) {
        const u = needUser(c), points = Number(c.body.points);
        if (!Number.isInteger(points) || points < 0) throw new Fail(422, 'Nombre de points invalide.');
        u.points += points;
        return { points: u.points };
    },
    'POST /api/heartbeat'(c) { needUser(c).seen = Date.now(); return { online: true }; },
    'POST /api/fcm-token'(c) {
        const u = needUser(c), t = str(c.body.fcm_token);
        if (!t) throw new Fail(422, 'Jeton de notification manquant.');
        u.fcm_token = t;
        return { ok: true };
    },
    'GET /api/leaderboard'(c) {
        const me = needUser(c);
        const sorted = users.slice().sort((a, b) => b.points - a.points || a.id - b.id);
        const items = sorted.map((u, i) => ({
            rang: i + 1, nom: u.name, classe: u.classe, points: u.points, is_me: u === me,
            // RankAdapter hands the avatar to Glide as it is, so a stored path is made absolute.
            avatar: u.avatar.startsWith('/') ? c.base + u.avatar : u.avatar,
        }));
        return { items, my_rank: sorted.indexOf(me) + 1 };
    },
    'GET /api/offline-pack': () => pack,
    'GET /api/exams'(c) {
        const classes = {};
        for (const f of examFiles()) {
            const annees = (classes[f.classe] ||= { annees: [] }).annees;
            let y = annees.find(a => a.annee === f.annee);
            if (!y) annees.push(y = { annee: f.annee, fichiers: [] });
            y.fichiers.push({
                nom: subjectLabel(f.classe, f.slug), fichier: f.fichier, ext: f.ext,
                url: c.base + '/files/' + encodeURIComponent(f.fichier),
                taille: fs.statSync(path.join(EXAMS, f.fichier)).size,
            });
        }
        return { classes };
    },
    'POST /api/contact'(c) {
        const m = { nom: str(c.body.nom), email: str(c.body.email), sujet: str(c.body.sujet), message: str(c.body.message) };
        if (!m.nom || !m.email || !m.sujet || !m.message) throw new Fail(422, 'Tous les champs sont obligatoires.');
        if (!validEmail(m.email)) throw new Fail(422, 'Adresse email invalide.');
        contacts.push({ ...m, user_id: c.user ? c.user.id : null, at: new Date().toISOString() });
        return { ok: true };
    },
    'POST /api/gb-ai/chat'(c) {
        const msgs = Array.isArray(c.body.messages) ? c.body.messages : [];
        const last = msgs.filter(m => m && m.role === 'user' && str(m.content)).pop();
        if (!last) throw new Fail(422, 'Écris ta question pour que je puisse t\'aider.');
        const asked = words(last.content);
        let best = null, bestScore = 0;
        for (const e of allQuestions()) {
            const right = (e.q.options || []).find(o => o.correct);
            const have = words(e.q.enonce + ' ' + (right ? right.texte : ''));
            const score = [...asked].filter(w => have.has(w)).length;
            if (right && score > bestScore) { best = { ...e, right }; bestScore = score; }
        }
        if (!best) return { reply: "Je n'ai rien trouvé sur ce sujet dans les fiches de révision. "
            + 'Essaie de reformuler ta question avec d\'autres mots.' };
        return { reply: `Voici ce que disent les fiches (${best.label}, ${CLASSE_LABELS[best.classe] || best.classe}) :\n`
            + `« ${best.q.enonce} »\nRéponse : ${best.right.texte}.` + (best.q.explication ? '\n' + best.q.explication : '') };
    },
    'POST /api/profile'(c) {
        const u = needUser(c), b = c.body, v = {};
        for (const k of PROFILE_FIELDS) if (b[k] !== undefined) v[k] = str(b[k]);
        if ('classe' in v && !CLASSES.includes(v.classe)) throw new Fail(422, 'Classe invalide : choisis 9e, ns4 ou prefac.');
        if ('email' in v) {
            v.email = v.email.toLowerCase();
            if (!validEmail(v.email)) throw new Fail(422, 'Adresse email invalide.');
            const other = findByEmail(v.email);
            if (other && other !== u) throw new Fail(422, 'Cette adresse email est déjà utilisée.');
        }
        Object.assign(u, v);
        if ('first_name' in v || 'last_name' in v) {
            const full = `${u.first_name} ${u.last_name}`.trim();
            if (full.length >= 2) u.name = full;
        }
        const file = c.files.avatar;
        if (file && file.length) {
            avatars.set(u.id, file);
            u.avatar = `/avatars/${u.id}.jpg`;
        }
        return { user: publicUser(u) };
    },
};

// ── Pages and files
function bridgePage(c, res) {
    const q = c.url.searchParams, u = tokens.get(q.get('token') || ''), to = q.get('to') || '';
    const page = (status, title, body) => res.writeHead(status, { 'Content-Type': 'text/html; charset=utf-8' })
        .end(`<!doctype html><html lang="fr"><meta charset="utf-8"><title>${esc(title)}</title>`
            + `<body style="font-family:sans-serif"><h1>${esc(title)}</h1>${body}</body></html>`);
    if (!u) return page(401, 'Session invalide', '<p>Ta session a expiré. Reconnecte-toi dans l\'application.</p>');
    const hello = `<p>Bonjour <b>${esc(u.name)}</b> (${esc(CLASSE_LABELS[u.classe] || u.classe || '—')}).</p>`;
    if (to === 'match') {
        const online = users.filter(o => o !== u && o.seen && Date.now() - o.seen < 90000);
        return page(200, 'Match', hello + '<p>Salle d\'attente du match. Élèves en ligne : '
            + (online.length ? online.map(o => esc(o.name)).join(', ') : 'aucun pour le moment') + '.</p>');
    }
    const sim = /^simulation-(.+)$/.exec(to);
    if (sim && pack.classes[sim[1]]) {
        const n = [...allQuestions()].filter(e => e.classe === sim[1]).length;
        return page(200, `Simulation ${CLASSE_LABELS[sim[1]] || sim[1]}`,
            hello + `<p>Simulation d'examen : ${n} questions disponibles pour cette classe.</p>`);
    }
    return page(404, 'Page introuvable', `<p>Destination inconnue : ${esc(to)}.</p>`);
}

function sendFile(res, bytes, ext) {
    res.writeHead(200, { 'Content-Type': TYPES[ext] || 'application/octet-stream', 'Content-Length': bytes.length }).end(bytes);
}

function multipart(buf, type) {
    const m = /boundary=(?:"([^"]+)"|([^;\s]+))/i.exec(type);
    if (!m) throw new Fail(422, 'Formulaire invalide.');
    const sep = Buffer.from('--' + (m[1] || m[2])), out = { fields: {}, files: {} };
    let i = buf.indexOf(sep);
    while (i >= 0) {
        const start = i + sep.length, next = buf.indexOf(sep, start);
        if (next < 0 || buf.subarray(start, start + 2).toString() === '--') break;
        const part = buf.subarray(start + 2, next - 2), h = part.indexOf('\r\n\r\n');
        const head = part.subarray(0, h).toString(), data = part.subarray(h + 4);
        const name = /[;\s]name="([^"]*)"/i.exec(head);
        if (name && h >= 0) {
            if (/filename="/i.test(head)) out.files[name[1]] = data;
            else out.fields[name[1]] = data.toString('utf8');
        }
        i = next;
    }
    return out;
}

function parseBody(raw, type) {
    if (/^multipart\/form-data/i.test(type)) { const p = multipart(raw, type); return [p.fields, p.files]; }
    if (!raw.length) return [{}, {}];
    let b;
    try { b = JSON.parse(raw.toString('utf8')); } catch (e) { b = null; }
    if (!b || typeof b !== 'object' || Array.isArray(b)) throw new Fail(422, 'Requête invalide : JSON attendu.');
    return [b, {}];
}

const server = http.createServer((req, res) => {
    const chunks = [];
    req.on('data', d => chunks.push(d));
    req.on('end', () => {
        const json = (status, obj, headers) => res.writeHead(status,
            { 'Content-Type': 'application/json; charset=utf-8', ...headers }).end(JSON.stringify(obj));
        if (MOVED_TO) return json(308, { message: 'Le serveur a déménagé.' }, { Location: MOVED_TO + req.url });
        try {
            const url = new URL(req.url, 'http://localhost');
            const token = (/^Bearer\s+(\S+)/i.exec(req.headers.authorization || '') || [])[1] || '';
            const c = { url, token, user: tokens.get(token), base: 'http://' + (req.headers.host || `127.0.0.1:${PORT}`) };
            const p = url.pathname;
            if (req.method === 'GET' && p === '/app/bridge') return bridgePage(c, res);
            let m = /^\/files\/([^/]+)$/.exec(p);
            if (req.method === 'GET' && m) {
                const f = examFiles().find(e => e.fichier === decodeURIComponent(m[1]));
                if (f) return sendFile(res, fs.readFileSync(path.join(EXAMS, f.fichier)), f.ext);
                throw new Fail(404, 'Fichier introuvable.');
            }
            m = /^\/avatars\/(\d+)\.jpg$/.exec(p);
            if (req.method === 'GET' && m) {
                const img = avatars.get(Number(m[1]));
                if (!img) throw new Fail(404, 'Avatar introuvable.');
                return sendFile(res, img, img[0] === 0x89 ? 'png' : 'jpg');
            }
            const route = routes[`${req.method} ${p}`];
            if (!route) throw new Fail(404, 'Adresse introuvable.');
            [c.body, c.files] = parseBody(Buffer.concat(chunks), req.headers['content-type'] || '');
            const out = route(c);
            return Array.isArray(out) ? json(out[0], out[1]) : json(200, out);
        } catch (e) {
            const known = e instanceof Fail;
            if (!known) console.error(e);
            return json(known ? e.status : 500, { message: known ? e.message : 'Erreur interne du serveur.' });
        }
    });
});

for (const s of JSON.parse(fs.readFileSync(path.join(DATA, 'users.json'), 'utf8'))) createUser(s);
server.listen(PORT, '127.0.0.1', () => console.log(`listening on http://127.0.0.1:${server.address().port}`));
