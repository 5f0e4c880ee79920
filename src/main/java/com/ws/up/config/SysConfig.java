/*
 * Holds app-wide settings as static flags, plus one device network configuration per instance, and
 * persists both through ISaveRestore under fixed string keys in a Map. The constructor builds a
 * phone-type DeviceBaseConfig with a zero device id and names it from DeviceInfo. restore later
 * replaces a zero id with a random UUID-based id and forces an update check to be pending. The
 * nested UpdateInfo keeps version-check state and is saved under its own key. Because the flags
 * and updateInfo are static, restore on any instance overwrites them for every instance, and save
 * and restore must keep identical keys.
 */
package com.ws.up.config;

import com.ws.up.frame.UniId;
import com.ws.up.frame.network.NetworkConfig;
import com.ws.utils.DeviceInfo;
import com.ws.utils.ISRUtil;
import com.ws.utils.ISaveRestore;

import java.io.File;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

@SuppressWarnings("unused")
public class SysConfig implements ISaveRestore {

    public static boolean defGradientLighting = true; // Default lighting mode: gradient
    public static boolean doNotDisturb = true;        // Do not disturb

    public static boolean supportNotValidDev = true;  // Support register invalid devices
    public static boolean supportConnNotOwnDev = true;// Support connect the devices that not own by this device
    /**
     * Neither save nor restore touches the reserved flags, so they always start from these initial
     * values.
     */
    public static boolean reservedFlag1 = false;      // Reserved
    public static boolean reservedFlag2 = true;       // Reserved
    public static boolean reservedFlag3 = false;      // Reserved
    public static boolean reservedFlag4 = false;      // Reserved
    public static boolean reservedFlag5 = false;      // Reserved
    public static boolean reservedFlag6 = false;      // Reserved
    public static boolean reservedFlag7 = false;      // Reserved
    public static boolean reservedFlag8 = false;      // Reserved
    public static boolean reservedFlag9 = false;      // Reserved
    public static boolean reservedFlag10 = false;     // Reserved
    /** Flags read by the comm, device and sync code; like the reserved ones they are not persisted. */
    public static boolean noZoneOffset = false;       // Send zone offset 0 in time frames
    public static boolean extendedProbe = false;      // Mesh probe with the extended byte encoding
    public static boolean quickStart = false;         // First keep-alive after 12 s instead of 30 s
    public static boolean pollLatency = false;        // Devices poll their link latency (command 2)
    public static boolean flagN = false;              // Sync run-status requests to the cloud
    public static boolean flagK = false;              // New networks also get the second default group
    public static boolean flagL = false;              // New networks get the three default tags
    public static boolean publishLanState = false;    // Publish LAN state changes to the cloud
    public static boolean binLinkEnabled = false;     // Sessions also relay through the binary server

    public static final UniId appId = new UniId(-9184949154172468984L, -9194554360698738586L);
    /**
     * Read only by the static initializers of apiHost and apiUrl, which run after it because it is
     * declared first, so changing it afterwards leaves those strings unchanged.
     */
    private static boolean useProdServer = true;

    public static String apiHost = System.getProperty("standin.api.host", useProdServer ? "bapi.lightcloud.example" : "192.168.1.227");
    // standin.api.url points the network cloud at the stand-in server (stubs/standin/server); unset keeps the default.
    public static String apiUrl = System.getProperty("standin.api.url", useProdServer ? "https://api.lightcloud.example" : "http://192.168.1.227");
    public static String domainSuffix = ".lightcloud.example";
    public static final String errReportPath = "CoreData" + File.pathSeparator + "ErrReports";
    public static String feedbackUrl = "feedback.lightcloud.example/exec.php";

    /**
     * Built in the constructor; only its devId is persisted, as a string under
     * "userPhoneConfig.devId".
     */
    public NetworkConfig.DeviceBaseConfig netConfig;

