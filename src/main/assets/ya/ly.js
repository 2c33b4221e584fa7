/* _xmJsBridge: the JS SDK ("oxm" API version) over the YA transport. */
(function (w) {
    if (w._xmJsBridge) { return; }
    var seq = 0, callbacks = {};
    function parse(r) { try { return typeof r === 'string' ? JSON.parse(r) : r; } catch (e) { return { ret: -1, msg: String(r) }; } }
    w._xmJsBridge = {
        invoke: function (service, action, args, cb) {
            var key = 'oxm_' + (++seq);
            callbacks[key] = cb;
            var ack = parse(w.prompt('callNative', JSON.stringify({ cmd: { service: service, action: action, version: 'oxm' }, key: key, args: args || {} })));
            if (ack && ack.ret !== 0) { delete callbacks[key]; if (cb) { cb(ack); } }
        },
        callH5: function (key, resp) {
            var cb = callbacks[key];
            delete callbacks[key];
            if (cb) { cb(parse(resp)); }
        }
    };
})(window);
