/*
 * Builds and caches two OkHttp clients that share a resolver, which asks fixed public DNS servers
 * before the system resolver, and a network interceptor that sends browser-like headers. The
 * client from getHttpClient also passes every 200 response through EncryptionInterceptor, which
 * replaces the Base64 body with its AES-decrypted text. Authentication URLs are filled in with the
 * device ID stored by setDeviceID, so that call must come first or the ID stays empty. isFailSafe
 * tells backup-host requests apart, getUserState folds the JSON Status into 0, 1 or 2, and
 * performAction opens a URL looked up in StaticContext.Settings.
 */
package com.mellavo;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.util.Base64;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import okhttp3.Dns;
import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONObject;
import org.xbill.DNS.ARecord;
import org.xbill.DNS.Lookup;
import org.xbill.DNS.Record;
import org.xbill.DNS.SimpleResolver;
import org.xbill.DNS.Type;

public class HttpService {

    /**
     * Both templates take username, password, device ID and version code in that order, matching
     * the format call in getAuthenticateRequest.
     */
    public static String API_URL = "http://android.api.example/api/android?username=%s&password=%s&device_id=%s&version=%d";
    public static String API_URL_BACKUP = "http://203.0.113.25/api/android?username=%s&password=%s&device_id=%s&version=%d";
    public static String API_URL_GIFT = "http://android.api.example/api/gift";
    /**
     * Tried in turn by LocalDnsResolver before it falls back to the system resolver.
     */
    public static String DNS_SERVER = "8.8.8.8";
    public static String DNS_SERVER_BACKUP = "8.8.4.4";

    private static String android_id = "";
    private static OkHttpClient mHttpClient = null;
    private static OkHttpClient mHttpClientClearText = null;

    /**
     * Created on the first call and reused afterwards; unlike getHttpClient it leaves response
     * bodies untouched.
     */
    public static OkHttpClient getHttpClientClearText() {
        if (mHttpClientClearText == null) {
            mHttpClientClearText = new OkHttpClient.Builder()
                    .addNetworkInterceptor(new UserAgentInterceptor("Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/84.0.4147.135 Safari/537.36"))
                    .dns(new LocalDnsResolver())
                    .build();
        }
        return mHttpClientClearText;
    }

    public static OkHttpClient getHttpClient() {
        if (mHttpClient == null) {
            // EncryptionInterceptor is an application interceptor, so it sees each final response
            // once, while the header interceptor runs on every network request.
            mHttpClient = new OkHttpClient.Builder()
                    .addInterceptor(new EncryptionInterceptor())
                    .dns(new LocalDnsResolver())
                    .addNetworkInterceptor(new UserAgentInterceptor("Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/84.0.4147.135 Safari/537.36"))
                    .build();
        }
        return mHttpClient;
    }

