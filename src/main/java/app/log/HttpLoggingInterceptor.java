/*
 * Wraps each HTTP call and measures its elapsed time. While ScreenHelpers.enabled is set, it also
 * updates RequestStats and writes one DebugLog line with the method, shortened path, status and
 * milliseconds. For 4xx/5xx responses, errorSummary adds an error string read from the body. A
 * transport IOException is logged with its kind, message, cause and last breadcrumb, and always
 * sets NetworkState.offline to true; a 2xx/3xx response sets it back to false. Every exception is
 * rethrown unchanged.
 */
package app.log;

import app.chain.InterceptorChain;
import app.collections.JoinHelper;
import app.http.SourceResponseBody;
import app.property.ScreenHelpers;
import app.text.CharsetDefaults;
import app.text.GroupValues;
import app.text.RegexMatch;
import app.text.StringUtils;
import app.ui.chat2.ChatComposables;
import app.util.ConfigUtils;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.nio.charset.Charset;
import java.util.ArrayList;

import javax.net.ssl.SSLHandshakeException;

import kotlin.text.Regex;

import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.Response;

import okio.BufferedSource;

public final class HttpLoggingInterceptor implements Interceptor {
    /**
     * Reads the body from response.l() and returns "error=<text>" taken from a JSON-style "error"
     * field, or "" when reading or matching fails.
     */
    public static String errorSummary(Response response) {
        String summary = "";
        SourceResponseBody body;
        BufferedSource source;
        try {
            body = response.l();
            source = body.source;
        } catch (Exception e) {
            return summary;
        }
        String bodyText;
        try {
            MediaType contentType = (MediaType) body.contentType;
            Charset charset;
            // Uses the content type's charset when there is one, otherwise UTF-8, then passes it
            // through ConfigUtils.detectCharset with the source.
            if (contentType == null || (charset = contentType.charset(CharsetDefaults.UTF_8)) == null) {
                charset = CharsetDefaults.UTF_8;
            }
            bodyText = source.readString(ConfigUtils.detectCharset(source, charset));
        } catch (Throwable e) {
            try {
                ChatComposables.closeSafely(source, e);
            } catch (Exception e2) {
                return summary;
            }
            // Ordinary exceptions give "". Only non-Exception throwables such as Errors escape,
            // after the source is closed.
            if (e instanceof Exception) {
                return summary;
            }
            throw sneakyThrow(e);
        }
        try {
            ChatComposables.closeSafely(source, null);
            // Only 1 to 40 letters or spaces are captured. For example, {"error":"Not Found"}
            // gives "error=Not Found", while {"error":"x_1"} gives no match.
            RegexMatch match = new Regex("\"error\"\\s*:\\s*\"([A-Za-z ]{1,40})\"").a(0, bodyText);
            if (match != null) {
                String group = (String) ((GroupValues) match.groupValues()).get(1);
                if (group != null) {
                    summary = "error=".concat(group);
                }
            }
        } catch (Exception e) {
            // keep whatever summary was built so far
        }
        return summary;
    }

    /**
     * Logs from the sanitized path, not the full URL, so query strings and deeper segments never
     * reach the log.
     */
    @Override
    public final Response a(InterceptorChain chain) {
        Request request = (Request) chain.request;
        String method = request.b;
        String path = request.a.b();

        // Keep only the last two path segments.
        Iterable parts = StringUtils.split(StringUtils.trimChar(path, '/'), new char[]{'/'});
        ArrayList segments = new ArrayList<>();
        for (Object part : parts) {
            if (((String) part).length() > 0) {
                segments.add(part);
            }
        }
        // Empty segments are dropped first. For example, "/api/v1/users/42/" becomes [api, v1,
        // users, 42] and then "/users/42". With no segments, the path stays as it was.
        if (segments.size() >= 2) {
            Object previous = segments.get(segments.size() - 2);
            Object last = JoinHelper.last(segments);
            path = "/" + previous + "/" + last;
        } else if (segments.size() == 1) {
            path = "/" + JoinHelper.last(segments);
        }

        String sanitizedPath = path;
        long t0 = System.currentTimeMillis();

        try {
            Response response = chain.proceed(request);
            long ms = System.currentTimeMillis() - t0;
            int code = response.r;
            // Request stats and logging only run while diagnostics are enabled.
            if (ScreenHelpers.enabled) {
                RequestStats.recordHttpStatus(code);
                // trimEnd removes the trailing space when errorSummary returns "".
                if (400 <= code && code < 600) {
                    String summary = errorSummary(response);
                    DebugLog.log(LogCategory.NETWORK, StringUtils.trimEnd(method + " " + sanitizedPath + " -> " + code + " (" + ms + "ms) " + summary).toString());
                } else {
                    DebugLog.log(LogCategory.NETWORK, method + " " + sanitizedPath + " -> " + code + " (" + ms + "ms)");
                }
            }
            // Only 2xx and 3xx mark the network online; 4xx/5xx leave the offline state as it was.
            if (200 <= code && code < 400) {
                NetworkState.offline.updateState(null, Boolean.FALSE);
            }
            return response;
        } catch (Exception failure) {
            // Non-IO exceptions bypass logging and the offline update.
            if (!(failure instanceof IOException)) {
                throw sneakyThrow(failure);
            }
            IOException e = (IOException) failure;
            long ms = System.currentTimeMillis() - t0;
            if (ScreenHelpers.enabled) {
                RequestStats.transportErrors.incrementAndGet();
                String kind = e instanceof SocketTimeoutException ? "SocketTimeout"
                        : e instanceof UnknownHostException ? "UnknownHost"
                        : e instanceof SSLHandshakeException ? "SSLHandshake" : e.getClass().getSimpleName();
                String message = e.getMessage();
                if (message == null) {
                    message = "";
                }
                Throwable cause = e.getCause();
                String causeText;
                if (cause != null) {
                    String causeMessage = cause.getMessage();
                    causeText = " <- " + cause.getClass().getSimpleName() + ": " + (causeMessage == null ? "" : causeMessage);
                } else {
                    causeText = "";
                }
                // Caps message plus cause at 200 characters. A blank result adds no ": " part.
                String detail = StringUtils.take(200, message.concat(causeText));
                String detailText = !StringUtils.isBlank(detail) ? ": ".concat(detail) : "";
                // Only the last breadcrumb line is appended, trimmed and in brackets.
                String lastBreadcrumb = (String) JoinHelper.lastOrNull(StringUtils.lines(BreadcrumbBuffer.getBreadcrumbs()));
                String breadcrumb = lastBreadcrumb != null ? StringUtils.trim(lastBreadcrumb).toString() : "";
                String breadcrumbText = breadcrumb.length() > 0 ? " [" + breadcrumb + "]" : "";
                DebugLog.log(LogCategory.CONNECTION, method + " " + sanitizedPath + " FAILED " + kind + detailText + " (" + ms + "ms)" + breadcrumbText);
            }
            // Runs even when diagnostics are off, so offline tracking does not depend on the
            // logging flag.
            NetworkState.offline.updateState(null, Boolean.TRUE);
            throw sneakyThrow(e);
        }
    }

    // Rethrows a checked exception without declaring it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
