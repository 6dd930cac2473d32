package com.pelvaro.sdk.cgp;

import com.pelvaro.sdk.cgp.capabilities.BindCapability;
import com.pelvaro.sdk.cgp.capabilities.EndPointCapability;
import com.pelvaro.sdk.cgp.capabilities.KeepAliveCapability;
import com.pelvaro.sdk.cgp.capabilities.ReliabilityCapability;
import com.pelvaro.sdk.cgp.capabilities.SecurityTicketCapability;
import com.pelvaro.sdk.cgp.util.IntHashtable;
import com.pelvaro.sdk.cgp.util.Marshall;

import java.net.ProtocolException;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.NoSuchElementException;
import java.util.Vector;

/**
 * Perform internal processing of the CGP protocol.
 * 
 * @ductile.class <hierarchy>
 */
public final class CGPCore {


  /**
   * The parsing of incoming packets is not ready to receive data - i.e. no data has been received
   * at all.
   */
  private static final int STATE_UNREADY = -1;

  private static final int STATE_SIGNATURE = 0;

  /**
   * In the middle of receiving the first length octet of a packet.
   */
  private static final int STATE_FIRST_LEN_BYTE = 1;

  /**
   * In the middle of receiving the second length octet of a packet.
   */
  private static final int STATE_SECOND_LEN_BYTE = 2;

  /**
   * In the middle of receiving the command code of a packet.
   */
  private static final int STATE_COMMAND_BYTE = 3;

  /**
   * In the middle of receiving the command payload of a packet.
   */
  private static final int STATE_PAYLOAD = 4;

  private static final int CORESTATE_UNCONNECTED = 0;

  private static final int CORESTATE_CONNECTING = 1;

  private static final int CORESTATE_CONNECTED = 2;

  private static final int CORESTATE_SUSPENDED = 3;

  private static final int CORESTATE_RECONNECTING = 4;

  private static final int CORESTATE_DISCONNECTED = 5;

  /** A zero length byte array (convenience). */
  private static final byte[] EMPTY_BYTE_ARRAY = new byte[0];

  /**
   * The 'user' responsible for the CGP connection.
   * 
   * @ductile.field <assoc description="The 'user' responsible for the CGP connection."/>
   */
  private final CGPUser user;

  /**
   * The collection of <tt>CGPService</tt>s that this connection knows of.
   * 
   * @ductile.field <part description="The collection of <tt>CGPService</tt>s that this connection knows of."/>
   */
  private CGPService[] knownServices;

  /**
   * The services bound by this connection.
   * 
   * @ductile.field <part description="The services bound by this connection."/>
   */
  private CGPService[] boundServices;

  /**
   * The 'state' of receiving packet data.
   * 
   * @ductile.field <part description="The 'state' of receiving packet data."/>
   */
  private int inputState = STATE_UNREADY;

  /**
   * The length of a packet currently being received.
   * 
   * @ductile.field <part description="The length of a packet currently being received."/>
   */
  private int inputPacketLength;

  /**
   * The command code of a packet being received.
   * 
   * @ductile.field <part description="The command code of a packet being received."/>
   */
  private int inputCommand;

  /**
   * Received packet data buffered until the whole packet has been received.
   * 
   * @ductile.field <part description="Received packet data buffered until the whole packet has been received."
   *                copy="identity"/>
   */
  private final CGPBuffer inputData = new CGPBuffer();

  /**
   * The state of this CGP Core.
   * 
   * @ductile.field <part description="The state of this CGP Core."/>
   */
  private int coreState = CORESTATE_UNCONNECTED;

  /** Set if <b>this</b> side initiates the closure of a connection. */
  private boolean finishInitiator = false;

  /** Set to <code>true</code> if a finish request has been received. */
  private boolean finishRequestReceived = false;

  /**
   * Set to <code>true</code> if a finish response has been received.
   */
  private boolean finishResponseReceived = false;

  /** Indicates the type of finish response. */
  private boolean finishIsRestart;

  /**
   * A mapping of service IDs to bound services.
   * 
   * @ductile.field <part description="A mapping of service IDs to bound services."/>
   */
  private final IntHashtable serviceIds = new IntHashtable();

  /**
   * A mapping of channel IDs to channels.
   * 
   * @ductile.field <part description="A mapping of channel IDs to channels."/>
   */
  private final IntHashtable channels = new IntHashtable();

  /**
   * The realtime channel. Iff this is null, no realtime channel has been created. Once the realtime
   * channel is closed this field is set to null.
   */
  private CGPChannel realtimeChannel = null;

  /** The ID to be assigned to the next opened channel. */
  private volatile int nextChannelId = 0;

  private boolean reliable = false;

  private int reconnectTicketVersion;

  private byte[] reconnectTicket;

  /** A list of all packets that have not been acknowledged. */
  private LinkedList unackedPackets = new LinkedList();

  /** An estimate of the size of all packets held in unackedPackets. */
  private int unackedPacketsSize = 0;

  /** The maximum given unacked data. */
  private int maxUnackedData = 65536;

  /** The last received packet number. */
  private int lastReceivedPacket = 0;

  /** The last packet number received that we have evidence the peer received. */
  private int lastSentAck = 0;

  /** The next message to be retrieved from unackedPackets. */
  private int nextMessageInSentList = 1;

  /**
   * The capabilities sent across in the last bind request. Don't used the unmodified capabilities
   * during reconnect!
   */
  private CGPCapability[] sentCapabilities = null;

  private boolean securityTicketSet = false;

  private int securityTicketType;

  private byte[] securityTicketData;


  /**
   * Create a new CGP Connection.
   * 
   * @param user
   *          the entity responsible for using this CGP connection
   * @param services
   *          the services offered by this CGP connection
   */
  public CGPCore(CGPUser user, CGPService[] services) {
    this.user = user;

    // A copy is kept, so changes to the caller's array do not alter the known services.
    knownServices = (CGPService[]) services.clone();
    for (int i = 0; i < knownServices.length; i++)
      knownServices[i].register(new ServiceToCore(knownServices[i]));
  }

  /**
   * Is this a server CGP core? (If not, it's a client one.)
   */
  private boolean isServer() {
    return false; // Client only.
  }


  /**
   * Returns the next available channel ID. That is to say, the ID is free for assignment and has
   * been assigned to no other channel. The Channel ID is constructed to have the server side bit
   * set or unset as appropriate.
   */
  private synchronized int assignChannelNumber() {
    while (channels.get(nextChannelId) != null)
      nextChannelId++;

    // The low bit of the channel ID marks the side that created it, so this client only hands out
    // even IDs. For example, counter 3 gives channel 6.
    int nextChannel = (nextChannelId << 1) | (isServer() ? 1 : 0);
    nextChannelId++;

    return nextChannel;
  }

