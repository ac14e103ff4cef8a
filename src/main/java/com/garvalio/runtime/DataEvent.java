package com.garvalio.runtime;

public class DataEvent {

    /** How a change of a value is passed on: not at all, to the data only, or to the screen too. */
    public enum EventMode {
        IGNORE, NO_UPDATE_UI, UPDATE_UI
    }

    /** The pass in which an equation is evaluated: the initial value, or the running value. */
    public enum EventPhase {
        INIT, MAIN
    }
}
