// Stands in for the app's own backend logic (cloud code of its parse-server): the cloud functions the
// app calls with ParseCloud, and the save triggers for the classes the app saves itself. Plain work on
// stored data (_User, Dialogues, Messages, Bans, ...); live events go out through the PubNub stand-in.
// Errors are Parse.Error 141 whose message carries the substrings the app looks for.
const { publish } = require('./pubnub');

const M = { useMasterKey: true };
const SUPPORT = 'ZY1Nl9w6MP'; // support partner of private chats
const SYSTEM = 'sDQnEsu6TC'; // system sender (gift messages)
const GIFTS = { rose: 100, teddy: 500, heart: 1000, diamond: 5000, diamond10: 50000 };
const GIFT_FIELD = { rose: 'roses', teddy: 'teddies', heart: 'hearts', diamond: 'diamonds', diamond10: 'diamonds' };
const ACCESSORY_PRICE = 1000;
// the karma prices the app shows (model Accessory) for the accessories that have art
const ACCESSORY_PRICES = { acc_hat_1: 2500, acc_hat_2: 5000, acc_hat_3: 10000, acc_eyes_1: 2500, acc_eyes_2: 5000,
  acc_eyes_3: 7500, acc_mouth_1: 2500, acc_mouth_2: 2500, acc_mouth_3: 5000 };
const TRIAL_PRICE = 10000;
const SLOTS = { h: ['acc_hat', 0], e: ['acc_eyes', 2], c: ['acc_mouth', 4] }; // short key letter -> slot, index in accesories
const NO_ACCESSORIES = ['h0', 'acc_hat_0', 'e0', 'acc_eyes_0', 'c0', 'acc_mouth_0'];
// _User fields only the server may change
const PROTECTED = ['rating', 'antiKarma', 'isAdmin', 'isVIP', 'vipExpDate', 'accessories', 'accesories', 'blocked',
  'blockedBy', 'trialUsed', 'banned', 'bannedUntil', 'roses', 'teddies', 'hearts', 'diamonds', 'usernameChangedAt'];

const fail = msg => { throw new Parse.Error(141, msg); };
const define = (name, fn) => Parse.Cloud.define(name, fn);
const query = cls => new Parse.Query(cls);
const me = req => req.user || (() => { throw new Parse.Error(209, 'invalid session token'); })();
const karma = u => (u.get('rating') || 0) - (u.get('antiKarma') || 0);
const nameOf = u => u.get('profileName') || u.get('username');
const shortKeys = u => { const a = u.get('accesories') || NO_ACCESSORIES; return [a[0], a[2], a[4]]; };
const digits = s => String(s || '').replace(/\D/g, '');
const toDate = v => (v ? new Date(v.iso || v) : null);
const escape = s => String(s).replace(/[.*+?^${}()|[\]\\]/g, '\\$&');
const getUser = id => query(Parse.User).get(id, M).catch(() => fail('no such user'));
const getDialogue = id => query('Dialogues').get(id, M).catch(() => fail('no such chat'));
const isPrivate = d => d.get('private') === true;
const partnerOf = (d, uid) => (d.get('founderId') === uid ? d.get('guestId') : d.get('founderId'));
const isMember = (d, uid) => [d.get('founderId'), d.get('guestId')].includes(uid) || (d.get('members') || []).includes(uid);
// super powers last until vipExpDate: from then on they are ended
const vipActive = u => !!u.get('isVIP') && !(u.get('vipExpDate') <= new Date());
const canBan = (u, d) => !!u.get('isAdmin') || (!isPrivate(d) && (d.get('founderId') === u.id || (d.get('groupAdmins') || []).includes(u.id)));

function acl(readers) {
  const a = new Parse.ACL();
  if (readers) readers.forEach(id => a.setReadAccess(id, true)); else a.setPublicReadAccess(true);
  return a;
}

function userMap(u, extra) {
  const keys = shortKeys(u), seen = [u.updatedAt, toDate(u.get('lastOpen'))].filter(Boolean);
  return { userId: u.id, username: u.get('username'), profilename: nameOf(u), avatar: u.get('avatar') || 0, karma: karma(u),
    age: u.get('age') || 0, female: !!u.get('female'), blessed: !!u.get('blessed'), isAdmin: !!u.get('isAdmin'),
    isVIP: !!u.get('isVIP'), accesories: keys, accessories: keys, updatedAt: new Date(Math.max(...seen)), ...extra };
}

