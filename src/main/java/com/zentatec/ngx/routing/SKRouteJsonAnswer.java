package com.zentatec.ngx.routing;

/**
 * Given by {@link SKRouteManager#getRouteAsJson()}, containing the online
 * response for an on-board route request.
 */
public class SKRouteJsonAnswer {

    /**
     * The string answer for the request, in JSON format.
     */
    private String jsonAnswer;

    /**
     * The ID for the route, unique in application's context.
     */
    private int uniqueId;

    /**
     * Both values are stored as given; a null answer is accepted.
     */
    public SKRouteJsonAnswer(String jsonAnswer, int uniqueId) {
        this.jsonAnswer = jsonAnswer;
        this.uniqueId = uniqueId;
    }

    /**
     * Gets the string answer, in JSON format, of the current request.
     *
     * @return the string answer for the request.
     */
    public String getJsonAnswer() {
        return jsonAnswer;
    }

    /**
     * Gets the unique id for the current route.
     *
     * @return the unique id for the current route.
     */
    public int getUniqueId() {
        return uniqueId;
    }

    /**
     * Sets the string answer, in JSON format, of the current request.
     *
     * @param jsonAnswer the string answer for the request.
     */
    public void setJsonAnswer(String jsonAnswer) {
        this.jsonAnswer = jsonAnswer;
    }

    /**
     * Sets the ID for the current route.
     *
     * @param uniqueId the ID for the current route.
     */
    public void setUniqueId(int uniqueId) {
        this.uniqueId = uniqueId;
    }

    @Override
    public String toString() {
        // Same "id - text" format as SKJsonRoute; a null answer prints as "null".
        return uniqueId + " - " + jsonAnswer;
    }
}
