/*
 * Chooses which authentication screen to show from the account state. It swaps the login, register
 * and activation fragments in one container as those fragments report progress through
 * AuthenticateListener. Every show method returns early when a fragment of the same type is
 * already current. A successful login stores the user and closes the activity.
 */
package calrolin.ir.qamus.app.authenticate;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;

import calrolin.ir.almonjed.R;
import calrolin.ir.qamus.app.FragmentContainerActivity;
import calrolin.ir.qamus.service.WebApi;
import calrolin.ir.qamus.util.LogUtils;

/**
 * Hosts the login, register and activation fragments.
 */
public class AuthenticateActivity extends FragmentContainerActivity implements AuthenticateListener {

    /**
     * The auth check runs here and again in onNewIntent, so a relaunch re-selects the screen for
     * the current account state.
     */
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        checkAuthState(getIntent());
    }



    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        checkAuthState(intent);
    }

    /**
     * Not logged in shows login. Logged in but inactive shows activation for the stored user's id
     * and mobile. Logged in and active changes nothing.
     */
    private void checkAuthState(Intent intent) {
        if (!AccountManager.getInstance().isLoggedIn()) {
            showLogin();
        } else if (!AccountManager.getInstance().isAccountActive()) {
            WebApi.User user = AccountManager.getInstance().getUserInfo();
            showActivation(user.getUserId(), user.getMobile());
        }
    }

    @Override
    protected void onFragmentChanged(Fragment fragment) {
        super.onFragmentChanged(fragment);
        if (fragment instanceof RegisterFragment)
            getSupportActionBar().setTitle(R.string.register);
        else if (fragment instanceof LoginFragment)
            getSupportActionBar().setTitle(R.string.login);
        else if (fragment instanceof ActivateFragment)
            getSupportActionBar().setTitle(R.string.activate);
    }

    private void showRegister() {
        Fragment currentFragment = getCurrentFragment();
        if (currentFragment instanceof RegisterFragment)
            return;
        RegisterFragment fragment = RegisterFragment.newInstance();
        // replace removes whatever fragment is in fragment_container; the tag names the new
        // fragment's type.
        fragmentManager.beginTransaction()
                .replace(R.id.fragment_container, fragment, "RegisterFragment")
                .commit();
    }

    private void showLogin() {
        Fragment currentFragment = getCurrentFragment();
        if (currentFragment instanceof LoginFragment)
            return;
        LoginFragment fragment = LoginFragment.newInstance();
        fragmentManager.beginTransaction()
                .replace(R.id.fragment_container, fragment, "LoginFragment")
                .commit();
    }

    @Override
    public void onRegisterRequested() {
        showRegister();
    }

    @Override
    public void onLoginRequested() {
        showLogin();
    }

    @Override
    public void onRegistered(int userId, String mobile) {
        LogUtils.debug("AuthenticateActivity", "on register");
        showActivation(userId, mobile);
    }

    @Override
    public void onLoggedIn(WebApi.User user) {
        LogUtils.debug("AuthenticateActivity", "on login");
        // The user is saved in AccountManager before finish, so whatever resumes next sees the new
        // login state.
        AccountManager.getInstance().setUserInfo(user);
        finish();
    }

    @Override
    public void onActivationRequired(int userId, String mobile) {
        showActivation(userId, mobile);
    }

    private void showActivation(int userId, String mobile) {
        Fragment currentFragment = getCurrentFragment();
        // Returning when an ActivateFragment is already shown avoids recreating it, which would
        // clear the typed code.
        if (currentFragment instanceof ActivateFragment)
            return;
        ActivateFragment activate = ActivateFragment.newInstance(userId, mobile);
        fragmentManager.beginTransaction()
                .replace(R.id.fragment_container, activate, "ActivateFragment")
                .commit();
    }
}
