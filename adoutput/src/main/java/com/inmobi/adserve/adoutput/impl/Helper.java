package com.inmobi.adserve.adoutput.impl;

import com.google.common.base.Charsets;
import com.google.gson.Gson;
import com.inmobi.adserve.adoutput.config.UnifiedFormatterConfiguration;
import com.inmobi.adserve.adoutput.entity.CreativeContext;
import com.inmobi.adserve.adoutput.entity.DecoratorContext;
import com.inmobi.adserve.adoutput.log.ThreadLocalLogger;
import com.jayway.jsonpath.JsonPath;

import java.beans.ConstructorProperties;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import javax.annotation.Nullable;

import lombok.Value;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang.StringUtils;
import org.apache.http.client.utils.URIBuilder;
import org.apache.velocity.tools.generic.EscapeTool;
import org.json.JSONObject;

/**
 * This class contains public methods that can be called from velocity templates.
 *
 */
public class Helper extends EscapeTool {
    /**
     * One Gson instance serves every caller of the shared singleton; Gson is thread-safe.
     */
    private final Gson gson = new Gson();

    /**
     * Initialization-on-demand holder. This holder class idiom is used to make
     * the assignment of INSTANCE atomic in order to make the singleton thread
     * -safe.
     */
    private static class Singleton {
        private static final Helper INSTANCE = new Helper();
    }

    public static Helper getInstance() {
        return Singleton.INSTANCE;
    }

    // package-private constructor; use getInstance().
    Helper() {
    }

    /**
     * Wraps a given string in a CDATA section.
     * 
     * @param str the input string.
     * @return 'str' after wrapping it with a CDATA section.
     */
    public String cdata(String str) {
        // from the xml spec: to escape ]]> knowing that CDataSect must not
        // contain the end delimiter, we break it in multiple CDataSect
        final String strReplaced = str.replaceAll("]]>", "]]]]><![CDATA[>");
        // A nested "]]>" is split across two sections, e.g. "a]]>b" becomes
        // "<![CDATA[a]]]]><![CDATA[>b]]>".
        return "<![CDATA[" + strReplaced + "]]>";
    }

    // Ad payload passed back to the app via jsac.
    @Value
    private static class JsacAd {
        /**
         * Gson writes these field names as the JSON keys of the ad object.
         */
        @ConstructorProperties({"html", "width", "height"})
        public JsacAd(final String html, final int width, final int height) {
            this.html = html;
            this.width = width;
            this.height = height;
        }

        private final String html;
        private final int width;
        private final int height;
    }

    @Value
    private static class JsacJson {
        @ConstructorProperties({"topic", "ad"})
        public JsacJson(final String topic, final JsacAd ad) {
            this.topic = topic;
            this.ad = ad;
        }

        private final String topic;
        private final JsacAd ad;
    }

    /**
     * Renders strings to pass data back to app via jsac. It also supports data like width, height in addition to
     * the ad content.
     */
    public String forJsac(final String formattedAd, final int width, final int height) {
        final JsacJson jsacJson = new JsacJson("showAdInParent", new JsacAd(formattedAd, width, height));
        // The JSON is built first and then escaped for JavaScript, so it can sit inside a JS
        // string literal.
        return javascript(gson.toJson(jsacJson));
    }

    /**
     * Checks for null and empty strings. Returns true if the specified string is neither null nor empty; false
     * otherwise.
     * 
     * @return true if the specified string is not null and has length greater than zero; false otherwise.
     */
    public boolean isNotEmpty(@Nullable final String str) {
        // Whitespace-only strings count as not empty.
        return StringUtils.isNotEmpty(str);
    }

    /**
     * Concatenates the url parameters to the given base redirect url, and return the concatenated url string. If url
     * parsing fails, function returns the base redirect url.
     * 
     * @param baseRedirectUrl the base redirect url to which url parameter querySnippet is to be concatenated.
     * @param querySnippet the url parameters to concatenate to the base redirect url e.g. "at=2&am=0".
     * @return the concatenated url.
     */
    public String addUrlParams(final String baseRedirectUrl, final String querySnippet) {
        URI uri;
        try {
            // URI.create throws IllegalArgumentException for bad syntax and NullPointerException
            // for null; both are RuntimeExceptions, so both return the url unchanged.
            uri = URI.create(baseRedirectUrl);
        } catch (RuntimeException e) {
            // leaving the redirect url unchanged
            ThreadLocalLogger.errorException(e, "Unable to parse click url");
            return baseRedirectUrl;
        }

        String query = uri.getRawQuery();
        query = query == null ? "" : query + "&";
        query += querySnippet;

        try {
            // the raw (still encoded) parts, so that encoded reserved characters keep their meaning
            return new URI(uri.getScheme() + "://" + uri.getRawAuthority() + uri.getRawPath() + "?" + query
                    + (uri.getRawFragment() == null ? "" : "#" + uri.getRawFragment())).toString();
        } catch (URISyntaxException e) {
            // leaving the redirect url unchanged
            ThreadLocalLogger.errorException(e, "Unable to add async parameters to click url.");
            return baseRedirectUrl;
        }
    }

