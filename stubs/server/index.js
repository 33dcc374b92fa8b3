// Stand-in for the app's chat backend (the original cannot be had): HTTP routes, socket.io 2.x and
// Parse Server on one port. Rooms, members, codes and messages live in memory;
// uploaded files on disk under data/.
const fs = require('fs'), path = require('path'), http = require('http'), crypto = require('crypto');
const express = require('express'), multer = require('multer');
const PORT = +process.env.PORT || 8888;
const DATA = path.join(__dirname, 'data'), UPLOADS = path.join(DATA, 'uploads');
fs.mkdirSync(UPLOADS, { recursive: true });
process.chdir(DATA); // Parse keeps its logs and (FileSystemAdapter) files under the working folder
const { ParseServer, FileSystemAdapter } = require('parse-server');
const cfg = Object.assign(require('./config.json'), { serverURL: `http://127.0.0.1:${PORT}/parse` });
const FILE_TYPES = ['pdf', 'doc', 'docx', 'jpg', 'jpeg', 'png'];
const CODE_LIFE = { 1: 25 * 1000, 2: 5 * 86400 * 1000 };

const rooms = new Map(), msgs = new Map(), codes = new Map(), users = new Map(), sent = new Map();
const now = () => new Date().toISOString();
const newId = () => crypto.randomBytes(12).toString('hex');
const ext = name => path.extname(String(name || '')).slice(1).toLowerCase();
const user = uid => users.get(uid) || users.set(uid, { tokens: new Set(), sync: '' }).get(uid);

// ---- Parse look-ups (nickname and picture file name of users) ----
const parse = (p, opt) => fetch(cfg.serverURL + p, Object.assign({ headers: { 'X-Parse-Application-Id': cfg.appId,
    'X-Parse-Master-Key': cfg.masterKey, 'Content-Type': 'application/json' } }, opt)).then(r => r.json());
// The _User fields of the app, declared at start so that a query by phoneNumber works on a new
// database too (PostgreSQL has no column before the first write).
const USER_FIELDS = { phoneNumber: 'String', firstName: 'String', lastName: 'String', nickname: 'String', imageFile: 'File',
    FirebaseUID: 'String', enabledNotification: 'Boolean', autoSavePhotos: 'Boolean' };
async function userSchema() {
    const s = await parse('/schemas/_User'), fields = {};
    for (const [k, type] of Object.entries(USER_FIELDS)) if (!(s.fields && s.fields[k])) fields[k] = { type };
    if (Object.keys(fields).length)
        await parse('/schemas/_User', { method: s.fields ? 'PUT' : 'POST', body: JSON.stringify({ className: '_User', fields }) });
}
// Map user id -> {nickname, user_image}; null when Parse could not be asked.
async function people(ids) {
    ids = [...new Set(ids)].filter(Boolean);
    const out = new Map();
    if (!ids.length) return out;
    try {
        const r = await parse('/classes/_User?limit=1000&where=' + encodeURIComponent(JSON.stringify({ objectId: { $in: ids } })));
        if (!r.results) return null;
        for (const u of r.results) out.set(u.objectId, { nickname: u.nickname || '', user_image: u.imageFile ? u.imageFile.name : '' });
        return out;
    } catch (e) { return null; }
}
const who = (p, uid) => (p && p.get(uid)) || { nickname: '', user_image: '' };
// False only when Parse answered and has no such user (the list routes then answer error 2).
const known = async uid => { const p = uid && await people([uid]); return !!uid && (p === null || p.has(uid)); };

