/*
 * Login screen with two pages in a pager switched by tabs: one signs in with username and
 * password, the other asks the server to send a code to a mobile number. The username page sends
 * the credentials with LoginTask and passes the returned user to the host's onLoggedIn. The mobile
 * page sends the number with RequestCodeTask and passes the returned Integer id and the number to
 * onActivationRequired, after which the host shows the activation screen. A link below the pager
 * asks the host for the register screen.
 */
package calrolin.ir.qamus.app.authenticate;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.text.Html;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jaldevio.commons.widget.ViewPagerEx;

import calrolin.ir.almonjed.R;
import calrolin.ir.qamus.app.ValidationType;
import calrolin.ir.qamus.service.WebApi;
import calrolin.ir.qamus.service.WebService;
import calrolin.ir.qamus.util.DialogAsyncTask;
import calrolin.ir.qamus.util.Result;
import calrolin.ir.qamus.util.ResultCallback;
import calrolin.ir.qamus.util.ToastUtils;

public class LoginFragment extends Fragment {

    private TabLayout tabs;
    private ViewPagerEx pager;
    private LoginPagerAdapter pagerAdapter;
    private AuthenticateListener listener;

    public static LoginFragment newInstance() {
        LoginFragment fragment = new LoginFragment();
        fragment.setArguments(new Bundle());
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_login, container, false);
        tabs = view.findViewById(R.id.tabs);
        pager = view.findViewById(R.id.viewPager);
        // Swiping is off, so pages change only through the tabs wired up by setupWithViewPager.
        pager.setSwipeEnabled(false);
        // disable lazy loading
        pager.setOffscreenPageLimit(2);
        pagerAdapter = new LoginPagerAdapter(getContext());
        pager.setAdapter(pagerAdapter);
        tabs.setupWithViewPager(pager);
        // Position 1 is WithUserName because LoginMethod declares WithMobile first, so the
        // username page opens selected.
        pager.setCurrentItem(1);

