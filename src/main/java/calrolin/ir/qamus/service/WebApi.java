/*
 * Declares the Retrofit contract for the account server and the Gson models its JSON replies map
 * into. Each endpoint posts form-encoded fields and expects a DataResponse. The shared status and
 * message come from BaseResponse, and the data type is fixed per call: an Integer for register and
 * mobileLogin, a User for the rest. AppVersion is a separate model that compares a version code
 * reported by the server with the code of the installed package. Retrofit turns the interface into
 * a client, as WebService does, and the calls are run there.
 */
package calrolin.ir.qamus.service;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

import com.google.gson.annotations.SerializedName;

/**
 * web api for access to qamus server webService
 */

public interface WebApi {
    /**
     * Gson maps the resultStatus string onto these constants by their SerializedName values; any
     * other string leaves the field null.
     */
    enum ResultStatus {
        @SerializedName("Successful")
        Successful,
        @SerializedName("DataNotFound")
        DataNotFound,
    }

    class AppVersion {
        @SerializedName("version")
        private int version;
        @SerializedName("version_name")
        private String versionName;
        @SerializedName("is_mandatory")
        private boolean isMandatory;
        @SerializedName("release_note")
        private String releaseNote;
        @SerializedName("download_url")
        private String downloadUrl;

        public int getVersion() {
            return version;
        }

        public String getVersionName() {
            return versionName;
        }

        public boolean isMandatory() {
            return isMandatory;
        }

        /**
         * Compares the server's version code with the versionCode of the installed app, which is
         * looked up by the app's own package name. For example, server 12 against installed 10
         * gives true, while 10 against 10 gives false. If the package lookup fails, the stack
         * trace is printed and false is returned, so no update is reported.
         */
        public boolean isNewerThan(Context context) {
            boolean newer = false;

            try {
                PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);

                if (version > packageInfo.versionCode)
                    newer = true;
            } catch (PackageManager.NameNotFoundException ex) {
                ex.printStackTrace();
            }

            return newer;
        }

        @Override
        public boolean equals(Object obj) {
            // Two AppVersion objects are equal when both the version code and the mandatory flag
            // match; the name, release note and download URL are not compared.
            return obj instanceof AppVersion && ((AppVersion)obj).getVersion() == getVersion() && ((AppVersion) obj).isMandatory() == isMandatory();
        }

        /**
         * Builds an instance without JSON: mandatory, version code 1, name "2.0", a fixed release
         * note and an empty download URL.
         */
        public static AppVersion createDefault() {
            AppVersion appVersion = new AppVersion();
            appVersion.isMandatory = true;
            appVersion.version = 1;
            appVersion.versionName = "2.0";
            appVersion.releaseNote = "this is new version";
            appVersion.downloadUrl = "";

            return appVersion;
        }
    }

    class BaseResponse {
        @SerializedName("resultStatus")
        private ResultStatus status;
        @SerializedName("errorCode")
        private int errorCode;
        @SerializedName("message")
        private String message;
        @SerializedName("total")
        private int total;

        public String getMessage() {
            return message;
        }

        /**
         * True only for Successful. DataNotFound counts as unsuccessful, and so does a null
         * status, which is left when the field is missing or unrecognized.
         */
        public boolean isSuccessful() {
            return getStatus() == ResultStatus.Successful;
        }

        public ResultStatus getStatus() {
            return status;
        }
    }

    /**
     * Retrofit passes each endpoint's declared return type to Gson, so the type of data differs
     * per call.
     */
    class DataResponse<D> extends BaseResponse {
        @SerializedName("data")
        private D data;

        public D getData() {
            return data;
        }
    }

    class User {
        @SerializedName("userId")
        private int userId;
        @SerializedName("userName")
        private String userName;
        /**
         * The JSON key aliasName fills this field, which getAliasName returns; in the same way,
         * isConfirm fills verified.
         */
        @SerializedName("aliasName")
        private String name;
        @SerializedName("mobile")
        private String mobile;
        @SerializedName("image")
        private String image;
        @SerializedName("isConfirm")
        private boolean verified;

        public int getUserId() {
            return userId;
        }

        public String getAliasName() {
            return name;
        }
        public String getMobile() { return mobile; }
        public boolean isVerified() { return verified; }
    }

    /**
     * Posts the registration form and receives Integer data. isLock is sent exactly as given, and
     * WebService always passes false.
     */
    @POST("Account/Register")
    @FormUrlEncoded
    Call<DataResponse<Integer>> register(
            @Field("userName") String userName,
            @Field("password") String password,
            @Field("aliasName") String fullName,
            @Field("mobile") String mobile,
            @Field("isLock") boolean isLock
    );

    @POST("Account/Login")
    @FormUrlEncoded
    Call<DataResponse<User>> login(
            @Field("userName") String userName,
            @Field("password") String password
    );

    @POST("Account/MobileLogin")
    @FormUrlEncoded
    Call<DataResponse<Integer>> mobileLogin(
            @Field("mobile") String mobile
    );

    /**
     * Sends userId, mobile and the activation code in one form, and receives the User on success.
     */
    @POST("Account/MobileConfirm")
    @FormUrlEncoded
    Call<DataResponse<User>> confirmMobile(
            @Field("userId") int userId,
            @Field("mobile") String mobile,
            @Field("activationCode") String activationCode
    );

    @POST("Account/ResendActivationCode")
    @FormUrlEncoded
    Call<DataResponse<User>> resendActivationCode(
            @Field("userId") int userId
    );
}
