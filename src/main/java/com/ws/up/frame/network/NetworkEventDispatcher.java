/*
 * Fans each gateway event and network event out to a registered set of listeners. Two
 * ListenerGroup fields hold the subscribers. Two ready-made listener objects, gatewayDispatcher
 * and networkDispatcher, implement the same callback interfaces, so an event source can hold one
 * listener and still reach every subscriber. Each dispatcher method wraps its arguments in a
 * ListenerGroup.Dispatcher, hands it to the matching group and forwards the arguments unchanged.
 * The constructor creates both groups, each seeded with a no-op listener, and the dispatchers read
 * the group fields only when an event fires.
 */
package com.ws.up.frame.network;

import com.ws.up.base.comm.BaseLowInfo;
import com.ws.up.base.comm.CommLan;
import com.ws.up.base.comm.DeviceLowInfo;
import com.ws.up.base.protocol.TlvMap;
import com.ws.up.frame.network.NetworkConfig.ColorRecord;
import com.ws.up.frame.network.NetworkConfig.ContentTrans;
import com.ws.up.frame.network.NetworkConfig.CreateItem;
import com.ws.up.frame.network.NetworkConfig.CreateRunItem;
import com.ws.up.frame.network.NetworkConfig.DeviceBaseConfig;
import com.ws.up.frame.network.NetworkConfig.DeviceEntry;
import com.ws.up.frame.network.NetworkConfig.NetworkAddressConfig;
import com.ws.up.frame.network.NetworkConfig.NetworkLinkConfig;
import com.ws.up.frame.network.NetworkConfig.NetworkMessage;
import com.ws.up.frame.network.NetworkConfig.NetworkStatusConfig;
import com.ws.up.frame.network.NetworkConfig.NetworkTripleConfig;
import com.ws.utils.ListenerGroup;

/**
 * A dispatcher related to event.
 */
public abstract class NetworkEventDispatcher
{
    /**
     * Dispatches the gateway related callback event.
     */
    public final ListenerGroup<GatewayListener> gatewayListeners;
    /**
     * Single entry point for gateway events: passing this object wherever a GatewayListener is
     * expected makes the event reach the listeners in gatewayListeners. It is created by a field
     * initializer, which runs before the constructor body assigns gatewayListeners. Its anonymous
     * methods read that field only when they are called, so once construction has finished the
     * group they use exists.
     */
    public final GatewayListener gatewayDispatcher = new GatewayListener()
    {
        // Parameters are declared final because the anonymous Dispatcher created below captures
        // them, so every listener receives the very same network reference.
        @Override
        public void onGatewayAdded(final GlobalNetwork network)
        {
            // A new Dispatcher object is allocated for each event. It only names which callback to
            // run on a listener, while ListenerGroup.dispatch decides which listeners get it.
            gatewayListeners.dispatch(new ListenerGroup.Dispatcher<GatewayListener>()
            {
                @Override
                public void dispatch(GatewayListener listener)
                {
                    listener.onGatewayAdded(network);
                }
            });
        }

        // This is a separate overload of onGatewayAdded that also carries the device's
        // DeviceLowInfo. A subscriber that extends NoOpGatewayListener and overrides only one of
        // the two overloads ignores the other kind of event.
        @Override
        public void onGatewayAdded(final GlobalNetwork network, final DeviceLowInfo info)
        {
            gatewayListeners.dispatch(new ListenerGroup.Dispatcher<GatewayListener>()
            {
                @Override
                public void dispatch(GatewayListener listener)
                {
                    listener.onGatewayAdded(network, info);
                }
            });
        }

        // Reports a gateway by its DeviceBaseConfig rather than by a GlobalNetwork. No network
        // object comes with this event, so listeners receive only the device config.
        @Override
        public void onDeviceGatewayAdded(final DeviceBaseConfig device)
        {
            gatewayListeners.dispatch(new ListenerGroup.Dispatcher<GatewayListener>()
            {
                @Override
                public void dispatch(GatewayListener listener)
                {
                    listener.onDeviceGatewayAdded(device);
                }
            });
        }

        // Two-argument form of onDeviceGatewayAdded; device and info are captured together, so
        // each listener sees both values from the same call.
        @Override
        public void onDeviceGatewayAdded(final DeviceBaseConfig device, final DeviceLowInfo info)
        {
            gatewayListeners.dispatch(new ListenerGroup.Dispatcher<GatewayListener>()
            {
                @Override
                public void dispatch(GatewayListener listener)
                {
                    listener.onDeviceGatewayAdded(device, info);
                }
            });
        }

        // Forwards a gateway removal; the interface names this parameter res, but it receives the
        // same GlobalNetwork that is passed here.
        @Override
        public void onGatewayRemoved(final GlobalNetwork network)
        {
            gatewayListeners.dispatch(new ListenerGroup.Dispatcher<GatewayListener>()
            {
                @Override
                public void dispatch(GatewayListener listener)
                {
                    listener.onGatewayRemoved(network);
                }
            });
        }

        // Gateway changes carry no change code, unlike several network events below that pass an
        // int describing what changed.
        @Override
        public void onGatewayChanged(final GlobalNetwork network)
        {
            gatewayListeners.dispatch(new ListenerGroup.Dispatcher<GatewayListener>()
            {
                @Override
                public void dispatch(GatewayListener listener)
                {
                    listener.onGatewayChanged(network);
                }
            });
        }

        // Reset is forwarded as its own callback, distinct from removal, so listeners can tell the
        // two apart for the same network.
        @Override
        public void onGatewayReset(final GlobalNetwork network)
        {
            gatewayListeners.dispatch(new ListenerGroup.Dispatcher<GatewayListener>()
            {
                @Override
                public void dispatch(GatewayListener listener)
                {
                    listener.onGatewayReset(network);
                }
            });
        }
    };

