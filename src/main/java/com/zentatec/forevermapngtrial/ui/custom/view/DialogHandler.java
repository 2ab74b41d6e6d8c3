package com.zentatec.forevermapngtrial.ui.custom.view;

/**
 * Receives the user's answer to a dialog made by DialogView
 */
public interface DialogHandler {

    /**
     * Called when the user answers the dialog
     * 
     * @param dialogType
     *            the type the dialog was created with
     * @param actionType
     *            the action of the user (one of the DialogView actions)
     * @param extra
     *            optional data of the action: the chosen list item or the state of the check box
     */
    void handleDialog(byte dialogType, byte actionType, int... extra);
}
