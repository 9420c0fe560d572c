/*
 * Lets a user enter the activation code sent to their mobile and confirm it, or ask for a new code
 * after a five-minute wait. The user id and mobile come from the arguments built by newInstance.
 * submit sends them with the typed code on a background task and reports success to the hosting
 * AuthenticateListener. The resend button is gated by a CountDownTimer whose length comes from the
 * activation-code request time kept by AccountManager. The timer is restarted whenever an
 * ActivationCodeRequestEvent arrives on the EventBus, and the bus registration made in
 * onCreateView is undone in onDestroyView along with cancelling the timer.
 */
package calrolin.ir.qamus.app.authenticate;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.app.Fragment;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.jaldevio.commons.text.ArabicText;
import com.jaldevio.commons.util.TimeUtils;

import calrolin.ir.almonjed.R;
import calrolin.ir.qamus.app.ValidationType;
import calrolin.ir.qamus.service.WebApi;
import calrolin.ir.qamus.service.WebService;
import calrolin.ir.qamus.util.DialogAsyncTask;
import calrolin.ir.qamus.util.Result;
import calrolin.ir.qamus.util.ResultCallback;
import calrolin.ir.qamus.util.ToastUtils;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ActivateFragment extends Fragment {

    /**
     * Minimum wait between code requests in milliseconds: 5 × 60 × 1000 = 300000, which is five
     * minutes.
     */
    private static final long RESEND_INTERVAL = 5 * 60 * 1000;

    private int userId;
    private String mobile;
    private EditText codeInput;
    private TextView resendView;
    /**
     * The last started tasks. A new one is created only after the previous one is null or has
     * reached FINISHED, so repeated clicks do not send duplicate requests.
     */
    private ActivateTask activateTask;
    private ResendCodeTask resendTask;
    /**
     * The current timer. ResendCountdown compares itself with this field so that callbacks from a
     * replaced or cancelled timer are ignored.
     */
    private ResendCountdown countdown;
    private AuthenticateListener listener;

    /**
     * Arguments go through a Bundle so the framework can recreate the fragment with the same user
     * id and mobile. onCreateView reads them back under the same keys.
     */
    public static ActivateFragment newInstance(int userId, String mobile) {
        Bundle bundle = new Bundle();
        bundle.putInt("userId", userId);
        bundle.putString("mobile", mobile);
        ActivateFragment fragment = new ActivateFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle bundle = getArguments();
        userId = bundle.getInt("userId");
        mobile = bundle.getString("mobile");
        View view = inflater.inflate(R.layout.fragment_activate, container, false);
        codeInput = view.findViewById(R.id.edt_activation_code);
        view.findViewById(R.id.btn_submit).setOnClickListener(clickListener);
        resendView = view.findViewById(R.id.btn_resend_activation_code);
        resendView.setOnClickListener(clickListener);
        // The countdown is computed from the stored request time, so a fragment recreated mid-wait
        // resumes with the remaining time rather than a full five minutes.
        startResendCountdown();
        // This registration is paired with the unregister in onDestroyView, so each created view
        // has exactly one live subscription.
        EventBus.getDefault().register(eventListener);
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cancels the timer so no further tick updates resendView after the view is gone.
        if (countdown != null)
            countdown.cancel();
        EventBus.getDefault().unregister(eventListener);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement AuthenticateListener. Otherwise attaching fails with a
        // ClassCastException that carries a readable message.
        try {
            listener = (AuthenticateListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement OnAuthenticateListener");
        }
    }

    public void submit() {
        // Ignores the call while a previous activation request is pending or running. A null or
        // finished task lets a new one start.
        if (activateTask != null && activateTask.getStatus() != AsyncTask.Status.FINISHED)
            return;
        if (ValidationType.checkBlank(codeInput)) {
            // The digits are normalized with ArabicText.toAsciiDigits before the code is passed to
            // the task.
            String code = ArabicText.toAsciiDigits(codeInput.getText().toString());
            activateTask = new ActivateTask(userId, mobile, code);
            activateTask.start(getActivity(), R.string.message_sending_data, new ResultCallback<WebApi.User>() {
                @Override
                public void onSuccess(WebApi.User result, String message) {
                    listener.onLoggedIn(result);
                    AccountManager.getInstance().requestActivationCode();
                }

                @Override
                public void onError(Throwable error, String message) {
                    // Errors without a message are dropped silently; only a non-empty message is
                    // shown as a long toast.
                    if (org.apache.commons.lang3.StringUtils.isNotEmpty(message))
                        ToastUtils.makeLongToast(getContext(), message).show();
                }
            });
        }
    }

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.btn_resend_activation_code:
                    // Same guard as in submit: a resend request still in flight blocks a new one.
                    if (resendTask != null && resendTask.getStatus() != AsyncTask.Status.FINISHED)
                        return;
                    resendTask = new ResendCodeTask(userId);
                    resendTask.start(getActivity(), R.string.message_sending_data, new ResultCallback<WebApi.User>() {
                        @Override
                        public void onSuccess(WebApi.User result, String message) {
                            listener.onLoggedIn(result);
                            AccountManager.getInstance().requestActivationCode();
                        }

                        @Override
                        public void onError(Throwable error, String message) {
                            if (org.apache.commons.lang3.StringUtils.isNotEmpty(message))
                                ToastUtils.makeLongToast(getContext(), message).show();
                        }
                    });
                    break;
                case R.id.btn_submit:
                    submit();
                    break;
            }
        }
    };

    /**
     * Subscriber object for EventBus. ThreadMode.MAIN delivers the event on the main thread, so
     * startResendCountdown can touch resendView directly.
     */
    private Object eventListener = new Object() {
        @Subscribe(threadMode = ThreadMode.MAIN)
        public void onMessageEvent(AccountManager.ActivationCodeRequestEvent event) {
            startResendCountdown();
        }
    };

    /**
     * Replaces any running timer with one for the time left in the current five-minute window. For
     * example, a code requested 60000 ms ago gives 300000 − 60000 = 240000, so a four-minute
     * countdown starts and the button is disabled. A request more than 300000 ms old gives a
     * duration ≤ 0, so no timer is created and the button is enabled.
     */
    private void startResendCountdown() {
        // Cancelling first keeps at most one live timer. The cancelled one would also be filtered
        // out by the this != countdown check.
        if (countdown != null)
            countdown.cancel();
        long now = System.currentTimeMillis();
        long requestTime = AccountManager.getInstance().getActivationCodeRequestTime();
        long duration = RESEND_INTERVAL - (now - requestTime);
        if (duration > 0) {
            countdown = new ResendCountdown(duration, 1000);
            countdown.start();
        }
        // resending stays disabled only while the countdown runs
        resendView.setEnabled(duration <= 0);
    }

    /**
     * Ticks once per second, the interval passed in startResendCountdown. Each tick rewrites the
     * button label with the remaining time, and the finish re-enables the button.
     */
    private class ResendCountdown extends CountDownTimer {

        public ResendCountdown(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Stale timers return here, so only the timer stored in countdown changes the label.
            if (this != countdown)
                return;
            SpannableStringBuilder sb = new SpannableStringBuilder(
                    getContext().getString(R.string.resend_activation_code));
            // With less than one second left, only the plain label is shown and no time is
            // appended.
            if (millisUntilFinished >= 1000) {
                sb.append(" (");
                int start = sb.length();
                sb.append(TimeUtils.formatDuration(millisUntilFinished));
                // Both spans are set from start to the current end of the builder, which covers
                // the formatted time inside the parentheses.
                sb.setSpan(new ForegroundColorSpan(Color.RED), start, sb.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
                sb.setSpan(new StyleSpan(Typeface.BOLD), start, sb.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
                sb.append(")");
            }
            resendView.setText(sb);
        }

        @Override
        public void onFinish() {
            if (this != countdown)
                return;
            // Only the enabled state changes here; the label keeps the text set by the last
            // onTick.
            resendView.setEnabled(true);
        }
    }

    /**
     * Background part of submit. It returns the Result of WebService.confirmMobile for the user
     * id, mobile and normalized code captured at construction.
     */
    private class ActivateTask extends DialogAsyncTask<WebApi.User> {

        private int userId;
        private String mobile;
        private String activationCode;

        public ActivateTask(int userId, String mobile, String activationCode) {
            this.userId = userId;
            this.mobile = mobile;
            this.activationCode = activationCode;
        }

        @Override
        protected Result<WebApi.User> runInBackground(Void... params) {
            return WebService.getInstance().confirmMobile(userId, mobile, activationCode);
        }

    }

    /**
     * Background part of the resend click. It returns the Result of
     * WebService.resendActivationCode for the captured user id.
     */
    private class ResendCodeTask extends DialogAsyncTask<WebApi.User> {

        private int userId;

        public ResendCodeTask(int userId) {
            this.userId = userId;
        }

        @Override
        protected Result<WebApi.User> runInBackground(Void... params) {
            return WebService.getInstance().resendActivationCode(userId);
        }

    }
}
