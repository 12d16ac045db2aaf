/*
 * Gives each tag event a fixed number, 0 to 3 in declaration order.
 */
package app.tracking

enum class TagEventType(val statusInt: Int) {
    FOUND_NEW_TAG(0),
    LOST_TAG(1),
    UPDATE_LOCATION(2),
    DATA_CHANGED(3);


}
