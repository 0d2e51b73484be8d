/*
 * Holds an import/export progress state and an accompanying text for the event bus, posted via
 * Event.fireImportExportEvent; both fields are set only in the constructor. The nested enum has
 * the same four int-coded values as the cloud backup state enum.
 */
package ch.huber.storagemanager.events;

public class ImportExportEvent {
    private ImportExportState state;
    private String text;

    public ImportExportEvent(ImportExportState state, String text) {
        this.state = state;
        this.text = text;
    };

    public ImportExportState getState() {
        return this.state;
    }

    public String getText() {
        return this.text;
    }

    public enum ImportExportState {
        UNDEFINED(0), STARTED(1), RUNNING(2), FINISHED(3);

        private int value;

        ImportExportState(int value) {
            this.value = value;
        }

        public int getValue() {
            return this.value;
        }

        /**
         * Scans the constants in order: 3 maps to FINISHED, and any unmatched number, such as -1,
         * falls back to UNDEFINED.
         */
        public static ImportExportState getImportExportState(int value) {
            for(ImportExportState s: ImportExportState.values()) {
                if(s.value == value) {
                    return s;
                }
            }
            return UNDEFINED;
        }
    }
}
