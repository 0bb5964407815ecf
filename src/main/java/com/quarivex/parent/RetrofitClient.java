package com.quarivex.parent;

import android.os.Handler;
import android.os.Looper;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * One Retrofit instance for the whole app. The base URL is the base_url setting (a string
 * resource), read through the context that SharedPrefManager holds.
 */
public class RetrofitClient {

    private static RetrofitClient mInstance;
    private final API api;

    private RetrofitClient() {
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(getBaseUrl())
                .addConverterFactory(GsonConverterFactory.create())
                // Answers run on the main thread, where the screens take them.
                .callbackExecutor(new Handler(Looper.getMainLooper())::post)
                .build();
        api = retrofit.create(API.class);
    }

    public static synchronized RetrofitClient getInstance() {
        if (mInstance == null) {
            mInstance = new RetrofitClient();
        }
        return mInstance;
    }

    public static String getBaseUrl() {
        return SharedPrefManager.mCtx.getString(R.string.base_url);
    }

    public API getApi() {
        return api;
    }
}
