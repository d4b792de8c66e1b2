package lt.fenritro.smsgateway;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "lt.fenritro.smsgateway";
  public static final String BUILD_TYPE = "release";
  public static final String API_BASE_URL    = "https://gateway-host.example/api/";
  public static final String SMS_GATEWAY_URL = "https://gateway-host.example/api/sms-gateway/";
  public static final String VERSION_NAME = "2.1.0";
  public static final int VERSION_CODE = 3;
}