    private static final Pattern WHITESPACE_RUN = Pattern.compile("(\\s)+");
    private static final Pattern EDGE_WHITESPACE = Pattern.compile("^\\s|\\s$");

    /**
     * Trims the creative string.
     * 1. Replaces white spaces with a single blank space
     * 2. Removes begin and end spaces
     * 
     * @param str the string to trim.
     * @return the trimmed string
     */
    public static String trim(final String str) {
        // Runs are collapsed first, so at most one space is left at each edge and the edge pattern
        // removes it; e.g. "  a \n b  " becomes " a b " and then "a b".
        return EDGE_WHITESPACE.matcher(WHITESPACE_RUN.matcher(str).replaceAll(" ")).replaceAll("");
    }

    /**
     * Escaping for velocity including nasty stuff that breaks inside inline JavaScript e.g. `</script>`.
     * Note the ' +' after which starts the evil.
     * 
     * @param str the String to escape
     * 
     * @return a String escaped for velocity.
     */
    public String jsInline(final String str) {
        return super.javascript(str).replaceAll("<\\/", "<' +'/");
    }

    /**
     * Returns true if the reference is not null.
     * 
     * @param reference the input reference to the object.
     * @return true if reference is non null, false otherwise.
     */
    public boolean isNonNull(final Object reference) {
        return reference != null;
    }

    /**
     * Checks whether the given string is null. If its non-null, it returns an attribute string
     * as {@code name="suffix_escaped_value"}.
     * 
     * @param name the left hand side of the attribute.
     * @param suffix the right hand side of the attribute.
     * @param value the attribute value to be escaped with the given suffix.
     * @return an attribute string formed by escaping the value with the given suffix or empty string.
     */
    public String attrAction(final String name, final String suffix, @Nullable final String value) {
        // Only the value is escaped; name and suffix are inserted as is. A null value omits the
        // whole attribute, while "" gives name="suffix".
        return null != value ? name + "=\"" + suffix + html(value) + "\"" : "";
    }

    /**
     * Checks whether the given string is null. If its non-null, it returns an attribute string
     * as {@code name="escaped_value"}.
     * 
     * @param name the left hand side of the attribute.
     * @param value the attribute value to be escaped.
     * @return an attribute string formed by escaping the value or empty string.
     */
    public String attr(final String name, @Nullable final String value) {
        return null != value ? name + "=\"" + html(value) + "\"" : "";
    }

    /**
     * Just like attr, in case there are any funny business intended with an object.
     * 
     * @param name the left hand side of the attribute.
     * @param value the attribute value to be escaped.
     * @return the attribute string formed by escaping the value or empty string.
     */
    public String xattr(final String name, @Nullable final Object value) {
        // Any object is accepted and written through String.valueOf, escaped as XML rather than
        // HTML.
        return null != value ? name + "=\"" + xml(String.valueOf(value)) + "\"" : "";
    }

    /**
     * Checks if the IMSDK version is greater than or equal to the given SDK version.
     * 
     * @param imSdkVersionString the IMSDK version
     * @param givenVersionString the given SDK version.
     * @return true if IMSDK version is above or equal to provided version; false otherwise.
     */
    public boolean sdkGreaterOrEquals(final String imSdkVersionString, final String givenVersionString) {
        return isSdkVersionAboveOrEqualsGivenVersion(imSdkVersionString, givenVersionString);
    }

    /**
     * Checks if the IMSDK version is greater than or equal to the given SDK version.
     * 
     * @param imSdkVersionString the IMSDK version
     * @param givenVersionString the given SDK version.
     * @return true if IMSDK version is above or equal to provided version; false otherwise.
     */
    public static boolean isSdkVersionAboveOrEqualsGivenVersion(final String imSdkVersionString, final String givenVersionString) {
        // A null or empty version on either side always yields false.
        if (StringUtils.isEmpty(imSdkVersionString) || StringUtils.isEmpty(givenVersionString)) {
            return false;
        }
        try {
            // skip the leading prefix character and compare both versions numerically
            final String imSdkString = imSdkVersionString.substring(1);
            final int imSdkVersion = Integer.parseInt(imSdkString);
            final int givenVersion = Integer.parseInt(givenVersionString);

            if (imSdkVersion < givenVersion) {
                return false;
            }
        } catch (NumberFormatException e) {
            ThreadLocalLogger.error("Invalid imSdk value or invalid given version string.", e);
            return false;
        }
        return true;
    }