// ---- rooms and messages as the client sees them ----
const active = room => [...room.members].filter(([, mb]) => mb.active).map(([uid]) => uid);
const isMember = (room, uid) => !!(room && !room.deleted && room.members.has(uid) && room.members.get(uid).active);
const isAdmin = (room, uid) => room.creator === uid || (isMember(room, uid) && room.members.get(uid).admin === 1);
// An attachment is shown to others only once its file is uploaded.
const visible = (m, uid) => m.uploaded || m.user_id === uid;
const goneFor = (m, uid) => m.deleted || m.delFor.has(uid);
// read_count = sender + current members who read it or joined after it.
function readCount(m, room) {
    let n = 1;
    for (const [uid, mb] of room.members)
        if (mb.active && uid !== m.user_id && (m.read.has(uid) || mb.joined > m.created_at)) n++;
    return n;
}
function unread(room, uid) {
    const mb = room.members.get(uid);
    if (!mb || !mb.active) return 0;
    return room.msgs.filter(m => m.user_id !== uid && m.uploaded && !goneFor(m, uid) && !m.read.has(uid) && m.created_at >= mb.joined).length;
}
function msgOut(m, uid) {
    const mine = !m.deleted && m.delFor.has(uid);
    return {
        _id: m._id, sno: String(m.sno), group_id: m.group_id, user_id: m.user_id, nickname: m.nickname,
        user_image: m.user_image, message: m.message, message_type_id: m.type, message_type: m.type,
        mime_type: m.mime, thumbnail_key: m.thumb, check: m.check, tempChatId: m.tempChatId, fcmToken: m.fcmToken,
        created_at: m.created_at, updated_at: m.updated_at, is_deleted: m.deleted ? '1' : mine ? '2' : '0',
        del_user_id: m.deleted ? m.del_user_id : mine ? uid : '', is_uploaded: m.uploaded ? '1' : '0',
        is_disable: '0', read_count: String(readCount(m, rooms.get(m.group_id))), __v: 0
    };
}
const lastFor = (room, uid) => room.msgs.filter(m => visible(m, uid) && !goneFor(m, uid)).pop();
function roomOut(room, uid, data) {
    const mb = room.members.get(uid), last = lastFor(room, uid);
    const r = {
        group_id: room.group_id, title: room.title, room_description: room.room_description, group_image: room.group_image,
        creator: room.creator, user_id: uid, admin_status: mb && mb.active && uid !== room.creator ? mb.admin : 0,
        member_count: String(active(room).length), group_user_limit: room.group_user_limit,
        unread_msg: String(unread(room, uid)), valid: room.valid, code: room.code, code_type: room.code_type,
        code_date: room.code_date, last_message: last ? last.message : null, message_type: last ? last.type : '0',
        message_type_id: last ? last.type : '0', mime_type: last ? last.mime : '',
        msg_date: last ? last.created_at : room.created_at, created_at: room.created_at, updated_at: room.updated_at,
        is_group_deleted: room.deleted ? '1' : '0', is_user_deleted: mb && mb.active ? '0' : '1'
    };
    if (data) r.data = data;
    return r;
}
const touch = room => { room.touched = now(); return room; };

// ---- codes: unique among live codes, expired by the server itself ----
function setCode(room, type) {
    if (room.code !== '-1') codes.delete(room.code);
    let code;
    do code = String(crypto.randomInt(100000, 1000000)); while (codes.has(code));
    codes.set(code, room.group_id);
    Object.assign(touch(room), { code, code_type: type, code_date: now(), valid: '1' });
}
function clearCode(room) {
    codes.delete(room.code);
    Object.assign(touch(room), { code: '-1', code_type: '-1', valid: '-1' });
}
const codeLive = room => room.code !== '-1' && Date.now() - Date.parse(room.code_date) <= CODE_LIFE[room.code_type];
const codeGone = room => ({ error: 0, data: { group_id: room.group_id, code: '-1', creator: room.creator, code_type: '-1', valid: '-1' } });

// ---- web server ----
const app = express(), server = http.createServer(app), io = require('socket.io')(server);
const upload = multer({ limits: { fileSize: 8 * 1024 * 1024 } }).any();
const base = host => 'http://' + (host || '127.0.0.1:' + PORT);
const fileUrl = (host, gid, name) => `${base(host)}/files/${gid}/${encodeURIComponent(name)}`;

