/*
 * Stub server: a small in-memory stand-in for the app's REST + Socket.IO backend, for tests and
 * local runs. It is NOT the real service. All data lives in memory and is lost when the process
 * ends; every answer is computed from what clients have sent.
 *
 * Start from the repository root with `node stubs/server/server.js` (or `npm start` in this folder).
 * It listens on 127.0.0.1, port $PORT (default 3000). The JSON shapes follow
 * shared/backend-contract.md and the app's DTOs.
 */
'use strict';

const crypto = require('crypto');
const http = require('http');
const express = require('express');
const multer = require('multer');
const { Server } = require('socket.io');

const PORT = Number(process.env.PORT) || 3000;
const HOST = '127.0.0.1';
const REACTION_TYPES = ['heart', 'relate', 'insight', 'empathy', 'strength'];
const USERNAME_RE = /^[A-Za-z0-9_.-]{3,50}$/;

// ---------------------------------------------------------------- in-memory data
const db = {
  users: new Map(),        // id -> user (with passwordHash/googleSub)
  tokens: new Map(),       // token -> userId
  regrets: [],             // oldest first
  reactions: new Map(),    // `${regretId}:${userId}` -> type
  bookmarks: [],           // {userId, regretId, createdAt}, oldest first
  comments: [],            // oldest first
  friendships: [],         // {_id, user1 (sender), user2 (receiver), status, actionUserId, ...}
  conversations: [],
  messages: [],            // oldest first
  notifications: [],       // oldest first
  communities: [],
  memberships: [],         // {_id, userId, communityId, role, status: joined|pending, ...}
  groupMessages: [],       // oldest first
  uploads: new Map(),      // id -> {buffer, mimetype}
};

const newId = () => crypto.randomBytes(12).toString('hex');
const now = () => new Date().toISOString();

class HttpError extends Error {
  constructor(status, message) { super(message); this.status = status; }
}
const fail = (status, message) => { throw new HttpError(status, message); };

function intParam(value, def, max) {
  const n = parseInt(value, 10);
  if (!Number.isFinite(n) || n < 1) return def;
  return max ? Math.min(n, max) : n;
}
const str = (v) => (typeof v === 'string' ? v.trim() : '');
const contains = (text, q) => (text || '').toLowerCase().includes(q.toLowerCase());

/** Slices a newest-first list into a page; totalPages is at least 1. */
function paginate(newestFirst, page, limit) {
  const total = newestFirst.length;
  return {
    items: newestFirst.slice((page - 1) * limit, page * limit),
    currentPage: page,
    totalPages: Math.max(1, Math.ceil(total / limit)),
    total,
  };
}

// ---------------------------------------------------------------- serializers
const userRef = (u) => (u ? { _id: u._id, name: u.name, username: u.username, avatar: u.avatar } : null);
const userById = (id) => db.users.get(id) || null;

function profileJson(u, { self = false, token } = {}) {
  const out = {
    _id: u._id, name: u.name, username: u.username,
    bio: u.bio, location: u.location, website: u.website,
    avatar: u.avatar, coverImage: u.coverImage,
    createdAt: u.createdAt, isProfileComplete: u.isProfileComplete,
  };
  if (self) out.email = u.email;
  if (token) out.token = token;
  return out;
}

function reactionCounts(regretId) {
  const counts = { heart: 0, relate: 0, insight: 0, empathy: 0, strength: 0 };
  for (const [key, type] of db.reactions) {
    if (key.startsWith(regretId + ':')) counts[type] += 1;
  }
  return counts;
}

function regretJson(r, viewerId) {
  return {
    _id: r._id,
    text: r.text,
    userId: userRef(userById(r.userId)),
    category: r.category,
    year: r.year,
    commentsCount: db.comments.filter((c) => c.regretId === r._id).length,
    bookmarksCount: db.bookmarks.filter((b) => b.regretId === r._id).length,
    reactions: reactionCounts(r._id),
    createdAt: r.createdAt,
    updatedAt: r.updatedAt,
    isAnonymous: false,
    currentUserReactionType: (viewerId && db.reactions.get(`${r._id}:${viewerId}`)) || null,
    isBookmarkedByCurrentUser: !!viewerId && db.bookmarks.some((b) => b.regretId === r._id && b.userId === viewerId),
  };
}

const commentJson = (c) => ({
  _id: c._id, regretId: { _id: c.regretId }, userId: userRef(userById(c.userId)),
  text: c.text, parentId: c.parentId, createdAt: c.createdAt, updatedAt: c.updatedAt,
});

const messageJson = (m) => ({
  _id: m._id, conversationId: m.conversationId, senderId: userRef(userById(m.senderId)),
  receiverId: m.receiverId, text: m.text, createdAt: m.createdAt, updatedAt: m.updatedAt,
});

const groupMessageJson = (m) => ({
  _id: m._id, communityId: m.communityId, senderId: userRef(userById(m.senderId)),
  text: m.text, createdAt: m.createdAt, updatedAt: m.updatedAt,
});

const notificationJson = (n) => ({ ...n, senderId: userRef(userById(n.senderId)) });

const friendshipJson = (f) => ({ ...f });

