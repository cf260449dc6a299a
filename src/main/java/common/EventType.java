package common;

/**
 * What a screen, list or editor shows. The ordinal travels through intents, bundles and widget
 * actions, and a missing extra reads as 0, which is REPAIRS.
 */
public enum EventType {
    REPAIRS,
    PAPERS,
    FUEL,
    REMINDERS,
    GARAGE,
    GARAGE_FOR_WIDGET,
    ADD_CAR,
    ALL,
    ALL_BUT_FUEL,
    REPAIRS_FROM_WIDGET,
    MILEAGE_ACTUALIZATION_FROM_WIDGET
}