// ---- dialogues ----

async function findPrivate(a, b) {
  const q = Parse.Query.or(query('Dialogues').equalTo('founderId', a).equalTo('guestId', b),
    query('Dialogues').equalTo('founderId', b).equalTo('guestId', a));
  return (await q.equalTo('private', true).find(M)).find(d => !d.get('closed')); // fields absent from a fresh schema are filtered here
}

async function openPrivate(u, friendId, friendName) {
  const found = await findPrivate(u.id, friendId);
  if (found) return found;
  const f = friendId === SUPPORT ? null : await getUser(friendId);
  const d = new Parse.Object('Dialogues');
  d.setACL(acl([u.id, friendId]));
  return d.save({ founderId: u.id, foundername: nameOf(u), founderAvatar: u.get('avatar') || 0, founderAccs: shortKeys(u),
    spFounder: !!u.get('isVIP'), guest: friendId, guestId: friendId, guestname: f ? nameOf(f) : friendName || 'Support',
    guestAvatar: f ? f.get('avatar') || 0 : 0, guestAccs: f ? shortKeys(f) : [], spGuest: !!(f && f.get('isVIP')),
    private: true, public: false, msgCount: 0, lastmessage: '[none]', lastSenderId: u.id, readbyfounder: true,
    readbyguest: false, pornfree: true, acceptRandoms: true, secret: false, groupAdmins: [], members: [u.id, friendId],
    updatedAtByClient: new Date() }, M);
}

async function newGroup(u, name, kind, extra) {
  const d = new Parse.Object('Dialogues');
  d.setACL(acl());
  return d.save({ founderId: u.id, foundername: nameOf(u), founderAvatar: u.get('avatar') || 0, founderAccs: shortKeys(u),
    guest: 'group', guestId: 'none', guestname: name || 'Group', private: false, public: kind === 'public', msgCount: 0,
    lastmessage: '[none]', lastSenderId: u.id, readbyfounder: true, readbyguest: true, pornfree: true, acceptRandoms: true,
    secret: false, groupAdmins: [u.id], members: [u.id], lang: [u.get('lang') || 'en'], updatedAtByClient: new Date(), ...extra }, M);
}

async function activeBan(uid, where) {
  const q = query('Bans').equalTo('blockedId', uid).greaterThan('endsAt', new Date()).descending('endsAt');
  if (where) q.containedIn('user', where);
  return q.first(M);
}

// Refuses a message from u to the private partner when the partner blocked u or asks for more karma.
async function checkPartner(u, partner) {
  if (!partner || partner === SUPPORT) return;
  const p = await getUser(partner);
  if ((p.get('blocked') || []).includes(u.id)) fail('you were blocked by this user');
  if ((p.get('minKarma') || 0) > karma(u) && !u.get('isAdmin')) fail('minKarama: not enough karma to write to this user');
}

// Refuses a message from u in d when u may not write there.
async function checkCanWrite(u, d) {
  const partner = isPrivate(d) && partnerOf(d, u.id);
  if (isPrivate(d) && ![d.get('founderId'), d.get('guestId')].includes(u.id)) fail('not a member of this chat');
  if (d.get('closed')) fail('this chat was closed');
  if (partner !== SUPPORT && !d.get('prison')) {
    const ban = await activeBan(u.id, [d.id, 'all']);
    if (ban) fail(`banned until ${ban.get('endsAt').toISOString()}`);
  }
  await checkPartner(u, partner);
}

// ---- messages ----

// the super-power marks (colour, blessing) only from a sender whose super powers are active
function stamp(m, u) {
  const sp = vipActive(u);
  m.set({ senderId: u.id, name: nameOf(u), avatar: u.get('avatar') || 0, color: sp ? u.get('color') || 0 : 0,
    blessed: sp && !!u.get('blessed'), accesories: shortKeys(u) });
}