function communityJson(c) {
  return {
    _id: c._id, name: c.name, description: c.description, creator: userRef(userById(c.creator)),
    joinType: c.joinType, icon: null, banner: null,
    memberCount: db.memberships.filter((m) => m.communityId === c._id && m.status === 'joined').length,
    createdAt: c.createdAt, updatedAt: c.updatedAt,
  };
}

const membershipJson = (m) => ({ ...m });

// ---------------------------------------------------------------- lookups
function findRegret(id) { return db.regrets.find((r) => r._id === id) || fail(404, 'Regret not found'); }
function findCommunity(id) { return db.communities.find((c) => c._id === id) || fail(404, 'Community not found'); }
function membershipOf(userId, communityId) {
  return db.memberships.find((m) => m.userId === userId && m.communityId === communityId) || null;
}
const isJoined = (userId, communityId) => membershipOf(userId, communityId)?.status === 'joined';
const isAdmin = (userId, communityId) => {
  const m = membershipOf(userId, communityId);
  return !!m && m.status === 'joined' && m.role === 'admin';
};
function friendshipBetween(a, b) {
  return db.friendships.find((f) => (f.user1 === a && f.user2 === b) || (f.user1 === b && f.user2 === a)) || null;
}
function friendshipStatus(me, other) {
  if (me === other) return { status: 'self', friendshipId: null };
  const f = friendshipBetween(me, other);
  if (!f) return { status: 'none', friendshipId: null };
  if (f.status === 'accepted') return { status: 'accepted', friendshipId: f._id };
  return { status: f.user1 === me ? 'pending_sent' : 'pending_received', friendshipId: f._id };
}
const usernameTaken = (username, exceptId) =>
  [...db.users.values()].some((u) => u._id !== exceptId && u.username.toLowerCase() === username.toLowerCase());
const emailTaken = (email, exceptId) =>
  [...db.users.values()].some((u) => u._id !== exceptId && u.email.toLowerCase() === email.toLowerCase());

// ---------------------------------------------------------------- users and tokens
function hashPassword(password, salt = crypto.randomBytes(16).toString('hex')) {
  return `${salt}:${crypto.scryptSync(password, salt, 32).toString('hex')}`;
}
function checkPassword(password, stored) {
  if (!stored) return false;
  const [salt, hash] = stored.split(':');
  const candidate = crypto.scryptSync(password, salt, 32);
  return crypto.timingSafeEqual(candidate, Buffer.from(hash, 'hex'));
}

function createUser({ username, email, name = null, passwordHash = null, googleSub = null, isProfileComplete }) {
  const t = now();
  const user = {
    _id: newId(), name, username, email, passwordHash, googleSub,
    bio: null, location: null, website: null, avatar: null, coverImage: null,
    isProfileComplete, createdAt: t, updatedAt: t,
  };
  db.users.set(user._id, user);
  return user;
}

function issueToken(user) {
  const token = crypto.randomBytes(24).toString('hex');
  db.tokens.set(token, user._id);
  return token;
}
const userForToken = (token) => (typeof token === 'string' && db.tokens.has(token) ? userById(db.tokens.get(token)) : null);

/** Accepts exactly "stub-google." + base64url (no padding) of {"sub","email","name"}; else null. */
function decodeStubGoogleToken(idToken) {
  const prefix = 'stub-google.';
  if (typeof idToken !== 'string' || !idToken.startsWith(prefix)) return null;
  const payload = idToken.slice(prefix.length);
  if (!/^[A-Za-z0-9_-]+$/.test(payload)) return null;
  try {
    const claims = JSON.parse(Buffer.from(payload, 'base64url').toString('utf8'));
    if (!claims || typeof claims !== 'object') return null;
    const { sub, email, name } = claims;
    if (typeof sub !== 'string' || !sub || typeof email !== 'string' || !email.includes('@') || typeof name !== 'string') return null;
    return { sub, email: email.trim(), name: name.trim() };
  } catch (e) {
    return null;
  }
}

function usernameFromEmail(email) {
  let base = email.split('@')[0].toLowerCase().replace(/[^a-z0-9_.]/g, '').slice(0, 24);
  if (base.length < 3) base = `user${base}`;
  let candidate = base;
  for (let i = 1; usernameTaken(candidate); i += 1) candidate = `${base}${i}`;
  return candidate;
}

// ---------------------------------------------------------------- realtime helpers (set up below)
let io = null;

/** Emits a regret to every connected socket, with the caller-specific fields computed per recipient. */
function broadcastRegret(event, regret) {
  for (const socket of io.sockets.sockets.values()) socket.emit(event, regretJson(regret, socket.data.userId));
}

function notify(recipientId, senderId, type, { entityId, entityType, relatedRegretId = null, communityId = null, text }) {
  if (!recipientId || recipientId === senderId) return null;
  const t = now();
  const n = {
    _id: newId(), recipientId, senderId, type, entityId, entityType, relatedRegretId, communityId,
    text, isRead: false, createdAt: t, updatedAt: t, actionTimestamp: t,
  };
  db.notifications.push(n);
  io.to(recipientId).emit('new_notification', notificationJson(n));
  return n;
}
const displayName = (u) => (u.name && u.name.trim()) || u.username;

// ---------------------------------------------------------------- express app
const app = express();
app.disable('x-powered-by');
app.use(express.json({ limit: '1mb' }));