    /**
     * The method will return true if providing url is market url and pointed to device's app store else false.
     * 
     * @param urlString the landing url.
     * @return true if the url has a bolt supported scheme or authority; false otherwise.
     */
    public boolean isMarketUrl(final String urlString) {
        final UnifiedFormatterConfiguration config = UnifiedFormatterConfiguration.getInstance();
        final Set<String> boltSupportedAuthorities = config.getBoltSupportedAuthorities();
        final Set<String> boltSupportedSchemes = config.getBoltSupportedSchemes();
        final URI uri = URI.create(urlString);
        // String.valueOf turns a missing authority or scheme into "null", so toLowerCase cannot
        // throw on a url without them.
        String authority = String.valueOf(uri.getAuthority());
        authority = authority.toLowerCase();
        String scheme = String.valueOf(uri.getScheme());
        scheme = scheme.toLowerCase();
        return boltSupportedSchemes.contains(scheme) || boltSupportedAuthorities.contains(authority);
    }

    /**
     * The method will return true if the given url has the https scheme else false.
     * 
     * @param urlString the landing page url.
     * @return returns true if url has https scheme else false.
     */
    public boolean isHttps(final String urlString) {
        final URI uri = URI.create(urlString);
        // String.valueOf keeps toLowerCase from throwing when the url has no scheme; the check
        // itself ignores case.
        String scheme = String.valueOf(uri.getScheme());
        scheme = scheme.toLowerCase();
        return "https".equals(scheme);
    }

    /**
     * Decorated json for app galleries,replacing client click tracker json and landing url.
     * 
     * @param adMeta          the client ad json.
     * @param clickTrackerUrls the tracker url.
     * @param landingUrl      the landing url to replace client click url.
     * @return Decorated json.
     */
    public String appg(final String adMeta, final List<String> clickTrackerUrls,
            final String impressionTrackerCode, final String landingUrl, final String beaconUrl) {
        ThreadLocalLogger.debug("In the appg method of Helper");
        final StringBuilder preparedClickTrackerCode = new StringBuilder();
        if (clickTrackerUrls != null && !clickTrackerUrls.isEmpty()) {
            ThreadLocalLogger.debug("ClickTrackerUrls is not null");
            final String iframePrefix = "<iframe src=\"";
            final String iframeSuffix = "\" width=\"1\" height=\"0\" seamless=\"seamless\" style=\"display:none;\"/>";
            for (String trackerUrl : clickTrackerUrls) {
                preparedClickTrackerCode.append(iframePrefix);
                preparedClickTrackerCode.append(trackerUrl);
                preparedClickTrackerCode.append(iframeSuffix);
            }
        }
        JSONObject jsonObject;
        try {
            // Invalid adMeta JSON or a null impressionTrackerCode lands in the catch below, and an
            // empty string is returned.
            jsonObject = new JSONObject(adMeta);
            // With no click trackers this is an empty string; each tracker otherwise becomes one
            // hidden iframe.
            jsonObject.put("clickTrackerCode", preparedClickTrackerCode);
            jsonObject.put("clickUrl", landingUrl);
            jsonObject.put("impressionTrackerCode", impressionTrackerCode.trim());
            jsonObject.put("beaconUrl", beaconUrl);
        } catch (Exception je) {
            ThreadLocalLogger.errorException(je, "JSONException thrown while formatting app galleries ad.");
            return "";
        }
        ThreadLocalLogger.debug("Returning json response: " + jsonObject.toString());
        return jsonObject.toString();
    }

    /**
     * Method to verify if this is an iat destination.
     * 
     * @param url the landing url of the ad.
     * @return returns true if ad points to iat allowed market urls, else return false.
     */
    public boolean isIAT(final String url) {
        // The pattern starts with a dot, so only hosts under the domain match, not the bare domain
        // itself.
        final String iatPattern = ".appsdt.com";

        if (url == null) {
            return false;
        }

        try {
            final URI landingPage = URI.create(url);
            final String landingPageHost = landingPage.getHost();

            // Urls without a host, such as opaque ones, give null here and so count as not IAT.
            return landingPageHost != null && landingPageHost.endsWith(iatPattern);
        } catch (IllegalArgumentException e) {
            // landing page is not a URI. Log error and return false.
            ThreadLocalLogger.errorException(e, "Illegal landing page url");
            return false;
        }
    }

