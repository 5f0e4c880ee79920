/*
 * Saves one group slot of a device by PUT or POST to devices/<devId>/groupSlots/<groupIdx>. The
 * config comes either from a JSON record or from an existing ColorRecord. appendParams then writes
 * the group id, the short id passed through putWithExpiry, and the publish payload. The
 * record-based constructor never sets groupId, so its requests carry the zero UniId.
 */
package com.ws.up.frame.network;

import com.ws.up.frame.UniId;
import com.ws.up.frame.ApiRequestHelper;

/**
 * Transaction class of saving group slot configs.
 *
 */
@SuppressWarnings("all")
public class GroupSlotSaveTrans extends NetworkRequest {
  /** GroupItem item config for post/put request.*/
  public NetworkConfig.ColorRecord groupItemConfig;
  public long shortId;
  public UniId groupId;

  /**
   * Class constructor, building the config from a JSON record.
   *
   * @param net           Device's network.
   * @param deviceId      Device router id.
   * @param groupIdx      Device's group index.
   * @param isPut         Put/post request.
   * @param members       JSON record of the group slot.
   */
  public GroupSlotSaveTrans(GlobalNetwork net, UniId deviceId, int groupIdx,
                            boolean isPut, ApiRequestHelper.JsonRecord members) {
    super(net);
    // The record is mapped into a fresh ColorRecord first, and the following lines overwrite the
    // slot index, the device id and the network id, so any values for those in the record do not
    // survive.
    groupItemConfig = (NetworkConfig.ColorRecord) new NetworkConfig.ColorRecord(net.getLocalId()).getKeyName().read(members);
    this.groupItemConfig.groupIdx = groupIdx;
    this.groupItemConfig.devId = deviceId;
    this.groupItemConfig.networkId = net.getLocalId().clone();
    shortId = members.getExpiry("shortID", shortId);
    // shortID is read first with a default of -1, and shortId then overrides it when present. For
    // example, a record with only shortID=7 gives 7, one with shortID=7 and shortId=9 gives 9, and
    // one with neither gives -1.
    this.groupItemConfig.shortId = members.getValue("shortID", Integer.valueOf(-1)).intValue();
    groupItemConfig.shortId = members.getValue("shortId", Integer.valueOf(groupItemConfig.shortId)).intValue();
    int hsId = groupItemConfig.shortId;

    setRequest(isPut ? "PUT" : "POST", "devices/" +
        groupItemConfig.devId + "/groupSlots/" + groupItemConfig.groupIdx);
  }

  /**
   * Class constructor, for post/put request.
   *
   * @param net           Device's network.
   * @param item          GroupItem object.
   * @param isPut         Put/post request.
   */
  public GroupSlotSaveTrans(GlobalNetwork net, NetworkConfig.ColorRecord item, boolean isPut, long shortId) {
    super(net);
    this.groupItemConfig = item;
    this.shortId = shortId;
    // groupId is looked up from the item's own short id, not from the shortId argument; that
    // argument is only passed as the third argument of putWithExpiry in appendParams.
    this.groupId = net.getIdByShortId(groupItemConfig.shortId);
    setRequest(isPut ? "PUT" : "POST", "devices/" +
        groupItemConfig.devId + "/groupSlots/" + groupItemConfig.groupIdx);
  }

  @Override
  public ApiRequestHelper.JsonBuilder appendParams(ApiRequestHelper.JsonBuilder builder) {
    builder.put("groupId", groupId == null ? new UniId(0L, 0L) : groupId);
    builder.putWithExpiry("shortId", groupItemConfig.shortId, shortId);
    //handle binary params
    byte[] pbs = groupItemConfig.getPublishBytes();
    int type = groupItemConfig.getPublishType();
    // The publish type and bytes are sent only together, and only when the type is positive and
    // the byte array is non-empty.
    if (type > 0 && pbs.length > 0) {
      builder.put("publishType", type);
      builder.put("publishBytes", pbs);
    }
    return builder;
  }

  @Override
  public String describe() {
    return super.describe() + ", groupItemConfig: " + groupItemConfig;
  }
}