    /**
     * Dispatches the network related callback event.
     */
    public final ListenerGroup<NetworkListener> networkListeners;
    /**
     * Single entry point for network events, built the same way as gatewayDispatcher: each
     * callback is relayed to networkListeners with exactly the arguments it received.
     */
    public final NetworkListener networkDispatcher = new NetworkListener()
    {
        // onSync carries no arguments, so its Dispatcher captures nothing and listeners learn only
        // that a sync occurred.
        @Override
        public void onSync()
        {
            networkListeners.dispatch(new ListenerGroup.Dispatcher<NetworkListener>()
            {
                @Override
                public void dispatch(NetworkListener listener)
                {
                    listener.onSync();
                }
            });
        }

        // The boolean called sync here arrives in listeners as the parameter named isFull in
        // NetworkListener; the value itself is passed through unchanged.
        @Override
        public void onLowInfoUpdate(final BaseLowInfo info, final boolean sync)
        {
            networkListeners.dispatch(new ListenerGroup.Dispatcher<NetworkListener>()
            {
                @Override
                public void dispatch(NetworkListener listener)
                {
                    listener.onLowInfoUpdate(info, sync);
                }
            });
        }

        // Forwards the added network, by reference, to every network listener.
        @Override
        public void onNetworkAdded(final GlobalNetwork network)
        {
            networkListeners.dispatch(new ListenerGroup.Dispatcher<NetworkListener>()
            {
                @Override
                public void dispatch(NetworkListener listener)
                {
                    listener.onNetworkAdded(network);
                }
            });
        }

        // The old and new network are forwarded in that order, matching the interface's oldNet and
        // newNet parameters; swapping them here would invert every listener's view of the
        // replacement.
        @Override
        public void onNetworkReplaced(final GlobalNetwork oldNet, final GlobalNetwork newNet)
        {
            networkListeners.dispatch(new ListenerGroup.Dispatcher<NetworkListener>()
            {
                @Override
                public void dispatch(NetworkListener listener)
                {
                    listener.onNetworkReplaced(oldNet, newNet);
                }
            });
        }

        // Run items, devices, create items, content, colors and entries each have an Added event
        // here and a matching Removed event further down with the same argument types.
        @Override
        public void onRunItemAdded(final GlobalNetwork network, final CreateRunItem runItem)
        {
            networkListeners.dispatch(new ListenerGroup.Dispatcher<NetworkListener>()
            {
                @Override
                public void dispatch(NetworkListener listener)
                {
                    listener.onRunItemAdded(network, runItem);
                }
            });
        }

        // Device add events carry both the owning network and the DeviceBaseConfig, unlike
        // onDeviceGatewayAdded, which carries only the config.
        @Override
        public void onDeviceAdded(final GlobalNetwork network, final DeviceBaseConfig device)
        {
            networkListeners.dispatch(new ListenerGroup.Dispatcher<NetworkListener>()
            {
                @Override
                public void dispatch(NetworkListener listener)
                {
                    listener.onDeviceAdded(network, device);
                }
            });
        }

        // change is an int relayed verbatim; nothing in this class interprets it, so its encoding
        // is set by the code that calls this dispatcher.
        @Override
        public void onDeviceStatusChanged(final GlobalNetwork network, final DeviceBaseConfig device, final int change)
        {
            networkListeners.dispatch(new ListenerGroup.Dispatcher<NetworkListener>()
            {
                @Override
                public void dispatch(NetworkListener listener)
                {
                    listener.onDeviceStatusChanged(network, device, change);
                }
            });
        }

        // The same TlvMap instance reaches every listener, so any listener that modifies it alters
        // what the listeners after it see.
        @Override
        public void onDeviceTlvsChanged(final GlobalNetwork network, final DeviceBaseConfig device, final TlvMap tlvs)
        {
            networkListeners.dispatch(new ListenerGroup.Dispatcher<NetworkListener>()
            {
                @Override
                public void dispatch(NetworkListener listener)
                {
                    listener.onDeviceTlvsChanged(network, device, tlvs);
                }
            });
        }

        // Forwards additions of create items; run items have their own separate events above.
        @Override
        public void onCreateItemAdded(final GlobalNetwork network, final CreateItem createItem)
        {
            networkListeners.dispatch(new ListenerGroup.Dispatcher<NetworkListener>()
            {
                @Override
                public void dispatch(NetworkListener listener)
                {
                    listener.onCreateItemAdded(network, createItem);
                }
            });
        }

        // As with onDeviceStatusChanged, the change value for status configs is relayed without
        // interpretation.
        @Override
        public void onStatusConfigChanged(final GlobalNetwork network, final NetworkStatusConfig statusConfig, final int change)
        {
            networkListeners.dispatch(new ListenerGroup.Dispatcher<NetworkListener>()
            {
                @Override
                public void dispatch(NetworkListener listener)
                {
                    listener.onStatusConfigChanged(network, statusConfig, change);
                }
            });
        }

        // A content addition passes only the ContentTrans; later edits to the same content arrive
        // through onContentChanged together with a change code.
        @Override
        public void onContentAdded(final GlobalNetwork network, final ContentTrans content)
        {
            networkListeners.dispatch(new ListenerGroup.Dispatcher<NetworkListener>()
            {
                @Override
                public void dispatch(NetworkListener listener)
                {
                    listener.onContentAdded(network, content);
                }
            });
        }

        // Content, link, address and triple changes all follow one pattern: the changed object
        // plus an int change code, forwarded as received.
        @Override
        public void onContentChanged(final GlobalNetwork network, final ContentTrans content, final int change)
        {
            networkListeners.dispatch(new ListenerGroup.Dispatcher<NetworkListener>()
            {
                @Override
                public void dispatch(NetworkListener listener)
                {
                    listener.onContentChanged(network, content, change);
                }
            });
        }

        // Links have no Added or Removed event in this interface, so this single callback and its
        // change code carry every link event that is reported.
        @Override
        public void onLinkChanged(final GlobalNetwork network, final NetworkLinkConfig link, final int change)
        {
            networkListeners.dispatch(new ListenerGroup.Dispatcher<NetworkListener>()
            {
                @Override
                public void dispatch(NetworkListener listener)
                {
                    listener.onLinkChanged(network, link, change);
                }
            });
        }

        // Color records have add and remove events but no changed event here.
        @Override
        public void onColorAdded(final GlobalNetwork network, final ColorRecord color)
        {
            networkListeners.dispatch(new ListenerGroup.Dispatcher<NetworkListener>()
            {
                @Override
                public void dispatch(NetworkListener listener)
                {
                    listener.onColorAdded(network, color);
                }
            });
        }

        // Adds an entry; LAN details for an entry arrive separately through onEntryLanChanged.
        @Override
        public void onEntryAdded(final GlobalNetwork network, final DeviceEntry entry)
        {
            networkListeners.dispatch(new ListenerGroup.Dispatcher<NetworkListener>()
            {
                @Override
                public void dispatch(NetworkListener listener)
                {
                    listener.onEntryAdded(network, entry);
                }
            });
        }

        // The LAN change passes a DeviceEntry, named device, together with a CommLan.LanInfo; both
        // are forwarded without inspection.
        @Override
        public void onEntryLanChanged(final GlobalNetwork network, final DeviceEntry device, final CommLan.LanInfo lan)
        {
            networkListeners.dispatch(new ListenerGroup.Dispatcher<NetworkListener>()
            {
                @Override
                public void dispatch(NetworkListener listener)
                {
                    listener.onEntryLanChanged(network, device, lan);
                }
            });
        }

        // Address configs, like links, have only a change event, and its int change code is
        // relayed unchanged.
        @Override
        public void onAddressChanged(final GlobalNetwork network, final NetworkAddressConfig address, final int change)
        {
            networkListeners.dispatch(new ListenerGroup.Dispatcher<NetworkListener>()
            {
                @Override
                public void dispatch(NetworkListener listener)
                {
                    listener.onAddressChanged(network, address, change);
                }
            });
        }

        // Triple configs follow the same change-only pattern as addresses and links.
        @Override
        public void onTripleChanged(final GlobalNetwork network, final NetworkTripleConfig triple, final int change)
        {
            networkListeners.dispatch(new ListenerGroup.Dispatcher<NetworkListener>()
            {
                @Override
                public void dispatch(NetworkListener listener)
                {
                    listener.onTripleChanged(network, triple, change);
                }
            });
        }

        // Message status uses the typed NetworkMessage.MessageStatus value rather than an int
        // code, and the value is forwarded as given.
        @Override
        public void onMessageStatusChanged(final GlobalNetwork network, final NetworkMessage message, final NetworkMessage.MessageStatus status)
        {
            networkListeners.dispatch(new ListenerGroup.Dispatcher<NetworkListener>()
            {
                @Override
                public void dispatch(NetworkListener listener)
                {
                    listener.onMessageStatusChanged(network, message, status);
                }
            });
        }

        // Removal events start here. Each mirrors an Added event above, so a listener that keeps a
        // collection in step can pair them.
        @Override
        public void onNetworkRemoved(final GlobalNetwork network)
        {
            networkListeners.dispatch(new ListenerGroup.Dispatcher<NetworkListener>()
            {
                @Override
                public void dispatch(NetworkListener listener)
                {
                    listener.onNetworkRemoved(network);
                }
            });
        }

        @Override
        public void onRunItemRemoved(final GlobalNetwork network, final CreateRunItem runItem)
        {
            networkListeners.dispatch(new ListenerGroup.Dispatcher<NetworkListener>()
            {
                @Override
                public void dispatch(NetworkListener listener)
                {
                    listener.onRunItemRemoved(network, runItem);
                }
            });
        }

        // Device removal carries the same pair of network and config arguments as onDeviceAdded.
        @Override
        public void onDeviceRemoved(final GlobalNetwork network, final DeviceBaseConfig device)
        {
            networkListeners.dispatch(new ListenerGroup.Dispatcher<NetworkListener>()
            {
                @Override
                public void dispatch(NetworkListener listener)
                {
                    listener.onDeviceRemoved(network, device);
                }
            });
        }

        @Override
        public void onCreateItemRemoved(final GlobalNetwork network, final CreateItem createItem)
        {
            networkListeners.dispatch(new ListenerGroup.Dispatcher<NetworkListener>()
            {
                @Override
                public void dispatch(NetworkListener listener)
                {
                    listener.onCreateItemRemoved(network, createItem);
                }
            });
        }

        @Override
        public void onContentRemoved(final GlobalNetwork network, final ContentTrans content)
        {
            networkListeners.dispatch(new ListenerGroup.Dispatcher<NetworkListener>()
            {
                @Override
                public void dispatch(NetworkListener listener)
                {
                    listener.onContentRemoved(network, content);
                }
            });
        }

        @Override
        public void onColorRemoved(final GlobalNetwork network, final ColorRecord color)
        {
            networkListeners.dispatch(new ListenerGroup.Dispatcher<NetworkListener>()
            {
                @Override
                public void dispatch(NetworkListener listener)
                {
                    listener.onColorRemoved(network, color);
                }
            });
        }

        // Entry removal; the LAN info of an entry has its own removal event just below.
        @Override
        public void onEntryRemoved(final GlobalNetwork network, final DeviceEntry entry)
        {
            networkListeners.dispatch(new ListenerGroup.Dispatcher<NetworkListener>()
            {
                @Override
                public void dispatch(NetworkListener listener)
                {
                    listener.onEntryRemoved(network, entry);
                }
            });
        }

        // Removal counterpart of onEntryLanChanged, with the same three arguments.
        @Override
        public void onEntryLanRemoved(final GlobalNetwork network, final DeviceEntry device, final CommLan.LanInfo lan)
        {
            networkListeners.dispatch(new ListenerGroup.Dispatcher<NetworkListener>()
            {
                @Override
                public void dispatch(NetworkListener listener)
                {
                    listener.onEntryLanRemoved(network, device, lan);
                }
            });
        }

        // Update events for the network, run items and create items carry only the updated object,
        // with no change code.
        @Override
        public void onNetworkUpdated(final GlobalNetwork network)
        {
            networkListeners.dispatch(new ListenerGroup.Dispatcher<NetworkListener>()
            {
                @Override
                public void dispatch(NetworkListener listener)
                {
                    listener.onNetworkUpdated(network);
                }
            });
        }

        @Override
        public void onRunItemUpdated(final GlobalNetwork network, final CreateRunItem item)
        {
            networkListeners.dispatch(new ListenerGroup.Dispatcher<NetworkListener>()
            {
                @Override
                public void dispatch(NetworkListener listener)
                {
                    listener.onRunItemUpdated(network, item);
                }
            });
        }

        @Override
        public void onCreateItemUpdated(final GlobalNetwork network, final CreateItem item)
        {
            networkListeners.dispatch(new ListenerGroup.Dispatcher<NetworkListener>()
            {
                @Override
                public void dispatch(NetworkListener listener)
                {
                    listener.onCreateItemUpdated(network, item);
                }
            });
        }

        // A network reset is forwarded like the other events that carry only a network.
        @Override
        public void onNetworkReset(final GlobalNetwork network)
        {
            networkListeners.dispatch(new ListenerGroup.Dispatcher<NetworkListener>()
            {
                @Override
                public void dispatch(NetworkListener listener)
                {
                    listener.onNetworkReset(network);
                }
            });
        }
    };

