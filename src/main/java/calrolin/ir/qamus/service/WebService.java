/*
 * Wraps the Retrofit client for the account server in a lazily created singleton and turns each
 * call into a util Result. Every public method builds a WebApi call and hands it to toResult.
 * toResult runs the call synchronously on the caller's thread and maps HTTP errors,
 * server-reported failures and exceptions onto failure results. The client is built once, with
 * fixed timeouts and a base URL that a system property can override. ServiceManager's Gson decodes
 * both normal replies and error bodies.
 */
package calrolin.ir.qamus.service;

import okhttp3.OkHttpClient;

import android.content.Context;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.concurrent.TimeUnit;

import calrolin.ir.qamus.app.ProjApp;
import calrolin.ir.qamus.util.LogUtils;

/**
 * wrapper of Web Api interface to support our result and
 * help with error resultStatus'
 */
public class WebService {

    private WebApi api;
    private Context context;

    private static WebService instance;
    private static Gson gson;

    private WebService(Context context) {
        this.context = context;

        GsonBuilder gsonBuilder = new GsonBuilder();
        gsonBuilder.setDateFormat("yyyy-MM-dd HH:mm:ss");
        gson = gsonBuilder.create();

        LogUtils.info("WebService", "init service");

        // Reads may wait up to 30 seconds and connecting up to 20. Past either limit, execute
        // throws and toResult reports a failure.
        OkHttpClient okHttpClient = new OkHttpClient.Builder()
                .readTimeout(30, TimeUnit.SECONDS)
                .connectTimeout(20, TimeUnit.SECONDS)
                .build();
        // Retrofit rejects a base URL that does not end with a slash, so both the property value
        // and the fallback must end with one.
        api = new Retrofit.Builder()
                .client(okHttpClient)
                // the address can be set with -Dwebservice.url=..., e.g. to the account server stand-in
                .baseUrl(System.getProperty("webservice.url", "https://api.service.example/"))
                .addConverterFactory(GsonConverterFactory.create(ServiceManager.getGson()))
                .build()
                .create(WebApi.class);
    }

    /**
     * synchronized, so concurrent first calls create only one instance.
     */
    public static synchronized WebService getInstance() {
        if (instance == null)
            instance = new WebService(ProjApp.getAppContext());

        return instance;
    }

    /**
     * string() consumes the error body, so it can be read only once. The body is parsed as a
     * BaseResponse and its message is taken. Any failure, whether no error body, non-JSON text or
     * JSON that parses to null, is swallowed and yields the empty string.
     */
    private String parseError(Response<?> response) {
        String message = "";

        try {
            WebApi.BaseResponse result = ServiceManager.getGson().fromJson(response.errorBody().string(), WebApi.BaseResponse.class);
            message = result.getMessage();
        } catch (Exception ex) {}

        return message;
    }

    /**
     * execute runs the request on the calling thread. On Android's main thread this throws
     * NetworkOnMainThreadException, which the catch turns into a failure. Outcomes: HTTP 2xx with
     * status Successful gives success with data and message. A 2xx with any other status gives
     * failure with the server's message. A non-2xx gives failure with parseError's message. An IO
     * error, or a 2xx whose body is null, lands in the catch and gives failure built from the
     * exception and context.
     */
    private <D> calrolin.ir.qamus.util.Result<D> toResult(Call<WebApi.DataResponse<D>> call) {
        calrolin.ir.qamus.util.Result<D> result;

        try {
            Response<WebApi.DataResponse<D>> response = call.execute();

            if (response.isSuccessful()) {
                WebApi.DataResponse<D> body = response.body();
                if (body.isSuccessful()) {
                    LogUtils.info("WebService", "web api call is successful: " + call.request().url());
                    result = calrolin.ir.qamus.util.Result.success(response.body().getData(), response.body().getMessage());
                } else {
                    LogUtils.error("WebService", "web api call failed: " + call.request().url());
                    result = calrolin.ir.qamus.util.Result.failure(body.getMessage());
                }
            } else {
                LogUtils.error("WebService", "web api call failed: " + call.request().url());
                result = calrolin.ir.qamus.util.Result.failure(parseError(response));
            }
        } catch (Exception ex) {
            result = calrolin.ir.qamus.util.Result.failure(ex, context);
        }

        return result;
    }

    /**
     * Always registers with isLock set to false.
     */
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