function messageJson(m, d) {
  const photo = m.get('photo');
  return { type: 'message', objectId: m.id, message: m.get('message'), senderId: m.get('senderId'), name: m.get('name'),
    dialogue: m.get('dialogue'), receiver: m.get('receiver'), avatar: m.get('avatar') || 0, color: m.get('color') || 0,
    blessed: !!m.get('blessed'), antiFlood: m.get('antiFlood') !== false, accesories: m.get('accesories') || [],
    likes: m.get('likes') || 0, createdAt: m.createdAt.toISOString(), private: isPrivate(d), ...(photo ? { photo: photo.url() } : {}) };
}

function publishToChat(d, msg) {
  publish(d.id, msg);
  if (isPrivate(d)) [d.get('founderId'), d.get('guestId')].forEach(id => publish(id, msg));
}

Parse.Cloud.beforeSave('Messages', async req => {
  const m = req.object;
  if (req.original) { if (!req.master) fail('messages cannot be changed'); return; }
  const d = await getDialogue(m.get('dialogue'));
  if (!req.master) {
    const u = me(req);
    await checkCanWrite(u, d);
    stamp(m, u);
  }
  m.setACL(isPrivate(d) ? acl([d.get('founderId'), d.get('guestId')]) : acl());
});

Parse.Cloud.afterSave('Messages', async req => {
  const m = req.object;
  if (req.original) return;
  const d = await getDialogue(m.get('dialogue'));
  const byFounder = d.get('founderId') === m.get('senderId');
  d.set({ lastmessage: m.get('message'), lastSenderId: m.get('senderId'), updatedAtByClient: m.createdAt,
    readbyfounder: byFounder, readbyguest: !byFounder });
  d.increment('msgCount');
  if (m.get('senderId') !== SYSTEM) d.addUnique('members', m.get('senderId'));
  await d.save(null, M);
  publishToChat(d, messageJson(m, d));
});

define('sendMessage', async req => {
  const u = me(req), p = req.params;
  let d;
  if (p.dialogueId && p.dialogueId !== 'freshDialogue') d = await getDialogue(p.dialogueId);
  else if (p.otherObject === 'group' || p.otherObject === 'public') d = await newGroup(u, p.otherProfileName || p.otherName, p.otherObject);
  else {
    const other = !p.otherObject || p.otherObject === 'none'
      ? await query(Parse.User).equalTo('username', String(p.otherName).toLowerCase()).first(M) : await getUser(p.otherObject);
    if (!other) fail('no such user');
    await checkPartner(u, other.id);
    d = await openPrivate(u, other.id, p.otherProfileName);
  }
  await checkCanWrite(u, d);
  const m = new Parse.Object('Messages');
  stamp(m, u);
  m.set({ message: p.message, dialogue: d.id, receiver: isPrivate(d) ? partnerOf(d, u.id) : d.get('guest'), antiFlood: true });
  if (p.mediaData) {
    const file = new Parse.File(String(p.message).includes('[video]') ? 'video.mp4' : 'photo.jpeg', { base64: p.mediaData.replace(/\s/g, '') });
    m.set('photo', await file.save(M));
  }
  return m.save(null, M);
});

define('getMessages', async req => {
  const u = me(req), d = await getDialogue(req.params.dialogueId);
  if (isPrivate(d) && !isMember(d, u.id) && !u.get('isAdmin')) fail('not a member of this chat');
  const q = query('Messages').equalTo('dialogue', d.id).descending('createdAt').limit(100);
  const after = toDate(req.params.laterThan);
  if (after) q.greaterThan('createdAt', after);
  const list = (await q.find(M)).reverse();
  if (isPrivate(d)) await d.save(d.get('founderId') === u.id ? { readbyfounder: true } : { readbyguest: true }, M);
  return list;
});

define('likeMessage', async req => {
  const u = me(req), m = await query('Messages').get(req.params.messageId, M).catch(() => fail('no such message'));
  if ((m.get('likedBy') || []).includes(u.id)) fail('already liked this message');
  if (m.get('senderId') === u.id) fail('you cannot like your own message');
  m.addUnique('likedBy', u.id);
  m.increment('likes');
  await m.save(null, M);
  const sender = await getUser(m.get('senderId'));
  sender.increment('rating');
  await sender.save(null, M);
  const like = { type: 'message_like', message: m.id, dialogue: m.get('dialogue'), liker: u.id };
  publish(sender.id, like);
  publish(m.get('dialogue'), like);
  return m.get('likes');
});

