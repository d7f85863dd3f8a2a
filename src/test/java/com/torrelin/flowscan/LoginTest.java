package com.torrelin.flowscan;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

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

    private Login launch() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage("com.torrelin.flowscan");
        assertEquals(Login.class.getName(), org.robolectric.RuntimeEnvironment.getApplication().getPackageManager()
                .resolveActivity(launcher, 0).activityInfo.name);
        ActivityController<Login> controller = Robolectric.buildActivity(Login.class, launcher).setup();
        return controller.get();
    }

    private Login logIn(String name, String password) {
        Login login = launch();
        ((EditText) login.findViewById(R.id.login_user_edit)).setText(name);
        ((EditText) login.findViewById(R.id.login_passwd_edit)).setText(password);
        login.findViewById(R.id.login_button).performClick();
        return login;
    }

    @Test
    public void launcherShowsTheLoginForm() {
        Login login = launch();
        assertNotNull(login.findViewById(R.id.login_user_edit));
        assertNotNull(login.findViewById(R.id.login_passwd_edit));
        assertTrue(login.findViewById(R.id.login_button).isShown());
        assertEquals("订单处理工具 1.0", ((TextView) login.findViewById(R.id.tv_version_name)).getText().toString());
    }
}
