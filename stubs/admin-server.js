// Stand-in for the store's admin server, for runs and tests on this machine: plain Node, built-in
// modules only. Start: ADMIN_KEY=<key> node stubs/admin-server.js [port] (port 0 picks a free one;
// it prints the port). It serves /admin/v1/... on 127.0.0.1 from stubs/store.json, read at start;
// what it changes stays in memory. Times in the data are relative to the start.
'use strict';
const http = require('http'), fs = require('fs'), path = require('path');
const KEY = process.env.ADMIN_KEY || '', DAY = 86400000, IST = 330 * 60000, start = Date.now();
const data = JSON.parse(fs.readFileSync(path.join(__dirname, 'store.json'), 'utf8'));
const ago = days => start - days * DAY, istDate = ms => new Date(ms + IST).toISOString().slice(0, 10);
const UUID = /^[a-f0-9]{8}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{12}$/;
const orders = data.orders.map(o => ({...o, at: ago(o.daysAgo)})), referrals = data.referrals.map(r => ({...r, at: ago(r.daysAgo)}));
const hairTests = data.hairTests.map(h => ({...h, createdAt: start - h.hoursAgo * 3600000})).sort((a, b) => b.createdAt - a.createdAt);
const campaigns = data.campaigns.map(c => ({...c, createdAt: ago(c.createdDaysAgo), clicks: c.clicks.map(k => ({uid: k.uid, at: ago(k.daysAgo)}))}));
class Refusal extends Error { constructor(code, message) { super(message); this.code = code; } }
const refuse = (code, message) => { throw new Refusal(code, message); };

// A subscriber counts while one of its devices was seen within 90 days.
const active = s => s.devices.filter(d => d.lastSeenDaysAgo <= 90);
const subscribers = () => data.subscribers.filter(s => active(s).length > 0);

function sales(days) {
  if (!/^\d+$/.test(days || '') || days < 1 || days > 90) refuse(400, 'days must be a whole number from 1 to 90.');
  const now = Date.now(), from = istDate(now - (days - 1) * DAY), to = istDate(now);
  const inRange = list => list.filter(x => istDate(x.at) >= from && x.at <= now);
  // Like the real report, it reads at most reportLimit orders, newest first, and says when that cut the range.
  const all = inRange(orders).sort((a, b) => b.at - a.at), read = all.slice(0, data.reportLimit), kept = read.filter(o => !o.cancelled);
  const value = o => o.total - (o.refund || 0), sum = f => kept.reduce((n, o) => n + (o[f] || 0), 0), add = (map, key, orders, amount) => { const row = map[key] || (map[key] = {orders: 0, value: 0}); row.orders += orders; row.value += amount; };
  const channels = {}, daily = {}, products = {}, campaignsOut = {}, clicks = campaigns.flatMap(c => c.clicks.map(k => ({id: c.id, ...k})));
  for (const o of kept) {
    add(channels, o.channel, 1, value(o)); add(daily, istDate(o.at), 1, value(o));
    for (const line of o.lines || []) { const row = products[line.product] || (products[line.product] = {units: 0, value: 0}); row.units += line.units; row.value += line.units * line.price; }
    // An order counts for the campaign whose notification its customer last clicked within attributionDays before it.
    const click = clicks.filter(k => o.uid && k.uid === o.uid && k.at <= o.at && o.at - k.at <= data.attributionDays * DAY).sort((a, b) => b.at - a.at)[0];
    if (click) add(campaignsOut, click.id, 1, value(o));
  }
  const total = kept.reduce((n, o) => n + value(o), 0), events = inRange(referrals), count = type => events.filter(e => e.type === type), points = type => count(type).reduce((n, e) => n + e.points, 0);
  const notes = [`${kept.length} orders counted from ${from} to ${to}.`]; if (all.length > read.length) notes.push(`Only the newest ${read.length} of ${all.length} orders were read.`);
  return {start: from, end: to, generatedAt: now, incomplete: all.length > read.length, lineItemsIncomplete: kept.some(o => !o.lines), notes,
    metrics: {currencies: ['INR'], orders: kept.length, valueLessRefunds: total, averageOrderValue: kept.length ? Math.round(total / kept.length) : 0,
      paid: kept.filter(o => o.payment === 'paid').length, fulfilled: kept.filter(o => o.fulfilled).length, cancelled: read.length - kept.length,
      pendingPayment: kept.filter(o => o.payment !== 'paid').length, refunds: sum('refund'), discounts: sum('discount'), shipping: sum('shipping'), tax: sum('tax'), channels, daily, products},
    referral: {referredRegistrations: count('registration').length, pointsCredited: points('credit'), pointsReversed: points('reversal'), rewardEmailsSent: count('email').length},
    attribution: {model: `Orders within ${data.attributionDays} days after a click, by the last click`, campaigns: campaignsOut}};
}

function hairPage(before) {
  const cursor = before === null ? Infinity : Number(before);
  if (!(cursor > 0)) refuse(400, 'before must be a positive time.');
  const older = hairTests.filter(h => h.createdAt < cursor), page = older.slice(0, data.hairTestPage);
  return {items: page.map(h => ({id: h.id, name: h.name, concern: h.answers.concern, createdAt: h.createdAt, hasPhoto: !!h.photo})), nextBefore: older.length > page.length ? page[page.length - 1].createdAt : 0};
}

