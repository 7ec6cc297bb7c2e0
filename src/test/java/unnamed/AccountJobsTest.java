package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Form;

import org.junit.Test;

/** The account jobs of the main menu, each also with a mistake. */
public class AccountJobsTest extends GameTestBase {

    private static String ticker() {
        // The ticker is where a form shows its own refusal, so a non-null result means the form
        // answered without sending anything.
        Form f = (Form) host.current();
        return f.getTicker() == null ? null : f.getTicker().getString();
    }

    /** Clears the name field with the left key (the screen keeps its text) and multi-taps digits. */
    private static String typeName(int... digits) throws Exception {
        waitFor("register screen", () -> isTop("RegisterAccountForm"));
        // One left key erases one character, so the current length decides the presses: a leftover
        // "23467" takes five.
        int old = get(top(), "inputText").toString().length();
        for (int i = 0; i < old; i++) {
            keys(-3);
        }
        keys(digits); // the first press of a key types its digit
        // Waits so the text is read only after the screen has taken the last press.
        Thread.sleep(1500);
        return get(top(), "inputText").toString();
    }

    /** Closes what the job left open; the recovery box stays under the picker until a login. */
    private static void backToMenu() throws Exception {
        // At most three closing steps: forms close through their "voltar" command, every other
        // screen with key -7.
        for (int i = 0; i < 3 && !isTop("ConnectScreen"); i++) {
            if (host.current() instanceof Form) {
                host.command("voltar");
                Thread.sleep(300);
            } else {
                keys(-7);
            }
        }
        // Anything still left over, such as the recovery box under the picker, is removed from the
        // canvas directly.
        if (!isTop("ConnectScreen")) {
            call(canvas(), "removeFrom", 1, true);
        }
    }

    @Test
    public void registerTypesANameAndTheServerMakesTheAccount() throws Exception {
        chooseMenu("Registrar conta");
        assertEquals("23467", typeName(50, 51, 52, 54, 55));
        keys(-6);
        // The account exists on the server first; the box that follows must show the password the
        // server generated for it.
        waitFor("account made", () -> servers.world.account("23467") != null);
        waitFor("the box with the new password", () -> isTop("MessageBox"));
        String text = String.join("", (String[]) get(top(), "lines"));
        assertTrue(text, text.contains((String) get(servers.world.account("23467"), "password")));
        keys(-6);
        waitFor("server picker", () -> isTop("MailScreen"));
        backToMenu();
    }

    /** A letter key (as on a keyboard) while the sixteenth character is still being tapped types no seventeenth. */
    @Test
    public void theNameStopsAtSixteenCharacters() throws Exception {
        chooseMenu("Registrar conta");
        int[] taps = new int[17];
        for (int i = 0; i < 16; i++) {
            // Alternating the keys for 2 and 3 makes each press a new key, so each one types a
            // character ("2323…", sixteen long) instead of cycling one.
            taps[i] = 50 + i % 2;
        }
        taps[16] = 97;
        assertEquals(16, typeName(taps).length());
        backToMenu();
    }

    @Test
    public void theRegisterFormShowsItsTerms() throws Exception {
        chooseMenu("Registrar conta");
        waitFor("register screen", () -> isTop("RegisterAccountForm"));
        keys(-2, 53); // '5' on the terms line
        waitFor("the terms page", () -> isTop("MailScreen") && "Termos de uso".equals(get(top(), "title")));
        // The terms page must be up with no wait ticks pending on the canvas.
        assertEquals(0, get(canvas(), "waitTicks"));
        keys(-7);
        waitFor("register screen", () -> isTop("RegisterAccountForm"));
        keys(-1); // the focus back on the name for the next register
        backToMenu();
    }

    @Test
    public void registerTwiceIsRefusedAsTaken() throws Exception {
        // Registered beforehand, so the client's request for the same name is refused.
        servers.world.register("2656", "secret1", "");
        chooseMenu("Registrar conta");
        assertEquals("2656", typeName(50, 54, 53, 54)); // taken on the server already
        keys(-6);
        waitFor("the refusal", () -> isTop("MessageBox"));
        String text = String.join("", (String[]) get(top(), "lines"));
        assertTrue(text, text.contains("\u8d26\u53f7\u5df2\u7ecf\u88ab\u4f7f\u7528")); // the name-taken text of code 5001
        backToMenu();
    }