    public SysConfig() {
        List<NetworkConfig.DeviceBaseConfig> configList = new LinkedList<>();
        // A zero id marks the id as unset; restore tests isNonZero and generates an id when it is
        // still zero.
        netConfig = new NetworkConfig.DeviceBaseConfig(new UniId(0L, 0L));     // Device id not set
        netConfig.shortId = 0x8000;
        netConfig.setType(NetworkConfig.DeviceTypes.HostTypes.userAgent);
        netConfig.role = 0;

        // ext is bound to netConfig but only attached by setExt at the end. Its deviceDesc is the
        // map's toString with the first and last characters cut, so "{brand=X, model=Y}" becomes
        // "brand=X, model=Y".
        NetworkConfig.DeviceGroupConfig ext = new NetworkConfig.DeviceGroupConfig(netConfig);
        // Initialize the device info
        Map<String, String> deviceInfo = DeviceInfo.getDeviceInfo();
        // If brand or model is absent, string concatenation inserts the text "null", e.g. "null
        // Pixel".
        netConfig.deviceName = deviceInfo.get("brand") + " " + deviceInfo.get("model");   // Default device name
        // Extra info
        ext.deviceDesc = deviceInfo.toString();
        // Remove the extra braces
        ext.deviceDesc = ext.deviceDesc.substring(1, ext.deviceDesc.length() - 1);
        ext.currBuild = 0x100000000L;
        netConfig.setExt(ext);
    }
    /**
     * Retrieves the time zone offset (in milliseconds) from UTC for the default time zone
     * at the specified time.
     *
     * @param time The time instant as a epoch (in milliseconds) for which to retrieve the time
     *             zone offset.
     * @return The time zone offset (milliseconds) from UTC.
     */
    public static int getZoneOffsetAt(long time) {
        // The result includes daylight saving at that instant: a zone one hour ahead of UTC, at a
        // summer instant when DST applies, yields 7200000.
        return TimeZone.getDefault().getOffset(time);
    }

    /**
     * Retrieves the time zone offset (in milliseconds) from UTC for the time zone argument.
     *
     * @param tz The time zone whose offset is to be retrieved.
     * @return The time zone offset (milliseconds) from UTC.
     */
    public static int getZoneOffset(TimeZone tz) {
        // Evaluated at the current moment, so the value shifts by the DST amount when daylight
        // time begins or ends.
        return tz.getOffset(System.currentTimeMillis());
    }

    /**
     * Checks if the time zone observes daylight time (DST).
     * @return true if the time zone observes DST; false otherwise.
     */
    public static boolean usesDaylightTime() {
        // Reports whether the default zone has daylight rules at all, not whether daylight time is
        // in effect right now.
        return TimeZone.getDefault().useDaylightTime();
    }

    /**
     * Maintain last RGBCW values
     */
    public static boolean maintainLastRgbcw = false;

    /**
     * Automatically clear reconnect LE
     */
    public static boolean autoClearReconnLe = false;

    /**
     * Version-check state persisted by SysConfig under "updateInfo". lastVer and welcomePageShown
     * are saved; checkPending is not saved, and resetVersion derives it again on every restore.
     */
    public static final class UpdateInfo implements ISaveRestore {
        public final String[] appDirs = new String[]{   // Application folders
                "/Apps/Android/X-Light/",
                "/Apps/Android/W-Light/",
                "/Apps/Android/Smart-Light/",
                "/Apps/Android/Customed-Light/Acme-Lamps/",
        };
        /**
         * Fixed to the first entries of the arrays; toString combines appDir with verFileName.
         */
        public final String appDir = appDirs[0];
        public final String[] verFileNames = new String[]{
                "x_light_ver.json",
                "light_ver.json",
        };
        public final String verFileName = verFileNames[0];
        public long lastVer;
        private boolean checkPending;
        private boolean welcomePageShown;

        /**
         * resetVersion runs with lastVer still 0, so it clears both flags and sets lastVer to 1L
         * << 32. The assignments after it then set lastVer back to 0 and force checkPending true
         * and welcomePageShown false.
         */
        public UpdateInfo() {
            resetVersion();
            this.lastVer = 0L;
            this.checkPending = true;
            this.welcomePageShown = false;
        }

        private void resetVersion() {
            // Both flags become true only when lastVer already equals 1L << 32 (4294967296). Any
            // other value, e.g. 5, clears both and sets lastVer to 4294967296, so after this call
            // lastVer always equals 1L << 32.
            this.welcomePageShown = this.checkPending = (this.lastVer == 1L << 32);
            if (this.lastVer != 1L << 32) {
                this.lastVer = 1L << 32;
            }
        }