// A campaign sends for sendSeconds after it is published, then it is complete.
function view(c) {
  const status = c.status === 'sending' && Date.now() - c.publishedAt >= data.sendSeconds * 1000 ? (c.status = 'complete') : c.status;
  const uniqueClicks = new Set(c.clicks.map(k => k.uid)).size;
  return {id: c.id, title: c.title, body: c.body, url: c.url, audience: c.audience, selected: c.selected, status, testsAccepted: c.testsAccepted, targeted: c.targeted, accepted: c.accepted, failed: c.failed, displayed: c.displayed, uniqueClicks, clickRate: c.accepted ? uniqueClicks * 100 / c.accepted : 0};
}
const find = id => campaigns.find(c => c.id === id) || refuse(404, 'No such campaign.');
const draft = c => c.status === 'draft' || refuse(409, 'This campaign is no longer a draft.');

function save(body) {
  const text = v => typeof v === 'string' ? v.trim() : '';
  if (!UUID.test(body.id || '')) refuse(400, 'A campaign id is a lowercase UUID.');
  if (!text(body.title) || !text(body.body)) refuse(400, 'Add a title and message.');
  if (text(body.title).length > 80 || text(body.body).length > 400) refuse(400, 'The title or message is too long.');
  let url; try { url = new URL(text(body.url)); } catch (e) { url = null; }
  if (!url || url.protocol !== 'https:' || !['pridavia.com', 'www.pridavia.com'].includes(url.hostname)) refuse(400, 'Use an https://pridavia.com/ link.');
  if (!['all', 'selected'].includes(body.audience)) refuse(400, 'The audience is all or selected.');
  const known = new Set(subscribers().map(s => s.uid)), selected = body.audience === 'selected' ? [...new Set(body.selected || [])] : [];
  if (body.audience === 'selected' && (!selected.length || !selected.every(uid => known.has(uid)))) refuse(400, 'Choose at least one known customer.');
  let c = campaigns.find(x => x.id === body.id);
  if (c) draft(c); else campaigns.push(c = {id: body.id, status: 'draft', createdAt: Date.now(), testsAccepted: 0, targeted: 0, accepted: 0, failed: 0, displayed: 0, clicks: []});
  Object.assign(c, {title: text(body.title), body: text(body.body), url: text(body.url), audience: body.audience, selected});
  return {id: c.id};
}

function test(c, body) {
  draft(c); const s = subscribers().find(x => x.uid === body.uid) || refuse(400, 'Choose a subscriber with a notification device.');
  if (!active(s).some(d => d.valid)) refuse(409, 'That subscriber\u2019s devices did not accept the test.');
  c.testsAccepted++; return {ok: true, testsAccepted: c.testsAccepted};
}

function publish(c, body) {
  draft(c); if (c.testsAccepted < 1) refuse(409, 'Send a test first.');
  if (body.testReceived !== true || body.confirmedTitle !== c.title) refuse(400, 'Confirm the test and the title first.');
  const audience = subscribers().filter(s => c.audience === 'all' || c.selected.includes(s.uid)), devices = audience.flatMap(active);
  Object.assign(c, {status: 'sending', publishedAt: Date.now(), targeted: devices.length, failed: devices.filter(d => !d.valid).length, accepted: audience.filter(s => active(s).some(d => d.valid)).length});
  return view(c);
}

function cancel(c) {
  if (!['draft', 'sending'].includes(view(c).status)) refuse(409, 'Only a draft or a sending campaign can be cancelled.');
  c.status = 'cancelled'; return view(c);
}

function route(method, url, body) {
  const parts = url.pathname.split('/').slice(1), [root, version, what, id, action] = parts;
  if (root !== 'admin' || version !== 'v1' || parts.length > 5) refuse(404, 'Not found.');
  const get = method === 'GET' && !action, post = method === 'POST';
  if (get && what === 'status' && !id) return {ok: true};
  if (get && what === 'sales' && !id) return sales(url.searchParams.get('days'));
  if (get && what === 'recipients' && !id) return {recipients: subscribers().map(s => ({uid: s.uid, name: s.name, phone: s.phone, devices: active(s).length}))};
  if (get && what === 'hair-tests' && !id) return hairPage(url.searchParams.get('before'));
  if (get && what === 'hair-tests') { const h = hairTests.find(x => x.id === id) || refuse(404, 'No such enquiry.'); return {id: h.id, name: h.name, phone: h.phone, createdAt: h.createdAt, expiresAt: h.createdAt + 90 * DAY, answers: h.answers, photo: h.photo, consentVersion: h.consentVersion}; }
  if (get && what === 'campaigns' && !id) return {campaigns: [...campaigns].sort((a, b) => b.createdAt - a.createdAt).map(view)};
  if (post && what === 'campaigns' && !id) return save(body);
  if (post && what === 'campaigns' && action === 'test') return test(find(id), body);
  if (post && what === 'campaigns' && action === 'publish') return publish(find(id), body);
  if (post && what === 'campaigns' && action === 'cancel') return cancel(find(id));
  refuse(404, 'Not found.');
}

const server = http.createServer((req, res) => {
  let raw = ''; req.setEncoding('utf8'); req.on('data', chunk => raw += chunk); req.on('end', () => {
    let code = 200, reply;
    try {
      if (!KEY || req.headers.authorization !== 'Bearer ' + KEY) refuse(401, 'Wrong admin key.');
      let body = {}; if (req.method === 'POST') { try { body = JSON.parse(raw || '{}'); } catch (e) { refuse(400, 'The body is not JSON.'); } if (!body || typeof body !== 'object') refuse(400, 'The body is not a JSON object.'); }
      reply = route(req.method, new URL(req.url, 'http://127.0.0.1'), body);
    } catch (e) { code = e.code || 500; reply = {error: e instanceof Refusal ? e.message : 'Server error.'}; if (!(e instanceof Refusal)) console.error(e); }
    res.writeHead(code, {'Content-Type': 'application/json'}); res.end(JSON.stringify(reply));
  });
});
server.listen(Number(process.argv[2] || 8080), '127.0.0.1', () => console.log(server.address().port));
