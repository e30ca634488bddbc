package com.ib.ibkey.host;

import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;

/** Calls a plug-in through the example's host and keeps what its callback said. */
public abstract class HostCalls {

    public static final String DEVICE_ID = "a1b2c3d4e5f60718";

    protected CordovaHost host;

    /** The callback of one cordova.exec call, as "S|F keepCallback status payload". */
    protected String exec(String service, String action, Object... args) throws Exception {
        List<String> messages = host.exec(service, action, new JSONArray(Arrays.asList(args)).toString());
        // A call may answer more than once, so only the last message counts. Its middle field, the
        // callback id, differs per call and is dropped.
        String[] message = messages.get(messages.size() - 1).split(" ", 3);
        return message[0] + " " + message[2];
    }

    protected String call(String action, Object... args) throws Exception {
        return exec("Activation", action, args);
    }
}