async function removeMessage(m) {
  const d = await getDialogue(m.get('dialogue'));
  await m.destroy(M);
  publish(d.id + 'deletes', { type: 'delete', messageId: m.id, dialogue: d.id, senderId: m.get('senderId'), deletedAt: new Date().toISOString() });
  if (isPrivate(d)) [d.get('founderId'), d.get('guestId')].forEach(id => publish(id, { ...messageJson(m, d), message: '*****' }));
}

define('deleteMessage', async req => {
  const u = me(req), m = await query('Messages').get(req.params.messageId, M).catch(() => fail('no such message'));
  if (m.get('senderId') !== u.id && !canBan(u, await getDialogue(m.get('dialogue')))) fail('you can only delete your own messages');
  await removeMessage(m);
  return 'deleted';
});

define('translateMessage', async req => {
  const { text, lang, persist, messageId } = req.params;
  me(req);
  // No translation service is reachable offline: the answer is the text marked with its target language.
  const translated = `[${lang}] ${text}`;
  if (persist && messageId) {
    const m = await query('Messages').get(messageId, M).catch(() => null);
    if (m) await m.save({ translations: { ...(m.get('translations') || {}), [lang]: translated } }, M);
  }
  return translated;
});

// ---- chats ----

define('getMyChats', async req => {
  const u = me(req), since = toDate(req.params.laterThen);
  const q = Parse.Query.or(query('Dialogues').equalTo('founderId', u.id), query('Dialogues').equalTo('guestId', u.id),
    query('Dialogues').containsAll('members', [u.id]));
  q.descending('updatedAtByClient').limit(200);
  if (since) q.greaterThan('updatedAtByClient', since);
  return (await q.find(M)).filter(d => !d.get('closed') && !(d.get('left') || []).includes(u.id));
});

define('getTopChats', async req => {
  me(req);
  const q = query('Dialogues').equalTo('private', false).descending('msgCount').limit(50);
  if (req.params.searchText) q.matches('guestname', escape(req.params.searchText), 'i');
  const since = toDate(req.params.laterThen);
  if (since) q.greaterThan('updatedAtByClient', since);
  return (await q.find(M)).filter(d => !d.get('prison'));
});

define('getPrivate', async req => {
  const u = me(req), d = await findPrivate(u.id, req.params.friendId);
  if (!d || (d.get('left') || []).includes(u.id)) fail('no private chat with this user');
  return d;
});

define('createPrivateChat', async req => openPrivate(me(req), req.params.friendId, req.params.friendName));

define('getSupport', async req => openPrivate(me(req), SUPPORT, 'Support'));

define('getChat', async req => {
  const u = me(req), d = await getDialogue(req.params.dialogueId);
  if (isPrivate(d) && !isMember(d, u.id) && !u.get('isAdmin')) fail('not a member of this chat');
  return d;
});

define('startRandomChat', async req => {
  const u = me(req);
  await u.fetch(M);
  const users = (await query(Parse.User).notEqualTo('objectId', u.id).limit(1000).find(M)).filter(x => x.get('acceptRandoms') !== false
    && !(u.get('blocked') || []).includes(x.id) && !(x.get('blocked') || []).includes(u.id));
  if (!users.length) fail('no users available for a random chat');
  return openPrivate(u, users[Math.floor(Math.random() * users.length)].id);
});

define('reportMessage', async req => {
  const u = me(req), p = req.params, r = new Parse.Object('Reports');
  r.setACL(new Parse.ACL());
  await r.save({ reporterId: u.id, dialogueId: p.dialogueId, messageId: p.messageId, senderId: p.senderId, private: !!p.private, reason: p.reason }, M);
  return 'reported';
});

const exitChat = async req => {
  const u = me(req), d = await getDialogue(req.params.chat);
  if (!isMember(d, u.id)) fail('not a member of this chat');
  d.addUnique('left', u.id);
  d.remove('members', u.id);
  if (isPrivate(d)) {
    d.set('closed', true);
    publish(partnerOf(d, u.id), { deleteChat: d.id });
  }
  await d.save(null, M);
  return 'left';
};
define('exitPrivateChat', exitChat);
define('exitGroupChat', exitChat);

