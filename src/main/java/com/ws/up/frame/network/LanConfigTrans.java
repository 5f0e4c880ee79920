/*
 * Saves a LAN config with PUT (when isSet) or POST to lans/<lanId>. The config is either mapped
 * from a JSON record, together with an extend config chosen by lanType, or taken from an existing
 * DeviceEntry. appendParams writes the entry and any extend config into one parameter set, then
 * removes networkId and lanId from the body.
 */
package com.ws.up.frame.network;

import com.ws.up.frame.UniId;
import com.ws.up.frame.ApiRequestHelper;
import com.ws.utils.OrmManager;

/**
 * Transaction class of save lan configs.
 *
 */

public class LanConfigTrans extends NetworkRequest {
  public NetworkConfig.DeviceEntry lanConfig;

  /**
   * Class constructor, building the config from a JSON record.
   *
   * @param net         Device's network.
   * @param lanId       LAN router id.
   * @param isSet       Put/post request.
   * @param config      JSON object.
   */
  public LanConfigTrans(GlobalNetwork net, UniId lanId, boolean isSet,
                        ApiRequestHelper.JsonRecord config) {
    super(net);
    this.lanConfig = (NetworkConfig.DeviceEntry) new NetworkConfig.DeviceEntry(net.getLocalId()).getKeyName().read(config);
    this.lanConfig.lanId = lanId;
    this.lanConfig.networkId = net.getLocalId().clone();
    //load extend config
    NetworkConfig.ConfBase extendConf = null;
    // lanType 1 reads a DeviceEventIndex from the same record, types 2 to 5 read a DeviceEventSet,
    // and any other value leaves the extend config null.
    switch (this.lanConfig.lanType) {
      case 1:
        extendConf = (NetworkConfig.ConfBase) new NetworkConfig.DeviceEventIndex(this.lanConfig).getKeyName().read(this.lanConfig, config);
        break;
      case 2:
      case 3:
      case 4:
      case 5:
        extendConf = (NetworkConfig.ConfBase) new NetworkConfig.DeviceEventSet(this.lanConfig).getKeyName().read(this.lanConfig, config);
        break;
    }
    this.lanConfig.setExtendConfig(extendConf);
    setRequest(isSet ? "PUT" : "POST", "lans/" + this.lanConfig.lanId);
  }

  /**
   * Class constructor, for post/put request.
   *
   * @param net         Device's network.
   * @param lanConfig   LAN config object.
   * @param isSet       Put/post request.
   */
  public LanConfigTrans(GlobalNetwork net, NetworkConfig.DeviceEntry lanConfig, boolean isSet) {
    super(net);
    this.lanConfig = lanConfig;
    this.occurTime = this.lanConfig.lastUpdateUtc;
    setRequest(isSet ? "PUT" : "POST", "lans/" + this.lanConfig.lanId);
  }

  @Override
  public ApiRequestHelper.JsonBuilder appendParams(ApiRequestHelper.JsonBuilder builder) {
    ApiRequestHelper.ParamsBuilder params = new ApiRequestHelper.ParamsBuilder();
    lanConfig.getKeyName().write(params);
    // Append event config params, if any.
    OrmManager.Model temp = lanConfig.getExtendConfig();
    // A null extend config, for example one from an unmatched lanType, adds nothing to the
    // parameters.
    if (temp != null)
      temp.getKeyName().write(params);
    builder.putAllFrom(params.toDefaultParams());
    // The removals run after putAllFrom, so these keys are dropped even when the entry or the
    // extend config wrote them.
    builder.remove("networkId");
    builder.remove("lanId");
    return builder;
  }

  @Override
  public String describe() {
    return super.describe() + ", lanConfig: " + lanConfig;
  }
}
