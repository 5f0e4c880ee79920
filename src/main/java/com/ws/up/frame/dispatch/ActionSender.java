/*
 * Turns actions into one of two wire encodings, a mode message or a flagged data unit, sends them
 * to the device through the relay link's async send methods, and republishes the resulting device
 * state to the network. Outgoing calls from dispatchReply, dispatchReplyAsync and dispatchAllReply all
 * funnel into dispatchAllReplyAsync, which uses connectLazy to choose sendPacket or sendAction for
 * each action and folds every per-action result into one code; ensureConnected and dispatchAll
 * wrap this in a blocking wait. Incoming packets enter through handleFrame, which reads a
 * session tag and routes to the direct, TLV or response handlers. Those handlers end in
 * dispatchConfig, reportTlvs or network.applyTlvs. Shared state is the send throttle, the cached
 * count that decides ack requests, and the debouncer that merges color-state publishing.
 */
package com.ws.up.frame.dispatch;

import com.ws.up.base.comm.DeviceClassRegistry;
import com.ws.up.base.comm.DataPacket;
import com.ws.up.base.protocol.BaseProt;
import com.ws.up.base.protocol.BaseProt.ModeProt.ListTag;
import com.ws.up.base.protocol.BaseProt.ModeProt.OnOffProt;
import com.ws.up.base.protocol.BaseProt.ModeProt.RgbcwProt;
import com.ws.up.base.protocol.BaseProt.ModeProt.SwitchTag;
import com.ws.up.base.protocol.BaseProt.ModeProt.ValueTag;
import com.ws.up.base.protocol.BufProcessor;
import com.ws.up.base.protocol.Tags.TagValueStat;
import com.ws.up.base.protocol.TlvMap;
import com.ws.up.frame.actions.ActContext.RGBCWContext;
import com.ws.up.frame.actions.ActionBase;
import com.ws.up.frame.actions.BufferAction;
import com.ws.up.frame.actions.CommandContext;
import com.ws.up.frame.actions.ConfigAction;
import com.ws.up.frame.actions.ModeContext;
import com.ws.up.frame.actions.OnOffContext;
import com.ws.up.frame.actions.PacketAction;
import com.ws.up.frame.actions.ScalarAction;
import com.ws.up.frame.device.BaseDevice;
import com.ws.up.frame.device.BaseDevice.SendOptions;
import com.ws.up.frame.device.BaseDevice.ReplyCallback;
import com.ws.up.frame.device.RelayLink;
import com.ws.up.frame.network.GlobalNetwork;
import com.ws.up.frame.network.NetworkConfig;
import com.ws.utils.ErrorCodes;
import com.ws.utils.TaskPool;
import com.ws.utils.UnsignedConversions;
import com.ws.utils.Util;

import java.util.ArrayList;
import java.util.Random;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.spongycastle.util.Arrays;

/**
 * Dispatch actions and control messages to a device
 */
public abstract class ActionSender extends RelayLink implements MessageProcessor
{
    /** Rate limit for throttled notifications */
    Util.Throttle throttle = new Util.Throttle(120L);

    /** Periodically refreshed count deciding whether sends request an ack */
    private Util.CachedValue<Integer> retryCounter = new Util.CachedValue<>(Integer.valueOf(1),
        15000L, 5000L, integer -> {
            // The loader asks the network for config.devId only when the short id is in range, and
            // otherwise yields 1. Because the value is cached with the given intervals, the ack
            // decision in clearSyncStamps can change only when the cache reloads.
            return computeConnectState() ? network.getLinkCount(config.devId) : 1;
    });

    /** Debounced publishing of the last set color state */
    private Util.Debouncer<RGBCWContext> contextHandler = new Util.Debouncer<>((lastState, context) -> {
        // Color actions passed to accept are merged here, and only the context the debouncer hands
        // over is published, as an RgbcwStat for the local network id.
        dispatchConfig(new NetworkConfig.NetworkSessionConfig.RgbcwStat(network.getLocalId(), context.state));
        return 1618L;
    });