define('backup', async req => {
  const u = me(req);
  const more = u.get('more') ? await u.get('more').fetch(M) : new Parse.Object('UserData');
  more.setACL(acl([u.id]));
  await more.save({ favorites: req.params.favorites || [] }, M);
  if (!u.get('more')) await u.save({ more }, M);
  return 'saved';
});

// ---- people ----

define('checkOnline', async req => {
  me(req);
  const d = await getDialogue(req.params.dialogue), since = Date.now() - 15 * 60000;
  const ids = [d.get('founderId'), d.get('guestId'), ...(d.get('members') || [])];
  const users = await query(Parse.User).containedIn('objectId', ids).limit(500).find(M);
  return users.map(u => userMap(u, { mod: canBan(u, d) && !u.get('isAdmin'), founder: u.id === d.get('founderId') }))
    .filter(x => x.updatedAt.getTime() > since);
});

define('getMods', async req => {
  me(req);
  const d = await getDialogue(req.params.dialogue);
  const ids = isPrivate(d) ? [] : [d.get('founderId'), ...(d.get('groupAdmins') || [])];
  const users = await query(Parse.User).containedIn('objectId', ids).find(M);
  return users.map(u => userMap(u, { mod: true, founder: u.id === d.get('founderId') }));
});

define('userSearch', async req => {
  const u = me(req), s = escape(String(req.params.string || '').trim());
  if (s.length < 3) return [];
  const q = Parse.Query.or(query(Parse.User).matches('username', s, 'i'), query(Parse.User).matches('profileName', s, 'i'));
  return (await q.notEqualTo('objectId', u.id).limit(50).find(M)).map(x => userMap(x));
});

define('getUsernameByPhone', async req => {
  const phone = digits(req.params.phone);
  const users = phone ? await query(Parse.User).matches('phone', phone.slice(-6) + '$').find(M) : [];
  const u = users.find(x => digits(x.get('phone')) === phone);
  if (!u) fail('no users found with such a phone number');
  return u.get('username');
});

define('checkUsername', async req => {
  const name = String(req.params.username || '').toLowerCase();
  const taken = await query(Parse.User).equalTo('username', name).first(M);
  return taken ? `${name} is taken` : `${name} is available`;
});

define('saveUserData', async req => {
  const u = me(req), p = req.params;
  await u.fetch(M);
  if (p.username !== undefined && p.username.toLowerCase() !== u.get('username')) {
    const name = p.username.toLowerCase();
    const last = u.get('usernameChangedAt');
    if (last && Date.now() - last.getTime() < 30 * 86400000) fail('the username can be changed only once a month');
    if (await query(Parse.User).equalTo('username', name).first(M)) fail('this username is already taken');
    u.set({ username: name, usernameChangedAt: new Date() });
  }
  if (p.email !== undefined && p.email !== u.get('email')) {
    const email = p.email.toLowerCase();
    if (await query(Parse.User).equalTo('email', email).notEqualTo('objectId', u.id).first(M)) fail('this email already exists');
    u.set('email', email);
  }
  if (p.phone !== undefined && p.phone !== u.get('phone')) {
    const same = await query(Parse.User).matches('phone', digits(p.phone).slice(-6) + '$').notEqualTo('objectId', u.id).find(M);
    if (same.some(x => digits(x.get('phone')) === digits(p.phone))) fail('this phone number is already taken');
    u.set('phone', p.phone);
  }
  if (p.country !== undefined) u.set('country', p.country);
  return u.save(null, M);
});

define('recoverPassword', async req => {
  const email = String(req.params.email || '').toLowerCase();
  const u = email && await query(Parse.User).equalTo('email', email).first(M);
  if (!u) fail('no such email');
  // No mail can be sent from here: the request is recorded as the app's phone requests are (Passwords).
  const r = new Parse.Object('Passwords');
  r.setACL(new Parse.ACL());
  await r.save({ username: u.get('username'), email }, M);
  return 'sent';
});