    public String setScheme(final String urlString, final String scheme) {
        try {
            return (new URIBuilder(URI.create(urlString))).setScheme(scheme).build().toString();
        } catch (URISyntaxException e) {
            ThreadLocalLogger.errorException(e, "Unable to parse URI, while setScheme. ");
            return urlString;
        }
    }

    public String setAuthority(final String urlString, final String authority) {
        try {
            // Only the host is replaced; the port, path and query of the original are kept.
            return (new URIBuilder(URI.create(urlString))).setHost(authority).build().toString();
        } catch (URISyntaxException e) {
            ThreadLocalLogger.errorException(e, "Unable to parse URI, while setAuthority. ");
            return urlString;
        }
    }

    /* Pojo class for marshalling Json data of bolt sdk */
    private static class BoltJson {
        /**
         * Gson writes the field names as JSON keys, so renaming a field changes the bolt payload.
         */
        @ConstructorProperties({"lp", "lps", "ct", "tc", "bcu", "ws", "ns"})
        public BoltJson(final String lp, final String lps, final List<String> ct, final String tc, final String bcu, final boolean ws, final String ns) {
            this.lp = lp;
            this.lps = lps;
            this.ct = ct;
            this.tc = tc;
            this.bcu = bcu;
            this.ws = ws;
            this.ns = ns;
        }

        private final String lp;  // landing url
        private final String lps; // landing page secure
        private final List<String> ct; // click trackers
        private final String tc;  // tracking codes
        private final String bcu; // beacon url
        private final boolean ws; // windows sdk
        private final String ns; // namespace
    }

    public String boltJson(final DecoratorContext decoratorContext) {
        // The async form puts the real landing page in lp; the sync form puts the click server url
        // with at=1&am=6 there.
        final BoltJson boltJson = decoratorContext.isLatencyOptimised() ? asyncBoltJson(decoratorContext) : syncBoltJson(decoratorContext);
        return gson.toJson(boltJson);
    }

    private BoltJson asyncBoltJson(final DecoratorContext decoratorContext) {
        final String url = getOriginalLandingPage(decoratorContext);
        // lps differs from lp only for the InMobi SDK over plain http; otherwise both are built
        // the same way.
        final boolean useHttps = decoratorContext.isInMobiSdk() && decoratorContext.isHttpNotWeb();

        final String lp = modifyUrl(url, false);
        final String lps = modifyUrl(url, useHttps);

        final List<String> clickTrackers = getClickTrackers(decoratorContext);

        // Tracker order is the client trackers first, then these. With a hidden web view and a
        // final landing url, the IAT url (act=0) and the click server url (am=0) are both added;
        // otherwise only the click server url with am=7.
        if (decoratorContext.isHiddenWebView()) {
            if (isIAT(decoratorContext.getLandingUrl()) && isNotEmpty(decoratorContext.getFinalLandingUrl())) {
                final String iatUrl = addUrlParams(decoratorContext.getLandingUrl(), "at=1&am=0&sa=1&act=0");
                clickTrackers.add(setScheme(iatUrl, "http"));
                clickTrackers.add(addUrlParams(decoratorContext.getClickServerUrl(), "at=1&am=0"));
            } else {
                clickTrackers.add(addUrlParams(decoratorContext.getClickServerUrl(), "at=1&am=7"));
            }
            return new BoltJson(lp, lps, clickTrackers, decoratorContext.getTrackingCodes(), decoratorContext.getBeaconUrl(),
                    decoratorContext.isWindowsCsSdk(), decoratorContext.getNs());
        } else {
            // Without a hidden web view, the IAT url carries act=1, and the click server url with
            // am=0 is always added last.
            if (isIAT(decoratorContext.getLandingUrl()) && isNotEmpty(decoratorContext.getFinalLandingUrl())) {
                final String iatUrl = addUrlParams(decoratorContext.getLandingUrl(), "at=1&am=0&sa=1&act=1");
                clickTrackers.add(setScheme(iatUrl, "http"));
            }
            clickTrackers.add(addUrlParams(decoratorContext.getClickServerUrl(), "at=1&am=0"));
            return new BoltJson(lp, lps, clickTrackers, decoratorContext.getTrackingCodes(), decoratorContext.getBeaconUrl(),
                    decoratorContext.isWindowsCsSdk(), decoratorContext.getNs());
        }
    }