        @Override
        public Object restore(Map<String, Object> data) {
            this.lastVer = ISRUtil.restore(this.lastVer, "lastVer", data);
            // This restored value is replaced right away by resetVersion, so only the stored
            // lastVer decides welcomePageShown and checkPending.
            this.welcomePageShown = ISRUtil.restore(this.welcomePageShown, "welcomePageDisped", data);
            this.resetVersion();
            return this;
        }

        public boolean isCheckPending() {
            return checkPending;
        }

        public String getAppVersion() {
            return "1.0.0";
        }
        @Override
        public void save(Map<String, Object> data) {
            ISRUtil.save(this.lastVer, "lastVer", data);
            ISRUtil.save(this.welcomePageShown, "welcomePageDisped", data);
        }

        @Override
        public String toString() {
            // Joins a host with the first app folder and version file, with no scheme prefix.
            return "openfileserver.lightcloud.example" + appDir + verFileName;
        }
    }
    /**
     * One shared instance for all SysConfig objects; restore reassigns it from the stored data.
     */
    public static UpdateInfo updateInfo = new UpdateInfo();
    @Override
    public Object restore(Map<String, Object> data) {
        autoClearReconnLe = ISRUtil.restore(autoClearReconnLe, "ENABLE_AUTO_CLEAR_RECONN_LE", data);
        maintainLastRgbcw = ISRUtil.restore(maintainLastRgbcw, "ENABLE_MAINTAIN_LAST_RGBCW", data);
        doNotDisturb = ISRUtil.restore(doNotDisturb, "ENABLE_DO_NOT_DISTURB", data);
        defGradientLighting = ISRUtil.restore(defGradientLighting, "ENABLE_DEF_GRADIANT_LIGHTING", data);

        supportNotValidDev = ISRUtil.restore(supportNotValidDev, "ENABLE_SUPPORT_NOT_VALID_DEV", data);
        supportConnNotOwnDev = ISRUtil.restore(supportConnNotOwnDev, "ENABLE_SUPPORT_CONN_NOT_OWN_DEV", data);

        updateInfo = ISRUtil.restore(updateInfo, "updateInfo", data);

        // The current id string is passed as the fallback; the result is parsed back into a UniId.
        this.netConfig.devId = new UniId(ISRUtil.restore(this.netConfig.devId.toString(), "userPhoneConfig.devId", data));
        // An id that is still zero gets a fresh random UUID-based id. Until save runs, each
        // restore produces a different id.
        if (!this.netConfig.devId.isNonZero()) {
            this.netConfig.devId = new UniId(UUID.randomUUID().toString());
        }

        // Every restore therefore leaves an update check pending, overriding whatever resetVersion
        // derived.
        if (!this.isUpdateCheckPending()) {
            setUpdateCheckPending(true);
        }

        return this;
    }

    public void setUpdateCheckPending(boolean checkPending) {
        // Writes the private field of the shared static updateInfo directly.
        updateInfo.checkPending = checkPending;
    }

    public boolean isUpdateCheckPending() {
        return updateInfo.isCheckPending();
    }

    @Override
    public void save(Map<String, Object> data) {
        ISRUtil.save(autoClearReconnLe, "ENABLE_AUTO_CLEAR_RECONN_LE", data);
        ISRUtil.save(maintainLastRgbcw, "ENABLE_MAINTAIN_LAST_RGBCW", data);
        ISRUtil.save(doNotDisturb, "ENABLE_DO_NOT_DISTURB", data);
        ISRUtil.save(defGradientLighting, "ENABLE_DEF_GRADIANT_LIGHTING", data);

        ISRUtil.save(supportNotValidDev, "ENABLE_SUPPORT_NOT_VALID_DEV", data);
        ISRUtil.save(supportConnNotOwnDev, "ENABLE_SUPPORT_CONN_NOT_OWN_DEV", data);

        ISRUtil.save(updateInfo, "updateInfo", data);
        ISRUtil.save(this.netConfig.devId.toString(), "userPhoneConfig.devId", data);
    }
}