    public static void setDeviceID(Context context) {
        android_id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static String getDeviceID() {
        return android_id;
    }

    public static Request getAuthenticateRequest(String api_url, String username, String password) {
        String device_id = HttpService.getDeviceID();
        // Locale.ROOT keeps the version number in ASCII digits whatever the device locale.
        // Username and password are URI-encoded so characters such as & or = cannot break the
        // query string.
        String url = String.format(Locale.ROOT, api_url, Uri.encode(username), Uri.encode(password), device_id, BuildConfig.VERSION_CODE);

        return new Request.Builder().url(url).build();
    }

    /**
     * True when the request's host differs from API_URL's host, for example a request built from
     * API_URL_BACKUP; any parse failure gives false.
     */
    public static boolean isFailSafe(okhttp3.Request request) {
        try {
            HttpUrl primaryUrl = HttpUrl.parse(HttpService.API_URL);
            return !request.url().host().equals(primaryUrl.host());
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * FirstUse and OK give 1 and Expired gives 2. Locked, Wrong, an unknown value, a missing
     * Status key or a JSON error all give 0.
     */
    public static int getUserState(JSONObject data) {
        try {
            if (data.has("Status")) {
                // The codes 0 to 4 exist only for the mapping below; unmatched strings keep -1.
                int state = -1;
                switch (data.getString("Status")) {
                    case "Locked":
                        state = 3;
                        break;
                    case "FirstUse":
                        state = 0;
                        break;
                    case "OK":
                        state = 1;
                        break;
                    case "Wrong":
                        state = 2;
                        break;
                    case "Expired":
                        state = 4;
                        break;
                }
                if (state == 0 || state == 1)
                    return 1;
                else if (state == 4)
                    return 2;
            }
        } catch (Exception ignore) {
        }
        return 0;
    }

    /**
     * The action name is a key in StaticContext.Settings whose value is used as a URL. Any
     * failure, such as a missing key or no activity for the intent, is swallowed.
     */
    public static void performAction(Context context, String action) {
        try {
            String url = StaticContext.Settings.getString(action);
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            context.startActivity(i);
        } catch (Exception ignore) {
        }
    }

    // Decrypts Base64 response bodies laid out as: 16-byte IV | AES data | 16-byte key
    public static class EncryptionInterceptor implements Interceptor {
        @Override
        public Response intercept(Chain chain) throws IOException {
            Response response = chain.proceed(chain.request());
            // Only 200 responses are decrypted; other status codes pass through unchanged.
            if (response.code() == 200) {
                try {
                    byte[] body = response.body().bytes();
                    byte[] base64DecodedBody = Base64.decode(body, Base64.DEFAULT);

                    // For a decoded length n, the IV is bytes 0 to 15, the ciphertext is bytes 16
                    // to n-17, and the key is the last 16 bytes. For example, n = 64 leaves 32
                    // bytes of ciphertext, which is two AES blocks.
                    byte[] dataBlock = getDataBlock(base64DecodedBody);
                    byte[] ivBlock = getIvBlock(base64DecodedBody);

                    Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
                    SecretKeySpec secretKeySpec = new SecretKeySpec(getEncryptionBlock(base64DecodedBody), "AES");
                    // The IV length comes from cipher.getBlockSize(), which is 16 for AES and
                    // matches the 16 bytes that getIvBlock takes.
                    cipher.init(Cipher.DECRYPT_MODE, secretKeySpec, new IvParameterSpec(ivBlock, 0, cipher.getBlockSize()));

                    byte[] bytesDecrypted = cipher.doFinal(dataBlock);
                    // The plaintext is decoded with the platform default charset.
                    String convertedBodyString = new String(bytesDecrypted);

                    // The new body keeps the original Content-Type.
                    ResponseBody convertedBody = ResponseBody.create(response.body().contentType(), convertedBodyString);
                    return response.newBuilder().body(convertedBody).build();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            return response;
        }

        private byte[] getEncryptionBlock(byte[] encrypted) {
            return Arrays.copyOfRange(encrypted, encrypted.length - 16, encrypted.length);
        }

        private byte[] getIvBlock(byte[] encrypted) {
            return Arrays.copyOfRange(encrypted, 0, 16);
        }

        private byte[] getDataBlock(byte[] encrypted) {
            return Arrays.copyOfRange(encrypted, 16, encrypted.length - 16);
        }
    }

    public static class UserAgentInterceptor implements Interceptor {

        private final String userAgent;

        /**
         * The same header set is used for both clients, because both pass the same user-agent
         * string.
         */
        UserAgentInterceptor(String userAgent) {
            this.userAgent = userAgent;
        }

        @Override
        public Response intercept(Chain chain) throws IOException {
            Request originalRequest = chain.request();
            // header() replaces any value already set, so these override the caller's headers.
            // Accept-Encoding identity asks the server for uncompressed bodies.
            Request requestWithUserAgent = originalRequest.newBuilder()
                    .header("User-Agent", userAgent)
                    .header("Connection", "keep-alive")
                    .header("DNT", "1")
                    .header("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,image/webp,image/apng,*/*;q=0.8,application/signed-exchange;v=b3")
                    .header("Accept-Encoding", "identity")
                    .header("Accept-Language", "en-US,en;q=0.9")
                    .header("Cache-Control", "no-cache")
                    .build();
            return chain.proceed(requestWithUserAgent);
        }
    }

    public static class LocalDnsResolver implements Dns {
        @Override
        public List<InetAddress> lookup(String hostname) throws UnknownHostException {
            // Lookups go to the primary server, then the backup server, then system DNS. An empty
            // list from either custom server moves on to the next step.
            List<InetAddress> addresses = resolve(hostname, Type.A, DNS_SERVER);
            if (addresses.size() > 0)
                return addresses;
            addresses = resolve(hostname, Type.A, DNS_SERVER_BACKUP);
            if (addresses.size() > 0)
                return addresses;
            return Dns.SYSTEM.lookup(hostname);
        }

        private List<InetAddress> resolve(String host, int type, String dns) {
            List<InetAddress> result = new ArrayList<>();
            try {
                Lookup lookup = new Lookup(host, type);
                SimpleResolver resolver = new SimpleResolver(dns);
                // The timeout is 3 seconds per server, so failures at both custom servers can add
                // about six seconds before the system fallback.
                resolver.setTimeout(3);
                lookup.setResolver(resolver);
                // When the lookup finds nothing, dnsjava returns null here. The length check then
                // throws, and the outer catch returns the empty list.
                Record[] records = lookup.run();
                if (records.length <= 0)
                    return result;

                for (Record record : records) {
                    try {
                        // Records that are not ARecord fail the cast and are skipped.
                        ARecord a = (ARecord) record;
                        result.add(a.getAddress());
                    } catch (Exception ignore) {
                    }
                }
            } catch (Exception ignore) {
            }
            return result;
        }
    }
}