// Emits to every socket of the given users (never a broadcast to all when the list is empty).
function toUsers(uids, ev, payload) {
    uids = [...new Set(uids)];
    if (!uids.length) return;
    let t = io;
    for (const uid of uids) t = t.to('u:' + uid);
    t.emit(ev, payload);
}
const eachMember = (room, fn, skip) => active(room).filter(u => u !== skip).forEach(fn);

function route(name, fn, onError) {
    app.post('/' + name, (req, res) => upload(req, res, async err => {
        const b = req.body || {};
        try {
            if (err) throw err;
            res.json(await fn(b, req));
        } catch (e) {
            res.json(Object.assign({ error: 1, message: String(e.message || e) }, onError && onError(b)));
        }
    }));
}

// /grouplist: every room of the user, each with its latest messages.
route('grouplist', async b => {
    const u = b.user_id;
    if (!await known(u)) return { error: 2, message: 'Invalid user' };
    const currentTime = now(), limit = +b.limit || 0, page = +b.page || 0;
    let list = [...rooms.values()].filter(r => isMember(r, u)).sort((a, b) => b.updated_at.localeCompare(a.updated_at));
    if (limit) list = list.slice(page * limit, page * limit + limit);
    user(u).sync = currentTime;
    return { error: 0, currentTime, data: list.map(r => roomOut(r, u, r.msgs.filter(m => visible(m, u) && !goneFor(m, u)).slice(-10).map(m => msgOut(m, u)))) };
});

// /latest-group-list: what changed for the user since the last list answer.
route('latest-group-list', async b => {
    const u = b.user_id;
    if (!await known(u)) return { error: 2, message: 'Invalid user' };
    const currentTime = now(), since = user(u).sync, data = [];
    for (const room of rooms.values()) {
        const mb = room.members.get(u);
        if (!mb) continue;
        const changed = mb.active && !room.deleted ? room.msgs.filter(m => visible(m, u) &&
            (m.touched >= since || (m.delFor.get(u) || '') >= since)) : [];
        if (room.touched >= since || mb.touched >= since || changed.length)
            data.push(roomOut(room, u, changed.map(m => {
                const o = msgOut(m, u);
                if (o.is_deleted === '2') o.is_deleted = '1'; // deleted for this user: gone from every device of his
                return o;
            })));
    }
    user(u).sync = currentTime;
    return { error: 0, currentTime, data };
});

// /chat-list: older messages of one room, newest first, paged.
route('chat-list', async b => {
    const room = rooms.get(b.group_id), u = b.user_id;
    if (!isMember(room, u)) return { error: 1, message: 'Not a member of this room', data: [], chatListSize: 0 };
    const limit = +b.limit || 10, page = Math.max(1, +b.page || 1);
    const list = room.msgs.filter(m => visible(m, u)).reverse();
    return { error: 0, currentTime: now(), chatListSize: list.length,
        data: list.slice((page - 1) * limit, page * limit).map(m => msgOut(m, u)) };
});

// /chat-information: who read / received one message.
route('chat-information', async b => {
    const m = msgs.get(b.chat_id), data = { read: [], delivered: [], pending: [] };
    if (!m) return { error: 1, message: 'Message not found', data };
    const room = rooms.get(m.group_id), others = active(room).filter(u => u !== m.user_id), p = await people(others);
    for (const uid of others) {
        const row = Object.assign({ user_id: uid }, who(p, uid));
        if (m.read.has(uid)) data.read.push(Object.assign(row, { read_date: m.read.get(uid), delivered_date: m.deliv.get(uid) }));
        else if (m.deliv.has(uid)) data.delivered.push(Object.assign(row, { delivered_date: m.deliv.get(uid) }));
        else data.pending.push(row);
    }
    return { error: 0, data };
}, () => ({ data: { read: [], delivered: [], pending: [] } }));