  /**
   * Change the state of this CGP core. This method should be called before calling the CGPUser from
   * here.
   * 
   * @param newState
   */
  private void changeCoreState(int newState) {
    this.coreState = newState;
  }

  /**
   * Create a <tt>CGPChannel</tt> using the given channel number, <i>without</i> actually sending a
   * request. In other words, the channel returned by this method certainly does not correspond to
   * an <i>open</i> channel on the CGP stream.
   * 
   * @param service
   *          the CGP service that wishes to access the channel
   * @param sequenced
   *          is the channel to be sequenced
   * @param channelMode
   *          the channel mode; 2 denotes the realtime mode
   * @return a CGPChannel object that represents the channel
   * @throws IllegalStateException
   *           if channelMode is the realtime mode and a realtime channel is already open
   */
  private CGPChannel createAndRegisterChannel(CGPService service, boolean sequenced, int channelMode) {
    // Mode 2 is realtime, and at most one realtime channel may exist at a time.
    boolean realtime = channelMode == 2;

    if (realtime && realtimeChannel != null)
      throw new IllegalStateException("A realtime channel has already been opened");

    int channelNo = assignChannelNumber();
    CGPChannel channel = new CGPChannel(this, service, channelNo, sequenced, realtime);
    channels.put(channel.channelId, channel);

    if (realtime)
      realtimeChannel = channel;

    return channel;
  }

  /**
   * Create the bytes of a CGP bind request.
   */
  private byte[] createBindRequest(CGPCapability[] capabilities) {
    byte[][] capabilityBytes = new byte[capabilities.length][];
    int capabilitiesLength = 0;
    for (int bytesi = 0; bytesi < capabilityBytes.length; bytesi++) {
      capabilityBytes[bytesi] = capabilities[bytesi].getBytes();
      capabilitiesLength += capabilityBytes[bytesi].length;
    }

    // packetLength excludes its own length prefix, and getVarDataLength adds room for that prefix.
    // For example, two capabilities of 20 bytes in total give 1 + 2 + 1 + 1 + 20 = 25.
    int packetLength = 1 + // command
        2 + // packet number
        1 + // nonstandard padding byte
        Marshall.getVarLenLength(capabilities.length) + capabilitiesLength;
    byte[] packet = new byte[Marshall.getVarDataLength(packetLength)];

    // Write packet
    int pi = 0;
    pi = Marshall.writeVarLength(packet, pi, packetLength);
    packet[pi++] = 1; // CGP_BIND_REQUEST
    packet[pi++] = 0; // packet number high byte - hardcoded to zero.
    packet[pi++] = 0; // packet number low byte - hardcoded to zero.
    packet[pi++] = 0; // nonstandard padding byte (hardcoded to zero).
    pi = Marshall.writeVarLength(packet, pi, capabilities.length);
    for (int bytesi = 0; bytesi < capabilityBytes.length; bytesi++) {
      System.arraycopy(capabilityBytes[bytesi], 0, packet, pi, capabilityBytes[bytesi].length);
      pi += capabilityBytes[bytesi].length;
    }

    return packet;
  }

  /** Execute a command from the specified data. */
  private void executeCommand(int cmd, CGPBuffer packetData) throws ProtocolException {
    // Header extensions are consumed first, so reliability acks and counts apply even to a command
    // rejected just below.
    packetData = processHeaderExtensions(cmd, packetData);

    // Until the bind response arrives, only the signature and the bind response itself are
    // allowed.
    if (coreState == CORESTATE_CONNECTING || coreState == CORESTATE_RECONNECTING) {
      switch (cmd) {
      case -1: // signature
      case 2: // bind response
      break;
      default:
      throw new ProtocolException("Command " + cmd + " not expected before BIND_RESPONSE");
      }
    }

    switch (cmd) {
    case 5: // NOP
      processNop(packetData);
      break;
    case 3: // finish request
      processFinishRequest(packetData);
      break;
    case 4: // finish response
      processFinishResponse(packetData);
      break;
    case 9: // data
      processData(packetData);
      break;
    case 10: // data for realtime
      processDataRealtime(packetData);
      break;
    case 11: // data for realtime with delta
      processDataRealtimeWithAck(packetData);
      break;
    case 6: // channel open request
      processChannelOpenRequest(packetData);
      break;
    case 7: // channel open response
      processChannelOpenResponse(packetData);
      break;
    case 8: // channel close
      processChannelClose(packetData);
      break;
    case 1: // bind request
      processBindRequest(packetData);
      break;
    case 2: // bind response
      processBindResponse(packetData);
      break;
    case -1: // signature
      processSignature(packetData);
      break;
    default:
      throw new ProtocolException("Unknown command " + cmd);
    }
  }

  /** Obtain all the CGPCapabilities to enter in a bind request. */
  private CGPCapability[] getAllCapabilities() {
    Vector capabilities = new Vector();
    CGPCapability[] coreCapabilities = getCoreCapabilities();

    // Collect up CGPCore-specific capabilities.
    for (int i = 0; i < coreCapabilities.length; i++)
      capabilities.add(coreCapabilities[i]);

    // Add in capabilities of our known services.
    for (int servicei = 0; servicei < knownServices.length; servicei++) {
      CGPCapability[] serviceCapabilities = knownServices[servicei].getCapabilities();
      if (serviceCapabilities != null) {
      for (int capabilityi = 0; capabilityi < serviceCapabilities.length; capabilityi++)
        capabilities.add(serviceCapabilities[capabilityi]);
      }
    }

    CGPCapability[] returnValue = new CGPCapability[capabilities.size()];
    capabilities.toArray(returnValue);

    return returnValue;
  }

  private int getAndResetAckDelta() {
    // Gives the number of received packets not yet acknowledged and marks them as acknowledged.
    // For example, received 10 with 7 acked returns 3 and leaves lastSentAck at 10.
    int ackDelta = lastReceivedPacket - lastSentAck;
    if (ackDelta > 0)
      lastSentAck = lastReceivedPacket;
    else
      ackDelta = 0;

    return ackDelta;
  }

  /** Return the channel with channel ID channelId. */
  private CGPChannel getChannel(int channelId) {
    return (CGPChannel) channels.get(channelId);
  }

  /** Return an array of CGPCapabilities that are in the CGPCore namespace. */
  private CGPCapability[] getCoreCapabilities() {
    Vector v = new Vector();

    if (reliable)
      v.add(new ReliabilityCapability());
    // The bind capability is always sent, and the reliability capability goes before it when
    // enabled.
    v.add(new BindCapability(knownServices));

    if (securityTicketSet) {
      v.add(new SecurityTicketCapability(securityTicketType, securityTicketData));

      // A type 0 ticket also gets the security ticket end point.
      if (securityTicketType == 0)
        v.add(EndPointCapability.securityTicketEndPoint());
    }


    CGPCapability[] returnValue = new CGPCapability[v.size()];
    v.toArray(returnValue);

    return returnValue;
  }