    /**
     * A dispatcher callback interface.
     */
    public interface NetworkListener
    {
        /**
         * Implementers must supply every method; NoOpNetworkListener below gives empty bodies to
         * subclasses that need only a few of them.
         */
        void onSync();

        /**
         * isFull receives the value that networkDispatcher names sync.
         */
        void onLowInfoUpdate(BaseLowInfo config, boolean isFull);

        void onNetworkAdded(GlobalNetwork network);

        void onNetworkReplaced(GlobalNetwork oldNet, GlobalNetwork newNet);

        void onRunItemAdded(GlobalNetwork network, CreateRunItem runItem);

        void onDeviceAdded(GlobalNetwork network, DeviceBaseConfig device);

        /**
         * change is a raw int whose meaning is not defined in this class.
         */
        void onDeviceStatusChanged(GlobalNetwork network, DeviceBaseConfig device, int change);

        void onDeviceTlvsChanged(GlobalNetwork network, DeviceBaseConfig device, TlvMap tlvs);

        void onCreateItemAdded(GlobalNetwork network, CreateItem createItem);

        void onStatusConfigChanged(GlobalNetwork network, NetworkStatusConfig statusConfig, int change);

        void onContentAdded(GlobalNetwork network, ContentTrans content);

        void onContentChanged(GlobalNetwork network, ContentTrans content, int change);

