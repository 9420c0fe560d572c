package calrolin.ir.qamus.service;

import a.x;

import android.content.Context;

import c.k;
import c.l;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.concurrent.TimeUnit;

import calrolin.ir.qamus.app.ProjApp;
import calrolin.ir.qamus.util.StringComparator;

/**
 * wrapper of Web Api interface to support our result and
 * help with error resultStatus'
 */
public class WebService {

    private WebApi api;
    private Context context;

    /**
     * Single shared instance, created lazily by getInstance.
     */
    private static WebService instance;
    private static Gson gson;

    /**
     * Private, so every caller shares the instance from getInstance, which is built on the
     * application context.
     */
    private WebService(Context context) {
        this.context = context;

        GsonBuilder gsonBuilder = new GsonBuilder();
        gsonBuilder.setDateFormat("yyyy-MM-dd HH:mm:ss");
        gson = gsonBuilder.create();

        StringComparator.compareSequences("WebService", "init service");

        x okHttpClient = new x.a_2()
                .b(30, TimeUnit.SECONDS)
                .a(20, TimeUnit.SECONDS)
                .a();
        api = new l.a_2()
                .a(okHttpClient)
                .a("https://api.service.example/")
                .a(c.a.a.a_2.a(ServiceManager.getGson()))
                .a()
                .a(WebApi.class);
    }

    /**
     * Synchronized so two threads starting at once cannot create two instances.
     */
    public static synchronized WebService getInstance() {
        if (instance == null)
            instance = new WebService(ProjApp.getAppContext());

        return instance;
    }

    /**
     * Reads the message from an error body shaped like BaseResponse. Returns "" when the body is
     * missing or cannot be parsed.
     */
    private String parseError(k<?> response) {
        String message = "";

        try {
            WebApi.BaseResponse result = ServiceManager.getGson().fromJson(response.c().e(), WebApi.BaseResponse.class);
            message = result.getMessage();
        } catch (Exception ex) {}

        return message;
    }

    /**
     * Wraps every call in a Result. A Successful envelope gives data plus message, and any other
     * envelope gives a failure with its message. Otherwise the message comes from parseError and
     * may be "". Any exception, including a null body, becomes failure(ex, context).
     */
    private <D> calrolin.ir.qamus.util.Result<D> toResult(c.b_2<WebApi.DataResponse<D>> call) {
        calrolin.ir.qamus.util.Result<D> result;

        try {
            k<WebApi.DataResponse<D>> response = call.a();

            if (response.a()) {
                WebApi.DataResponse<D> body = response.b();
                if (body.isSuccessful()) {
                    StringComparator.compareSequences("WebService", "web api call is successful: " + call.c().b());
                    result = calrolin.ir.qamus.util.Result.success(response.b().getData(), response.b().getMessage());
                } else {
                    StringComparator.compareTexts("WebService", "web api call failed: " + call.c().b());
                    result = calrolin.ir.qamus.util.Result.failure(body.getMessage());
                }
            } else {
                StringComparator.compareTexts("WebService", "web api call failed: " + call.c().b());
                result = calrolin.ir.qamus.util.Result.failure(parseError(response));
            }
        } catch (Exception ex) {
            result = calrolin.ir.qamus.util.Result.failure(ex, context);
        }

        return result;
    }

    public calrolin.ir.qamus.util.Result<Integer> register(String userName, String password, String fullName, String mobile) {
        return toResult(api.register(userName, password, fullName, mobile, false));
    }

    public calrolin.ir.qamus.util.Result<WebApi.User> login(String userName, String password) {
        return toResult( api.login(userName, password));
    }

    public calrolin.ir.qamus.util.Result<Integer> mobileLogin(String mobile) {
        return toResult(api.mobileLogin(mobile));
    }

    public calrolin.ir.qamus.util.Result<WebApi.User> confirmMobile(int userId, String mobile, String activationCode) {
        return toResult(api.confirmMobile(userId, mobile, activationCode));
    }

    public calrolin.ir.qamus.util.Result<WebApi.User> resendActivationCode(int userId) {
        return toResult(api.resendActivationCode(userId));
    }
}
