/*
 * Collects username, password, alias and mobile, validates them and sends a registration request.
 * On success the host gets the new user id and the mobile so it can show the activation screen,
 * and then AccountManager.requestActivationCode is called. A second link sends the user back to
 * the login screen.
 */
package calrolin.ir.qamus.app.authenticate;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import calrolin.ir.almonjed.R;
import calrolin.ir.qamus.app.ValidationType;
import calrolin.ir.qamus.service.WebService;
import calrolin.ir.qamus.util.DialogAsyncTask;
import calrolin.ir.qamus.util.Result;
import calrolin.ir.qamus.util.ResultCallback;
import calrolin.ir.qamus.util.ToastUtils;

public class RegisterFragment extends Fragment {

    private EditText usernameInput;
    private EditText passwordInput;
    private EditText aliasInput;
    private EditText mobileInput;
    private RegisterTask registerTask;
    private AuthenticateListener listener;

    public static RegisterFragment newInstance() {
        RegisterFragment fragment = new RegisterFragment();
        fragment.setArguments(new Bundle());
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_register, container, false);
        usernameInput = view.findViewById(R.id.edt_username);
        passwordInput = view.findViewById(R.id.edt_password);
        aliasInput = view.findViewById(R.id.edt_alias_name);
        mobileInput = view.findViewById(R.id.edt_mobile);
        // The submit button and the login link share clickListener, which dispatches on the view
        // id.
        view.findViewById(R.id.btn_submit).setOnClickListener(clickListener);
        TextView registerButton = view.findViewById(R.id.btn_register);
        registerButton.setText(Html.fromHtml(getString(R.string.already_have_an_account)));
        registerButton.setOnClickListener(clickListener);
        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            listener = (AuthenticateListener) context;
        } catch (ClassCastException e) {

        }
    }


    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.btn_submit:
                    submit();
                    break;
                case R.id.btn_register:
                    listener.onLoginRequested();
                    break;
            }
        }
    };

    public void submit() {
        // A registration still pending or running blocks a new one; the guard lifts only once the
        // task reaches FINISHED.
        if (registerTask != null && registerTask.getStatus() != AsyncTask.Status.FINISHED) {
            return;
        }
        // The checks run in order and && stops at the first failure, so later fields are checked
        // only after earlier ones pass. The alias is checked with the USER_NAME rule, the same one
        // used for the username.
        if (ValidationType.USER_NAME.checkValidation(usernameInput, false) &&
                ValidationType.PASSWORD.checkValidation(passwordInput, false) &&
                ValidationType.USER_NAME.checkValidation(aliasInput, false) &&
                ValidationType.MOBILE.checkValidation(mobileInput, false)) {

            // The field values are copied into the task at submit time, so edits made while it
            // runs do not change the request.
            registerTask = new RegisterTask(usernameInput.getText().toString(),
                    passwordInput.getText().toString(),
                    aliasInput.getText().toString(),
                    mobileInput.getText().toString());
            registerTask.start(getActivity(), R.string.message_sending_data, new ResultCallback<Integer>() {
                @Override
                public void onSuccess(Integer result, String message) {
                    // The Integer from register is passed as the user id, and the mobile is read
                    // from the field again at this point. The host is notified before
                    // requestActivationCode runs.
                    listener.onRegistered(result, mobileInput.getText().toString());
                    AccountManager.getInstance().requestActivationCode();
                }

                @Override
                public void onError(Throwable error, String message) {
                    // Failures with an empty message show nothing.
                    if (org.apache.commons.lang3.StringUtils.isNotEmpty(message))
                        ToastUtils.makeLongToast(getContext(), message).show();
                }
            });
        }
    }

    /**
     * Static task holding copies of the four fields. Its background step returns the Result of
     * WebService.register, whose Integer value reaches onSuccess.
     */
    private static class RegisterTask extends DialogAsyncTask<Integer> {

        private String username;
        private String password;
        private String aliasName;
        private String mobile;

        public RegisterTask(String username, String password, String aliasName, String mobile) {
            this.username = username;
            this.password = password;
            this.aliasName = aliasName;
            this.mobile = mobile;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }

        @Override
        protected Result<Integer> runInBackground(Void... params) {
            return WebService.getInstance().register(username, password, aliasName, mobile);
        }

    }
}