        void onLinkChanged(GlobalNetwork network, NetworkLinkConfig link, int change);

        void onColorAdded(GlobalNetwork network, ColorRecord color);

        void onEntryAdded(GlobalNetwork network, DeviceEntry entry);

        void onEntryLanChanged(GlobalNetwork network, DeviceEntry device, CommLan.LanInfo lan);

        void onAddressChanged(GlobalNetwork network, NetworkAddressConfig address, int change);

        void onTripleChanged(GlobalNetwork network, NetworkTripleConfig triple, int change);

        void onMessageStatusChanged(GlobalNetwork network, NetworkMessage message, NetworkMessage.MessageStatus status);

        void onNetworkRemoved(GlobalNetwork network);

        void onRunItemRemoved(GlobalNetwork network, CreateRunItem runItem);

        void onDeviceRemoved(GlobalNetwork network, DeviceBaseConfig device);

        void onCreateItemRemoved(GlobalNetwork network, CreateItem createItem);

        void onContentRemoved(GlobalNetwork network, ContentTrans content);

        void onColorRemoved(GlobalNetwork network, ColorRecord color);

        void onEntryRemoved(GlobalNetwork network, DeviceEntry entry);

        void onEntryLanRemoved(GlobalNetwork network, DeviceEntry device, CommLan.LanInfo lan);

