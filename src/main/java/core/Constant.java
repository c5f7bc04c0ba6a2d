/*
 * Maps integer codes to enum constants for message types and error types. In MessageType the codes
 * follow the MQTT control packet type numbers. Each getEnum looks through values() in order and
 * returns UNKNOWN when no constant has the given code.
 */
package core;

public class Constant {

    public enum MessageType {
        RESERVED(0),
        CONNECT(1),
        CONNACK(2),
        PUBLISH(3),
        PUBACK(4),
        PUBCOMP(7),
        PINGREQ(12),
        PINGRESP(13),
        DISCONNECT(14),
        UNKNOWN(-1);

        private int value = 0;

        public int value() {
            return this.value;
        }

        private MessageType(int value) {
            this.value = value;
        }

        public static MessageType getEnum(int value) {
            MessageType message_enum = UNKNOWN;
            for (MessageType m : MessageType.values()) {
                if (m.value() == value) {
                    message_enum = m;
                    break;
                }
            }
            // An unmatched code such as 5 returns UNKNOWN, and -1 also matches UNKNOWN directly.
            return message_enum;
        }
    }

    public enum MqttErrorType {
        CONNECT(1),
        CONNACK(2),
        PUBLISH(3),
        PUBACK(4),
        PUBCOMP(7),
        PINGREQ(12),
        PINGRESP(13),
        /**
         * Here DISCONNECT has code 0, whereas MessageType gives DISCONNECT 14 and 0 to RESERVED.
         */
        DISCONNECT(0),
        UNKNOWN(-1);

        private int value = 0;

        public int value() {
            return this.value;
        }

        private MqttErrorType(int value) {
            this.value = value;
        }

        public static MqttErrorType getEnum(int value) {
            MqttErrorType message_enum = UNKNOWN;
            for (MqttErrorType m : MqttErrorType.values()) {
                if (m.value() == value) {
                    message_enum = m;
                    break;
                }
            }
            return message_enum;
        }
    }
}
