/*
 * Queries a remote publishing API for this app's record. It first exchanges the build-time client
 * credentials for a bearer token, then sends a GET for the app info with that token. The
 * constructor runs the whole sequence synchronously, so creating an instance makes two blocking
 * network calls on the calling thread. Every failure along the way is swallowed.
 */
package app.update;

import com.google.firebase.perf.network.FirebasePerfOkHttpClient;
import com.google.gson.Gson;
import com.quaranix.oma.BuildConfig;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import org.json.JSONObject;

public final class HuaweiAppInfoFetcher {

    /** Where the AppGallery Connect API is; the system property "agc.connect.url" points it elsewhere. */
    private final String connectApiUrl =
            System.getProperty("agc.connect.url", "https://connect-api.cloud.huawei.com");

    private final String clientId = BuildConfig.huawei_client_id;
    private final String clientSecret = BuildConfig.huawei_client_secret;
    private String accessToken = "";
    private final String appId = BuildConfig.huawei_app_id;


    public HuaweiAppInfoFetcher() {
        fetchAppInfo();
    }

    private final String requestAccessToken() {
        try {
            OkHttpClient client = new OkHttpClient();
            JSONObject jsonObject = new JSONObject();
            // Missing credentials are sent as empty strings rather than left out, so the request
            // body always carries all three fields.
            jsonObject.put("client_id", clientId != null ? clientId : "");
            jsonObject.put("client_secret", clientSecret != null ? clientSecret : "");
            jsonObject.put("grant_type", "client_credentials");

            Request request = new Request.Builder()
                    .post(RequestBody.create(MediaType.get("application/json; charset=utf-8"), jsonObject.toString()))
                    .url(connectApiUrl + "/api/oauth2/v1/token")
                    .build();

            // execute blocks until the response arrives, and the Firebase wrapper also records the
            // call for performance monitoring.
            ResponseBody response = FirebasePerfOkHttpClient.execute(client.newCall(request)).body();
            String responseBody = response != null ? response.string() : null;
            // Any failure ends in the catch and yields an empty token. A null body is one such
            // case: Gson returns null for it, and reading access_token from null throws.
            return new Gson().fromJson(responseBody, TokenResponse.class).access_token;
        } catch (Exception e) {
            return "";
        }
    }

    private void fetchAppInfo() {
        // With an empty token the header is just "Bearer ", and the request is still sent.
        String accessToken = requestAccessToken();

        try {
            OkHttpClient client = new OkHttpClient();
            Request request = new Request.Builder()
                    .url(connectApiUrl + "/api/publish/v2/app-info?appId=" + appId + "&lang=fi-FI")
                    .get()
                    .addHeader("client_id", this.clientId)
                    .addHeader("Authorization", "Bearer " + accessToken)
                    .build();

            ResponseBody response = FirebasePerfOkHttpClient.execute(client.newCall(request)).body();
            String responseBody = response != null ? response.string() : null;
            new Gson().fromJson(responseBody, AppInfoResponse.class);
        } catch (Exception e) {
            // failures are ignored
        }
    }
}
