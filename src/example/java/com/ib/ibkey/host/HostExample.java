package com.ib.ibkey.host;

import com.ib.ibkey.EnvironmentConfig;

import java.nio.file.Files;
import java.nio.file.Paths;

import keymgr.KeyManagerStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The host example, not a test: boots the Cordova app under Robolectric with the key-manager
 * stand-in on 127.0.0.1, runs each line of the script named by -Dscript ("Service action [args]",
 * '#' lines skipped) as a cordova.exec call, and prints the line and the callback messages it got.
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {

    @Test
    public void run() throws Exception {
        KeyManagerStandIn keyManager = KeyManagerStandIn.start(0, Paths.get("stubs/keymgr/accounts.txt"));
        EnvironmentConfig.s_servletUrl = keyManager.url();
        CordovaHost host = CordovaHost.boot("a1b2c3d4e5f60718");
        for (String line : Files.readAllLines(Paths.get(System.getProperty("script", "example/session.txt")))) {
            if (line.isBlank() || line.startsWith("#")) {
                continue;
            }
            // Splits into service, action and the rest. The JSON args may contain spaces, and "[]"
            // is sent when a line has no args.
            String[] call = line.trim().split("\\s+", 3);
            System.out.println("> " + line);
            for (String message : host.exec(call[0], call[1], call.length > 2 ? call[2] : "[]")) {
                System.out.println("< " + message);
            }
        }
        keyManager.stop();
    }
}