const upload = multer({ storage: multer.memoryStorage(), limits: { fileSize: 10 * 1024 * 1024, files: 1 } });

function auth(req, res, next) {
  const header = req.get('authorization') || '';
  const match = /^Bearer\s+(\S+)$/i.exec(header);
  const user = match && userForToken(match[1]);
  if (!user) return res.status(401).json({ message: 'Not authorized: missing or invalid token' });
  req.user = user;
  next();
}
const body = (req) => (req.body && typeof req.body === 'object' ? req.body : {});

// ---- auth
app.post('/api/auth/signup', (req, res) => {
  const { password } = body(req);
  const username = str(body(req).username);
  const email = str(body(req).email);
  if (!username || !email || typeof password !== 'string' || !password) fail(400, 'Username, email and password are required');
  if (!USERNAME_RE.test(username)) fail(400, 'Username must be 3-50 letters, digits, "_", "." or "-"');
  if (!/^[^\s@]+@[^\s@]+$/.test(email)) fail(400, 'Invalid email address');
  if (password.length < 6) fail(400, 'Password must be at least 6 characters');
  if (emailTaken(email)) fail(409, 'Email is already registered');
  if (usernameTaken(username)) fail(409, 'Username is already taken');
  const name = str(body(req).name) || null;
  const user = createUser({ username, email, name, passwordHash: hashPassword(password), isProfileComplete: true });
  res.status(201).json(profileJson(user, { self: true, token: issueToken(user) }));
});

app.post('/api/auth/login', (req, res) => {
  const email = str(body(req).email);
  const { password } = body(req);
  if (!email || typeof password !== 'string' || !password) fail(400, 'Email and password are required');
  const user = [...db.users.values()].find((u) => u.email.toLowerCase() === email.toLowerCase());
  if (!user || !checkPassword(password, user.passwordHash)) fail(401, 'Invalid email or password');
  res.json(profileJson(user, { self: true, token: issueToken(user) }));
});

app.post('/api/auth/google', (req, res) => {
  const claims = decodeStubGoogleToken(body(req).id_token);
  if (!claims) fail(401, 'Invalid Google ID token');
  let user = [...db.users.values()].find((u) => u.googleSub === claims.sub)
    || [...db.users.values()].find((u) => u.email.toLowerCase() === claims.email.toLowerCase());
  if (user) {
    if (!user.googleSub) user.googleSub = claims.sub;
  } else {
    user = createUser({
      username: usernameFromEmail(claims.email), email: claims.email, name: claims.name || null,
      googleSub: claims.sub, isProfileComplete: false,
    });
  }
  res.json(profileJson(user, { self: true, token: issueToken(user) }));
});

// ---- regrets
app.get('/api/regrets', auth, (req, res) => {
  const page = intParam(req.query.page, 1);
  const limit = intParam(req.query.limit, 10, 100);
  const { items, total } = paginate([...db.regrets].reverse(), page, limit);
  res.json({ regrets: items.map((r) => regretJson(r, req.user._id)), hasMore: page * limit < total });
});

app.get('/api/regrets/search', auth, (req, res) => {
  const q = str(req.query.q);
  const limit = intParam(req.query.limit, 15, 100);
  const found = q ? [...db.regrets].reverse().filter((r) => contains(r.text, q)).slice(0, limit) : [];
  res.json(found.map((r) => regretJson(r, req.user._id)));
});

function readRegretFields(b, existing) {
  const text = str(b.text);
  if (!text) fail(400, 'Text is required');
  const out = { text };
  for (const key of ['category', 'year']) {
    if (!(key in b)) { out[key] = existing ? existing[key] : null; continue; }
    const v = b[key];
    if (key === 'category') {
      if (v !== null && typeof v !== 'string') fail(400, 'Category must be a string');
      out.category = v === null ? null : v.trim() || null;
    } else {
      if (v !== null && !Number.isInteger(v)) fail(400, 'Year must be an integer');
      out.year = v;
    }
  }
  return out;
}

app.post('/api/regrets', auth, (req, res) => {
  const t = now();
  const regret = { _id: newId(), userId: req.user._id, ...readRegretFields(body(req)), createdAt: t, updatedAt: t };
  db.regrets.push(regret);
  broadcastRegret('new_regret', regret);
  res.status(201).json(regretJson(regret, req.user._id));
});

app.get('/api/regrets/:id', auth, (req, res) => res.json(regretJson(findRegret(req.params.id), req.user._id)));

app.put('/api/regrets/:id', auth, (req, res) => {
  const regret = findRegret(req.params.id);
  if (regret.userId !== req.user._id) fail(403, 'Only the author can edit this regret');
  Object.assign(regret, readRegretFields(body(req), regret), { updatedAt: now() });
  broadcastRegret('regret_updated', regret);
  res.json(regretJson(regret, req.user._id));
});

app.delete('/api/regrets/:id', auth, (req, res) => {
  const regret = findRegret(req.params.id);
  if (regret.userId !== req.user._id) fail(403, 'Only the author can delete this regret');
  db.regrets = db.regrets.filter((r) => r !== regret);
  db.comments = db.comments.filter((c) => c.regretId !== regret._id);
  db.bookmarks = db.bookmarks.filter((b) => b.regretId !== regret._id);
  for (const key of [...db.reactions.keys()]) if (key.startsWith(regret._id + ':')) db.reactions.delete(key);
  io.emit('regret_deleted', { _id: regret._id });
  res.json({ message: 'Regret deleted' });
});