        void onNetworkUpdated(GlobalNetwork network);

        void onRunItemUpdated(GlobalNetwork network, CreateRunItem item);

        void onCreateItemUpdated(GlobalNetwork network, CreateItem item);

        void onNetworkReset(GlobalNetwork network);
    }

    /**
     * A no-op default event listener.
     */
    public static class NoOpNetworkListener implements NetworkListener
    {
        /**
         * Every method in this class has an empty body, so extending it and overriding selected
         * methods gives a listener that ignores all other network events.
         */
        @Override
        public void onSync()
        {
            // No-op
        }

        @Override
        public void onLowInfoUpdate(BaseLowInfo config, boolean isFull)
        {
            // No-op
        }

        @Override
        public void onNetworkAdded(GlobalNetwork network)
        {
            // No-op
        }

        @Override
        public void onNetworkReplaced(GlobalNetwork oldNet, GlobalNetwork newNet)
        {
            // No-op
        }

        @Override
        public void onRunItemAdded(GlobalNetwork network, CreateRunItem runItem)
        {
            // No-op
        }

        @Override
        public void onDeviceAdded(GlobalNetwork network, DeviceBaseConfig device)
        {
            // No-op
        }

        @Override
        public void onDeviceStatusChanged(GlobalNetwork network, DeviceBaseConfig device, int change)
        {
            // No-op
        }

