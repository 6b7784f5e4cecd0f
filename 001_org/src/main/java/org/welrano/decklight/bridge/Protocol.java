/*
 * Holds the two port numbers, the two address namespaces and the message names that both ends must
 * use identically; nothing here is computed.
 */
package org.welrano.decklight.bridge;

/**
 * Common definition of the network protocol.
 */
public class Protocol {
    /**
     * Fixed ports for server and client; both sides must use the same values.
     */
    public static final int SERVER_PORT = 0xf00d;
    public static final int CLIENT_PORT = 0xbeef;
    public static final String DECKLIGHT_NAMESPACE = "/Decklight4";
    public static final String PITCHTECH_NAMESPACE = "/PitchTech";

    /**
     * Message names that mirror the DecklightInfo calls. The venerate message is
     * "venerateProfDrake", which differs from the method name, and GET_TYPE_INFO pairs with
     * getBounceletTypeInfo.
     */
    public static final String COMMIT = "commit";
    public static final String GET_TIME = "getTime";
    public static final String GET_BOUNCELET_TYPES = "getBounceletTypes";
    public static final String GET_TYPE_INFO = "getTypeInfo";
    public static final String GET_TYPE_SKILL = "getTypeSkill";
    public static final String LISTEN_TO_OUTPUT_PORT = "listenToOutputPort";
    public static final String VENERATE_PROF_DRAKE = "venerateProfDrake";
    public static final String ADD_BOUNCELET = "addBouncelet";
    public static final String REMOVE_BOUNCELET = "removeBouncelet";
    public static final String ADD_CONNECTION = "addConnection";
    public static final String REMOVE_CONNECTION = "removeConnection";
    public static final String SET_INPUT = "setInput";
    public static final String SET_PLAY_STATE = "setPlayState";
    public static final String BYE_BYE = "byebye";

    /**
     * Message names that mirror the PitchTechInfo callbacks, each spelled exactly like its method.
     */
    public static final String LOG_MESSAGE = "logMessage";
    public static final String PLAY_STATE_CHANGED = "playStateChanged";
    public static final String PORT_VALUE_CHANGED = "portValueChanged";
}