  /** Find a known CGPService with name <tt>name</tt>. */
  private CGPService getKnownServiceByName(String name) {
    for (int servicei = 0; servicei < knownServices.length; servicei++) {
      if (knownServices[servicei].getServiceName().equals(name))
      return knownServices[servicei];
    }

    return null;
  }

  /** Return a boolean to say whether a NOP should be sent over the connection. */
  private boolean getNopRequired() {
    // A NOP is sent once more than five received packets are unacknowledged, so the peer can free
    // its retained copies when this side has nothing else to send. For example, 12 received and 6
    // acked gives a NOP.
    return reliable && coreState == CORESTATE_CONNECTED && lastReceivedPacket - lastSentAck > 5;
  }

  /** Return the realtime channel open or null if none is being used. */
  private CGPChannel getRealtimeChannel() {
    return realtimeChannel;
  }

  /** Return an array of the bytes of all channel open requests for this connection. */
  private byte[][] getSentOpenRequests() {
    Vector requests = new Vector();
    for (Enumeration channelEnumeration = channels.elements(); channelEnumeration.hasMoreElements();) {
      CGPChannel channel = (CGPChannel) channelEnumeration.nextElement();
      requests.add(channel.getOpenRequest());
    }

    byte[][] requestByteArray = new byte[requests.size()][];
    requestByteArray = (byte[][]) requests.toArray(requestByteArray);

    return requestByteArray;
  }

  private void handleBindCapability(BindCapability c) throws ProtocolException {
    boundServices = new CGPService[c.noServices];

    for (int servicei = 0; servicei < boundServices.length; servicei++) {
      boundServices[servicei] = getKnownServiceByName(c.names[servicei]);
      if (boundServices[servicei] == null)
        throw new ProtocolException("Unrecognised service name '" + c.names[servicei] + "' in BindCapability");
      boundServices[servicei].bind(c.versions[servicei], c.ids[servicei]);
      // Later capabilities and packets addressed by service ID are routed through this map.
      serviceIds.put(c.ids[servicei], boundServices[servicei]);
    }
  }

  /** We don't handle a keepalive capability at the moment, so just ignore it. */
  private void handleKeepAliveCapability(KeepAliveCapability c) {
  }

  /** Handle a reconnect reliability capability. */
  private void handleReconnectReliabilityCapability(ReliabilityCapability c) throws ProtocolException {
    reconnectTicketVersion = c.reconnectTicketVersion;
    reconnectTicket = c.reconnectTicket;

    // The peer names the next packet it wants, which may not be older than the oldest packet still
    // retained here. The difference is acknowledged, and what remains in unackedPackets is resent
    // once the bind response completes. For example, head 4 and request 7 drop three packets.
    if (c.nextMessageNumber < nextMessageInSentList)
      throw new ProtocolException("The other side of the connection asked for a message ("
          + c.nextMessageNumber
          + ") that this side of the connection no longer has (the oldest message retained by this side of the connection is "
          + nextMessageInSentList + ").");

    processAckDelta(c.nextMessageNumber - nextMessageInSentList);
  }

  /** Handle a reliability capability. */
  private void handleReliabilityCapability(ReliabilityCapability c) {
    reconnectTicketVersion = c.reconnectTicketVersion;
    reconnectTicket = c.reconnectTicket;
  }

  /** Handle a security ticket capability. */
  private void handleSecurityTicketCapability(SecurityTicketCapability c) {
    securityTicketType = c.ticketType;
    securityTicketData = c.ticketData;
  }

  /** Tell all bound services that the connection is closed. */
  private void notifyConnectionClosed() {
    for (int servicei = 0; servicei < boundServices.length; servicei++)
      boundServices[servicei].connectionClosed();

    user.sessionClosed();
  }

  /** Tell all bound services that the connection is closing. */
  private void notifyConnectionClosing() {
    for (int servicei = 0; servicei < boundServices.length; servicei++)
      boundServices[servicei].connectionClosing();

    user.sessionClosing();
  }

  /** Look out for info from packets that is needed before commands are processed fully. */
  private void preprocessCommand(int cmd, CGPBuffer packetData) throws ProtocolException {
    // The copy keeps inputData's read position at zero, so later bytes append and the full check
    // starts from the first byte.
    if (cmd == -1) // signature
      processSignature(new CGPBuffer(packetData)); // Take a copy!
  }

  /**
   * Remove acknowledged packets from the unackedPackets structure.
   * 
   * @param ackDelta
   *          The number of stored packets to remove.
   */
  private synchronized void processAckDelta(int ackDelta) throws ProtocolException {
    // nextMessageInSentList is the packet number of the head of unackedPackets, so it moves by
    // exactly the number of packets removed.
    if (ackDelta < 0)
      throw new ProtocolException("Cannot unack packets: delta = " + ackDelta);

    nextMessageInSentList += ackDelta;

    for (int i = 0; i < ackDelta; i++) {
      try {
      byte[] freedPacket = (byte[]) unackedPackets.removeFirst();
      unackedPacketsSize -= freedPacket.length;
      } catch (NoSuchElementException e) {
      throw new ProtocolException("More ACKs have been received than packets sent: delta = "
          + ackDelta);
      }
    }
  }

  /** Deal with a CGP_BIND_REQUEST command of a received command. It's not currently supported. */
  private void processBindRequest(CGPBuffer packetData) throws ProtocolException {
    throw new ProtocolException("CGP_BIND_REQUEST not supported");
  }

  /**
   * Deal with a CGP_BIND_RESPONSE command of a received command. This should be called in a
   * CORESTATE_CONNECTING or a CORESTATE_RECONNECTING state only. The bind capabilities will only be
   * processed for the relevant state.
   */
  private void processBindResponse(CGPBuffer packetData) throws ProtocolException {
    // Skip packet number.
    packetData.readReservedByte();
    packetData.readReservedByte();

    // Read the number data blocks in the packet (one block per capability).
    int capabilityCount = packetData.readVarInt();

    for (int capabilityi = 0; capabilityi < capabilityCount; capabilityi++) {
      int dataLength = packetData.readVarInt();
      int endPointId = packetData.readUInt16();
      int capabilityId = packetData.readUInt16();
      packetData.readReservedByte();
      packetData.readReservedByte();
      // The capability length covers the 2-byte end point ID, the 2-byte capability ID and the two
      // reserved bytes. For example, a length of 10 leaves 4 bytes of capability data.
      CGPBuffer capabilityData = packetData.readBuffer(dataLength - 6); // LEN - END_POINT_ID -
                                // CAPABILITY_ID - 2
                                // reserved bytes.

      switch (coreState) {
      case CORESTATE_CONNECTING:
      setCapability(endPointId, capabilityId, capabilityData);
      break;
      case CORESTATE_RECONNECTING:
      setReconnectCapability(endPointId, capabilityId, capabilityData);
      break;
      default:
      throw new IllegalStateException("Bind response when not in appropriate state");
      }
    }

    int previousState = coreState;

    if (coreState == CORESTATE_RECONNECTING) {
      // Resend all the packets the other side of the connection says it hasn't got.
      for (Iterator packets = unackedPackets.iterator(); packets.hasNext();) {
      byte[] packetBytes = (byte[]) packets.next();
      writeData(packetBytes, 0, packetBytes.length);
      }
    }

    // The state is changed before the user is called, so callbacks see a connected core.
    changeCoreState(CORESTATE_CONNECTED);

    if (previousState == CORESTATE_CONNECTING)
      user.sessionAccepted();
    else
      user.sessionResumed();
  }

