/*
 * Maps each protocol message kind to its four-character id string, used as the type field in
 * packet headers and to dispatch incoming packets.
 */
package com.quadatec.quickvod.mina.protocol.define;

public enum MessageType {
    APPLAY_RCMGSIP("0402"),
    OBTAINGROUP("0404"),
    MODIFYGROUP("0405"),
    RESET_PSD("0403"),
    START_SERVICE("0301"),
    STOP_SERVICE("0302"),
    VOLUME_CHECK("0304"),
    SYSTEM_MSG("0305"),
    SEND_KEY("0306");
    private String messageId;

    private MessageType(String messageId) {
        this.messageId = messageId;
    }

    public String getMessageId() {
        return messageId;
    }

    /**
     * Linear scan over all constants; unknown or null ids give null, e.g. "0404" yields
     * OBTAINGROUP.
     */
    public static MessageType getMessageTypeById(String messageId) {
        MessageType[] values = MessageType.values();
        for (MessageType type : values) {
            if (type.getMessageId().equals(messageId)) {
                return type;
            }
        }

        return null;
    }

    /**
     * Returns the argument's own id; null gives null since no constant equals it.
     */
    public static String getMessageIdByType(MessageType type) {
        MessageType[] values = MessageType.values();
        for (MessageType t : values) {
            if (t == type) {
                return type.getMessageId();
            }
        }
        return null;
    }
}
