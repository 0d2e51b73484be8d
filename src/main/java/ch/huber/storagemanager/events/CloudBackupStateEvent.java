/*
 * Pairs a cloud backup progress state with a text for the event bus, posted via
 * Event.fireCloudBackupStateEvent; both fields are set only in the constructor. The nested enum
 * gives each state an int, and getCloudBackupState maps an int back.
 */
package ch.huber.storagemanager.events;

public class CloudBackupStateEvent {
    private CloudBackupState state;
    private String text;

    public CloudBackupStateEvent(CloudBackupState state, String text) {
        this.state = state;
        this.text = text;
    };

    public CloudBackupState getState() {
        return this.state;
    }

    public String getText() {
        return this.text;
    }

    public enum CloudBackupState {
        UNDEFINED(0), STARTED(1), RUNNING(2), FINISHED(3);

        private int value;

        CloudBackupState(int value) {
            this.value = value;
        }

        public int getValue() {
            return this.value;
        }

        /**
         * Linear search over the constants: for example, 2 yields RUNNING, while an unknown value
         * such as 7 yields UNDEFINED instead of throwing.
         */
        public static CloudBackupState getCloudBackupState(int value) {
            for(CloudBackupState s: CloudBackupState.values()) {
                if(s.value == value) {
                    return s;
                }
            }
            return UNDEFINED;
        }
    }
}