// ---- reactions
function toggleReaction(req, res) {
  const regret = findRegret(str(body(req).regretId));
  const type = str(body(req).type);
  if (!REACTION_TYPES.includes(type)) fail(400, `Reaction type must be one of: ${REACTION_TYPES.join(', ')}`);
  const key = `${regret._id}:${req.user._id}`;
  const previous = db.reactions.get(key);
  if (previous === type) db.reactions.delete(key);
  else db.reactions.set(key, type);
  const counts = reactionCounts(regret._id);
  // A replaced reaction changes two counts: the one of the type taken back is sent too.
  if (previous && previous !== type) io.emit('new_reaction', { regretId: regret._id, type: previous, count: counts[previous], reactions: counts });
  io.emit('new_reaction', { regretId: regret._id, type, count: counts[type], reactions: counts });
  if (previous !== type) {
    notify(regret.userId, req.user._id, 'new_reaction', {
      entityId: regret._id, entityType: 'Regret', relatedRegretId: regret._id,
      text: `${displayName(req.user)} reacted to your regret`,
    });
  }
  res.json(counts);
}
app.post('/api/reactions/toggle', auth, toggleReaction);
app.post('/api/reactions', auth, toggleReaction);

app.get('/api/reactions/:regretId/my-reaction', auth, (req, res) => {
  const regret = findRegret(req.params.regretId);
  res.json({ type: db.reactions.get(`${regret._id}:${req.user._id}`) || null });
});

// ---- comments
app.post('/api/comments', auth, (req, res) => {
  const regret = findRegret(str(body(req).regretId));
  const text = str(body(req).text);
  if (!text) fail(400, 'Comment text is required');
  const parentId = body(req).parentId == null ? null : str(body(req).parentId) || null;
  const parent = parentId ? db.comments.find((c) => c._id === parentId) : null;
  if (parentId && (!parent || parent.regretId !== regret._id)) fail(404, 'Parent comment not found on this regret');
  const t = now();
  const comment = { _id: newId(), regretId: regret._id, userId: req.user._id, text, parentId, createdAt: t, updatedAt: t };
  db.comments.push(comment);
  io.emit('new_comment', commentJson(comment));
  const about = { entityId: comment._id, entityType: 'Comment', relatedRegretId: regret._id };
  if (parent) {
    notify(parent.userId, req.user._id, 'new_reply', { ...about, text: `${displayName(req.user)} replied to your comment` });
  }
  if (!parent || parent.userId !== regret.userId) {
    notify(regret.userId, req.user._id, 'new_comment', { ...about, text: `${displayName(req.user)} commented on your regret` });
  }
  res.status(201).json(commentJson(comment));
});

app.get('/api/comments/:regretId', auth, (req, res) => {
  const regret = findRegret(req.params.regretId);
  res.json(db.comments.filter((c) => c.regretId === regret._id).map(commentJson));
});

// ---- users
app.get('/api/users/profile', auth, (req, res) => res.json(profileJson(req.user, { self: true })));

app.put('/api/users/profile', auth, (req, res) => {
  const b = body(req);
  const user = req.user;
  const changes = {};
  if (b.username !== undefined && b.username !== null) {
    const username = str(b.username);
    if (!USERNAME_RE.test(username)) fail(400, 'Username must be 3-50 letters, digits, "_", "." or "-"');
    if (usernameTaken(username, user._id)) fail(409, 'Username is already taken');
    changes.username = username;
  }
  if (b.email !== undefined && b.email !== null) {
    const email = str(b.email);
    if (!/^[^\s@]+@[^\s@]+$/.test(email)) fail(400, 'Invalid email address');
    if (emailTaken(email, user._id)) fail(409, 'Email is already registered');
    changes.email = email;
  }
  for (const key of ['name', 'bio', 'location', 'website']) {
    if (b[key] === undefined) continue;
    if (b[key] !== null && typeof b[key] !== 'string') fail(400, `${key} must be a string`);
    changes[key] = b[key] === null ? null : b[key].trim();
  }
  Object.assign(user, changes, { updatedAt: now() });
  res.json(profileJson(user, { self: true }));
});

