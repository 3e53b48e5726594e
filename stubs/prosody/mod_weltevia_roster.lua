-- Stands in for the shared roster of the app's ejabberd server (every user a contact of every
-- other, subscription "both"): XmppService loads it, and presence and jabber:iq:last flow between
-- the app's users without subscription requests.
local usermanager = require "core.usermanager";
local host = module.host;

local function contact() return { subscription = "both", groups = {}, persist = false }; end

module:hook("roster-load", function(event)
    local me = event.username .. "@" .. host;
    for user in usermanager.users(host) do
        local jid = user .. "@" .. host;
        if jid ~= me and not event.roster[jid] then event.roster[jid] = contact(); end
    end
end);

-- a new account joins the rosters already loaded
module:hook("user-registered", function(event)
    local jid = event.username .. "@" .. host;
    for bare, session in pairs(prosody.bare_sessions) do
        if bare ~= jid and session.roster and not session.roster[jid] then session.roster[jid] = contact(); end
    end
    prosody.hosts[host].roster_cache = nil;
end);

-- a contact with an online session has been active just now (seconds 0); mod_lastactivity answers
-- for offline ones
local st = require "util.stanza";
module:hook("iq-get/bare/jabber:iq:last:query", function(event)
    local stanza = event.stanza;
    local user = stanza.attr.to and prosody.bare_sessions[stanza.attr.to];
    if user and next(user.sessions) then
        event.origin.send(st.reply(stanza):tag("query", { xmlns = "jabber:iq:last", seconds = "0" }));
        return true;
    end
end, 1);