Parse.Cloud.beforeSave('Passwords', async req => {
  if (req.master) return;
  const r = req.object;
  const u = await query(Parse.User).equalTo('username', String(r.get('username') || '').toLowerCase()).first(M);
  if (!u) fail('couldnt find username');
  if (r.get('phone') && u.get('phone') && digits(r.get('phone')) !== digits(u.get('phone'))) fail('validation failed: phone');
  r.setACL(new Parse.ACL());
});

// the backend ends super powers at their expiry date: a user read after it has isVIP false, and is stored so
Parse.Cloud.afterFind(Parse.User, async req => {
  const ended = req.objects.filter(u => u.get('isVIP') && !vipActive(u));
  ended.forEach(u => u.set('isVIP', false));
  if (ended.length) await Parse.Object.saveAll(ended, M);
  return req.objects;
});

Parse.Cloud.beforeSave(Parse.User, async req => {
  const u = req.object;
  if (!req.master) for (const k of PROTECTED) if (u.dirtyKeys().includes(k)) req.original && req.original.has(k) ? u.set(k, req.original.get(k)) : u.unset(k);
  if (!req.original) {
    const defaults = { rating: 0, antiKarma: 0, avatar: 0, isAdmin: false, isVIP: false, accesories: NO_ACCESSORIES, accessories: [] };
    for (const k in defaults) if (u.get(k) === undefined) u.set(k, defaults[k]);
  }
});

// ---- blocks and bans ----

async function setBlock(u, targetId, blocked) {
  const t = await getUser(targetId);
  blocked ? u.addUnique('blocked', t.id) : u.remove('blocked', t.id);
  blocked ? t.addUnique('blockedBy', u.id) : t.remove('blockedBy', u.id);
  await Parse.Object.saveAll([u, t], M);
  publish(t.id, { blocked, by: u.id });
}

define('BlockPrivate', async req => { await setBlock(me(req), req.params.blockedId, true); return 'blocked'; });
define('UnblockPrivate', async req => { await setBlock(me(req), req.params.blockedId, false); return 'unblocked'; });

define('UnblockAllPrivates', async req => {
  const u = me(req);
  await u.fetch(M);
  for (const id of [...(u.get('blocked') || [])]) await setBlock(u, id, false);
  return 'unblocked';
});

define('getBlockedUsers', async req => {
  const u = me(req);
  await u.fetch(M);
  const users = await query(Parse.User).containedIn('objectId', u.get('blocked') || []).find(M);
  return users.map(x => ({ userId: x.id, profilename: nameOf(x), avatar: x.get('avatar') || 0 }));
});

define('canIBan', async req => ({ canIBan: canBan(me(req), await getDialogue(req.params.dialogueId)) }));

const banMap = b => ({ user: b.get('user'), endsAt: b.get('endsAt'), adminName: b.get('adminName'), reason: b.get('reason'), blocked: true });

define('BanUser', async req => {
  const u = me(req), p = req.params, d = await getDialogue(p.dialogueId);
  if (!canBan(u, d)) fail('you cannot ban in this chat');
  const target = await getUser(p.blockedId);
  if (target.get('isAdmin')) fail('admins cannot be banned');
  const where = u.get('isAdmin') ? 'all' : d.id;
  const before = await query('Bans').equalTo('blockedId', target.id).count(M);
  const ban = new Parse.Object('Bans');
  ban.setACL(new Parse.ACL());
  await ban.save({ blockedId: target.id, user: where, endsAt: new Date(Date.now() + (before + 1) * 86400000), adminId: u.id,
    adminName: nameOf(u), reason: p.reason, messageId: p.messageId, lastmessage: p.lastmessage }, M);
  if (where === 'all') {
    await target.save({ banned: true, bannedUntil: ban.get('endsAt') }, M);
    publish(target.id, { type: 'ban', user: 'all', endsAt: ban.get('endsAt').toISOString(), reason: p.reason });
  }
  const m = await query('Messages').get(p.messageId, M).catch(() => null);
  if (m) await removeMessage(m);
  return banMap(ban);
});

