/*
 * Runs the app's wiki picture search against a local HTTP server started as a separate java
 * process before each test and killed after it. The app's wiki address preference is pointed at
 * that server, so lookups never leave this machine.
 */
package com.ixritro.ddinitiative;

import android.support.v7.preference.PreferenceManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;

import static org.junit.Assert.assertEquals;

/**
 * Wiki pictures for enemies, from the wiki stand-in in stubs/wiki, run as the README says, on
 * this machine.
 */
public class WikiPicturesTest extends AppTest {

    Process wiki;
    int port;

    @Before
    public void startWikiStandIn() throws Exception {
        // Port 0 asks the OS for a free port; the socket is closed at once so the child process
        // can bind the same port.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        // Runs the server straight from its source file with the same JDK that runs the tests, and
        // sends its output to this console.
        wiki = new ProcessBuilder(java, "stubs/wiki/WikiServer.java", String.valueOf(port), "stubs/wiki/images")
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.INHERIT).start();
        // Polls for up to 300 tries of 50 ms, about 15 s, until a connection succeeds; if none
        // ever does, the test goes on and fails on its assertions.
        for (int i = 0; i < 300; i++) {
            try (Socket ignored = new Socket("127.0.0.1", port)) {
                break;
            } catch (Exception notYet) {
                Thread.sleep(50);
            }
        }
        // commit() writes synchronously, so the address is stored before any activity reads it.
        PreferenceManager.getDefaultSharedPreferences(app()).edit()
                .putString(app().getString(R.string.pref_key_wiki_url), "http://127.0.0.1:" + port + "/api.php").commit();
    }

    @After
    public void stopWikiStandIn() {
        wiki.destroy();
    }

    @Test
    public void anEnemyGetsTheWikisPictureAndAnUnknownOneKeepsItsPlaceholder() {
        setPref(R.string.pref_key_wiki_search, true);
        addBattler("2x Goblin", 1, 18.5, "1/4");
        addBattler("Nameless Thing", 1, 8.5, "1");
        MainActivity activity = launchMain();

        // The search is asynchronous, so the test waits until the first battler's image turns into
        // an http URL.
        waitFor(() -> battlers().get(0).getImage().startsWith("http"));
        // "2x Goblin" is expected to look up just "Goblin", the name matching Goblin.png.
        assertEquals("http://127.0.0.1:" + port + "/images/Goblin.png", battlers().get(0).getImage());
        // A loaded picture has no padding, while the placeholder keeps 24 px.
        assertEquals(0, row(activity, R.id.rv_battlefield, 0).findViewById(R.id.iv_item_portrait).getPaddingLeft());
        // A battler without a picture stores the string "null", not a null reference.
        assertEquals("null", battlers().get(1).getImage());
        assertEquals(24, row(activity, R.id.rv_battlefield, 1).findViewById(R.id.iv_item_portrait).getPaddingLeft());
    }

    @Test
    public void withTheSettingOffNoPictureIsSearched() throws Exception {
        addBattler("Goblin", 1, 18.5, "1/4");
        launchMain();
        // Waiting and then idling gives any search started by mistake time to finish, so the
        // assertion would catch it.
        Thread.sleep(500);
        idle();
        assertEquals("null", battlers().get(0).getImage());
    }
}