    private List<String> getClickTrackers(final DecoratorContext decoratorContext) {
        // A fresh list is needed because callers append to it; appending to the context's list
        // directly would change the shared context.
        final List<String> clickTrackers = new ArrayList<>();
        if (decoratorContext.getClickTrackingUrlList() != null) {
            for (final String ct : decoratorContext.getClickTrackingUrlList()) {
                clickTrackers.add(ct);
            }
        }
        return clickTrackers;
    }

    private String modifyUrl(final String url, final boolean useHttps) {
        if (useHttps) {
            if (isIAT(url)) {
                return addUrlParams(setScheme(url, "https"), "at=1&am=0&sa=1&act=0");
            } else {
                // The configured prefix is put in front of the raw url as is; an IAT url instead
                // gets its scheme switched and the IAT params appended.
                return UnifiedFormatterConfiguration.getInstance().getBoltHttpsRedirectionPrefix() + url;
            }
        } else {
            if (isIAT(url)) {
                return addUrlParams(setScheme(url, "http"), "at=1&am=0&sa=1&act=0");
            } else {
                return url;
            }
        }
    }

    private String getOriginalLandingPage(final DecoratorContext decoratorContext) {
        // The final landing url wins when it is non-empty; otherwise the landing url is used, even
        // if it is null.
        if (isNotEmpty(decoratorContext.getFinalLandingUrl())) {
            return decoratorContext.getFinalLandingUrl();
        }
        return decoratorContext.getLandingUrl();
    }

    private BoltJson syncBoltJson(final DecoratorContext decoratorContext) {
        final boolean useHttps = decoratorContext.isInMobiSdk() && decoratorContext.isHttpNotWeb();

        final String lp = addUrlParams(decoratorContext.getClickServerUrl(), "at=1&am=6");
        final String lps = useHttps ? httpsClickUrl(lp) : lp;

        final List<String> clickTrackers = getClickTrackers(decoratorContext);

        return new BoltJson(lp, lps, clickTrackers, decoratorContext.getTrackingCodes(), decoratorContext.getBeaconUrl(),
                decoratorContext.isWindowsCsSdk(), decoratorContext.getNs());
    }

    private String httpsClickUrl(final String clickUrl) {
        // The https variant changes both the scheme and the host, the host being the configured
        // click authority.
        return setAuthority(setScheme(clickUrl, "https"), UnifiedFormatterConfiguration.getInstance().getBoltHttpsClickAuthority());
    }

    public String base64(final String input) {
        final Base64 base64 = new Base64();
        // UTF-8 bytes are encoded in standard Base64 with no line breaks, e.g. "hi" gives "aGk=";
        // a null input throws.
        return base64.encodeAsString(input.getBytes(Charsets.UTF_8));
    }

    public Object jpath(final CreativeContext creativeContext, final String jpathStr) {
        // The path is compiled again on every call.
        final JsonPath jsonPath = JsonPath.compile(jpathStr);
        return jsonPath.read(creativeContext.getJsonObject());
    }

    public String jpathStr(final CreativeContext creativeContext, final String jpathStr) {
        final Object ret = jpath(creativeContext, jpathStr);
        // Results that are not strings, such as numbers or lists, yield null.
        return ret instanceof String ? (String) ret : null;
    }

    /**
     * Vaguely helpful object inspector. Logs the object as JSON at debug level.
     * @param val the object to inspect
     * @return an empty String
     */
    public String inspect(Object val) {
        // Returns "" so it can sit in a template without adding output.
        ThreadLocalLogger.debug("Inspection: ", jsonEncode(val));
        return "";
    }

    public String jsonEncode(Object json) {
        return gson.toJson(json);
    }

    @Value
    private static class NativeAd {
        private final String pubContent; // Base 64 encoded
        private final String contextCode;
        private final String namespace;
    }

    /**
     * Format an 'context-aware native' ad.
     * @param creativeContext native ad creative context
     * @return the json for sending downstream
     */
    public String nativeAd(final CreativeContext creativeContext, String pubContent) {
        // pubContent is Base64-encoded before serialization, and the context code is prefix and
        // suffix joined.
        pubContent = base64(pubContent);
        final NativeAd nativeAd = new NativeAd(pubContent, creativeContext.getPrefix() + creativeContext.getSuffix(), creativeContext.getNs());
        return gson.toJson(nativeAd);
    }
}
