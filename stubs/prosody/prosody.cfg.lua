-- Stands in for the app's ejabberd chat server (XmppService: chat.example on port 5222, MUC
-- groupchat.chat.example, channels company.chat.example, XEP-0033 multicast.chat.example).
-- Started by stubs/with-chat, which sets CHAT_DIR (data, pid, log), CHAT_MODULES (this folder)
-- CHAT_SECRET (component secret shared with com.weltevia.stubs.chat.ChatComponent) and CHAT_HOST
-- (the loopback address it listens on).

run_as_root = true
daemonize = false
pidfile = ENV_CHAT_DIR .. "/prosody.pid"
data_path = ENV_CHAT_DIR .. "/data"
plugin_paths = { ENV_CHAT_MODULES }
log = { info = ENV_CHAT_DIR .. "/prosody.log" }
certificates = ENV_CHAT_DIR .. "/certs"

interfaces = { ENV_CHAT_HOST }
c2s_ports = { 5222 }
component_interfaces = { ENV_CHAT_HOST }
component_ports = { 5347 }
s2s_ports = { }
http_ports = { }
https_ports = { }

-- Smack 3.2.1 knows no SCRAM and the stub has no certificate: PLAIN over plain TCP
c2s_require_encryption = false
allow_unencrypted_plain_auth = true
authentication = "internal_hashed"

-- accounts are created by com.weltevia.stubs.chat.ChatAccounts (XEP-0077 from loopback)
allow_registration = true
allowlist_registration_only = true
-- loopback clients connect from 127.0.0.1 whatever loopback address they dial
registration_allowlist = { "127.0.0.1", ENV_CHAT_HOST }
min_seconds_between_registrations = 0

modules_enabled = {
    "disco"; "roster"; "saslauth"; "register"; "presence"; "message"; "iq";
    "ping"; "lastactivity"; "offline"; "posix";
    "weltevia_stamps"; "weltevia_roster";
}
modules_disabled = { "tls"; "s2s"; "dialback"; "c2s_limits"; "limits" }

VirtualHost "chat.example"

Component "groupchat.chat.example" "muc"

Component "company.chat.example"
    component_secret = ENV_CHAT_SECRET

Component "multicast.chat.example"
    component_secret = ENV_CHAT_SECRET
    -- copies go out from the original sender's address
    validate_from_addresses = false