  /**
   * Process a channel close command.
   */
  private void processChannelClose(CGPBuffer packetData) throws ProtocolException {
    int channelId = packetData.readVarInt();
    packetData.readReservedByte();
    packetData.readReservedByte();
    int reason = packetData.readUInt16();
    int subReason = packetData.readUInt16();

    CGPChannel channel = getChannel(channelId);
    if (channel == null) {
      throw new ProtocolException("Unknown channel");
    }

    channel.closeReceived(reason, subReason);
  }

  /** Handle an open request from the remote server. */
  private void processChannelOpenRequest(CGPBuffer packetData) {
    throw new UnsupportedOperationException("CGP_CHANNEL_OPEN_REQUEST not supported");
  }

  /** Handle an open channel response. */
  private void processChannelOpenResponse(CGPBuffer packetData) throws ProtocolException {
    // Parse packet data.
    int channelId = packetData.readVarInt();
    int response = packetData.readUInt16();
    int nonstandardSubError = packetData.readUInt16();
    packetData.readReservedByte();
    packetData.readReservedByte();
    packetData.readVarInt(); // Data length, ignored.
    // End packet data extraction.

    CGPChannel channel = getChannel(channelId);
    if (channel == null) {
      throw new ProtocolException("Unknown channel");
    }

    channel.service.channelOpenResponse(channel, packetData, response, nonstandardSubError);

    // The service hears about a failed open before the channel is destroyed.
    if (response != 0) // Not a successful open.
      channel.destroy();
  }

  /** Handle a CGP data packet. */
  private void processData(CGPBuffer packetData) throws ProtocolException {
    int flags = packetData.readUInt8();
    // Bit 0 of the flags marks data that continues in a later packet.
    boolean continued = (flags & 1) == 1;

    int channelId = packetData.readVarInt();
    CGPChannel channel = getChannel(channelId);

    if (channel == null)
      throw new ProtocolException("Unknown channel");

    channel.dataArrived(packetData, continued);
  }

  /** Process a CGP data for realtime packet. */
  private void processDataRealtime(CGPBuffer packetData) throws ProtocolException {
    CGPChannel channel = getRealtimeChannel();

    if (channel == null)
      throw new ProtocolException("No realtime channel available");

    // Realtime packets have no header extensions, so the reliable packet count is kept here
    // instead.
    if (reliable)
      lastReceivedPacket++;

    channel.dataArrived(packetData, false); // No continuation.
  }

  /** Process a CGP data for realtime with delta packet. */
  private void processDataRealtimeWithAck(CGPBuffer packetData) throws ProtocolException {
    int delta = packetData.readVarInt();
    processAckDelta(delta);

    processDataRealtime(packetData);
  }

  /** Deal with a CGP_FINISH_REQUEST command of a received comand. */
  private void processFinishRequest(CGPBuffer packetData) throws ProtocolException {
    int subCommand = packetData.readUInt8();
    packetData.readReservedByte();

    // Sub command 0 is CLOSE, 1 is RESTART.
    if (subCommand != 0 && subCommand != 1)
      throw new ProtocolException("Only CLOSE and RESTART finish sub commands are supported");

    // The request is recorded even when this side started the finish, for the check in
    // processFinishResponse.
    finishRequestReceived = true;

    // This side started the finish. The peer's request is answered while the connection is still
    // up; if the peer's response has already arrived, its request completes the exchange.
    if (finishInitiator) {
      sendFinishResponse(subCommand);
      if (finishResponseReceived) {
      finishIsRestart = subCommand == 1;
      changeCoreState(CORESTATE_DISCONNECTED);
      notifyConnectionClosed();
      }
    }
    else {
      // The peer started the finish: services are warned, then a response is sent, followed by
      // this side's own request.
      notifyConnectionClosing();
      sendFinishResponse(subCommand);
      sendFinishRequest(subCommand);
    }
  }

  /** Deal with a CGP_FINISH_RESPONSE command of a received command. */
  private void processFinishResponse(CGPBuffer packetData) throws ProtocolException {
    int subCommand = packetData.readUInt8();
    packetData.readReservedByte();

    // Sub command 0 is CLOSE, 1 is RESTART.
    if (subCommand != 0 && subCommand != 1)
      throw new ProtocolException("Only CLOSE and RESTART finish sub commands are supported");

    finishResponseReceived = true;

    // Closure completes either on the response to the request sent as responder, or as initiator
    // once both the response and the peer's request have been seen.
    if ((!finishInitiator) || finishRequestReceived) {
      changeCoreState(CORESTATE_DISCONNECTED);

      notifyConnectionClosed();
    }
  }

