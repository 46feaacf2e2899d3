package com.draribex.plugin.utils;

import android.net.Uri;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reference resolution as in RFC 3986 section 5.2, and the extension of a URL's file.
 */
public final class UriUtil {

    /**
     * RFC 3986 appendix B: 2 scheme, 3 "//" + 4 authority, 5 path, 6 "?" + 7 query, 8 "#" + 9
     * fragment.
     */
    private static final Pattern URI_PARTS =
            Pattern.compile("^(([^:/?#]+):)?(//([^/?#]*))?([^?#]*)(\\?([^#]*))?(#(.*))?");

    private UriUtil() {
    }

    public static Uri resolveToUri(String baseUri, String referenceUri) {
        return Uri.parse(resolve(baseUri, referenceUri));
    }

    /**
     * Resolves referenceUri against baseUri; an absolute reference is returned with its dot
     * segments removed.
     */
    public static String resolve(String baseUri, String referenceUri) {
        Matcher ref = parts(referenceUri);
        String scheme;
        String authority;
        String path;
        String query;
        if (ref.group(2) != null) {
            scheme = ref.group(2);
            authority = ref.group(4);
            path = removeDotSegments(ref.group(5));
            query = ref.group(7);
        } else {
            Matcher base = parts(baseUri);
            scheme = base.group(2);
            if (ref.group(3) != null) {
                authority = ref.group(4);
                path = removeDotSegments(ref.group(5));
                query = ref.group(7);
            } else {
                authority = base.group(4);
                if (ref.group(5).isEmpty()) {
                    path = base.group(5);
                    query = ref.group(6) != null ? ref.group(7) : base.group(7);
                } else {
                    if (ref.group(5).startsWith("/")) {
                        path = removeDotSegments(ref.group(5));
                    } else if (authority != null && base.group(5).isEmpty()) {
                        path = removeDotSegments("/" + ref.group(5));
                    } else {
                        String basePath = base.group(5);
                        path = removeDotSegments(basePath.substring(0, basePath.lastIndexOf('/') + 1) + ref.group(5));
                    }
                    query = ref.group(7);
                }
            }
        }
        StringBuilder result = new StringBuilder();
        if (scheme != null) {
            result.append(scheme).append(':');
        }
        if (authority != null) {
            result.append("//").append(authority);
        }
        result.append(path);
        if (query != null) {
            result.append('?').append(query);
        }
        if (ref.group(9) != null) {
            result.append('#').append(ref.group(9));
        }
        return result.toString();
    }

    /**
     * The extension of the URL's last path segment, without the dot, query or fragment ("ts",
     * "m4s"), or "" when it has none.
     */
    public static String getFileExtension(String url) {
        String path = parts(url).group(5);
        String lastSegment = path.substring(path.lastIndexOf('/') + 1);
        int dot = lastSegment.lastIndexOf('.');
        return dot < 0 ? "" : lastSegment.substring(dot + 1);
    }

    private static Matcher parts(String uri) {
        Matcher matcher = URI_PARTS.matcher(uri == null ? "" : uri);
        matcher.matches();
        return matcher;
    }

    /**
     * RFC 3986 section 5.2.4.
     */
    private static String removeDotSegments(String path) {
        StringBuilder output = new StringBuilder();
        String input = path;
        while (!input.isEmpty()) {
            if (input.startsWith("../")) {
                input = input.substring(3);
            } else if (input.startsWith("./")) {
                input = input.substring(2);
            } else if (input.startsWith("/./")) {
                input = input.substring(2);
            } else if (input.equals("/.")) {
                input = "/";
            } else if (input.startsWith("/../")) {
                input = input.substring(3);
                output.setLength(Math.max(output.lastIndexOf("/"), 0));
            } else if (input.equals("/..")) {
                input = "/";
                output.setLength(Math.max(output.lastIndexOf("/"), 0));
            } else if (input.equals(".") || input.equals("..")) {
                input = "";
            } else {
                int next = input.indexOf('/', 1);
                if (next < 0) {
                    next = input.length();
                }
                output.append(input, 0, next);
                input = input.substring(next);
            }
        }
        return output.toString();
    }
}
