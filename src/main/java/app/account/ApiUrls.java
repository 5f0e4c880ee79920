/*
 * Holds the server endpoint templates: a base URL plus a path whose %s slots AccountClient fills,
 * in argument order, with String.format.
 */
package app.account;

public class ApiUrls {
    static boolean debug = false;
    /**
     * Built when the class initializes; changing debug or baseUrl later does not rebuild the URL
     * strings already formed.
     */
    public static String baseUrl = debug? "http://192.168.1.227" : System.getProperty("standin.account.url", "https://server.example");
    public static String ownerUrl = baseUrl + "/v2/environment/owner/%s";
    public static String loginIdUrl = baseUrl + "/v2/user/loginIds/%s";
    public static String loginIdSessionUrl = baseUrl + "/v2/user/loginIds/%s/sessions/%s";
    public static String userSessionUrl = baseUrl + "/v2/user/users/%s/sessions/%s";
    public static String refreshTokenUrl = baseUrl + "/v2/user/users/%s/sessions/%s/tokens";
    public static String userInfoUrl = baseUrl + "/v2/user/users/%s/info";
    public static String passwordUrl = baseUrl + "/v2/user/loginIds/%s/password";
    public static String verifyCodeUrl = baseUrl + "/v2/user/loginIds/%s/verifyCode";
    public static String avatarUrl;

    static {
        String userPasswordUrl = baseUrl + "/v2/user/users/%s/password/";
        // Assigned in the static block, which runs after the field initializers above, so baseUrl
        // is already set.
        avatarUrl = baseUrl + "/v2/user/users/%s/avatar";
        String thirdPartySubTokenUrl = baseUrl + "/v2/user/users/%s/3rd/ys/tokens/sub";
    }
}
