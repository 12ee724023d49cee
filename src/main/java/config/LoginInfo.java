/*
 * Keeps one process-wide login record in the shared INSTANCE. load fills the fields from the
 * private "setting" prefs and keeps the prefs handle. After that, save updates the in-memory
 * fields and writes account and password back. The server address and port are only read here:
 * save never writes them.
 */
package config;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The saved login: server address and port, account and password, kept in prefs "setting".
 */
public class LoginInfo {
    public static final LoginInfo INSTANCE = new LoginInfo();

    public static final String PREFS = "setting";

    public String address = "";
    /**
     * Stays 0 until load runs, and load also falls back to 0 when no port was stored.
     */
    public int port;
    public String account = "";
    public String password = "";

    public SharedPreferences prefs;

    /** Reads the saved values; called once at start. */
    public void load(Context context) {
        prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        address = prefs.getString("server_addr", "");
        port = prefs.getInt("server_port", 0);
        account = prefs.getString("account", "");
        password = prefs.getString("password", "");
    }

    /** Keeps the credentials in memory and in prefs. */
    public void save(String account, String password) {
        this.account = account;
        this.password = password;
        // prefs is null until load has run, so a save made before that changes only the in-memory
        // fields.
        if (prefs != null) {
            // apply changes the in-memory prefs at once and writes them to disk in the background.
            prefs.edit().putString("account", account).putString("password", password).apply();
        }
    }
}