function delivered(m, uid) {
    if (m && uid && uid !== m.user_id && !m.deliv.has(uid)) m.deliv.set(uid, now());
}
route('chat-delivered', async b => {
    delivered(msgs.get(b.chat_id), b.user_id);
    return { error: 0 };
});

// /delete-device-token: log-out of one device.
route('delete-device-token', async b => {
    if (b.user_id) user(b.user_id).tokens.delete(b.device_token);
    const s = b.socketId && io.sockets.connected[b.socketId];
    if (s) s.leave('u:' + b.user_id);
    return { error: 0 };
});

// /save_file: the file of an attachment message, then delivery to the other members.
const noMsg = b => ({ data: { _id: b.chat_id || '', sno: '0', group_id: '', user_id: '', message: '', message_type_id: '1' } });
route('save_file', async (b, req) => {
    const m = msgs.get(b.chat_id), f = (req.files || []).find(x => x.fieldname === 'profileimage');
    if (!m || m.type !== '1') return Object.assign({ error: 1, message: 'Message not found' }, noMsg(b));
    const name = path.basename(f ? f.originalname : '');
    if (!f || !FILE_TYPES.includes(ext(name))) return { error: 1, message: 'File type not accepted', data: msgOut(m, m.user_id) };
    fs.mkdirSync(path.join(UPLOADS, m.group_id), { recursive: true });
    fs.writeFileSync(path.join(UPLOADS, m.group_id, name), f.buffer);
    const first = !m.uploaded, room = rooms.get(m.group_id);
    Object.assign(m, { message: fileUrl(req.headers.host, m.group_id, name), uploaded: true, updated_at: now(), touched: now() });
    if (first) {
        Object.assign(touch(room), { updated_at: m.updated_at });
        toUsers(active(room).filter(u => u !== m.user_id), 'chatsend_v2', { error: 0, data: msgOut(m) });
    }
    return { error: 0, message: 'File uploaded', data: msgOut(m, m.user_id) };
}, noMsg);

app.use('/files', express.static(UPLOADS));