        TextView registerButton = view.findViewById(R.id.btn_register);
        registerButton.setText(Html.fromHtml(getString(R.string.do_no_have_an_account)));
        registerButton.setOnClickListener(registerClickListener);
        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // Unlike ActivateFragment, this fragment accepts a host that does not implement
            // AuthenticateListener, and listener then stays null.
            listener = (AuthenticateListener) context;
        } catch (ClassCastException e) {

        }
    }


    private View.OnClickListener registerClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.btn_register:
                    listener.onRegisterRequested();
                    break;
            }
        }
    };

    /**
     * Declaration order sets the page order: ordinal 0 is WithMobile and ordinal 1 is
     * WithUserName. The adapter maps positions straight to ordinals.
     */
    private enum LoginMethod {
        WithMobile, WithUserName;

        public CharSequence getTitle(Context context) {
            switch (this) {
                case WithUserName:
                    return context.getString(R.string.login_with_username);
                case WithMobile:
                    return context.getString(R.string.login_with_mobile);
            }
            // Reached only by a constant that has no case above; it yields an empty tab title.
            return "";
        }
    }

    /**
     * Pages are built lazily and cached per position. A page removed by destroyItem and
     * instantiated again is the same view, with its typed text kept.
     */
    class LoginPagerAdapter extends PagerAdapter {

        Context context;
        SparseArray<View> views;

        public LoginPagerAdapter(Context context) {
            this.context = context;
            // Sized by getCount, which needs only the enum; no page view exists until
            // instantiateItem asks for one.
            this.views = new SparseArray<>(getCount());
        }

        @Override
        public int getCount() {
            return LoginMethod.values().length;
        }

        @Override
        public boolean isViewFromObject(View view, Object o) {
            // instantiateItem returns the page view itself as the key object, so an identity
            // comparison is enough.
            return view == o;
        }

        private LoginMethod getLoginMethod(int position) {
            return LoginMethod.values()[position];
        }

        /**
         * Looks in the cache first. On a miss it builds the view for that position's LoginMethod
         * and stores it. For example, position 0 creates a LoginWithMobileView once, and later
         * calls for 0 return that same instance.
         */
        public View getOrCreateView(int position) {
            View view = views.get(position);
            if (view == null) {
                switch (getLoginMethod(position)) {
                    case WithUserName:
                        view = new LoginWithUsernameView(getContext());
                        break;
                    case WithMobile:
                        view = new LoginWithMobileView(getContext());
                        break;
                }
                views.put(position, view);
            }
            return view;
        }

        @Override
        public Object instantiateItem(ViewGroup collection, int position) {
            View view = getOrCreateView(position);
            collection.addView(view);
            return view;
        }

        @Override
        public void destroyItem(ViewGroup collection, int position, Object view) {
            // Only detaches the view; it stays in the cache for reuse.
            collection.removeView((View) view);
        }

        @Nullable
        @Override
        public CharSequence getPageTitle(int position) {
            // Tab titles follow the same position-to-ordinal mapping as the pages.
            return LoginMethod.values()[position].getTitle(getContext());
        }
    }

    /**
     * Page for username and password login. Each submit click where both fields pass checkBlank
     * starts a new LoginTask.
     */
    private class LoginWithUsernameView extends LinearLayout {

        private EditText usernameInput;
        private EditText passwordInput;

        public LoginWithUsernameView(Context context) {
            super(context);
            initView(context);
        }

        private void initView(Context context) {
            setOrientation(VERTICAL);
            setGravity(Gravity.CENTER_VERTICAL);
            inflate(context, R.layout.login_with_username, this);
            usernameInput = findViewById(R.id.edt_username);
            passwordInput = findViewById(R.id.edt_password);
            findViewById(R.id.btn_submit).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (ValidationType.checkBlank(usernameInput) &&
                            ValidationType.checkBlank(passwordInput)) {
                        // The strings are read at click time and passed to the task, which sends
                        // them to WebService.login.
                        new LoginTask(usernameInput.getText().toString(),
                                passwordInput.getText().toString())
                                .start(getActivity(), R.string.message_sending_data, new ResultCallback<WebApi.User>() {
                                    @Override
                                    public void onSuccess(WebApi.User result, String message) {
                                        listener.onLoggedIn(result);
                                    }

                                    @Override
                                    public void onError(Throwable error, String message) {
                                        // Only a non-empty message is toasted; other failures stay
                                        // silent.
                                        if (org.apache.commons.lang3.StringUtils.isNotEmpty(message))
                                            ToastUtils.makeLongToast(getContext(), message).show();
                                    }
                                });
                    }
                }
            });
        }

    }

    /**
     * Page for mobile login. The number must pass ValidationType.MOBILE before RequestCodeTask
     * sends it to mobileLogin.
     */
    private class LoginWithMobileView extends LinearLayout {

        private EditText mobileInput;

        public LoginWithMobileView(Context context) {
            super(context);
            initView(context);
        }

        private void initView(Context context) {
            setOrientation(VERTICAL);
            setGravity(Gravity.CENTER_VERTICAL);
            inflate(context, R.layout.login_with_mobile, this);
            mobileInput = findViewById(R.id.edt_mobile);
            findViewById(R.id.btn_submit).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (ValidationType.MOBILE.checkValidation(mobileInput, false))
                        new RequestCodeTask(mobileInput.getText().toString())
                                .start(getActivity(), R.string.message_sending_data, new ResultCallback<Integer>() {
                                    @Override
                                    public void onSuccess(Integer result, String message) {
                                        // The Integer from mobileLogin is passed on as the user
                                        // id, paired with the number read from the field when the
                                        // response arrives.
                                        listener.onActivationRequired(result, mobileInput.getText().toString());
                                    }

                                    @Override
                                    public void onError(Throwable error, String message) {
                                        if (org.apache.commons.lang3.StringUtils.isNotEmpty(message))
                                            ToastUtils.makeLongToast(getContext(), message).show();
                                    }
                                });
                }
            });
        }

    }


    /**
     * Static, so it holds no reference to the fragment. It carries only the credentials and
     * returns the Result of WebService.login.
     */
    private static class LoginTask extends DialogAsyncTask<WebApi.User> {

        private String username;
        private String password;

        public LoginTask(String username, String password) {
            this.username = username;
            this.password = password;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }

        @Override
        protected Result<WebApi.User> runInBackground(Void... params) {
            return WebService.getInstance().login(username, password);
        }

    }

    /**
     * Returns the Result of WebService.mobileLogin; the page forwards its Integer value as the
     * user id.
     */
    private static class RequestCodeTask extends DialogAsyncTask<Integer> {

        private String mobile;

        public RequestCodeTask(String mobile) {
            this.mobile = mobile;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }

        @Override
        protected Result<Integer> runInBackground(Void... params) {
            return WebService.getInstance().mobileLogin(mobile);
        }

    }
}