define('getBan', async req => {
  const u = me(req), id = req.params.blockedId || u.id;
  if (id !== u.id && !u.get('isAdmin')) fail('not allowed');
  const all = await activeBan(id, ['all']), ban = all || (await activeBan(id));
  const user = await getUser(id);
  if (!all && user.get('banned')) await user.save({ banned: false }, M); // an app-wide ban that ran out
  return ban ? banMap(ban) : { blocked: false, reason: '' };
});

define('appealBan', async req => {
  const u = me(req), p = req.params, d = await openPrivate(u, SUPPORT, 'Support');
  const m = new Parse.Object('Messages');
  stamp(m, u);
  await m.save({ message: `Appeal (${p.lang}): ${p.reason}; time left: ${p.timeleft}`, dialogue: d.id, receiver: SUPPORT, antiFlood: true }, M);
  return d.id;
});

define('getPrison', async req => {
  const u = me(req), lang = req.params.lang || 'en';
  const d = await query('Dialogues').equalTo('prison', true).containsAll('lang', [lang]).first(M);
  return (d || await newGroup(u, 'Prison', 'group', { prison: true, lang: [lang], groupAdmins: [], founderId: SYSTEM, foundername: 'Prison' })).id;
});

// ---- karma: gifts, accessories, super powers ----

define('sendGift', async req => {
  const u = me(req), p = req.params, price = GIFTS[p.artifactName];
  if (!price) fail('unknown gift');
  if (p.receiptData) fail('code201: the purchase could not be verified');
  await u.fetch(M);
  if (karma(u) < price) fail('code30: not enough karma');
  const r = await getUser(p.receiverId);
  u.increment('antiKarma', price);
  r.increment('rating', Math.floor(price / 2));
  r.increment(GIFT_FIELD[p.artifactName], p.artifactName === 'diamond10' ? 10 : 1);
  await Parse.Object.saveAll([u, r], M);
  if (p.dialogueId && p.dialogueId !== 'freshDialogue') {
    const m = new Parse.Object('Messages');
    await m.save({ senderId: SYSTEM, name: nameOf(u), avatar: 0, message: `${nameOf(u)}: ${p.artifactName}`, dialogue: p.dialogueId,
      receiver: r.id, antiFlood: true, gift: p.artifactName }, M);
  }
  publish(r.id, { type: 'private_notification', gift: p.artifactName, senderId: u.id, name: nameOf(u), dialogue: p.dialogueId || '' });
  return karma(u);
});

define('getAccessories', async req => {
  const u = me(req);
  await u.fetch(M);
  const owned = u.get('accessories') || [], slots = [...(u.get('accesories') || NO_ACCESSORIES)];
  let cost = 0;
  for (const key of req.params.accessories || []) {
    const [slot, index] = SLOTS[key[0]] || fail('unknown accessory ' + key);
    const id = key.slice(1), long = `${slot}_${id}`;
    if (id !== '0' && !owned.includes(long)) { cost += ACCESSORY_PRICES[long] || ACCESSORY_PRICE; owned.push(long); }
    slots[index] = key;
    slots[index + 1] = long;
  }
  if (karma(u) < cost) fail('code30: not enough karma');
  u.increment('antiKarma', cost);
  await u.save({ accessories: owned, accesories: slots }, M);
  return slots;
});

Parse.Cloud.beforeSave('Purchases', async req => {
  if (req.master) return;
  const u = me(req), p = req.object;
  await u.fetch(M);
  if (p.get('product') !== 'TRIAL') fail('code201: the purchase could not be verified');
  if (u.get('trialUsed')) fail('code200: the trial was already used');
  if (karma(u) < TRIAL_PRICE) fail('code30: not enough karma');
  const from = Math.max(Date.now(), (u.get('vipExpDate') || new Date(0)).getTime());
  u.increment('antiKarma', TRIAL_PRICE);
  await u.save({ isVIP: true, vipExpDate: new Date(from + 7 * 86400000), trialUsed: true }, M); // the week the app offers
  p.set('userId', u.id);
  p.setACL(acl([u.id]));
});

define('sendReceipts', async req => {
  const r = new Parse.Object('Receipts');
  r.setACL(new Parse.ACL());
  await r.save({ userId: req.user ? req.user.id : null, data: req.params.data }, M);
  return 'received';
});
