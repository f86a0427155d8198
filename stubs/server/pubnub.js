// Stands in for the PubNub network (REST calls of pubnub-gson 4.31.3 with origin 127.0.0.1:1338, http):
// subscribe (handshake and long poll), publish (GET and POST), history v2, fetch and delete v3, time,
// presence leave/heartbeat; plus GET /ip answering the caller's address as plain text.
// Messages are kept in memory per channel; any publish/subscribe keys are accepted.
const http = require('http');

const channels = new Map(); // channel -> [{tt: BigInt, msg, uuid}]
const waiting = new Set(); // pending long polls: {chans, tt, sub, respond}
let lastTt = 0n;

function nextTt() {
  const now = BigInt(Date.now()) * 10000n;
  lastTt = now > lastTt ? now : lastTt + 1n;
  return lastTt;
}

function stored(ch) {
  if (!channels.has(ch)) channels.set(ch, []);
  return channels.get(ch);
}

function envelope(sub, ch, e) {
  return `{"a":"1","f":0,"i":${JSON.stringify(e.uuid)},"p":{"t":"${e.tt}","r":1},"k":${JSON.stringify(sub)},` +
    `"c":${JSON.stringify(ch)},"d":${JSON.stringify(e.msg)},"b":${JSON.stringify(ch)}}`;
}

function newerThan(chans, tt, sub) {
  const out = [];
  let max = tt;
  for (const ch of chans) for (const e of stored(ch)) if (e.tt > tt) {
    out.push([e.tt, envelope(sub, ch, e)]);
    if (e.tt > max) max = e.tt;
  }
  out.sort((x, y) => (x[0] < y[0] ? -1 : 1));
  return { max, list: out.map(x => x[1]) };
}

// Publishes msg (any JSON value) on a channel and wakes the long polls that listen to it.
function publish(channel, msg, uuid = 'server') {
  const e = { tt: nextTt(), msg, uuid };
  stored(channel).push(e);
  for (const w of [...waiting]) if (w.chans.includes(channel)) w.respond();
  return e.tt;
}

function subscribe(res, sub, chans, tt) {
  const answer = () => {
    const { max, list } = newerThan(chans, tt, sub);
    res.end(`{"t":{"t":"${max}","r":1},"m":[${list.join(',')}]}`);
  };
  if (tt === 0n) return res.end(`{"t":{"t":"${lastTt || nextTt()}","r":1},"m":[]}`);
  if (newerThan(chans, tt, sub).list.length) return answer();
  const w = { chans, respond: () => { waiting.delete(w); clearTimeout(timer); answer(); } };
  const timer = setTimeout(w.respond, 30000);
  waiting.add(w);
  res.on('close', () => { waiting.delete(w); clearTimeout(timer); });
}

// Messages of ch older than start and not older than end, the newest `count` of them (the oldest with reverse).
function selectHistory(q, ch, countParam) {
  const count = Math.min(parseInt(q.get(countParam) || '100', 10), 100);
  const start = q.get('start') ? BigInt(q.get('start')) : null;
  const end = q.get('end') ? BigInt(q.get('end')) : null;
  const list = stored(ch).filter(e => (start === null || e.tt < start) && (end === null || e.tt >= end));
  return q.get('reverse') === 'true' ? list.slice(0, count) : list.slice(-count);
}

function history(q, ch) {
  const list = selectHistory(q, ch, 'count');
  const withTt = q.get('include_token') === 'true';
  const items = list.map(e => (withTt ? `{"message":${JSON.stringify(e.msg)},"timetoken":${e.tt}}` : JSON.stringify(e.msg)));
  const first = list.length ? list[0].tt : 0n, last = list.length ? list[list.length - 1].tt : 0n;
  return `[[${items.join(',')}],${first},${last}]`;
}

function deleteHistory(q, ch) {
  const a = q.get('start') ? BigInt(q.get('start')) : null, b = q.get('end') ? BigInt(q.get('end')) : null;
  const lo = a !== null && b !== null && a > b ? b : a, hi = a !== null && b !== null && a > b ? a : b;
  channels.set(ch, stored(ch).filter(e => !((lo === null || e.tt > lo) && (hi === null || e.tt <= hi))));
}

function handle(req, res, body) {
  const url = new URL(req.url, 'http://127.0.0.1');
  const p = url.pathname.split('/').map(decodeURIComponent);
  const q = url.searchParams;
  const ok = s => { res.writeHead(200, { 'Content-Type': 'application/json' }); res.end(s); };
  if (p[1] === 'ip') {
    res.writeHead(200, { 'Content-Type': 'text/plain' });
    return res.end(String(req.socket.remoteAddress).replace(/^::ffff:/, '') + '\n');
  }
  if (p[1] === 'time') return ok(`[${nextTt()}]`);
  if (p[1] === 'publish') { // /publish/{pub}/{sub}/0/{ch}/0[/{json}]
    const msg = JSON.parse(req.method === 'POST' ? body : p.slice(7).join('/'));
    return ok(`[1,"Sent","${publish(p[5], msg, q.get('uuid') || 'client')}"]`);
  }
  if (p[1] === 'v2' && p[2] === 'subscribe') { // /v2/subscribe/{sub}/{ch,ch}/0
    res.writeHead(200, { 'Content-Type': 'application/json' });
    const chans = p[4].split(',').filter(c => c && c !== ',' && !c.endsWith('-pnpres'));
    return subscribe(res, p[3], chans, BigInt(q.get('tt') || '0'));
  }
  if (p[1] === 'v2' && p[2] === 'history') return ok(history(q, p[6])); // /v2/history/sub-key/{sub}/channel/{ch}
  if (p[1] === 'v3' && p[2] === 'history' && req.method === 'GET') { // fetch messages: /v3/history/sub-key/{sub}/channel/{ch,ch}
    const out = p[6].split(',').map(ch => `${JSON.stringify(ch)}:[${selectHistory(q, ch, 'max').map(e =>
      `{"message":${JSON.stringify(e.msg)},"timetoken":"${e.tt}","uuid":${JSON.stringify(e.uuid)}}`).join(',')}]`);
    return ok(`{"status":200,"error":false,"error_message":"","channels":{${out.join(',')}}}`);
  }
  if (p[1] === 'v3' && p[2] === 'history' && req.method === 'DELETE') {
    deleteHistory(q, p[6]);
    return ok('{"status":200,"error":false,"error_message":""}');
  }
  if (p[1] === 'v2' && p[2] === 'presence') { // .../channel/{ch}/leave or /heartbeat
    return ok(`{"status":200,"message":"OK","action":${JSON.stringify(p[7] || '')},"service":"Presence"}`);
  }
  res.writeHead(404, { 'Content-Type': 'application/json' });
  res.end('{"status":404,"error":true,"message":"not supported by the stand-in"}');
}

const server = http.createServer((req, res) => {
  let body = '';
  req.on('data', d => { body += d; });
  req.on('end', () => {
    try { handle(req, res, body); } catch (e) {
      res.writeHead(400, { 'Content-Type': 'application/json' });
      res.end(JSON.stringify({ status: 400, error: true, message: String(e.message) }));
    }
  });
});

module.exports = { server, publish };
