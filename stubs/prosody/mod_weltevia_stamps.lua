-- Stands in for the ejabberd module behind XmppService's receipts: every chat message with a
-- body that a client sends gets the server time as <timestamp xmlns="jabber:client"> (UTC,
-- yyyy-MM-ddTHH:mm:ss, as TimestampExtensionProvider reads it), and the sender gets a
-- <server-received xmlns="urn:xmpp:receipts"/> message with the same id and timestamp.
local st = require "util.stanza";

local function stamp(event)
    local origin, stanza = event.origin, event.stanza;
    if stanza.attr.type ~= "chat" or not stanza:get_child("body") then return; end
    local now = os.date("!%Y-%m-%dT%H:%M:%S");
    stanza:remove_children("timestamp", "jabber:client");
    stanza:tag("timestamp", { xmlns = "jabber:client" }):text(now):up();
    origin.send(st.message({ from = module.host, to = origin.full_jid, id = stanza.attr.id })
        :tag("server-received", { xmlns = "urn:xmpp:receipts" }):up()
        :tag("timestamp", { xmlns = "jabber:client" }):text(now):up());
end

module:hook("pre-message/bare", stamp, 10);
module:hook("pre-message/full", stamp, 10);
