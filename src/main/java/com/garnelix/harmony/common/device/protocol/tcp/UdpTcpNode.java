package com.garnelix.harmony.common.device.protocol.tcp;

// These wrap destinations for UDP-TCP packets to relieve packet code from worrying about address details.
public interface UdpTcpNode {
}