function imageUpload(field, property) {
  return [auth, upload.single(field), (req, res) => {
    if (!req.file) fail(400, `Multipart part "${field}" with an image is required`);
    if (!/^image\//.test(req.file.mimetype)) fail(400, 'Only image files are accepted');
    const id = newId();
    db.uploads.set(id, { buffer: req.file.buffer, mimetype: req.file.mimetype });
    const old = req.user[property] && /\/uploads\/([0-9a-f]+)$/.exec(req.user[property]);
    if (old) db.uploads.delete(old[1]);
    req.user[property] = `http://${req.get('host') || `${HOST}:${PORT}`}/uploads/${id}`;
    req.user.updatedAt = now();
    res.json(profileJson(req.user, { self: true }));
  }];
}
app.put('/api/users/profile/avatar', ...imageUpload('avatar', 'avatar'));
app.put('/api/users/profile/cover', ...imageUpload('coverImage', 'coverImage'));

app.get('/uploads/:id', (req, res) => {
  const file = db.uploads.get(req.params.id) || fail(404, 'File not found');
  res.type(file.mimetype).send(file.buffer);
});

app.put('/api/users/complete-profile', auth, (req, res) => {
  const name = str(body(req).name);
  const username = str(body(req).username);
  if (!name || !username) fail(400, 'Name and username are required');
  if (!USERNAME_RE.test(username)) fail(400, 'Username must be 3-50 letters, digits, "_", "." or "-"');
  if (usernameTaken(username, req.user._id)) fail(409, 'Username is already taken');
  Object.assign(req.user, { name, username, isProfileComplete: true, updatedAt: now() });
  res.json(profileJson(req.user, { self: true }));
});

app.post('/api/users/check-username', auth, (req, res) => {
  const username = str(body(req).username);
  if (!USERNAME_RE.test(username)) {
    return res.json({ available: false, message: 'Username must be 3-50 letters, digits, "_", "." or "-"' });
  }
  const taken = usernameTaken(username, req.user._id);
  res.json({ available: !taken, message: taken ? 'Username is already taken' : 'Username is available' });
});

app.get('/api/users/suggestions', auth, (req, res) => {
  const limit = intParam(req.query.limit, 10, 100);
  const me = req.user._id;
  const list = [...db.users.values()].reverse()
    .filter((u) => u._id !== me && friendshipBetween(me, u._id)?.status !== 'accepted')
    .slice(0, limit);
  res.json(list.map(userRef));
});

app.get('/api/users/search', auth, (req, res) => {
  const q = str(req.query.q);
  const limit = intParam(req.query.limit, 15, 100);
  const list = q ? [...db.users.values()]
    .filter((u) => u._id !== req.user._id && (contains(u.username, q) || contains(u.name, q)))
    .slice(0, limit) : [];
  res.json(list.map(userRef));
});

function findUser(id) { return userById(id) || fail(404, 'User not found'); }

app.get('/api/users/:userId/profile', auth, (req, res) => {
  const user = findUser(req.params.userId);
  res.json(profileJson(user, { self: user._id === req.user._id }));
});

app.get('/api/users/:userId/regrets', auth, (req, res) => {
  const user = findUser(req.params.userId);
  res.json([...db.regrets].reverse().filter((r) => r.userId === user._id).map((r) => regretJson(r, req.user._id)));
});

app.get('/api/users/:userId/replied-regrets', auth, (req, res) => {
  const user = findUser(req.params.userId);
  const ids = [];
  for (const c of [...db.comments].reverse()) { // most recently commented first
    if (c.userId === user._id && !ids.includes(c.regretId)) ids.push(c.regretId);
  }
  res.json(ids.map((id) => db.regrets.find((r) => r._id === id)).filter(Boolean).map((r) => regretJson(r, req.user._id)));
});

// ---- friends
function populatedFriendship(f, me) {
  return { friendshipId: f._id, user: userRef(userById(f.user1 === me ? f.user2 : f.user1)), status: f.status, actionUserId: f.actionUserId };
}
function findFriendship(id, me) {
  const f = db.friendships.find((x) => x._id === id) || fail(404, 'Friend request not found');
  if (f.user1 !== me && f.user2 !== me) fail(403, 'Not your friendship');
  return f;
}

app.post('/api/friends/request/:userId', auth, (req, res) => {
  const me = req.user._id;
  const target = findUser(req.params.userId);
  if (target._id === me) fail(400, 'You cannot send a friend request to yourself');
  const existing = friendshipBetween(me, target._id);
  if (existing?.status === 'accepted') fail(400, 'You are already friends');
  if (existing) fail(400, existing.user1 === me ? 'Friend request already sent' : 'This user has already sent you a friend request');
  const t = now();
  const f = { _id: newId(), user1: me, user2: target._id, status: 'pending', actionUserId: me, createdAt: t, updatedAt: t };
  db.friendships.push(f);
  notify(target._id, me, 'friend_request_received', {
    entityId: f._id, entityType: 'Friendship', text: `${displayName(req.user)} sent you a friend request`,
  });
  res.status(201).json({ message: 'Friend request sent', friendship: friendshipJson(f) });
});

app.put('/api/friends/accept/:friendshipId', auth, (req, res) => {
  const f = findFriendship(req.params.friendshipId, req.user._id);
  if (f.status !== 'pending') fail(400, 'This request is not pending');
  if (f.user2 !== req.user._id) fail(403, 'Only the receiver can accept this request');
  Object.assign(f, { status: 'accepted', updatedAt: now() });
  notify(f.user1, req.user._id, 'friend_request_accepted', {
    entityId: f._id, entityType: 'Friendship', text: `${displayName(req.user)} accepted your friend request`,
  });
  res.json(friendshipJson(f));
});

app.delete('/api/friends/request/:friendshipId', auth, (req, res) => {
  const f = findFriendship(req.params.friendshipId, req.user._id);
  if (f.status !== 'pending') fail(400, 'This request is not pending');
  db.friendships = db.friendships.filter((x) => x !== f);
  res.json({ message: f.user1 === req.user._id ? 'Friend request cancelled' : 'Friend request rejected' });
});

app.delete('/api/friends/remove/:friendshipId', auth, (req, res) => {
  const f = findFriendship(req.params.friendshipId, req.user._id);
  if (f.status !== 'accepted') fail(400, 'You are not friends');
  db.friendships = db.friendships.filter((x) => x !== f);
  res.json({ message: 'Friend removed' });
});

const listFriendships = (pred) => (req, res) => {
  const me = req.user._id;
  res.json(db.friendships.filter((f) => pred(f, me)).map((f) => populatedFriendship(f, me)));
};
app.get('/api/friends/my-friends', auth, listFriendships((f, me) => f.status === 'accepted' && (f.user1 === me || f.user2 === me)));
app.get('/api/friends/pending/received', auth, listFriendships((f, me) => f.status === 'pending' && f.user2 === me));
app.get('/api/friends/pending/sent', auth, listFriendships((f, me) => f.status === 'pending' && f.user1 === me));

app.get('/api/friends/status/:userId', auth, (req, res) => {
  res.json(friendshipStatus(req.user._id, findUser(req.params.userId)._id));
});

app.post('/api/friends/statuses-for-list', auth, (req, res) => {
  const ids = body(req).targetUserIds;
  if (!Array.isArray(ids) || ids.some((id) => typeof id !== 'string')) fail(400, 'targetUserIds must be an array of user ids');
  const out = {};
  for (const id of ids) out[id] = friendshipStatus(req.user._id, id);
  res.json(out);
});

// ---- conversations
const conversationJson = (c) => ({ ...c });
function findConversation(id, me) {
  const c = db.conversations.find((x) => x._id === id) || fail(404, 'Conversation not found');
  if (!c.participants.includes(me)) fail(403, 'You are not a participant of this conversation');
  return c;
}

app.get('/api/conversations', auth, (req, res) => {
  const me = req.user._id;
  const list = db.conversations.filter((c) => c.participants.includes(me))
    .sort((a, b) => b.updatedAt.localeCompare(a.updatedAt))
    .map((c) => {
      const last = c.lastMessage && db.messages.find((m) => m._id === c.lastMessage);
      return {
        _id: c._id, otherParticipant: userRef(userById(c.participants.find((p) => p !== me))),
        lastMessage: last ? messageJson(last) : null, createdAt: c.createdAt, updatedAt: c.updatedAt,
      };
    });
  res.json(list);
});

app.get('/api/conversations/find/:friendId', auth, (req, res) => {
  const me = req.user._id;
  const other = findUser(req.params.friendId);
  if (other._id === me) fail(400, 'You cannot start a conversation with yourself');
  const sorted = [me, other._id].sort();
  let c = db.conversations.find((x) => x.sortedParticipants[0] === sorted[0] && x.sortedParticipants[1] === sorted[1]);
  if (!c) {
    const t = now();
    c = { _id: newId(), participants: [me, other._id], sortedParticipants: sorted, lastMessage: null, createdAt: t, updatedAt: t };
    db.conversations.push(c);
  }
  res.json(conversationJson(c));
});

app.get('/api/conversations/:id/messages', auth, (req, res) => {
  const c = findConversation(req.params.id, req.user._id);
  const page = intParam(req.query.page, 1);
  const limit = intParam(req.query.limit, 30, 100);
  const { items, currentPage, totalPages } = paginate(db.messages.filter((m) => m.conversationId === c._id).reverse(), page, limit);
  // Newest first: page 1 holds the newest `limit` messages.
  res.json({ messages: items.map(messageJson), currentPage, totalPages });
});

// ---- notifications
app.get('/api/notifications', auth, (req, res) => {
  const page = intParam(req.query.page, 1);
  const limit = intParam(req.query.limit, 15, 100);
  const mine = db.notifications.filter((n) => n.recipientId === req.user._id).reverse();
  const { items, currentPage, totalPages, total } = paginate(mine, page, limit);
  res.json({ notifications: items.map(notificationJson), currentPage, totalPages, totalNotifications: total });
});

app.get('/api/notifications/unread-count', auth, (req, res) => {
  res.json({ unreadCount: db.notifications.filter((n) => n.recipientId === req.user._id && !n.isRead).length });
});

app.put('/api/notifications/read-all', auth, (req, res) => {
  const t = now();
  let count = 0;
  for (const n of db.notifications) {
    if (n.recipientId === req.user._id && !n.isRead) { Object.assign(n, { isRead: true, updatedAt: t }); count += 1; }
  }
  res.json({ message: `${count} notification(s) marked as read` });
});

app.put('/api/notifications/:id/read', auth, (req, res) => {
  const n = db.notifications.find((x) => x._id === req.params.id && x.recipientId === req.user._id)
    || fail(404, 'Notification not found');
  if (!n.isRead) Object.assign(n, { isRead: true, updatedAt: now() });
  res.json(notificationJson(n));
});

// ---- communities
app.post('/api/communities', auth, (req, res) => {
  const b = body(req);
  const name = str(b.name);
  const description = typeof b.description === 'string' ? b.description.trim() : '';
  const joinType = str(b.joinType);
  if (!name) fail(400, 'Community name is required');
  if (!['open', 'request'].includes(joinType)) fail(400, 'joinType must be "open" or "request"');
  if (db.communities.some((c) => c.name.toLowerCase() === name.toLowerCase())) fail(400, 'A community with this name already exists');
  const t = now();
  const community = { _id: newId(), name, description, creator: req.user._id, joinType, createdAt: t, updatedAt: t };
  db.communities.push(community);
  db.memberships.push({
    _id: newId(), userId: req.user._id, communityId: community._id, role: 'admin', status: 'joined',
    joinedAt: t, createdAt: t, updatedAt: t,
  });
  res.status(201).json(communityJson(community));
});

app.get('/api/communities/search', auth, (req, res) => {
  const q = str(req.query.q);
  const limit = intParam(req.query.limit, 15, 100);
  const list = [...db.communities].reverse().filter((c) => !q || contains(c.name, q) || contains(c.description, q));
  res.json(list.slice(0, limit).map(communityJson));
});

app.get('/api/communities/my', auth, (req, res) => {
  res.json([...db.communities].reverse().filter((c) => isJoined(req.user._id, c._id)).map(communityJson));
});

app.get('/api/communities/:id', auth, (req, res) => res.json(communityJson(findCommunity(req.params.id))));

app.get('/api/communities/:id/members', auth, (req, res) => {
  const c = findCommunity(req.params.id);
  res.json(db.memberships.filter((m) => m.communityId === c._id && m.status === 'joined')
    .map((m) => ({ user: userRef(userById(m.userId)), role: m.role, joinedAt: m.joinedAt })));
});

app.post('/api/communities/:id/membership', auth, (req, res) => {
  const c = findCommunity(req.params.id);
  const me = req.user._id;
  const existing = membershipOf(me, c._id);
  if (existing) fail(400, existing.status === 'joined' ? 'You are already a member' : 'Your join request is already pending');
  const t = now();
  const open = c.joinType === 'open';
  const m = {
    _id: newId(), userId: me, communityId: c._id, role: 'member', status: open ? 'joined' : 'pending',
    joinedAt: open ? t : null, createdAt: t, updatedAt: t,
  };
  db.memberships.push(m);
  if (!open) {
    for (const admin of db.memberships.filter((x) => x.communityId === c._id && x.role === 'admin' && x.status === 'joined')) {
      notify(admin.userId, me, 'community_join_request', {
        entityId: m._id, entityType: 'Membership', communityId: c._id,
        text: `${displayName(req.user)} asked to join ${c.name}`,
      });
    }
  }
  res.status(201).json({ status: m.status, membership: membershipJson(m) });
});

app.delete('/api/communities/:id/membership', auth, (req, res) => {
  const c = findCommunity(req.params.id);
  const m = membershipOf(req.user._id, c._id) || fail(404, 'You are not a member of this community');
  db.memberships = db.memberships.filter((x) => x !== m);
  res.json({ message: m.status === 'joined' ? 'You left the community' : 'Join request cancelled' });
});

app.get('/api/communities/:id/admin/requests', auth, (req, res) => {
  const c = findCommunity(req.params.id);
  const admin = isAdmin(req.user._id, c._id);
  res.json(db.memberships
    .filter((m) => m.communityId === c._id && m.status === 'pending' && (admin || m.userId === req.user._id))
    .map((m) => ({ membershipId: m._id, user: userRef(userById(m.userId)), requestedAt: m.createdAt })));
});

function findPendingRequest(req) {
  const c = findCommunity(req.params.id);
  if (!isAdmin(req.user._id, c._id)) fail(403, 'Only community admins can manage join requests');
  const m = db.memberships.find((x) => x._id === req.params.membershipId && x.communityId === c._id && x.status === 'pending')
    || fail(404, 'Join request not found');
  return { c, m };
}

app.put('/api/communities/:id/admin/requests/:membershipId', auth, (req, res) => {
  const { c, m } = findPendingRequest(req);
  const t = now();
  Object.assign(m, { status: 'joined', joinedAt: t, updatedAt: t });
  notify(m.userId, req.user._id, 'community_request_approved', {
    entityId: c._id, entityType: 'Community', communityId: c._id, text: `Your request to join ${c.name} was approved`,
  });
  res.json({ status: 'joined', membership: membershipJson(m) });
});

app.delete('/api/communities/:id/admin/requests/:membershipId', auth, (req, res) => {
  const { c, m } = findPendingRequest(req);
  db.memberships = db.memberships.filter((x) => x !== m);
  notify(m.userId, req.user._id, 'community_request_rejected', {
    entityId: c._id, entityType: 'Community', communityId: c._id, text: `Your request to join ${c.name} was rejected`,
  });
  res.json({ message: 'Join request rejected' });
});

app.get('/api/communities/:id/messages', auth, (req, res) => {
  const c = findCommunity(req.params.id);
  if (!isJoined(req.user._id, c._id)) fail(403, 'Only members can read this community chat');
  const page = intParam(req.query.page, 1);
  const limit = intParam(req.query.limit, 50, 100);
  const { items, currentPage, totalPages } = paginate(db.groupMessages.filter((m) => m.communityId === c._id).reverse(), page, limit);
  // Same order as direct messages: newest first.
  res.json({ messages: items.map(groupMessageJson), currentPage, totalPages });
});

// ---- bookmarks
app.post('/api/bookmarks/toggle', auth, (req, res) => {
  const regret = findRegret(str(body(req).regretId));
  const me = req.user._id;
  const existing = db.bookmarks.find((b) => b.regretId === regret._id && b.userId === me);
  if (existing) db.bookmarks = db.bookmarks.filter((b) => b !== existing);
  else db.bookmarks.push({ userId: me, regretId: regret._id, createdAt: now() });
  res.json({ bookmarked: !existing });
});

app.get('/api/bookmarks/my-bookmarks', auth, (req, res) => {
  const mine = db.bookmarks.filter((b) => b.userId === req.user._id).reverse();
  res.json(mine.map((b) => db.regrets.find((r) => r._id === b.regretId)).filter(Boolean).map((r) => regretJson(r, req.user._id)));
});

app.get('/api/bookmarks/my-ids', auth, (req, res) => {
  res.json(db.bookmarks.filter((b) => b.userId === req.user._id).reverse().map((b) => b.regretId));
});

// ---- fallbacks: every error body is {"message": "..."}
app.use((req, res) => res.status(404).json({ message: `Not found: ${req.method} ${req.path}` }));
// eslint-disable-next-line no-unused-vars
app.use((err, req, res, next) => {
  if (err instanceof HttpError) return res.status(err.status).json({ message: err.message });
  if (err instanceof multer.MulterError) return res.status(400).json({ message: `Upload error: ${err.message}` });
  if (err.type === 'entity.parse.failed') return res.status(400).json({ message: 'Request body is not valid JSON' });
  if (err.status && err.status >= 400 && err.status < 500) return res.status(err.status).json({ message: err.message });
  console.error(err);
  res.status(500).json({ message: 'Internal server error' });
});

// ---------------------------------------------------------------- socket.io
const server = http.createServer(app);
io = new Server(server, { path: '/socket.io', cors: { origin: '*' } });

const onlineCount = new Map(); // userId -> open sockets
const emitOnlineUsers = () => io.emit('online_users', [...onlineCount.keys()]);
const idArg = (v) => (typeof v === 'string' ? v.trim() : v && typeof v === 'object' && typeof v._id === 'string' ? v._id : '');

io.use((socket, next) => {
  const user = userForToken(socket.handshake.auth && socket.handshake.auth.token);
  if (!user) return next(new Error('Not authorized: missing or invalid token'));
  socket.data.userId = user._id;
  next();
});

io.on('connection', (socket) => {
  const me = socket.data.userId;
  socket.join(me);
  onlineCount.set(me, (onlineCount.get(me) || 0) + 1);
  emitOnlineUsers();

  const guard = (handler) => (payload) => {
    try {
      handler(payload || {});
    } catch (err) {
      socket.emit('message_error', { message: err instanceof HttpError ? err.message : 'Internal server error' });
      if (!(err instanceof HttpError)) console.error(err);
    }
  };

  socket.on('join_conversation', guard((payload) => {
    socket.join(`conversation:${findConversation(idArg(payload), me)._id}`);
  }));
  socket.on('leave_conversation', guard((payload) => socket.leave(`conversation:${idArg(payload)}`)));

  socket.on('send_message', guard((payload) => {
    const c = findConversation(str(payload.conversationId), me);
    const text = typeof payload.text === 'string' ? payload.text : '';
    if (!text.trim()) fail(400, 'Message text is required');
    const receiverId = c.participants.find((p) => p !== me);
    if (payload.receiverId && payload.receiverId !== receiverId) fail(400, 'receiverId is not the other participant');
    const t = now();
    const m = { _id: newId(), conversationId: c._id, senderId: me, receiverId, text, createdAt: t, updatedAt: t };
    db.messages.push(m);
    Object.assign(c, { lastMessage: m._id, updatedAt: t });
    io.to([`conversation:${c._id}`, receiverId, me]).emit('new_message', messageJson(m));
    const sender = userById(me);
    notify(receiverId, me, 'new_chat_message', {
      entityId: c._id, entityType: 'Conversation', text: `${displayName(sender)}: ${text.slice(0, 80)}`,
    });
  }));

  socket.on('join_community_chat', guard((payload) => {
    const c = findCommunity(idArg(payload));
    if (!isJoined(me, c._id)) fail(403, 'Only members can join this community chat');
    socket.join(`community:${c._id}`);
  }));
  socket.on('leave_community_chat', guard((payload) => socket.leave(`community:${idArg(payload)}`)));

  socket.on('send_group_message', guard((payload) => {
    const c = findCommunity(str(payload.communityId));
    if (!isJoined(me, c._id)) fail(403, 'Only members can send messages to this community');
    const text = typeof payload.text === 'string' ? payload.text : '';
    if (!text.trim()) fail(400, 'Message text is required');
    const t = now();
    const m = { _id: newId(), communityId: c._id, senderId: me, text, createdAt: t, updatedAt: t };
    db.groupMessages.push(m);
    io.to(`community:${c._id}`).emit('new_group_message', groupMessageJson(m));
  }));

  socket.on('disconnect', () => {
    const left = (onlineCount.get(me) || 1) - 1;
    if (left > 0) onlineCount.set(me, left);
    else onlineCount.delete(me);
    emitOnlineUsers();
  });
});

server.listen(PORT, HOST, () => {
  console.log(`stub server listening on http://${HOST}:${PORT}`);
});
