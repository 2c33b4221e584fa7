/* YA: the page side of the hybrid bridge. YA.call(service, action, args, cb) sends a prompt
   "callNative" message; the native answer comes back through YA.callH5(key, response). */
(function (w) {
    if (w.YA && w.YA.version) { return; }
    var seq = 0, callbacks = {}, enabled = true;
    function parse(r) { try { return typeof r === 'string' ? JSON.parse(r) : r; } catch (e) { return { ret: -1, msg: String(r) }; } }
    w.YA = {
        version: '1.0.0',
        call: function (service, action, args, cb, version) {
            if (!enabled) { return; }
            var key = 'cb_' + (++seq);
            callbacks[key] = cb;
            var cmd = { service: service, action: action };
            if (version) { cmd.version = version; }
            var ack = parse(w.prompt('callNative', JSON.stringify({ cmd: cmd, key: key, args: args || {} })));
            if (ack && ack.ret !== 0) { delete callbacks[key]; if (cb) { cb(ack); } }
        },
        callSync: function (service, action, args) {
            return parse(w.prompt(JSON.stringify({ service: service, action: action }), JSON.stringify(args || {})));
        },
        callH5: function (key, resp) {
            var cb = callbacks[key];
            delete callbacks[key];
            if (cb) { cb(parse(resp)); }
        },
        _setStatus: function (ready) { enabled = !!ready; }
    };
})(window);
