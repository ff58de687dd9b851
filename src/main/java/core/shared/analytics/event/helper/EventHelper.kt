package core.shared.analytics.event.helper

/** The analytics event helper the live video screen holds. */
class EventHelper
