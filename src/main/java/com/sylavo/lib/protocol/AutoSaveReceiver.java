/*
 * Factory for the model-specific EEPROM auto-save readers, chosen by the model ID decoded from an
 * information reply.
 */
package com.sylavo.lib.protocol;

public abstract class AutoSaveReceiver extends ReadingReceiver {

    public AutoSaveReceiver(APPAProtocol protocol) {
        super(protocol);
    }

    public static AutoSaveReceiver newInstance(APPAProtocol protocol) {
        AutoSaveReceiver receiver = null;
        // Only the 150B and the two 506B codes have a reader; other IDs, including 0 before any
        // information reply, give null.
        switch(protocol.getModelID()) {
        case APPAProtocol.MODELID_APPA_150B:
            receiver = new AutoSaveReceiver_150B(protocol);
            break;
        case APPAProtocol.MODELID_APPA_506B:
        case APPAProtocol.MODELID_APPA_506B_WRONG_CODE:
            receiver = new AutoSaveReceiver_506B(protocol);
            break;
        }
        return receiver;
    }

}
