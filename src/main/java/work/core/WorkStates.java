package work.core;

import androidx.annotation.NonNull;

public interface WorkStates {

    /**
     * The state of a unit of work.
     */
    abstract class State {

        /**
         * The package-private constructor restricts subclasses to this package.
         */
        State() {
        }

        /**
         * The unit of work is in progress.
         */
        public static final class InProgress extends State {

            /**
             * Private, so the shared IN_PROGRESS constant is the only instance.
             */
            private InProgress() {
            }

            @Override
            public @NonNull
            String toString() {
                return "IN_PROGRESS";
            }
        }

        /**
         * The unit of work completed.
         */
        public static final class Succeeded extends State {

            /**
             * Private, so the shared SUCCESS constant is the only instance.
             */
            private Succeeded() {
            }

            @Override
            public @NonNull
            String toString() {
                return "SUCCESS";
            }
        }

        /**
         * The unit of work did not complete.
         */
        public static final class Failed extends State {

            private final Throwable cause;

            public Failed(Throwable cause) {
                this.cause = cause;
            }

            @Override
            public @NonNull
            String toString() {
                // Requires a non-null cause because getMessage is called on it. A cause without a
                // message prints as "null".
                return "FAILURE (" + cause.getMessage() + ")";
            }
        }
    }

    /**
     * The unit of work has completed successfully.
     */
    State.Succeeded SUCCESS = new State.Succeeded();

    /**
     * The unit of work is in progress.
     */
    State.InProgress IN_PROGRESS = new State.InProgress();
}
