package com.weltevia.network.response_models;

import com.weltevia.holders.Port;

import java.util.List;

/**
 * Ports matching a search, read from ports.
 */
public class PortsResponse {

    List<Port> ports;

    public List<Port> getPorts() {
        return ports;
    }
}