// ---- socket.io ----
const EVENTS = {
    // Register the socket for its user, answer with every room of the user (no messages).
    set_latest_update(s, d, u) {
        const data = [...rooms.values()].filter(r => r.members.has(u))
            .sort((a, b) => b.updated_at.localeCompare(a.updated_at)).map(r => roomOut(r, u, []));
        s.emit('latestUpdateddata', { error: 0, currentTime: now(), data });
    },
    addDeviceToken(s, d, u) {
        if (d.device_token) {
            for (const x of users.values()) x.tokens.delete(d.device_token);
            user(u).tokens.add(d.device_token);
        }
        s.emit('adddevicetoken', { error: 0 });
    },
    joinChat(s, d, u) {
        s.emit('joinchat', isMember(rooms.get(d.group_id), u) ? { error: 0 } : { error: 1, message: 'You are not a member of this room' });
    },
    groupDetails(s, d, u) {
        const room = rooms.get(d.group_id);
        s.emit('groupdetails', isMember(room, u) ? { error: 0, data: roomOut(room, u) } : { error: 1, message: 'You are not a member of this room' });
    },
    // Mark the room read by the user, push changed read counts.
    chatTack(s, d, u) {
        const room = rooms.get(d.group_id);
        if (!isMember(room, u)) return;
        for (const m of room.msgs) {
            if (m.user_id === u || m.read.has(u) || !m.uploaded || m.deleted) continue;
            const before = readCount(m, room);
            m.read.set(u, now());
            delivered(m, u);
            const after = readCount(m, room);
            if (after !== before) toUsers(active(room), 'setchangeReadCountV2', { error: 0, data: { _id: m._id, group_id: m.group_id, read_count: String(after) } });
        }
    },
    chatSend_V2: (s, d, u) => send(s, d, u, false),
    chatImageSend2V2: (s, d, u) => send(s, d, u, true),
    // "2" deletes the sender's message for everyone, "1" hides any message for the requester.
    deleteChatV2(s, d, u) {
        const m = msgs.get(d.chat_id), room = m && rooms.get(m.group_id);
        if (!m || !isMember(room, u)) return s.emit('deletechatV2', { error: 1, message: 'Message not found' });
        if (String(d.delete_type) === '2') {
            if (m.user_id !== u) return s.emit('deletechatV2', { error: 1, message: 'You can delete only your own messages for everyone' });
            if (!m.deleted) Object.assign(m, { deleted: true, del_user_id: u, updated_at: now(), touched: now() }), touch(room);
            toUsers(active(room), 'deletechatV2', { error: 0, data: msgOut(m, u) });
        } else {
            if (!m.delFor.has(u)) m.delFor.set(u, now());
            toUsers([u], 'deletechatV2', { error: 0, data: msgOut(m, u) });
        }
    },
    getMyLastMsgV2(s, d, u) {
        const room = rooms.get(d.group_id), m = room && lastFor(room, u);
        s.emit('setMyLastMsgV2', { error: 0, data: m ? msgOut(m, u)
            : { group_id: d.group_id, message: null, message_type_id: '0', message_type: '0', created_at: null, mime_type: '' } });
    },
    setudpateDeliverV2(s, d, u) {
        delivered(msgs.get(d.chat_id), u);
        s.emit('getudpateDeliverV2', { error: 0 });
    },
    // Creator or admin; idempotent.
    deleteCode(s, d, u) {
        const room = rooms.get(d.group_id);
        if (!room || room.deleted || !isAdmin(room, u)) return s.emit('deletecode', { error: 1, message: 'Only the owner or an admin can delete the code' });
        if (room.code === '-1') return s.emit('deletecode', codeGone(room));
        clearCode(room);
        toUsers(active(room), 'deletecode', codeGone(room));
    },
    groupDelete(s, d, u) {
        const room = rooms.get(d.group_id);
        if (!room || room.deleted || room.creator !== u) return s.emit('groupdelete', { error: 1, message: 'Only the owner can delete this room' });
        if (room.code !== '-1') clearCode(room);
        touch(room).deleted = true;
        toUsers(active(room), 'groupdelete', { error: 0, data: { _id: room.group_id, group_id: room.group_id, user_id: u, title: room.title } });
    },
    exitRoom(s, d, u) {
        const room = rooms.get(d.group_id);
        if (!isMember(room, u)) return s.emit('exitroom', { error: 1, message: 'You are not a member of this room' });
        if (room.creator === u) return s.emit('exitroom', { error: 1, message: 'The owner cannot leave the room; delete it instead' });
        leave(room, u);
        toUsers(active(room).concat(u), 'exitroom', { error: 0, data: exitData(room, u) });
    },
    // ---- events of the room screens (names and payloads, see README) ----
    // addGroup {user_id, title, room_description, group_image, group_user_limit} -> addgroup {error, data: room}
    addGroup(s, d, u) {
        const t = now(), group_id = newId(), limit = parseInt(d.group_user_limit, 10);
        const room = {
            group_id, title: String(d.title || ''), room_description: String(d.room_description || ''),
            group_image: typeof d.group_image === 'string' ? d.group_image : '',
            creator: u, created_at: t, updated_at: t, touched: t, group_user_limit: limit > 0 ? limit : 25,
            code: '-1', code_type: '-1', code_date: t, valid: '-1', deleted: false, sno: 0, msgs: [],
            members: new Map([[u, { admin: 0, active: true, joined: t, touched: t }]])
        };
        rooms.set(group_id, room);
        setCode(room, '1');
        s.emit('addgroup', { error: 0, data: roomOut(room, u) });
    },
    // checkCode {user_id, code} -> checkcode to the joiner {error, data: room with latest messages};
    // newmember and checkcode {error 0, data: room} to the other members.
    checkCode(s, d, u) {
        const room = rooms.get(codes.get(String(d.code || '').trim()));
        if (!room || room.deleted || !codeLive(room)) return s.emit('checkcode', { error: 1, message: 'This code is wrong or has expired' });
        if (!isMember(room, u)) {
            const t = now();
            room.members.set(u, { admin: 0, active: true, joined: t, touched: t });
            touch(room).valid = '1';
            eachMember(room, m => {
                toUsers([m], 'newmember', { error: 0, data: roomOut(room, m) });
                toUsers([m], 'checkcode', { error: 0, data: roomOut(room, m) });
            }, u);
        }
        s.emit('checkcode', { error: 0, data: roomOut(room, u, room.msgs.filter(m => visible(m, u) && !goneFor(m, u)).slice(-10).map(m => msgOut(m, u))) });
    },
    // updateCode {group_id, user_id, code_type "1"|"2"} -> updatecode {error, data: room} to every member
    updateCode(s, d, u) {
        const room = rooms.get(d.group_id), type = String(d.code_type) === '2' ? '2' : '1';
        if (!room || room.deleted || !isAdmin(room, u)) return s.emit('updatecode', { error: 1, message: 'Only the owner or an admin can create a code' });
        setCode(room, type);
        eachMember(room, m => toUsers([m], 'updatecode', { error: 0, data: roomOut(room, m) }));
    },
    // groupMembers {group_id, user_id} -> groupmembers {error, data: [GroupMember], admin_count, creator}
    async groupMembers(s, d, u) {
        const room = rooms.get(d.group_id);
        if (!isMember(room, u)) return s.emit('groupmembers', { error: 1, message: 'You are not a member of this room', data: [] });
        const ids = active(room), p = await people(ids);
        s.emit('groupmembers', {
            error: 0, group_id: room.group_id, creator: room.creator, admin_count: ids.filter(x => room.members.get(x).admin === 1).length,
            data: ids.map(x => Object.assign({ user_id: x, admin_status: x === room.creator ? 0 : room.members.get(x).admin, calling_status: '1' }, who(p, x)))
        });
    },
    // setAdmin {group_id, user_id, member_id, admin_status 1|0} -> setIsAdmin to every member
    setAdmin(s, d, u) {
        const room = rooms.get(d.group_id), mb = room && room.members.get(d.member_id), on = +d.admin_status === 1 ? 1 : 0;
        let err = !room || room.deleted || room.creator !== u ? 'Only the owner can change admins'
            : !isMember(room, d.member_id) || d.member_id === u ? 'Not a member of this room' : null;
        if (!err && on && mb.admin !== 1 && active(room).filter(x => room.members.get(x).admin === 1).length >= 10) err = 'A room has at most 10 admins';
        if (err) return s.emit('setIsAdmin', { error: 1, message: err });
        mb.admin = on;
        touch(room);
        toUsers(active(room), 'setIsAdmin', { error: 0, data: { group_id: room.group_id, user_id: d.member_id,
            type: on ? 'addAdmin' : 'removeAdmin', title: room.title, member_count: String(active(room).length) } });
    },
    // removeMember {group_id, user_id, member_id} -> removemember to the removed user,
    // removeMemberAdmin to the requester, exitroom to the remaining members
    removeMember(s, d, u) {
        const room = rooms.get(d.group_id), x = d.member_id;
        const ok = isMember(room, u) && isMember(room, x) && x !== room.creator && x !== u &&
            (room.creator === u || (isAdmin(room, u) && room.members.get(x).admin !== 1));
        if (!ok) return s.emit('removeMemberAdmin', { error: 1, message: 'You cannot remove this member' });
        leave(room, x);
        toUsers([x], 'removemember', { error: 0, data: { group_id: room.group_id, user_id: x, title: room.title } });
        s.emit('removeMemberAdmin', { error: 0, data: exitData(room, x) });
        toUsers(active(room), 'exitroom', { error: 0, data: exitData(room, x) });
    }
};