  /**
   * Process the header extensions of a CGP command.
   */
  private CGPBuffer processHeaderExtensions(int cmd, CGPBuffer packetData) throws ProtocolException {
    // The copy leaves the caller's buffer offset untouched, so the original bytes stay readable.
    packetData = new CGPBuffer(packetData); // Keep original packet data. It might be needed later.

    // These commands carry no extension flags byte at all.
    if (cmd == -1 || cmd == 10 || cmd == 11) {
      // Do nothing. Signature and realtime data commands do not have header extensions.
      return packetData;
    }
    else if (cmd == 1 || cmd == 2) {
      // Bind request/response: check that the first option is 0.
      if (packetData.readUInt8() != 0)
      throw new ProtocolException("CGP_BIND_REQUEST/RESPONSE must not have header extensions");
    }
    else {
      // Read header extension flags into extensionOrder.
      int currentByte;
      int currentExtension = 0;
      // Up to 32 flag bytes of 7 flags each gives 224 extension numbers.
      int[] extensionOrder = new int[224];
      int extensioni = 0;

      // For example, flag byte 0x09 selects extensions 0 (length) and 3 (reliability), with no
      // further flag byte.
      do {
      currentByte = packetData.readUInt8();

      // Seven extension flags per byte; the top bit says another flag byte follows.
      for (int bit = 0; bit < 7; bit++) {
        int mask = 1 << bit; // Same as 0x01, 0x02, 0x04, 0x08, 0x10, 0x20, 0x40.

        if ((currentByte & mask) != 0) {
        // Bit is set.
        extensionOrder[extensioni] = currentExtension;
        extensioni++;
        }

        currentExtension++;
      }
      } while ((currentByte & 0x80) == 0x80
          && currentExtension < 224);

      if (currentExtension > 224)
      throw new ProtocolException("Too many header extension flag bytes");

      // This starts as the same buffer, so extensions read without a length extension advance
      // packetData itself.
      CGPBuffer headerExtensionData = packetData; // headerExtensionData is a pointer to the
                          // extension in question.

      // Read extension data.
      for (int extensionNo = 0; extensionNo < extensioni; extensionNo++) {
      // Extensions are handled in ascending flag number, the order they were collected above.
      switch (extensionOrder[extensionNo]) {
      case 3: // reliability
        // A reliability header is only legal when reliability was enabled before connect.
        if (!reliable)
        throw new ProtocolException("Reliabilty header received but reliability not enabled");
        processReliabilityHeader(headerExtensionData);
        break;
      case 2: // compression
        throw new UnsupportedOperationException("Compression is not supported");
      case 1: // channel monitoring
        throw new UnsupportedOperationException("Channel monitoring is not supported");
      case 0: // length
        int extensionLength = headerExtensionData.readVarInt();
        // Read the rest of the data as normal. We shouldn't be skipping it.
        headerExtensionData = headerExtensionData.readBuffer(extensionLength);
        break;
      default:
        throw new ProtocolException("Unknown header extension");
      }
      }
    }

    return packetData;
  }

  /** Process a NOP command. Do nothing about a NOP. */
  private void processNop(CGPBuffer packetData) {
  }

  /**
   * Process reliability headers.
   * 
   * @param ticketBuffer
   *          the reliability CGP header
   */
  private void processReliabilityHeader(CGPBuffer ticketBuffer) throws ProtocolException {
    int flags = ticketBuffer.readUInt8();

    // Realtime packets lack this header; processDataRealtime counts them itself.
    if ((flags & 1) != 0) // A packet number is counted.
      lastReceivedPacket++;

    if ((flags & 2) != 0) { // An acknowledgement delta follows.
      int ackDelta = ticketBuffer.readVarInt();
      processAckDelta(ackDelta);
    }
  }

  /**
   * Process a signature, checking the received bytes against the CGP header.
   * 
   * @param packetData
   *          The bytes of the signature.
   * @throw ProtocolException when packetData contains an unrecognised CGP header.
   */
  private void processSignature(CGPBuffer packetData) throws ProtocolException {
    // Only the bytes received so far are compared, so a partial signature is checked as a prefix.
    for (int i = 0; packetData.length > 0; i++) {
      byte b = (byte) packetData.readUInt8();
      if (b != CGPConstants.CGP_HEADER[i])
      throw new ProtocolException("Unrecognised CGP signature");
    }
  }

  /**
   * Record the data for a packet in case of needed retransmission. Calling this method has no
   * effect on clients that are not using reliability.
   */
  private synchronized void recordPacket(byte[] packetData) {
    if (reliable) {
      unackedPackets.add(packetData);
      unackedPacketsSize += packetData.length;
    }
  }

  /** Send a CGP_FINISH_REQUEST. */
  private void sendFinishRequest(int subCommand) {
    // Sent without header extensions, so the packet is neither counted nor retained.
    sendPacket(3, new byte[] { (byte) subCommand, 0 }, false);
  }

  /** Send a CGP_FINISH_RESPONSE. */
  private void sendFinishResponse(int subCommand) {
    sendPacket(4, new byte[] { (byte) subCommand, 0 }, false);
  }

  /** Send a NOP packet. */
  private void sendNop() {
    // Sent with header extensions so that it carries the pending ack delta.
    sendPacket(5, EMPTY_BYTE_ARRAY, true);
  }

  /** Send an open channel request. */
  private byte[] sendOpenChannelRequest(int serviceId, int channelId, int isSequenced, int channelMode, byte[] openData) {
    // For example, channel 4 with 10 bytes of open data gives 2 + 1 + 1 + 1 + 2 + 1 = 8 field
    // bytes.
    int encodedFields = 2 + Marshall.getVarLenLength(channelId) + 1 + // isSequenced
        1 + // channelMode
        2 + // reserved
        Marshall.getVarLenLength(openData.length); // data length

    byte[] fields = new byte[encodedFields];
    int i = 0;

    i = Marshall.writeUint16(fields, i, serviceId);
    i = Marshall.writeVarLength(fields, i, channelId);
    fields[i++] = (byte) isSequenced;
    fields[i++] = (byte) channelMode;
    fields[i++] = 0; // Reserved.
    fields[i++] = 0; // Reserved.
    i = Marshall.writeVarLength(fields, i, openData.length);

    // The sent bytes are returned so that a reliable connection can keep them for
    // getSentOpenRequests.
    return sendPacket(6, new byte[][] { fields, openData }, true);
  }

  /**
   * Send a packet on the CGP connection.
   * 
   * @param cmd
   *          the command on the end of the packet
   * @param packetData
   *          the other bytes of the packet
   * @param addHeaderExtensions
   *          should this packet have header extensions
   * @return the bytes of the packet sent
   */
  private byte[] sendPacket(int cmd, byte[] packetData, boolean addHeaderExtensions) {
    return sendPacket(cmd, new byte[][] { packetData }, addHeaderExtensions);
  }

