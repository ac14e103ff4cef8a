package com.garvalio.runtime;

public class ConnectionInfo {

    /** What a connection read from a link is used for. */
    public enum Usage {
        ADD_TO_CONNECTION_FORM
    }
}