function leave(room, uid) {
    Object.assign(room.members.get(uid), { active: false, admin: 0, touched: now() });
    touch(room);
}
const exitData = (room, uid) => ({ group_id: room.group_id, user_id: uid, member_count: String(active(room).length),
    title: room.title, creator: room.creator, valid: room.valid, admin_status: 0, group_user_limit: room.group_user_limit });

// Who may write.
function canWrite(room, uid) {
    if (!isMember(room, uid)) return false;
    if (room.creator === uid) return true;
    const n = active(room).length;
    if (n > 512 || room.group_user_limit === 1) return false;
    return n <= room.group_user_limit || room.members.get(uid).admin === 1;
}

// A text goes to every member; an attachment first to its sender only.
async function send(s, d, u, file) {
    const room = rooms.get(d.group_id);
    if (!canWrite(room, u)) return s.emit('chatsend_v2', { error: 1, message: 'You cannot write in this room' });
    if (file && !FILE_TYPES.includes(ext(d.image_name))) return s.emit('chatsend_v2', { error: 1, message: 'File type not accepted' });
    const key = d.tempChatId ? [room.group_id, u, d.tempChatId].join('|') : null;
    let m = key && sent.get(key);
    if (m) return toUsers([u], 'chatsend_v2', { error: 0, data: msgOut(m, u) });
    const t = now();
    m = {
        _id: newId(), sno: ++room.sno, group_id: room.group_id, user_id: u, message: file ? '' : String(d.message || ''),
        type: file ? '1' : '0', mime: file ? ext(d.image_name) : '', thumb: '', check: d.check || '', tempChatId: String(d.tempChatId || ''),
        fcmToken: d.fcmToken || '', created_at: t, updated_at: t, touched: t, deleted: false, del_user_id: '',
        delFor: new Map(), uploaded: !file, read: new Map(), deliv: new Map(), nickname: '', user_image: ''
    };
    if (file) {
        const thumb = path.basename(String(d.thumb_name || '64*64' + path.basename(d.image_name)));
        const bytes = Buffer.isBuffer(d.thumb_image) ? d.thumb_image : typeof d.thumb_image === 'string' ? Buffer.from(d.thumb_image, 'base64') : Buffer.alloc(0);
        fs.mkdirSync(path.join(UPLOADS, room.group_id), { recursive: true });
        fs.writeFileSync(path.join(UPLOADS, room.group_id, thumb), bytes);
        m.thumb = fileUrl(s.handshake.headers.host, room.group_id, thumb);
    } else Object.assign(touch(room), { updated_at: t });
    if (key) sent.set(key, m);
    msgs.set(m._id, m);
    room.msgs.push(m);
    Object.assign(m, who(await people([u]), u));
    toUsers(file ? [u] : active(room), 'chatsend_v2', { error: 0, data: msgOut(m) });
}

