/*
 * Builds and caches two Retrofit service proxies, one for the account and draw backend and one for
 * the ads backend. Each uses its own base URL, read from a system property with a fixed default.
 * The interfaces declare the endpoints, and getUserApi and getAdsApi create the matching proxy on
 * first use and return that same instance afterwards. Every endpoint returns a raw ResponseBody,
 * so callers read and parse the JSON themselves. Every authenticated call takes the full
 * Authorization header value as an argument.
 */
package com.jalrozo.megacash.api;

import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import com.jalrozo.megacash.model.User;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Response;
import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.Query;

public class ApiClient {

    /**
     * Both base URLs end with a slash, which Retrofit requires of a base URL, and relative
     * endpoint paths such as "user/login" are resolved against them. A system property of the same
     * name replaces the default, and its value must also end with a slash.
     */
    private static final String apiUrl = System.getProperty("megacash.apiUrl", "https://backend.example/api/v1/");
    private static final String adsApiUrl = System.getProperty("megacash.adsApiUrl", "https://ads.example/");

    /**
     * Filled lazily by the getters below: null until the first call, then reused for the life of
     * the process.
     */
    private static UserService userApi;
    private static AdsService adsApi;

    /**
     * Account and draw endpoints resolved against apiUrl. The token argument is sent verbatim as
     * the Authorization header, so the caller adds any scheme prefix such as "Bearer ".
     */
    public interface UserService {

       @POST("user/login")
       Call<ResponseBody> login(@Body User user);
       @POST("user/forget_password")
       Call<ResponseBody> forgetPassword(@Body User user);
        @POST("user/logout")
        Call<ResponseBody> logout(@Header("Authorization") String token);
        @POST("user/register")
        Call<ResponseBody> register(@Body User user);
        @GET("participents/is-winner")
        Call<ResponseBody> checkWinner(@Header("Authorization") String token);
        /**
         * Form-encoded, with inputs sent as one field, so any structure in it must already be
         * serialized into the string.
         */
        @FormUrlEncoded
        @POST("save/user_input")
        Call<ResponseBody> saveUserInput(@Field("inputs") String user_inputs,@Header("Authorization") String token);
        @DELETE("user/deactivate")
        Call<ResponseBody> deactivate(@Header("Authorization") String token);
        @FormUrlEncoded
        @POST("push/status")
        Call<ResponseBody> updatePushStatus(@Field("push_on") String push_on, @Header("Authorization") String token);

        /**
         * start_date goes into the query string exactly as given; no date format is enforced here.
         */
        @GET("get/user/selected_numbers")
        Call<ResponseBody> getSelectedNumbers(@Query("start_date") String start_date, @Header("Authorization") String token);

   }

    /**
     * Ad tracking and category preference endpoints resolved against adsApiUrl. Their paths carry
     * the "api/" prefix themselves.
     */
    public interface AdsService {
        /**
         * The int argument is posted under the form name video_id.
         */
        @FormUrlEncoded
        @POST("api/save-impression")
        Call<ResponseBody> saveImpression(@Field("video_id") int creative_id, @Header("Authorization") String token);

        @FormUrlEncoded
        @POST("api/save-click")
        Call<ResponseBody> saveClick(@Field("video_id") int creative_id, @Field("ads_id") int ads_id, @Header("Authorization") String token);

        @FormUrlEncoded
        @POST("api/skip-ad")
        Call<ResponseBody> skipAd(@Field("video_id") int creative_id, @Field("ads_id") int ads_id, @Header("Authorization") String token);

        @FormUrlEncoded
        @POST("api/save-like")
        Call<ResponseBody> saveLike(@Field("video_id") int creative_id, @Field("ads_id") int ads_id, @Header("Authorization") String token);

        @FormUrlEncoded
        @POST("api/save-dislike")
        Call<ResponseBody> saveDislike(@Field("video_id") int creative_id, @Field("ads_id") int ads_id, @Header("Authorization") String token);

        @GET("api/get-ads")
        Call<ResponseBody> getAds(@Header("Authorization") String token);

        @GET("api/get-categories")
        Call<ResponseBody> getCategories(@Header("Authorization") String token);

        /**
         * A list value makes Retrofit post one categories[] field per element, in list order, so
         * an empty list posts no such field.
         */
        @FormUrlEncoded
        @POST("api/save-category-preferences")
        Call<ResponseBody> saveCategoryPreferences(@Field("categories[]") ArrayList<Integer> categories,
                                                                           @Header("Authorization") String token);

        @GET("api/get-category-preferences")
        Call<ResponseBody> getCategoryPreferences(@Header("Authorization") String token);
    }

    /**
     * Builds the client only on the first call, with 15 s connect, 30 s write and 15 s read
     * timeouts. Later calls return the cached proxy without touching the timeouts again.
     */
    public static UserService getUserApi() {
        if (userApi == null) {

            OkHttpClient client = new OkHttpClient.Builder()
                    .connectTimeout(15, TimeUnit.SECONDS)
                    .writeTimeout(30, TimeUnit.SECONDS)
                    .readTimeout(15, TimeUnit.SECONDS)
                    .addInterceptor(new Interceptor() {
                        // Returns each response exactly as received, so this interceptor alters no
                        // request or response.
                        @Override
                        public Response intercept(Chain chain) throws IOException {
                            Response response = chain.proceed(chain.request());
                            if(response.code() == 500) {

                            }
                            return response;
                        }
                    })
                    .build();

            Log.d("apiClient", apiUrl);
            Retrofit retrofit = new Retrofit.Builder()
                    .baseUrl(apiUrl)
                    .client(client)
                    .addConverterFactory(GsonConverterFactory.create())
                    .build()
                    ;

            userApi = retrofit.create(UserService.class);
        }

        return  userApi;
    }

    /**
     * Same construction and timeouts as getUserApi, but against adsApiUrl. The log line runs on
     * every call, not only the first.
     */
    public static AdsService getAdsApi() {
        Log.d("apiClient", apiUrl);
        if (adsApi == null) {

            OkHttpClient client = new OkHttpClient.Builder()
                    .connectTimeout(15, TimeUnit.SECONDS)
                    .writeTimeout(30, TimeUnit.SECONDS)
                    .readTimeout(15, TimeUnit.SECONDS)
                    .addInterceptor(new Interceptor() {
                        @Override
                        public Response intercept(Interceptor.Chain chain) throws IOException {
                            Response response = chain.proceed(chain.request());
                            if(response.code() == 500) {

                            }
                            return response;
                        }
                    })
                    .build();


            Retrofit retrofit = new Retrofit.Builder()
                    .baseUrl(adsApiUrl)
                    .client(client)
                    .addConverterFactory(GsonConverterFactory.create())
                    .build()
                    ;

            adsApi = retrofit.create(AdsService.class);
        }

        return  adsApi;
    }

}
