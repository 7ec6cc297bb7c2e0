/*
 * Runs the main-menu entries that are answered by the front end rather than the game world. "Quem
 * Somos" brings up a server-driven menu, and aboutOption picks its row for the about page, a form
 * submission, an HTTP fetch and an SMS. The official site and settings are reached straight from
 * the main menu. Each test checks the top box's text, the host's recorded requests or captured
 * console output. All but the official-site test finish back on the ConnectScreen.
 */
package unnamed;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import javax.microedition.lcdui.Form;

import org.junit.Test;

/**
 * The front end's jobs from the main menu: about with the
 * front end's server-driven menu, box and form, the HTTP fetch, the SMS send, the official site
 * and the game settings.
 */
public class FrontEndJobsTest extends GameTestBase {

    /**
     * An empty string instead of null lets the contains checks in waitFor just stay false until
     * the box is filled.
     */
    private static String boxText() {
        Object lines = get(top(), "lines");
        return lines == null ? "" : String.join("", (String[]) lines);
    }

    /** Opens "Quem Somos" (the front end answers with its menu) and picks the row'th option. */
    private static void aboutOption(int row) throws Exception {
        chooseMenu("Quem Somos");
        // The front end's answer is a MessageBox that carries options.
        waitFor("the front end's menu", () -> isTop("MessageBox") && get(top(), "options") != null);
        for (int i = 0; i < row; i++) {
            keys(-2);
        }
        keys(-5);
    }

    private static void backToMenu() throws Exception {
        // Removes the screens opened by the test, then waits until ConnectScreen is on top again.
        call(canvas(), "removeFrom", 1, true);
        waitFor("main menu", () -> isTop("ConnectScreen"));
    }

    @Test
    public void aboutShowsTheFrontEndsPage() throws Exception {
        aboutOption(0);
        waitFor("the about box", () -> isTop("MessageBox") && boxText().contains("Servidor local"));
        backToMenu();
    }

    @Test
    public void aFrontEndFormIsSubmittedWithItsFields() throws Exception {
        aboutOption(1);
        waitFor("the form", () -> host.current() instanceof Form);
        host.fill("Ana", "5551234");
        host.command("Enviar");
        waitFor("the answer", () -> isTop("MessageBox") && boxText().contains("Recebido"));
        // The front end echoes the submitted fields as NAME= and NUM= pairs.
        assertTrue(boxText(), boxText().contains("NAME=Ana") && boxText().contains("NUM=5551234"));
        backToMenu();
    }

    @Test
    public void anHttpFetchGoesThroughTheProxySetting() throws Exception {
        aboutOption(2);
        waitFor("the fetched page", () -> isTop("MessageBox") && boxText().startsWith("host="));
        // The fetched page reports the host and path it was asked for, so both are checked.
        assertTrue(boxText(), boxText().contains("game.example") && boxText().contains("path=/page"));
        backToMenu();
    }

    @Test
    public void anSmsIsSentThroughThePhonesMessaging() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream old = System.out;
        // The SMS send is seen only as a line printed to System.out, so output is captured; the
        // finally block restores it even when the wait fails.
        System.setOut(new PrintStream(out, true));
        try {
            aboutOption(3);
            waitFor("the SMS", () -> out.toString().contains("SMS to sms://+5500000000: Mensagem do servidor local"));
        } finally {
            System.setOut(old);
        }
        backToMenu();
    }

    @Test
    public void theOfficialSiteOpensInThePhone() throws Exception {
        chooseMenu("Site oficial do jogo");
        // The host records platform requests, and the site's path must appear among them.
        waitFor("the site opened", () -> host.platformRequests.toString().contains("/site"));
    }

    @Test
    public void settingsToggleAnOption() throws Exception {
        chooseMenu("configura\u00e7\u00f5es do jogo");
        waitFor("settings", () -> isTop("SettingsMenu"));
        boolean before = (Boolean) get(type("SettingsMenu"), "smallMap");
        // One select on the first entry must flip smallMap.
        keys(-5);
        assertTrue(before != (Boolean) get(type("SettingsMenu"), "smallMap"));
        keys(-7);
        waitFor("main menu", () -> isTop("ConnectScreen"));
    }
}
