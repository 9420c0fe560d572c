/*
 * Drives the account screens under Robolectric against a local AccountServer on a free port, whose
 * address reaches the app through the webservice.url system property. Each test opens
 * AuthenticateActivity from the Settings tab, fills form fields by id and clicks submit. It then
 * runs the main looper until a toast, an action bar title or a finishing activity shows.
 * System.out is teed into a buffer so the activation code the server prints can be read back. The
 * last test checks that a locked term's purchase fails.
 */
package calrolin.ir.qamus;

import android.content.Context;
import android.content.Intent;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.lapism.searchview.widget.SearchView;

import org.apache.commons.io.output.TeeOutputStream;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import calrolin.ir.almonjed.R;
import calrolin.ir.qamus.app.MainActivity;
import calrolin.ir.qamus.app.authenticate.AccountManager;
import calrolin.ir.qamus.app.authenticate.AuthenticateActivity;
import calrolin.ir.qamus.service.ServiceManager;
import stubs.server.AccountServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Jobs 11 and 12: the account screens against the account server stand-in, and a purchase. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    private AccountServer server;
    /**
     * The real System.out, kept so that stopServer can put it back. Without that, later tests
     * would keep writing into this test's buffer.
     */
    private PrintStream systemOut;
    /**
     * Collects everything printed during one test. JUnit makes a new instance for each test
     * method, so every test starts with an empty buffer.
     */
    private final ByteArrayOutputStream console = new ByteArrayOutputStream();

    @Before
    public void startServer() throws Exception {
        // Port 0 asks for any free port; the one taken is read back through getPort for the URL.
        server = AccountServer.start(0);
        System.setProperty("webservice.url", "http://127.0.0.1:" + server.getPort() + "/");
        // the stand-in prints activation codes on its console, where the user reads them
        systemOut = System.out;
        // The tee still prints to the real console while copying every byte into the buffer.
        // Autoflush and UTF-8 let console.toString("UTF-8") see each println right away.
        System.setOut(new PrintStream(new TeeOutputStream(systemOut, console), true, "UTF-8"));
    }

    @After
    public void stopServer() {
        // Undoes startServer step by step, so the next test gets a fresh server, port and
        // property.
        System.setOut(systemOut);
        server.stop();
        System.clearProperty("webservice.url");
    }

    /** The Settings row that starts the account screen is taken out of its layout, so its intent is sent here. */
    private static AppCompatActivity openAccount(MainActivity main) throws Exception {
        // The intent is sent from MainActivity, and follow runs the looper until Robolectric
        // records it and then builds the activity. The result is cast to AppCompatActivity so its
        // support action bar title can be read.
        main.startActivity(new Intent(main, AuthenticateActivity.class));
        return (AppCompatActivity) AppRunner.follow(main);
    }

    private static void type(View form, int id, String text) {
        ((TextView) form.findViewById(id)).setText(text);
    }

    /** The user name form of the login screen (its other page, login by mobile, has a submit button too). */
    private static View loginForm(AppCompatActivity auth) {
        // The parent of the user name field is taken as the form, so its own btn_submit is found
        // rather than the mobile page's button with the same id.
        return (View) auth.findViewById(R.id.edt_username).getParent();
    }

    /**
     * Fills the login form with the registered user name and the given password and submits it.
     * The answer arrives later, so callers wait for a toast or for the screen to finish.
     */
    private static void login(AppCompatActivity auth, String password) {
        View form = loginForm(auth);
        type(form, R.id.edt_username, "reza.k");
        type(form, R.id.edt_password, password);
        form.findViewById(R.id.btn_submit).performClick();
    }

    /**
     * Polls through AppRunner.idleUntil until the latest toast has exactly this text; an earlier
     * toast with other text does not count. Times out after about 300 rounds.
     */
    private static void waitForToast(final String text) throws Exception {
        AppRunner.idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return text.equals(ShadowToast.getTextOfLatestToast());
            }
        });
    }

    /**
     * String.valueOf turns a null title into the text "null", so a missing title keeps the check
     * false instead of throwing.
     */
    private static void waitForTitle(final AppCompatActivity auth, final int title) throws Exception {
        AppRunner.idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return auth.getString(title).equals(String.valueOf(auth.getSupportActionBar().getTitle()));
            }
        });
    }

    @Test
    public void registerActivateLogOutAndLogIn() throws Exception {
        // Registers, tries a wrong activation code and then the right one, checks the stored
        // account, logs out, and logs back in with the same password.
        MainActivity main = AppRunner.startTab(R.id.action_settings);
        final AppCompatActivity auth = openAccount(main);
        assertEquals(auth.getString(R.string.login), auth.getSupportActionBar().getTitle());
        auth.findViewById(R.id.btn_register).performClick();
        waitForTitle(auth, R.string.register);
        // The register form is the activity's fragment container, and the same view is used again
        // for the activation code once the title changes.
        View form = auth.findViewById(R.id.fragment_container);
        type(form, R.id.edt_username, "reza.k");
        type(form, R.id.edt_password, "Abcdefg1");
        type(form, R.id.edt_alias_name, "reza");
        type(form, R.id.edt_mobile, "09123456789");
        form.findViewById(R.id.btn_submit).performClick();
        waitForTitle(auth, R.string.activate);

        // The server prints the code next to the mobile number. find takes the first match, so
        // only one registration in this test may print a code.
        Matcher printed = Pattern.compile("activation code for 09123456789: (\\d+)").matcher(console.toString("UTF-8"));
        assertTrue(printed.find());
        String code = printed.group(1);
        // The wrong code is 00000, or 11111 when the real code is 00000, so it never equals the
        // real one.
        type(form, R.id.edt_activation_code, code.equals("00000") ? "11111" : "00000");
        form.findViewById(R.id.btn_submit).performClick();
        waitForToast("wrong activation code");
        assertFalse(AccountManager.getInstance().isLoggedIn());
        type(form, R.id.edt_activation_code, code);
        form.findViewById(R.id.btn_submit).performClick();
        // A right code ends with the activity finishing, which is polled for instead of a toast.
        AppRunner.idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return auth.isFinishing();
            }
        });
        AccountManager account = AccountManager.getInstance();
        assertTrue(account.isAccountActive());
        assertEquals("reza", account.getUserInfo().getAliasName());
        // The account is kept as JSON under user_info in the account_preferences file, and the
        // checks look for exact key and value text.
        String stored = main.getSharedPreferences("account_preferences", Context.MODE_PRIVATE).getString("user_info", "");
        assertTrue(stored.contains("\"userName\":\"reza.k\"") && stored.contains("\"isConfirm\":true"));

        // logout must remove the user_info key, not just empty it, for contains to return false.
        account.logout();
        assertFalse(account.isLoggedIn());
        assertFalse(main.getSharedPreferences("account_preferences", Context.MODE_PRIVATE).contains("user_info"));
        // After logout, opening the account screen again lands on the login page.
        final AppCompatActivity again = openAccount(main);
        assertEquals(again.getString(R.string.login), again.getSupportActionBar().getTitle());
        login(again, "Abcdefg1");
        AppRunner.idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return again.isFinishing();
            }
        });
        assertTrue(AccountManager.getInstance().isAccountActive());
    }

    @Test
    public void serverFailuresReachTheLoginForm() throws Exception {
        // The server first refuses a wrong password. With the server stopped, the same login fails
        // on the connection, and the screen stays open with the user logged out.
        AppCompatActivity auth = openAccount(AppRunner.startTab(R.id.action_settings));
        login(auth, "Wrong1234");
        waitForToast("wrong user name or password");
        // no server at all: the connection error maps to ErrorType's unknown error
        server.stop();
        login(auth, "Wrong1234");
        waitForToast(auth.getString(R.string.error_message_unknown));
        assertFalse(auth.isFinishing());
        assertFalse(AccountManager.getInstance().isLoggedIn());
    }

    @Test
    public void emptyAndInvalidInputStaysOnTheForm() throws Exception {
        AppCompatActivity auth = openAccount(AppRunner.startTab(R.id.action_settings));
        View form = loginForm(auth);
        // These are local checks: the toast is read right after the click without waiting. With
        // nothing entered, the user name is reported first; once it is filled, the password is.
        form.findViewById(R.id.btn_submit).performClick();
        assertEquals(auth.getString(R.string.validation_message_input, auth.getString(R.string.hint_username)),
                ShadowToast.getTextOfLatestToast());
        type(form, R.id.edt_username, "reza.k");
        form.findViewById(R.id.btn_submit).performClick();
        assertEquals(auth.getString(R.string.validation_message_input, auth.getString(R.string.hint_password)),
                ShadowToast.getTextOfLatestToast());

        auth.findViewById(R.id.btn_register).performClick();
        waitForTitle(auth, R.string.register);
        form = auth.findViewById(R.id.fragment_container);
        // Each row keeps three good values and changes one, in the column order user name,
        // password, alias, mobile: a two-letter user name, an all-lowercase password, a ten-digit
        // mobile starting 08, or an empty alias.
        String[][] inputs = {{"ab", "Abcdefg1", "reza", "09123456789"}, {"reza.k", "abcdefg1", "reza", "09123456789"},
                {"reza.k", "Abcdefg1", "reza", "0812345678"}, {"reza.k", "Abcdefg1", "", "09123456789"}};
        // messages[i] pairs the expected format string with the hint filled into it, for the
        // inputs row of the same index.
        int[][] messages = {{R.string.validation_message_username, R.string.hint_username},
                {R.string.validation_message_password, R.string.hint_password},
                {R.string.validation_message_mobile, R.string.hint_mobile},
                {R.string.validation_message_input, R.string.hint_alias_name}};
        // The ids follow the same column order as each inputs row, so inputs[i][f] is typed into
        // fields[f].
        int[] fields = {R.id.edt_username, R.id.edt_password, R.id.edt_alias_name, R.id.edt_mobile};
        for (int i = 0; i < inputs.length; i++) {
            for (int f = 0; f < fields.length; f++)
                type(form, fields[f], inputs[i][f]);
            form.findViewById(R.id.btn_submit).performClick();
            assertEquals(auth.getString(messages[i][0], auth.getString(messages[i][1])), ShadowToast.getTextOfLatestToast());
        }
        // After half a second the title is still register and no activation code was printed, so
        // no invalid form reached the server.
        AppRunner.idle(500);
        assertEquals(auth.getString(R.string.register), auth.getSupportActionBar().getTitle());
        assertFalse(console.toString("UTF-8").contains("activation code"));
    }

    @Test
    public void lockedTermOffersPurchaseAndPaymentFails() throws Exception {
        // Submits a search from the home tab. Without activation, the first result's definition
        // ends with the please-activate note, and clicking it starts a purchase that fails and
        // leaves the product unactivated.
        MainActivity main = AppRunner.startTab(R.id.action_home);
        ((SearchView) main.findViewById(R.id.search_view)).setQuery("علم", true);
        final RecyclerView results = main.findViewById(R.id.recycler_view);
        AppRunner.idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return results.findViewById(R.id.txt_defenition) != null;
            }
        });
        TextView description = results.findViewById(R.id.txt_defenition);
        assertTrue(description.getText().toString().endsWith(main.getString(R.string.please_activate_product)));
        description.performClick();
        AppRunner.idle(300);
        assertEquals(main.getString(R.string.message_payment_failed), ShadowToast.getTextOfLatestToast());
        assertFalse(ServiceManager.getInstance().isProductActivated(ServiceManager.Product.App));
    }
}
