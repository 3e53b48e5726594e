-- Stands in for the shared roster of the app's ejabberd server (every user a contact of every
-- other, subscription "both"): XmppService loads it, and presence and jabber:iq:last flow between
-- the app's users without subscription requests.
local usermanager = require "core.usermanager";
local rostermanager = require "core.rostermanager";
local st = require "util.stanza";
local host = module.host;

local function befriend(username, contact)
    local jid = contact .. "@" .. host;
    local roster = rostermanager.load_roster(username, host);
    roster[jid] = { subscription = "both", groups = {} };
    rostermanager.save_roster(username, host, roster, jid);
    rostermanager.roster_push(username, host, jid);
end

-- a new account and every other account become contacts of each other
module:hook("user-registered", function(event)
    for user in usermanager.users(host) do
        if user ~= event.username then
            befriend(event.username, user);
            befriend(user, event.username);
        end
    end
end);

-- a contact with an online session has been active just now (seconds 0); mod_lastactivity answers
-- for offline ones
module:hook("iq-get/bare/jabber:iq:last:query", function(event)
    local stanza = event.stanza;
    local user = stanza.attr.to and prosody.bare_sessions[stanza.attr.to];
    if user and next(user.sessions) then
        event.origin.send(st.reply(stanza):tag("query", { xmlns = "jabber:iq:last", seconds = "0" }));
        return true;
    end
end, 1);

-- ejabberd sends its own replies and roster pushes to a client from the account's bare JID, and
-- XmppService's packet filters read the sender of every packet: what the server sends to a
-- signed-in client without a sender gets that address
local filters = require "util.filters";
local stanza_names = { iq = true, message = true, presence = true };
filters.add_filter_hook(function(session)
    filters.add_filter(session, "stanzas/out", function(stanza)
        if stanza_names[stanza.name] and not stanza.attr.xmlns and not stanza.attr.from and session.username then
            stanza.attr.from = session.username .. "@" .. session.host;
        end
        return stanza;
    end);
end);