  /**
   * Send a packet composed of the data in the array of byte arrays packetData[].
   * 
   * @param cmd
   *          the command code of the packet
   * @param packetData
   *          an array of byte arrays that make up the data
   * @param addHeaderExtensions
   *          whether we should send CGP header extensions
   * @return a byte array of the bytes of the sent packet
   */
  private synchronized byte[] sendPacket(int cmd, byte[][] packetData, boolean addHeaderExtensions) {
    int packetDataLength = 0;
    for (int datai = 0; datai < packetData.length; datai++) {
      packetDataLength += packetData[datai].length;
    }
    // Two counts the command byte and the header extension flags byte that every non-signature
    // packet carries.
    int packetLength = 2 + packetDataLength; // Command and extension bytes plus data.

    int ackDeltaSearchPos = -1;

    byte[] packetHeader;

    boolean sendReliability = false;
    int pi;
    int ackDelta = 0;

    if (addHeaderExtensions) {
      byte headerExtensions = 0x00;

      if (reliable) {
      // Bit 3 flags the reliability extension, matching case 3 in processHeaderExtensions.
      headerExtensions |= 0x08; // Reliability extension flag.
      sendReliability = true;

      ackDelta = getAndResetAckDelta();
      packetLength += 1; // One for the reliability options byte.
      packetLength += (ackDelta > 0) ? // If there are packets to ack, add
                        // length for that too.
          Marshall.getVarLenLength(ackDelta) : 0;
      }

      packetHeader = new byte[Marshall.getVarDataLength(packetLength)];
      pi = 0;

      pi = Marshall.writeVarLength(packetHeader, pi, packetLength);
      packetHeader[pi++] = (byte) cmd;
      packetHeader[pi++] = headerExtensions;
      // End stuff common to all headers.

      if (sendReliability) { // Reliability header.
      byte reliabilityOptions = 0x00;

      if (ackDelta > 0) {
        // Bit 0 counts this packet and bit 1 says an ack delta follows, the same bits
        // processReliabilityHeader reads.
        reliabilityOptions |= 0x03; // Packet counted, acknowledgement follows.
        packetHeader[pi++] = reliabilityOptions;
        // The delta, not the options byte before it, is zeroed in the retained copy below.
        ackDeltaSearchPos = pi;
        pi = Marshall.writeVarLength(packetHeader, pi, ackDelta);
      }
      else {
        reliabilityOptions |= 0x01; // Packet counted, no acknowledgement.
        packetHeader[pi++] = reliabilityOptions;
      }
      }
    }
    else { // No header extensions.
      packetHeader = new byte[Marshall.getVarDataLength(packetLength)];
      pi = 0;
      pi = Marshall.writeVarLength(packetHeader, pi, packetLength);
      packetHeader[pi++] = (byte) cmd;
      packetHeader[pi++] = 0; // Extension(s) byte.
    }

    // Copy in packet data.
    for (int datai = 0; datai < packetData.length; datai++) {
      System.arraycopy(packetData[datai], 0, packetHeader, pi, packetData[datai].length);
      pi += packetData[datai].length;
    }

    // In any other state the packet is not written. With reliability on it is still recorded and
    // resent after a reconnect's bind response.
    if (coreState == CORESTATE_CONNECTED) {
      writeData(packetHeader, 0, packetHeader.length);
    }

    if (sendReliability) {
      if (ackDeltaSearchPos != -1) {
      if (Marshall.getVarLenLength(ackDelta) > 1) {
        // The var length for ackDelta will take more than one byte.
        packetHeader[ackDeltaSearchPos] = (byte) 0x80;
        packetHeader[ackDeltaSearchPos + 1] = 0;
      }
      else {
        // The var length for ackDelta takes only one byte.
        packetHeader[ackDeltaSearchPos] = 0;
      }
      }

      // Only packets carrying the reliability header are retained, so packets sent without
      // extensions, such as finish requests and responses, are never resent.
      recordPacket(packetHeader);
    }

    return packetHeader;
  }

  /** Set a capability. */
  private void setCapability(int endPointId, int capabilityId, CGPBuffer capabilityData) throws ProtocolException {
    // End point 0 is the core itself. Any other end point is a service ID registered by the bind
    // capability, so that capability must come earlier in the same response.
    if (endPointId == 0) { // Core capability
      switch (capabilityId) {
      case 1: // bind
      handleBindCapability(new BindCapability(capabilityData));
      break;
      case 5: // reliability
      handleReliabilityCapability(new ReliabilityCapability(capabilityData));
      break;
      case 6: // security ticket
      handleSecurityTicketCapability(new SecurityTicketCapability(capabilityData));
      break;
      case 7: // keep alive
      handleKeepAliveCapability(new KeepAliveCapability(capabilityData));
      break;

      default:
      throw new ProtocolException("Capability " + capabilityId + " not supported");
      }
    }
    else {
      CGPService service = (CGPService) serviceIds.get(endPointId);
      if (service == null)
      throw new ProtocolException("Capability for unregistered service delivered");

      service.setCapability(capabilityId, capabilityData);
    }
  }

  /** Set a capability whilst reconnecting. */
  private void setReconnectCapability(int endPointId, int capabilityId, CGPBuffer capabilityData)
      throws ProtocolException {
    // During a reconnect, capabilities for non-core end points are dropped without error.
    if (endPointId == 0) { // Core capability
      switch (capabilityId) {
      case 5: // reliability
      handleReconnectReliabilityCapability(new ReliabilityCapability(capabilityData));
      break;
      // These core capabilities are accepted but have no effect on a resumed session.
      case 1:
      case 2:
      case 3:
      case 4:
      case 7:
      // These capabilities are ignored whilst reconnecting.
      break;
      case 6: // security ticket
      handleSecurityTicketCapability(new SecurityTicketCapability(capabilityData));
      break;

      default:
      throw new ProtocolException("Capability " + capabilityId + " not known");
      }
    }
  }

  /** Write data using <code>user.writeData</code>. */
  private synchronized void writeData(byte[] data, int offset, int length) {
    user.writeData(data, offset, length);
  }

  /**
   * Close this <code>CGPCore</code>.
   * 
   */
  public synchronized void close(boolean isRestart) {
    // A finish can only start from the connected state.
    if (coreState != CORESTATE_CONNECTED)
      throw new IllegalStateException("The CGPCore has not been connected");

    notifyConnectionClosing();

    // finishInitiator changes how the later finish request and response are handled.
    finishIsRestart = isRestart;
    finishInitiator = true;

    sendFinishRequest(isRestart ? 1 : 0); // 1 is RESTART, 0 is CLOSE.
  }

  /**
   * Start the connection. Sends the connection signature and a bind request.
   */
  public synchronized void connect() {
    if (coreState != CORESTATE_UNCONNECTED)
      throw new IllegalStateException("The CGPCore has already been connected");

    changeCoreState(CORESTATE_CONNECTING);

    CGPCapability[] capabilities = getAllCapabilities();

    // The capabilities are kept only for a reliable session, the only kind that can resume.
    if (reliable)
      sentCapabilities = capabilities;

    byte[] bindRequest = createBindRequest(capabilities);

    // Build a packet with signature and bind request.
    byte[] headerPacket = new byte[CGPConstants.CGP_HEADER.length + bindRequest.length];
    System.arraycopy(CGPConstants.CGP_HEADER, 0, headerPacket, 0, CGPConstants.CGP_HEADER.length);
    System.arraycopy(bindRequest, 0, headerPacket, CGPConstants.CGP_HEADER.length, bindRequest.length);

    writeData(headerPacket, 0, headerPacket.length);

    // Input is only accepted once the signature and bind request have been written.
    inputState = STATE_SIGNATURE;
  }

