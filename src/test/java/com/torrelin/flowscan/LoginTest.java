/*
 * Robolectric tests of the login screen against the test backend. Each test launches Login through
 * the launcher intent, fills in a name and password, and clicks the button. It then checks the
 * screen that opens next, the session fields in MyApplication, and any toasts or alert dialogs.
 * The helpers drain or peek the shadow's queue of started intents and skip intents that have no
 * component, so an installer intent from the update check cannot be mistaken for a screen.
 */
package com.torrelin.flowscan;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LoginTest extends BackendTestBase {

    /**
     * Asserts that the launcher intent resolves to Login before building it, so the tests start
     * the app the way the home screen does.
     */
    private Login launch() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage("com.torrelin.flowscan");
        assertEquals(Login.class.getName(), org.robolectric.RuntimeEnvironment.getApplication().getPackageManager()
                .resolveActivity(launcher, 0).activityInfo.name);
        ActivityController<Login> controller = Robolectric.buildActivity(Login.class, launcher).setup();
        return controller.get();
    }

    /**
     * Grants camera and storage permissions first. launch() alone leaves them ungranted, and the
     * first test expects a permission-request intent in that case.
     */
    private Login logIn(String name, String password) {
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Login login = launch();
        ((EditText) login.findViewById(R.id.login_user_edit)).setText(name);
        ((EditText) login.findViewById(R.id.login_passwd_edit)).setText(password);
        login.findViewById(R.id.login_button).performClick();
        return login;
    }

    /** Every intent started so far: an update installer of an earlier test may be among them. */
    static List<Intent> started(Activity activity) {
        List<Intent> intents = new ArrayList<>();
        // Each getNextStartedActivity call removes the intent it returns, so this loop empties the
        // queue; a later call sees only intents started afterwards.
        for (Intent i; (i = shadowOf(activity).getNextStartedActivity()) != null; ) {
            intents.add(i);
        }
        return intents;
    }

    /** The screen the activity opened next, past the update installer's intent. */
    static String nextScreen(Activity activity) {
        waitFor(() -> {
            Intent next = shadowOf(activity).peekNextStartedActivity();
            if (next != null && next.getComponent() == null) {
                shadowOf(activity).getNextStartedActivity();
            }
            return next != null && next.getComponent() != null;
        });
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void launcherShowsTheLoginForm() {
        Login login = launch();
        assertNotNull(login.findViewById(R.id.login_user_edit));
        assertNotNull(login.findViewById(R.id.login_passwd_edit));
        assertTrue(login.findViewById(R.id.login_button).isShown());
        assertEquals("订单处理工具 1.0", ((TextView) login.findViewById(R.id.tv_version_name)).getText().toString());
        // Permissions were not granted here, so the launch must have started a permission request.
        assertTrue(started(login).stream().anyMatch(i -> PackageManager.ACTION_REQUEST_PERMISSIONS.equals(i.getAction())));
    }

    @Test
    public void rightPasswordOpensTheRoleScreenAndToastsTodaysCount() {
        Login login = logIn("wang", "wang123");
        assertEquals(MainActivity.class.getName(), nextScreen(login));
        // Session fields the app stores after a successful login for this account.
        assertEquals("A100", MyApplication.accountId);
        assertEquals(2, MyApplication.statusCode);
        assertEquals(0, MyApplication.currentPostion);
        // The count toast arrives asynchronously, so it is polled rather than read at once.
        waitFor(() -> "当天成功扫码累计：0次".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void eachRoleOpensItsScreen() {
        Login express = logIn("li", "li123");
        assertEquals(ExpressActivity.class.getName(), nextScreen(express));
        Login logistics = logIn("zhao", "zhao123");
        assertEquals(LogisticsActivity.class.getName(), nextScreen(logistics));
    }

    @Test
    public void wrongPasswordShowsTheServersMessage() {
        Login login = logIn("wang", "nope");
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && "用户名或密码错误".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
        // No screen was opened: any intents started carry no component.
        assertTrue(started(login).stream().noneMatch(i -> i.getComponent() != null));
    }

    @Test
    public void emptyNameOrPasswordSendsNothing() {
        Login login = logIn("", "wang123");
        // Read without waiting, since the validation toast is expected right after the click.
        assertEquals(login.getString(R.string.account_error), ShadowToast.getTextOfLatestToast());
        ((EditText) login.findViewById(R.id.login_user_edit)).setText("wang");
        ((EditText) login.findViewById(R.id.login_passwd_edit)).setText("");
        login.findViewById(R.id.login_button).performClick();
        assertEquals(login.getString(R.string.inputPassword), ShadowToast.getTextOfLatestToast());
        // No alert dialog appeared for either empty-field attempt.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void stoppedServerShowsTheCheckDialog() {
        // Stopping the backend before the click makes the login request fail.
        backend.stop();
        logIn("wang", "wang123");
        String check = org.robolectric.RuntimeEnvironment.getApplication().getString(R.string.logging_check);
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && check.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
        backend = null;
    }

    @Test
    public void nameAndPasswordAreFilledInNextTime() {
        logIn("wang", "wang123");
        // A second launch must show the name and password saved by the first login.
        Login next = launch();
        assertEquals("wang", ((EditText) next.findViewById(R.id.login_user_edit)).getText().toString());
        assertEquals("wang123", ((EditText) next.findViewById(R.id.login_passwd_edit)).getText().toString());
    }

    @Test
    public void roleGridSwitchesTheScreenAndBackEndsTheSession() {
        Login login = logIn("wang", "wang123");
        assertEquals(MainActivity.class.getName(), nextScreen(login));
        // MainActivity is built without the login's intent and relies on the static session in
        // MyApplication.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        GridView grid = main.findViewById(R.id.gv_operate);
        assertEquals(3, grid.getCount());
        assertEquals(0, grid.getCheckedItemPosition());
        // Clicking grid position 1 switches roles: ExpressActivity opens and
        // MyApplication.statusCode becomes 7.
        grid.performItemClick(grid.getChildAt(1), 1, 1);
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(ExpressActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(7, MyApplication.statusCode);
        ExpressActivity express = Robolectric.buildActivity(ExpressActivity.class, next).setup().get();
        // The express screen's grid shows the same position checked.
        assertEquals(1, ((GridView) express.findViewById(R.id.gv_operate)).getCheckedItemPosition());
        // doBack with a null view ends the session: it clears accountId, starts Login and finishes
        // the activity.
        express.doBack(null);
        assertEquals(Login.class.getName(), shadowOf(express).getNextStartedActivity().getComponent().getClassName());
        assertNull(MyApplication.accountId);
        assertTrue(express.isFinishing());
    }
}