        @Override
        public void onDeviceTlvsChanged(GlobalNetwork network, DeviceBaseConfig device, TlvMap tlvs)
        {
            // No-op
        }

        @Override
        public void onCreateItemAdded(GlobalNetwork network, CreateItem createItem)
        {
            // No-op
        }

        @Override
        public void onStatusConfigChanged(GlobalNetwork network, NetworkStatusConfig statusConfig, int change)
        {
            // No-op
        }

        @Override
        public void onContentAdded(GlobalNetwork network, ContentTrans content)
        {
            // No-op
        }

        @Override
        public void onContentChanged(GlobalNetwork network, ContentTrans content, int change)
        {
            // No-op
        }

        @Override
        public void onLinkChanged(GlobalNetwork network, NetworkLinkConfig link, int change)
        {
            // No-op
        }

        @Override
        public void onColorAdded(GlobalNetwork network, ColorRecord color)
        {
            // No-op
        }

        @Override
        public void onEntryAdded(GlobalNetwork network, DeviceEntry entry)
        {

        }

        @Override
        public void onEntryLanChanged(GlobalNetwork network, DeviceEntry device, CommLan.LanInfo lan)
        {

        }

        @Override
        public void onAddressChanged(GlobalNetwork network, NetworkAddressConfig address, int change)
        {
            // No-op
        }

        @Override
        public void onTripleChanged(GlobalNetwork network, NetworkTripleConfig triple, int change)
        {
            // No-op
        }