io.on('connection', s => {
    s.emit('connected', { error: 0, socketId: s.id });
    for (const [ev, fn] of Object.entries(EVENTS)) s.on(ev, async d => {
        try {
            if (typeof d === 'string') d = JSON.parse(d);
            d = d || {};
            const u = d.user_id ? String(d.user_id) : '';
            if (u) s.join('u:' + u);
            await fn(s, d, u);
        } catch (e) { console.error(ev, e); }
    });
});

// Codes expire on the server: 25 s for type "1", 5 days for type "2".
setInterval(() => {
    for (const room of rooms.values())
        if (room.code !== '-1' && !room.deleted && !codeLive(room)) {
            clearCode(room);
            toUsers(active(room), 'deletecode', codeGone(room));
        }
}, 1000).unref();

(async () => {
    const parseServer = new ParseServer(Object.assign({}, cfg, { filesAdapter: new FileSystemAdapter() }));
    await parseServer.start();
    app.use('/parse', parseServer.app);
    await new Promise(ok => server.listen(PORT, ok));
    await userSchema();
    app.get('/', (req, res) => res.json({ error: 0, message: 'Brinovik backend' })); // start.sh waits for it
    console.log(`Brinovik backend on port ${PORT}`);
})().catch(e => { console.error(e); process.exit(1); });