  /**
   * CGP Data has arrived. Read the command byte and call executeCommand(). The method runs through a
   * state machine to do its job.
   */
  public synchronized void dataArrived(byte[] data, int offset, int length) throws ProtocolException {
    if (coreState != CORESTATE_CONNECTING && coreState != CORESTATE_RECONNECTING
        && coreState != CORESTATE_CONNECTED)
      throw new ProtocolException("Can't receive data, not connected/connecting");

    while (length > 0) {
      switch (inputState) {
      case STATE_UNREADY:
        throw new IllegalStateException("Not ready for data");

      // No input byte is consumed here. The signature is handled as a pseudo command -1 whose
      // payload length is the header length.
      case STATE_SIGNATURE:
        inputData.offset = 0;
        inputData.length = 0;
        inputPacketLength = CGPConstants.CGP_HEADER.length;
        inputCommand = -1; // signature
        inputState = STATE_PAYLOAD;
        continue;

      case STATE_FIRST_LEN_BYTE:
        // data holds signed bytes, but a one-byte length always has the top bit clear, so it is
        // 0..127. The two-byte branch masks with 0x7f before use.
        inputPacketLength = data[offset++];
        length--;
        if ((inputPacketLength & 0x80) == 0) {
          // The first (and only) length byte.
          inputState = STATE_COMMAND_BYTE;
          continue;
        }
        else {
          inputPacketLength = inputPacketLength & 0x7f;
          inputState = STATE_SECOND_LEN_BYTE;
          if (length == 0)
            // Wait for the second byte.
            continue;
          // Fallthrough to next case
        }

      case STATE_SECOND_LEN_BYTE:
        // Seven low bits come from the first byte and the second byte supplies bits 7 and up. For
        // example, bytes 0x85 0x02 give 5 | (2 << 7) = 261.
        inputPacketLength = inputPacketLength | (((data[offset++] & 0xff) << 7));
        length--;
        inputState = STATE_COMMAND_BYTE;
        if (length == 0)
          // Wait for the next byte.
          continue;
        // Fallthrough to next case

      case STATE_COMMAND_BYTE:
        // Got the packet length, will now wait for complete packet before processing.
        inputPacketLength--;
        inputCommand = data[offset++] & 0xff;
        length--;
        inputState = STATE_PAYLOAD;

        inputData.offset = 0;
        inputData.length = 0;

        // With an empty payload the packet is already complete, so control falls through and
        // executes it at once even when no input bytes are left.
        if (length == 0 && inputPacketLength != 0)
          // Wait for payload.
          continue;
        // Fallthrough to next case

      case STATE_PAYLOAD:
        if (inputPacketLength > 0) {
          // Never take more than the current packet still needs, so bytes of the next packet stay
          // in data for the next loop pass.
          int newBytes = Math.min(length, inputPacketLength - inputData.length);

          // The buffer only ever grows and is reused across packets. inputData.length, not
          // data.length, marks how much is valid.
          if (inputData.data.length < inputPacketLength)
            inputData.data = new byte[inputPacketLength];
          System.arraycopy(data, offset, inputData.data, inputData.length, newBytes);

          inputData.length += newBytes;

          offset += newBytes;
          length -= newBytes;
        }

        if (inputData.length == inputPacketLength) {
          executeCommand(inputCommand, inputData);
          inputState = STATE_FIRST_LEN_BYTE;
        }
        else {
          // The signature is checked as its bytes arrive, so a wrong peer is rejected without
          // waiting for the full header.
          preprocessCommand(inputCommand, inputData);
        }

        // Checked after every step, so a long run of received packets gets acknowledged without
        // waiting for outgoing data.
        if (getNopRequired())
          sendNop();

        continue;
      default:
        throw new IllegalStateException("Unknown state in packet parsing");
      }
    }
  }

  /**
   * Deregister <code>channel</code>. It will be the same as the value returned by
   * <code>channels.get(channel.channelId)</code>.
   * 
   * @param channel
   *          The <code>CGPChannel</code> to deregister.
   */
  synchronized void deregisterChannel(CGPChannel channel) {
    channels.remove(channel.channelId);

    // Clearing this allows a new realtime channel to be opened.
    if (realtimeChannel == channel)
      realtimeChannel = null;
  }

  /**
   * Enable reliability on the connection.
   */
  public synchronized void enableReliability() {
    if (coreState != CORESTATE_UNCONNECTED)
      throw new IllegalStateException("You can only enable reliability before the CGPCore has been connected");

    reliable = true;
  }

  /**
   * The services currently bound to this CGPCore.
   * 
   * @return a copy of the bound services
   * @throws IllegalStateException
   *           if coreState is neither CORESTATE_CONNECTED nor CORESTATE_SUSPENDED
   */
  public synchronized CGPService[] getBoundServices() {
    if (!(coreState == CORESTATE_CONNECTED || coreState == CORESTATE_SUSPENDED))
      throw new IllegalStateException("Services have not been bound yet");

    // boundServices is only set by the bind capability, which is processed before the state
    // becomes connected.
    return (CGPService[]) boundServices.clone();
  }

  /**
   * Is the connection in the connected state?
   */
  public synchronized boolean isConnected() {
    return coreState == CORESTATE_CONNECTED;
  }

  /**
   * Is this <code>CGPCore</code> in a suspended state? This state is for reliable sessions in which
   * the remote server may temporarily have suspended data and command flow.
   */
  public synchronized boolean isSuspended() {
    return coreState == CORESTATE_SUSPENDED;
  }

  /**
   * Do a restart. The CGPUser's writeData() method must be ready to take data when this method is
   * called.
   */
  public synchronized void resume() {
    if (!(coreState == CORESTATE_SUSPENDED))
      throw new IllegalStateException("The CGPCore is not suspended");

    changeCoreState(CORESTATE_RECONNECTING);
    // The peer answers a reconnect with a fresh signature, so parsing starts over from it.
    inputState = STATE_SIGNATURE;

    // Alter capabilities for reconnect.
    {
      // The copy lets sentCapabilities keep the originals for any later resume. It is non-null
      // here because suspend() needs reliability, and connect() stored it in that case.
      CGPCapability[] capabilities = (CGPCapability[]) sentCapabilities.clone(); // Best not to
                                    // mangle the
                                    // sentCapabilities.

      for (int capabilityi = 0; capabilityi < capabilities.length; capabilityi++) {
      if (capabilities[capabilityi] instanceof ReliabilityCapability) {
        // Modify the nextMessageNumber field.
        capabilities[capabilityi] = new ReliabilityCapability(reconnectTicketVersion, reconnectTicket,
            lastReceivedPacket + 1, // Next message number.
            getSentOpenRequests());
      }
      else if (capabilities[capabilityi] instanceof SecurityTicketCapability) {
        // Add security ticket.
        capabilities[capabilityi] = new SecurityTicketCapability(securityTicketType, securityTicketData);
      }
      }

      // Send bind request.
      {
      byte[] bindRequest = createBindRequest(capabilities);

      // Build a packet with signature and bind request.
      byte[] headerPacket = new byte[CGPConstants.CGP_HEADER.length + bindRequest.length];
      System.arraycopy(CGPConstants.CGP_HEADER, 0, headerPacket, 0, CGPConstants.CGP_HEADER.length);
      System.arraycopy(bindRequest, 0, headerPacket, CGPConstants.CGP_HEADER.length, bindRequest.length);

      writeData(headerPacket, 0, headerPacket.length);
      }
    }

    // The reliability capability just sent acknowledged everything received, so no NOP is needed
    // for those packets.
    lastSentAck = lastReceivedPacket; // Prevent more NOPs being sent.
  }