    @Test
    public void aWrongPasswordIsRefusedAtLogin() throws Exception {
        servers.world.register("lucia", "secret1", "");
        chooseMenu("Entre no jogo");
        host.fill("lucia", "");
        host.command("determinar");
        // The empty password is caught by the form itself: the ticker appears and no server picker
        // follows.
        assertNotNull("an empty password is refused by the form", ticker());
        host.fill("lucia", "wrong99");
        host.command("determinar");
        waitFor("server picker", () -> isTop("MailScreen"));
        // Choosing a server sends the login, and only then does the server refuse the wrong
        // password.
        keys(-5);
        waitFor("the refusal", () -> isTop("MessageBox"));
        String text = String.join("", (String[]) get(top(), "lines"));
        assertTrue(text, text.contains("\u5bc6\u7801\u9519\u8bef")); // the wrong-password text of code 5010
        backToMenu();
        chooseMenu("Quem Somos"); // the front end still answers after the refusal
        waitFor("the front end's menu", () -> isTop("MessageBox") && get(top(), "options") != null);
        backToMenu();
    }

    @Test
    public void changePasswordFromTheMenu() throws Exception {
        servers.world.register("marta", "secret1", "");
        chooseMenu("alterar a senha");
        host.fill("marta", "secret1", "abc", "abc");
        host.command("determinar");
        assertNotNull("a short new password is refused by the form", ticker());
        // The refused short password left the server's password unchanged.
        assertEquals("secret1", get(servers.world.account("marta"), "password"));
        host.fill("marta", "secret1", "newpass1", "newpass1");
        host.command("determinar");
        waitFor("password changed", () -> "newpass1".equals(get(servers.world.account("marta"), "password")));
        waitFor("the client's box", () -> isTop("MessageBox")); // else it may come over the menu later
        backToMenu();
    }

    @Test
    public void recoverPasswordWithTheRightAnswer() throws Exception {
        servers.world.register("nina", "secret1", "azul");
        chooseMenu("recuperar Senha");
        host.fill("nina", "");
        host.command("determinar");
        assertNotNull("an empty answer is refused by the form", ticker());
        host.fill("nina", "verde");
        host.command("determinar");
        // The wrong answer may be refused with a box or by the form's ticker once it stops showing
        // "Verificando", so either ends the wait.
        waitFor("wrong answer refused", () -> isTop("MessageBox") || (host.current() instanceof Form && !ticker().startsWith("Verificando")));
        backToMenu();
        chooseMenu("recuperar Senha");
        host.fill("nina", "azul");
        host.command("determinar");
        waitFor("the box with the password", () -> isTop("MessageBox"));
        String text = String.join("", (String[]) get(top(), "lines"));
        assertTrue(text, text.contains("secret1"));
        keys(-6); // the left soft key logs in with the recovered password: the server picker opens
        waitFor("server picker", () -> isTop("MailScreen"));
        // The recovered password is the one the login form now holds.
        assertEquals("secret1", get(type("InputForm"), "accountPassword"));
        backToMenu();
    }

    @Test
    public void anAccountRegisteredOnThisPhoneIsOfferedOnTheNextStart() throws Exception {
        chooseMenu("Registrar conta");
        assertEquals("3458", typeName(51, 52, 53, 56));
        keys(-6);
        waitFor("account made", () -> servers.world.account("3458") != null);
        // After the restart the client lists the accounts it stored; the one just registered must
        // be among them.
        host.restart();
        waitFor("the old accounts", () -> isTop("MessageBox") && get(top(), "options") != null);
        Object[] rows = (Object[]) get(top(), "options");
        // One down key per row above the wanted one: at index 2 it takes two presses.
        for (int i = 0; !"3458".equals(get(rows[i], "tag")); i++) {
            keys(-2);
        }
        keys(-5);
        waitFor("server picker", () -> isTop("MailScreen"));
        // Choosing the row fills the login form with that account's name.
        assertEquals("3458", get(type("InputForm"), "accountName"));
        backToMenu();
    }
}