    public ActionSender(NetworkConfig.DeviceBaseConfig config, GlobalNetwork network)
    {
        super(config, network);
    }
    /** True while the refreshed count is small enough to request acks */
    private boolean clearSyncStamps()
    {
        // Acks are requested while the cached count is at most 5. A count of 6 gives false, so
        // on/off, scalar, buffer and command data units are then built without an ack request.
        return retryCounter.get().intValue() <= 5;
    }
    /** True if the configured short id is in the valid range */
    private final boolean computeConnectState()
    {
        int shortId = config.shortId;
        // Both bounds are inclusive, so 0 and 32767 pass, while any negative id fails.
        return 0 <= shortId && shortId <= 32767;
    }
    /** Serialize action to broker message */
    public static BaseProt.ModeProt encodeAction(ActionBase action, NetworkConfig.DeviceBaseConfig config)
    {
        BaseProt payload;
        BaseProt.ModeProt mode = new BaseProt.ModeProt();
        // The priority is truncated to a byte, so the type is always read back unsigned. A
        // priority of 255 is stored as byte -1 and read as 255, which takes the packet branch.
        mode.cmd = (byte) action.priority;

        // Types of 224 and above are always treated as packet actions. Below 224, only the listed
        // types encode, and any other type returns null, which sendAction reports as code 5.
        if (UnsignedConversions.toUnsignedShort(mode.cmd) < 224) {
            switch (UnsignedConversions.toUnsignedShort(mode.cmd)) {
                case 0:
                    payload = ((OnOffContext)action).onOffState;
                    break;
                case 2:
                    // Type 2 produces a mode message that carries no payload.
                    return mode;
                case 3:
                    payload = ((RGBCWContext)action).state;
                    break;
                case 4:
                    payload = ((ScalarAction)action).toProtocol();
                    break;
                case 5:
                    payload = ((BufferAction)action).toProtocol();
                    break;
                case 6:
                    payload = ((ModeContext)action).detail;
                    break;
                case 7:
                    payload = ((CommandContext)action).command;
                    break;
                case 128:
                    // Type 128 and every type of 224 or above build their payload from this
                    // device's config.
                    payload = ((PacketAction)action).buildPacket(config);
                    break;
                default:
                    return null;
            }
        }
        else {
            payload = ((PacketAction)action).buildPacket(config);
        }
        mode.body = payload;
        return mode;
    }
    /** Serialize action to data unit */
    public static BaseProt.IrKeyProt encodeActionWithAck(ActionBase action, NetworkConfig.DeviceBaseConfig config, boolean ack)
    {
        BaseProt payload;
        BaseProt.IrKeyProt sensor = new BaseProt.IrKeyProt();

        // Only the listed priorities produce a data unit; any other priority returns null, which
        // sendPacket reports as code 5.
        int type = (int)UnsignedConversions.toUnsignedLong(action.priority);
        switch (type) {
            case 0:
                // On/off follows the caller's ack choice and also marks its own payload with
                // setFlag(true).
                sensor.flags = BaseProt.ProtFlags.makeFlags(action.priority, ack, true);
                OnOffProt onOff = ((OnOffContext)action).onOffState;
                payload = onOff;
                onOff.setFlag(true);
                break;
            case 15:
                // Type 15 returns the config action's prebuilt data unit as is, with no flags set
                // here.
                return ((ConfigAction)action).config;
            case 128:
                // Packet actions always request an ack, whatever the ack argument says.
                sensor.flags = BaseProt.ProtFlags.makeFlags(action.priority, true, true);
                payload = ((PacketAction)action).buildPacket(config);
                break;
            case 3:
                RgbcwProt state = ((RGBCWContext)action).state;
                // Color actions never request an ack. Only the first color node, paired with the
                // state's channel, is sent, so the state must hold at least one node.
                sensor.flags = BaseProt.ProtFlags.makeFlags(action.priority, false, true);
                payload = new RgbcwProt.RgbcwNodeExtProt(state.nodes.get(0), state.flags);
                break;
            case 4:
                sensor.flags = BaseProt.ProtFlags.makeFlags(action.priority, ack, true);
                payload = ((ScalarAction)action).toProtocol();
                break;
            case 5:
                sensor.flags = BaseProt.ProtFlags.makeFlags(action.priority, ack, true);
                payload = ((BufferAction)action).toProtocol();
                break;
            case 6:
                sensor.flags = BaseProt.ProtFlags.makeFlags(action.priority, ack, true);
                ((ModeContext)action).detail.isValid();
                throw null;
            case 7:
                sensor.flags = BaseProt.ProtFlags.makeFlags(action.priority, ack, true);
                SwitchTag command = ((CommandContext)action).command;
                payload = command;
                command.setFlag(true);
                break;
            default:
                return null;
        }
        sensor.codec = payload;
        return sensor;
    }
    /** Publish a device state item to the network */
    private void dispatchConfig(NetworkConfig.RunStatusItem sensors)
    {
        // Null items, such as those produced for unknown direct commands, are ignored without
        // pushing anything.
        if (sensors != null) {
            network.pushDeviceConfig(this, sensors);
            boolean onOff = sensors instanceof NetworkConfig.NetworkSessionConfig.OnOffStat;
        }
    }
    /** Publish the switch state found in a TLV response, then report and apply all TLVs */
    private void handleTlvResponse(TlvMap fields)
    {
        boolean onOffState;
        // Tag 34 wins, and tag 82 is consulted only when 34 is absent.
        BaseProt.TlvHeader onOff = fields.tlvs.get(34);
        if (onOff == null)
            onOff = fields.tlvs.get(82);
        // The switch state is published only for devices whose class id is not in the registry's
        // class id list.
        boolean usedSwitch = Arrays.contains(DeviceClassRegistry.getInstance().getClassIds(), getClassId());
        if (onOff != null && onOff instanceof BaseProt.TlvIntProt && !usedSwitch) {
            // Only the low four bits decide the state: a value of 0x10 gives off and 0x11 gives
            // on.
            onOffState = (((BaseProt.TlvIntProt) onOff).value & 0xfL) != 0L;
            dispatchConfig(new NetworkConfig.NetworkSessionConfig.OnOffStat(network.getLocalId(), onOffState));
        }
        // Reporting and applying run for every response, whether or not a switch state was
        // published.
        reportTlvs(fields);

        network.applyTlvs(getUniId(), fields);
    }
    @Override protected void onLinkReady()
    {
        // Sub-devices send nothing when the link becomes ready.
        if (config.isSubDevice())
            return;
        // Activity is marked before notification code 3 is sent.
        markActivity();
        sendNotification(3);
    }
    /** Send one action and wait up to 3 seconds for its result code */
    @Override public int ensureConnected(ActionBase action)
    {
        // The code starts at 2, which is what a null action returns.
        UnsignedConversions.IntRef send = new UnsignedConversions.IntRef(2);

        if (action != null) {
            Lock lock = new ReentrantLock();
            Condition cond = lock.newCondition();
            // The lock is held before sending, so a callback running on another thread cannot
            // signal before await begins waiting.
            lock.lock();
            // The value 1 stays in place when no result arrives before the timeout.
            send.value = 1;
            dispatchReply(action, new ActResult() {
                @Override public void setResult(int code) {
                    lock.lock();
                    send.value = code;
                    cond.signal();
                    lock.unlock();
                }
            });
            try {
                // Await releases the lock while it waits. Its timeout flag is ignored, so a late
                // or missing result returns 1.
                cond.await(3000L, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                // An interrupted wait returns 3.
                send.value = 3;
            }
            lock.unlock();
        }
        return send.value;
    }
    /** Send all actions and wait up to 6 seconds for their results */
    @Override public int dispatchAll(ActionBase[] items)
    {
        UnsignedConversions.IntRef send = new UnsignedConversions.IntRef(2);

        if (items != null) {
            Lock lock = new ReentrantLock();
            Condition cond = lock.newCondition();
            // One count per item is decremented as each result arrives, and nonzero codes are
            // tallied separately.
            AtomicInteger asyncCount = new AtomicInteger(items.length);
            AtomicInteger failCount = new AtomicInteger();
            lock.lock();
            // The value 1 survives only when every result arrived in time and all of them were 0.
            send.value = 1;

            for (ActionBase item : items)
                dispatchReply(item, new ActResult() {
                    @Override public void setResult(int code) {
                        lock.lock();
                        if (code != 0)
                            failCount.incrementAndGet();
                        // Only the last result signals. An empty array never signals, so it waits
                        // the full 6 seconds and returns 1.
                        if (asyncCount.decrementAndGet() == 0)
                            cond.signal();
                        lock.unlock();
                    }
                });
            try {
                cond.await(6000L, TimeUnit.MILLISECONDS);
                // Failures take precedence. With three items where two succeed and one never
                // answers, failCount is 0 and asyncCount is 1, so the result is 9; any nonzero
                // code gives 8.
                if (failCount.get() > 0)
                    send.value = 8;
                else if (asyncCount.get() > 0)
                    send.value = 9;
            } catch (InterruptedException e) {
                send.value = 3;
            }
            lock.unlock();
        }
        return send.value;
    }
    public void onEvent(BaseProt.TlvProt.Event packet)
    {
        if (config.isSubDevice())
            return;
        if (getDeviceAddr() == null)
            return;
        new DataPacket(getDeviceAddr(), new byte[128]);

        // The event becomes a TLV message sent on the serial pool with transport value 4. The mask
        // clears the sign bit before the modulo, so the delay is always between 0 and 381.
        BaseProt.TlvProt last = BaseProt.TlvProt.fromEvent(packet, false, true);

        // send after a random delay
        TaskPool.getSerialPool().schedule(() -> sendAsync(last, 4, null), (new Random().nextInt() & 0x0fffffff) % 382);
    }
    /** Publish the state carried by a successfully sent mode message */
    void notifyModeResult(BaseProt.ModeProt mode, BaseProt.SessionProt requestTag, BufProcessor reader)
    {
        NetworkConfig.RunStatusItem sensors;

        // Only mode messages with a payload can report a state, so other mode messages publish
        // nothing.
        if (mode.body == null)
            return;

        // The mode type selects which stat is built, and unlisted types publish nothing.
        switch (UnsignedConversions.toUnsignedShort(mode.cmd)) {
            case 0:
                OnOffProt onOff = (OnOffProt) mode.body;
                sensors = new NetworkConfig.NetworkSessionConfig.OnOffStat(network.getLocalId(), onOff.value == 1);
                break;
            case 3:
                sensors = new NetworkConfig.NetworkSessionConfig.RgbcwStat(network.getLocalId(), (RgbcwProt) mode.body);
                break;
            case 4:
                ValueTag scalar = new ValueTag();
                // The scalar state is read from the reply reader rather than taken from the sent
                // action.
                reader.readTag(scalar);
                sensors = new NetworkConfig.NetworkSessionConfig.ValueStat(network.getLocalId(), scalar.value);
                break;
            case 5:
                sensors = new NetworkConfig.NetworkSessionConfig.ValueStat(network.getLocalId(), ((BaseProt.ModeProt.BufferProt) mode.body).value);
                break;
            case 7:
                // The command's switch value is published as an IoStat.
                SwitchTag io = (SwitchTag) mode.body;
                sensors = new NetworkConfig.NetworkSessionConfig.IoStat(network.getLocalId(), io.value);
                break;
            default:
                sensors = null;
        }
        if (sensors != null)
            dispatchConfig(sensors);
    }
    /** Store the tag values of a TLV map and report them as a message */
    public void reportTlvs(TlvMap fields)
    {
        ArrayList<NetworkConfig.NetworkMessage.MessageTag> tags = new ArrayList<>();
        for (Integer integer : fields.tlvs.keySet()) {
            int key = integer;
            BaseProt.TlvHeader item = fields.tlvs.get(key);
            // Only integer TLVs whose range index is at least 2 become message tags.
            if (TagValueStat.rangeIndex(item) >= 2 && item instanceof BaseProt.TlvIntProt)
                tags.add(new NetworkConfig.NetworkMessage.MessageTag(key, ((BaseProt.TlvIntProt)item).value));
        }
        // When any tag qualifies, the whole map is saved under the "tlv" property and a "tag"
        // message is delivered to the network as Arrived. When none qualifies, the saved property
        // is removed so an old map does not remain.
        if (!tags.isEmpty()) {
            NetworkConfig.CommProperty prop = new NetworkConfig.CommProperty("");
            prop.setTlvs(fields);
            network.getLocalEventCache().addEntry(getUniId(), "tlv", prop);
            NetworkConfig.NetworkMessage send = new NetworkConfig.NetworkMessage();
            send.setTags(tags);
            send.type = "tag";

            send.networkId = network.getLocalId();
            send.occurUtc = System.currentTimeMillis();
            send.status = NetworkConfig.NetworkMessage.MessageStatus.Arrived;
            send.targetId = getUniId();
            network.onArrived(send);
        }
        else
            network.getLocalEventCache().takeCached(getUniId(), "tlv");
    }

    /** Send a TLV map, offloaded to the serial pool */
    @Override public void sendWrapper(TlvMap apTlvs, ReplyCallback onReport)
    {
        // For sub-devices, and when no address is known, the method returns without ever calling
        // onReport.
        if (config.isSubDevice())
            return;

        if (getDeviceAddr() == null)
            return;
        new DataPacket(getDeviceAddr(), new byte[128]);

        // The map is wrapped with the opposite pair of boolean arguments from the one onEvent
        // uses, then sent with transport value 4 after a delay between 0 and 381.
        BaseProt.TlvProt last = BaseProt.TlvProt.fromTlvs(apTlvs, true, false);

        TaskPool.getSerialPool().schedule(() -> sendAsync(last, 4, onReport), (new Random().nextInt() & 0x0fffffff) % 382);
    }

    @Override public void dispatchReply(ActionBase item, ActResult onResult)
    {
        // A single action is sent once, with no special options.
        dispatchReplyAsync(item, onResult, SendOptions.SEND_ONCE);
    }

    @Override public void dispatchReplyAsync(ActionBase item, ActResult onReply, SendOptions ops)
    {
        // A null action is reported as 2 right away, and nothing is sent.
        if (item != null)
            dispatchAllReplyAsync(new ActionBase[] { item }, onReply, ops);
        else {
            if (onReply != null)
                onReply.setResult(2);
        }
    }

    @Override public void dispatchAllReply(ActionBase[] actions, ActResult onReply)
    {
        // Several actions are sent once each, sharing one summed result.
        dispatchAllReplyAsync(actions, onReply, SendOptions.SEND_ONCE);
    }

    /** Send all actions, reporting 0 if every one succeeded, else 8 */
    @Override public void dispatchAllReplyAsync(ActionBase[] actions, final ActResult onReply, SendOptions ops)
    {
        // The initial 2 is reported only when the actions array is null.
        UnsignedConversions.IntRef send = new UnsignedConversions.IntRef(2);

        if (actions != null) {
            // One pending count per action. An empty array never reaches zero, so onReply is never
            // called.
            final AtomicInteger asyncCount = new AtomicInteger(actions.length);

            final ActResult callSum = new ActResult() {
                AtomicInteger successCount = new AtomicInteger();
                @Override public void setResult(int code) {

                    // The last result to arrive reports 0 if every action returned 0, and 8
                    // otherwise.
                    if (code == 0)
                        successCount.incrementAndGet();
                    if (asyncCount.decrementAndGet() == 0) {
                        if (onReply != null)
                            onReply.setResult(successCount.get() == actions.length ? 0 : 8);
                    }
                }
            };
            for (final ActionBase item : actions) {
                // Null or inactive actions count as result 2 at once, without being sent.
                if (item == null || !item.isActive()) {
                    callSum.setResult(2);
                    continue;
                }
                ActResult callFirst = new ActResult() {
                    @Override public void setResult(int code) {

                        // A successful action is also handed to network.dispatchAction before it
                        // is counted.
                        if (code == 0)
                            network.dispatchAction(ActionSender.this, item);
                        callSum.setResult(code);
                    }
                };
                // The data-unit path is used when connectLazy allows it, and the mode-message path
                // otherwise.
                if (connectLazy(item))
                    sendPacket(item, callFirst, ops);
                else
                    sendAction(item, callFirst, ops);
            }
        }
        else {
            if (onReply != null)
                onReply.setResult(send.value);
        }
    }
    /** Can be overriden to handle otherwise unparsed direct packets */
    public boolean handleDirectPacketDefault(BufProcessor reader)
    {
        // The default handles nothing and returns false.
        return false;
    }
    /** Send a one byte command code without requesting an ack */
    public void sendRawCommand(int code, ReplyCallback onReply)
    {
        // Activity is marked even when no address is known and nothing is sent.
        markActivity();

        if (getDeviceAddr() == null)
            return;

        final BaseProt.IrKeyProt packet = new BaseProt.IrKeyProt();
        // The code travels only in the flags, with the first flag set and the second clear, and no
        // payload is attached.
        packet.flags = BaseProt.ProtFlags.makeFlags(code, true, false);

        TaskPool.getSerialPool().schedule(() -> sendAsync(packet, 6, onReply), (new Random().nextInt() & 0x0fffffff) % 382);
    }

    /** Send silently if the throttle allows it, else report 7 */
    @Override public void notify(ActionBase action, final ActResult listener)
    {
        // Sends are allowed only once the 120 throttle has elapsed; otherwise the listener gets 7
        // and nothing is sent.
        if (throttle.isElapsed()) {
            dispatchReplyAsync(action, listener, SendOptions.SEND_SILENT);
        }
        else {
            if (listener != null)
                listener.setResult(7);
        }
    }
    /** Send the action as a mode message */
    public void sendAction(ActionBase action, final ActResult listener, SendOptions ops)
    {
        // A missing device address reports 6.
        if (getDeviceAddr() == null) {
            if (listener != null)
                listener.setResult(6);
            return;
        }
        BaseProt.ModeProt packet = syncGroupsOnly(action);

        // A null encoding reports 5, for example when encodeAction returns null for type 1.
        if (packet == null) // action at priority not supported by encoder
        {
            if (listener != null)
                listener.setResult(5);
        }
        else if (! sendAsync(packet, 6, (code,requestTag,reader,ex) -> {
                // On success, the state carried by the sent mode message is published and 0 is
                // reported. On failure, the action's state is still published while checkReady
                // holds, and then the mapped error code is reported.
                if (BaseDevice.isSuccess(code, requestTag, ex) ) {
                    notifyModeResult(packet, code, reader);
                    if (listener != null)
                        listener.setResult(0);
                }
                else {
                    if (checkReady())
                        reportActionResult(action);
                    if (listener != null)
                        listener.setResult(ActResult.mapResult(ex));
                }
            }, ops))
        {
            // When sendAsync refuses the send, the listener gets 3 and no reply callback ever
            // runs.
            if (listener != null)
                listener.setResult(3);
        }
    }

    /** Dispatch an incoming packet to the direct, TLV or default handler */
    @Override public boolean handleFrame(DataPacket pkt)
    {
        // The superclass gets the packet first, and this routing runs only when the superclass
        // declines it.
        if (pkt != null && !super.handleFrame(pkt)) {
            BufProcessor reader = pkt.readBuffer(false);
            // The read position is saved so the direct and TLV handlers can re-read the tag from
            // its start.
            int readPos = reader.getReadPos();
            BaseProt.SessionProt tag = new BaseProt.SessionProt();
            reader.readTag(tag);

            // Types 16 to 79 go to the direct handler, and types 80 to 95 go to the TLV handler.
            if (tag.seq >= 16 && tag.seq <= 79) {
                reader.setReadPos(readPos);
                return handleDirectPacket(reader);
            }
            if (tag.seq >= 80 && tag.seq <= 95) {
                reader.setReadPos(readPos);
                return handleTlvPacket(reader);
            }
            // Subtype 5 is a response. The first byte after the tag is a result code, and anything
            // but OK is dropped before the TLV map is read.
            if (tag.cmd != 7 && tag.cmd != 19) {
                if (tag.cmd == 5) {
                    final BufProcessor tlvReader = new BufProcessor(pkt.data, reader.getReadPos());
                    if (tlvReader.readByte((byte) 0) != ErrorCodes.CommonCodes.ok)
                        return false; // ignore failed responses
                    TlvMap fields = new TlvMap();
                    fields.readFields(tlvReader);
                    handleTlvResponse(fields);
                    // The method returns false even after the response has been handled.
                    return false;
                }
                // Other subtypes are ignored, except 18, which falls to the default handler.
                if (tag.cmd != 18)
                    return false;
            }
            else {
                // For subtypes 7 and 19, a process code is read. A match, or subtype 7, ends
                // handling; only an unmatched 19 reaches the default handler.
                BaseProt.ProcessCodeProt code = new BaseProt.ProcessCodeProt();
                reader.readTag(code);
                if (code.isError(tag.cmd))
                    return false;
                if (tag.cmd == 7 || tag.cmd != 19)
                    return false;
            }
            // The default handler's result is ignored, so this path always returns false.
            handleDirectPacketDefault(reader);
        }
        return false;
    }
    /** Return true if command is recognized and processed */
    public boolean handleDirectPacket(BufProcessor reader)
    {
        // The header is read as an unsigned 16-bit value. Its high nibble of the low byte must be
        // 4, and its low nibble picks the case, so 0x0043 selects the color case.
        int header = UnsignedConversions.toUnsignedInt(reader.readShort((short) 0));
        boolean handled = true;
        if ((header & 0xf0) != 64)
            return false;
        NetworkConfig.RunStatusItem val;

        switch (header & 0x0f) {
            case 0:
                // Only a byte of exactly 1 means on.
                val = new NetworkConfig.NetworkSessionConfig.OnOffStat(network.getLocalId(), reader.readByte((byte)0) == 1);
                break;
            case 2:
                ListTag listVal = new ListTag();
                reader.readTag(listVal);
                val = new NetworkConfig.NetworkSessionConfig.ValueStat(network.getLocalId(), listVal.values);
                break;
            case 3:
                // Six bytes follow in this order: level, red, green, blue, cool, warm (the colour
                // node's order). Each is masked to the range 0 to 255.
                int level = reader.readByte((byte)0) & 0x0ff;
                int red = reader.readByte((byte)0) & 0x0ff;
                int green = reader.readByte((byte)0) & 0x0ff;
                int blue = reader.readByte((byte)0) & 0x0ff;
                int cool = reader.readByte((byte)0) & 0x0ff;
                int warm = reader.readByte((byte)0) & 0x0ff;
                Util.UIColor rgb = new Util.UIColor(red, green, blue);
                Util.CwLevel cw = new Util.CwLevel(cool, warm);
                RgbcwProt state = new RgbcwProt(0);
                state.nodes.add(new RgbcwProt.RgbcwNodeProt(rgb, cw, level, 0.0, null, 0));
                val = new NetworkConfig.NetworkSessionConfig.RgbcwStat(network.getLocalId(), state);
                break;
            default:
                // Unknown commands return false, and the null stat is skipped by dispatchConfig.
                val = null;
                handled = false;
                break;
        }
        dispatchConfig(val);
        return handled;
    }

    boolean connectLazy(ActionBase action)
    {
        // The data-unit path applies only while connected, and only to single-node color, on/off,
        // command or config actions. The parentheses make the connection check cover every one of
        // these types.
        return isConnected() && (action instanceof RGBCWContext && ((RGBCWContext)action).state.nodes.size() == 1
                || action instanceof OnOffContext || action instanceof CommandContext || action instanceof ConfigAction);
    }

    public BaseProt.ModeProt syncGroupsOnly(ActionBase action)
    {
        // The action is encoded as a mode message using this device's config.
        return encodeAction(action, config);
    }

    /** Send the action as a data unit */
    public void sendPacket(ActionBase action, final ActResult listener, SendOptions ops)
    {
        // A missing device address reports 6.
        if (getDeviceAddr() == null) {
            if (listener != null)
                listener.setResult(6);
            return;
        }
        BaseProt.IrKeyProt packet = syncDevices(action);

        // A null encoding reports 5, for example for a scalar action whose priority is not listed.
        if (packet == null) // action at priority not supported by encoder
        {
            if (listener != null)
                listener.setResult(5);
        }
        else {
            // If the packet cannot carry an ack but the options demand one, a clone with
            // ackRequired off is used instead. If clone returns null, the original options stay in
            // place.
            if (!packet.isFlagged() && ops.ackRequired) {
                SendOptions silently = ops.clone();
                if (silently != null) {
                    silently.ackRequired = false;
                    ops = silently;
                }
            }
            if (! sendAsync(packet, 6, (code,requestTag,reader,ex) -> {
                if (BaseDevice.isSuccess(code, requestTag, ex) ) {
                    // On success, the state is published from the action itself through
                    // reportActionResult, not from a decoded reply.
                    reportActionResult(action);
                    if (listener != null)
                        listener.setResult(0);
                } else {
                    if (checkReady())
                        reportActionResult(action);
                    if (listener != null)
                        listener.setResult(ActResult.mapResult(ex));
                }
            }, ops))
            {
                // When sendAsync refuses the send, the listener gets 3.
                if (listener != null)
                    listener.setResult(3);
            }
        }
    }
    /** Return true if packet is recognized and processed.
     * Handle the global value tag structure */
    public boolean handleTlvPacket(BufProcessor reader)
    {
        // Peeking leaves the read position unchanged, so readTag then reads the same header again.
        int request = UnsignedConversions.toUnsignedInt(reader.peekShort((short)0));

        BaseProt.TlvProt tlv = new BaseProt.TlvProt(true);
        reader.readTag(tlv);
        // For request 89 (0x59), ackRequired is true and devId is 1, so the map is processed.
        // Request 81 (0x51) also gives devId 1, but it returns true without processing.
        boolean ackRequired = request >= 88;
        // The low three bits select handling. Value 2 is always processed, value 4 returns true
        // unprocessed, and any other value returns false.
        byte devId = (byte)(request & 0x07);
        switch (devId) {
            case 1:
                if (! ackRequired)
                    return true;
                break;
            case 2:
                break;
            default:
                return devId == 4;
        }
        // Only TLV map payloads are handled; other payloads are accepted and left untouched.
        if (tlv.payload instanceof TlvMap)
            handleTlvResponse((TlvMap)tlv.payload);
        return true;
    }
    public BaseProt.IrKeyProt syncDevices(ActionBase action)
    {
        // Whether an ack is requested depends on the cached count checked by clearSyncStamps.
        return encodeActionWithAck(action, config, clearSyncStamps());
    }

    /** Publish the state set by a sent action */
    void reportActionResult(ActionBase action)
    {
        NetworkConfig.RunStatusItem item = null;
        if (action != null)
        {
            // Color actions are not published here but passed to the debouncer.
            if (action instanceof RGBCWContext)
                contextHandler.accept((RGBCWContext)action);
            else if (action instanceof OnOffContext)
            {
                // The color debouncer is reset before the on/off state is published.
                contextHandler.reset();
                item = new NetworkConfig.NetworkSessionConfig.OnOffStat(network.getLocalId(), ((OnOffContext)action).onOffState.isOn());
            }
            else if (action instanceof BufferAction)
            {
                // Buffer actions publish their stored value. Other action types publish nothing.
                item = new NetworkConfig.NetworkSessionConfig.ValueStat(network.getLocalId(), ((BufferAction)action).value);
            }
            if (item != null)
                dispatchConfig(item);
        }
    }

    /** Send a notification code without a reply callback */
    public void sendNotification(int code)
    {
        if (getDeviceAddr() == null)
            return;
        new DataPacket(getDeviceAddr(), new byte[128]).send();

        final BaseProt.IrKeyProt seeker = new BaseProt.IrKeyProt();
        // The code is built into the flags with the ack argument set, and a single extra byte of 1
        // is attached.
        seeker.flags = BaseProt.ProtFlags.makeCode(code, true);
        seeker.raw = new byte[] { 1 };

        // The notification is sent with transport value 6 after a delay between 0 and 381, and no
        // reply callback is given.
        TaskPool.getSerialPool().schedule(() -> sendAsync(seeker, 6, null), (new Random().nextInt() & 0x0fffffff) % 382);
    }
}
