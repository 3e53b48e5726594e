// Stands in for the account provisioning of the app's ejabberd server: the backend creates the
// chat account (user id, XMPP password) that XmppService logs in with.
package com.weltevia.stubs.chat;

import org.jivesoftware.smack.AccountManager;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;

/**
 * Creates accounts on the stand-in chat server (prosody, stubs/with-chat) by in-band registration
 * (XEP-0077) over a Smack connection to its port 5222.
 */
public class ChatAccounts {

    /** The loopback address the chat server listens on (CHAT_HOST, set by stubs/with-chat). */
    public static final String HOST = System.getenv("CHAT_HOST") != null ? System.getenv("CHAT_HOST") : "127.0.0.1";

    /**
     * Creates user@chat.example. An existing account is left as it is, with its first password.
     */
    public static void register(String user, String password) {
        ConnectionConfiguration config = new ConnectionConfiguration(HOST, 5222, "chat.example");
        config.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled);
        XMPPConnection connection = new XMPPConnection(config);
        try {
            connection.connect();
            new AccountManager(connection).createAccount(user, password);
        } catch (XMPPException e) {
            if (e.getXMPPError() == null || !"conflict".equals(e.getXMPPError().getCondition())) {
                throw new IllegalStateException("chat account " + user, e);
            }
        } finally {
            connection.disconnect();
        }
    }
}