  /**
   * Send a CGP_CLOSE_CHANNEL command on the socket.
   * 
   * @param channelId
   *          the CGP channel ID of <b>this</b> peer
   * @param mainReason
   *          main reason for closing
   * @param subReason
   *          sub reason for closing
   */
  void sendChannelClose(int channelId, int mainReason, int subReason) {
    // The channel ID varint is followed by 2 reserved bytes, a 2-byte main reason and a 2-byte sub
    // reason.
    int packetLength = Marshall.getVarLenLength(channelId) + // Channel ID
        1 + // Reserved
        1 + // Reserved
        2 + // Main Reason
        2;
    byte[] packet = new byte[packetLength];

    int position;

    position = Marshall.writeVarLength(packet, 0, channelId);
    packet[position++] = 0; // Reserved.
    packet[position++] = 0; // Reserved.
    position = Marshall.writeUint16(packet, position, mainReason);
    position = Marshall.writeUint16(packet, position, subReason);

    sendPacket(8, packet, true); // Add header extensions.
  }

  /**
   * Send an arbitrary set of bytes over a CGP channel. A CGP_DATA command will be sent over the CGP
   * connection.
   * 
   * @param channel
   *          the CGP channel.
   * @param data
   *          the byte array containing the bytes to be sent
   * @param offset
   *          the offset into <code>data</code> of the data to be sent
   * @param length
   *          the length of data to send
   */
  synchronized void sendData(CGPChannel channel, byte[] data, int offset, int length) {
    // The channel ID is sent as a varint in front of the data.
    byte[] channelIdBytes = new byte[Marshall.getVarLenLength(channel.channelId)];
    Marshall.writeVarLength(channelIdBytes, 0, channel.channelId);

    // A copy is made only for a slice, since sendPacket takes whole arrays.
    if (offset != 0 || length != data.length) {
      byte[] newData = new byte[length];
      System.arraycopy(data, offset, newData, 0, length);
      data = newData;
    }
    sendPacket(9, new byte[][] { channelIdBytes, data }, true);
  }

  /**
   * Send a set of bytes over the realtime channel.
   * 
   * @param data
   *          the payload
   * @param offset
   *          the offset into <code>data</code> of the data to be sent
   * @param length
   *          the length of data to send
   */
  synchronized void sendRealtimeData(byte[] data, int offset, int length) {
    int ackDelta = getAndResetAckDelta();
    // The delta is only encoded when non-zero; its presence is signalled by command 11 instead of
    // 10. For example, 100 bytes with a delta of 3 gives 1 + 1 + 100 = 102.
    int ackDeltaLength = (ackDelta == 0) ? 0 : Marshall.getVarLenLength(ackDelta);
    int realtimeDataLength = 1 + length;

    int packetLength = ackDeltaLength + realtimeDataLength;
    byte[] packet = new byte[Marshall.getVarDataLength(packetLength)];

    int packetPi = 0;
    packetPi = Marshall.writeVarLength(packet, packetPi, packetLength);

    int ackDeltaPi = -1;

    if (ackDelta == 0) {
      packet[packetPi++] = 10; // data for realtime
    }
    else {
      packet[packetPi++] = 11; // data for realtime with delta
      ackDeltaPi = packetPi;
      packetPi = Marshall.writeVarLength(packet, packetPi, ackDelta);
    }

    System.arraycopy(data, offset, packet, packetPi, length);

    // In any other state nothing is written, but the packet is still recorded so a reconnect can
    // resend it.
    if (coreState == CORESTATE_CONNECTED)
      writeData(packet, 0, packet.length);

    // The retained copy has its ack delta set to zero, keeping the same byte width so the length
    // prefix stays valid. A resent copy then acknowledges nothing a second time. 0x80 0x00 is a
    // two-byte encoding of zero.
    if (ackDeltaPi != -1) {
      if (Marshall.getVarLenLength(ackDelta) > 1) {
      // The var length for ackDelta will take more than one byte.
      packet[ackDeltaPi] = (byte) 0x80;
      packet[ackDeltaPi + 1] = 0;
      }
      else {
      // The var length for ackDelta takes only one byte.
      packet[ackDeltaPi] = 0;
      }
    }

    recordPacket(packet);
  }

  /**
   * Set the CGP security ticket.
   * 
   * @param ticketType
   *          the ticket type - only type 0 is supported currently
   * @param ticketData
   *          the non-human-readable pseudo security token
   * @throws IllegalStateException
   *           if this CGPCore has already been connected - don't secure connections _after_ creating
   *           them.
   * @throws IllegalArgumentException
   *           if the ticketType is not supported i.e. not 0
   */
  public synchronized void setSecurityTicket(int ticketType, byte[] ticketData) {
    if (coreState != CORESTATE_UNCONNECTED)
      throw new IllegalStateException("You can only set a security ticket before the CGPCore has been connected");
    if (!(ticketType == 0))
      throw new IllegalArgumentException("Unknown security ticket type");

    securityTicketSet = true;
    this.securityTicketType = ticketType;
    // A copy is kept, so later changes to the caller's array do not alter the ticket.
    this.securityTicketData = (byte[]) ticketData.clone();
  }

  /**
   * Perform a CGP suspend.
   */
  public synchronized void suspend() {
    if (coreState != CORESTATE_CONNECTED)
      throw new IllegalStateException("The CGPCore is not connected");
    if (!reliable)
      throw new IllegalStateException("The CGP session is not reliable, cannot suspend");

    changeCoreState(CORESTATE_SUSPENDED);
  }

  /**
   * This class exists so that <code>CGPService</code>s just share the API of
   * <code>CGPCore</code> to open channels.
   */
  class ServiceToCore implements CGPServiceToCore {
    private final CGPCore core = CGPCore.this;

    private final CGPService boundService;

    ServiceToCore(CGPService boundService) {
      this.boundService = boundService;
    }

    @Override
    public CGPChannel openChannel(boolean sequenced, int channelMode, byte[] openData) {
      // Locking the core keeps channel registration and the open request together, with no other
      // send in between.
      synchronized (core) {
        CGPChannel channel = core.createAndRegisterChannel(boundService, sequenced, channelMode);
        byte[] openRequest = core.sendOpenChannelRequest(boundService.getServiceId(), channel.channelId,
            sequenced ? 1 : 0, channelMode, openData);
        // Stored requests are sent again inside the reliability capability on resume.
        if (core.reliable)
          channel.storeOpenRequest(openRequest);
        return channel;
      }
    }
  }
}