        @Override
        public void onMessageStatusChanged(GlobalNetwork network, NetworkMessage message, NetworkMessage.MessageStatus status)
        {
            // No-op
        }

        @Override
        public void onNetworkRemoved(GlobalNetwork network)
        {
            // No-op
        }

        @Override
        public void onRunItemRemoved(GlobalNetwork network, CreateRunItem runItem)
        {
            // No-op
        }

        @Override
        public void onDeviceRemoved(GlobalNetwork network, DeviceBaseConfig device)
        {
            // No-op
        }

        @Override
        public void onCreateItemRemoved(GlobalNetwork network, CreateItem createItem)
        {
            // No-op
        }

        @Override
        public void onContentRemoved(GlobalNetwork network, ContentTrans content)
        {
            // No-op
        }

        @Override
        public void onColorRemoved(GlobalNetwork network, ColorRecord color)
        {
            // No-op
        }

        @Override
        public void onEntryRemoved(GlobalNetwork network, DeviceEntry entry)
        {
            // No-op
        }

        @Override
        public void onEntryLanRemoved(GlobalNetwork network, DeviceEntry device, CommLan.LanInfo lan)
        {

        }

        @Override
        public void onNetworkUpdated(GlobalNetwork network)
        {
            // No-op
        }

        @Override
        public void onRunItemUpdated(GlobalNetwork network, CreateRunItem item)
        {
            // No-op
        }

        @Override
        public void onCreateItemUpdated(GlobalNetwork network, CreateItem item)
        {
            // No-op
        }

        @Override
        public void onNetworkReset(GlobalNetwork network)
        {
            // No-op
        }
    }

    // -------------------------------------------- Gateway Callbacks --------------------------------------------------

    /**
     * The interface is used to dispatch gateway related action information.
     */
    public interface GatewayListener
    {
        /**
         * There are two overloads each for network gateways and device gateways; gatewayDispatcher
         * forwards whichever one the event source calls.
         */
        void onGatewayAdded(GlobalNetwork network);

        void onGatewayAdded(GlobalNetwork network, DeviceLowInfo lowInfo);

        void onDeviceGatewayAdded(DeviceBaseConfig deviceConfig);

        void onDeviceGatewayAdded(DeviceBaseConfig deviceConfig, DeviceLowInfo lowInfo);

        void onGatewayRemoved(GlobalNetwork res);

        void onGatewayChanged(GlobalNetwork res);

        void onGatewayReset(GlobalNetwork network);
    }

    /**
     * A no-op default event listener.
     */
    public static class NoOpGatewayListener implements GatewayListener
    {
        /**
         * Every method here has an empty body; subclasses override only the gateway events they
         * handle.
         */
        @Override
        public void onGatewayAdded(GlobalNetwork network)
        {
            // No-op
        }

        @Override
        public void onGatewayAdded(GlobalNetwork network, DeviceLowInfo lowInfo)
        {
            // No-op
        }

        @Override
        public void onDeviceGatewayAdded(DeviceBaseConfig deviceConfig)
        {
            // No-op
        }

        @Override
        public void onDeviceGatewayAdded(DeviceBaseConfig deviceConfig, DeviceLowInfo lowInfo)
        {
            // No-op
        }

        @Override
        public void onGatewayRemoved(GlobalNetwork res)
        {
            // No-op
        }

        @Override
        public void onGatewayChanged(GlobalNetwork res)
        {
            // No-op
        }

        @Override
        public void onGatewayReset(GlobalNetwork network)
        {
            // No-op
        }
    }

    /**
     * Creates event dispatcher.
     */
    public NetworkEventDispatcher()
    {
        // The dispatcher fields were already initialized when this runs, which works because they
        // read gatewayListeners only when an event arrives. The group is seeded with a fresh
        // NoOpGatewayListener, whose callbacks all do nothing.
        gatewayListeners = new ListenerGroup<>(new NoOpGatewayListener());
        // Network events follow the same pattern, with the group seeded by a NoOpNetworkListener.
        networkListeners = new ListenerGroup<>(new NoOpNetworkListener());
    }
}
