/*
 * The start: runs the service under Robolectric with a real client bound to it, then the requests
 * given on the command line in order, printing every response, event and state change that the
 * client receives. Each request waits for its completion; a recognition also waits for
 * END_OF_RECOGNITION. Requests: state, listen-file <wav>, listen <wav>, stop, cancel,
 * reset-profile, languages, switch <name>, register-contacts <id> <name>..., register-items <id>
 * <item>..., unregister <id>, build <id>..., unbuild, sleep, wake, settings <key>=<value>...,
 * restart, unbind.
 */
package com.ixnotec.edr;

import com.ixnotec.edr.androidservice.IWordSetContact;
import com.ixnotec.edr.androidservice.IWordSetDefault;
import com.ixnotec.edr.androidservice.ReturnCode;
import com.ixnotec.edr.androidservice.WordSetFactory;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class Start {
    private static final List<String> REQUESTS = Arrays.asList("state", "listen-file", "listen", "stop", "cancel",
            "reset-profile", "languages", "switch", "register-contacts", "register-items", "unregister", "build",
            "unbuild", "sleep", "wake", "settings", "restart", "unbind");

    public static void main(String[] args) {
        // The sandbox loads its own copy of this class, so the requests go through a property.
        System.setProperty("start.requests", String.join("\n", args));
        List<Failure> failures = JUnitCore.runClasses(Start.class).getFailures();
        for (Failure failure : failures) {
            System.out.println(failure.getTrace());
        }
        System.exit(failures.isEmpty() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        String requests = System.getProperty("start.requests", "");
        List<String> words = requests.isEmpty() ? new ArrayList<String>() : Arrays.asList(requests.split("\n"));
        Host host = new Host(true);
        host.bind();
        for (int i = 0; i < words.size();) {
            int next = i + 1;
            while (next < words.size() && !REQUESTS.contains(words.get(next))) {
                next++;
            }
            System.out.println("> " + String.join(" ", words.subList(i, next)));
            run(host, words.get(i), words.subList(i + 1, next));
            i = next;
        }
    }

    private static void run(Host host, String request, List<String> args) throws Exception {
        int events = host.mEvents.size();
        int id;
        switch (request) {
        case "state":
            id = host.mClient.getServerState();
            break;
        case "listen-file":
            id = host.mClient.startListening(Collections.singletonMap("recognition.filePath", new File(args.get(0)).getAbsolutePath()));
            break;
        case "listen":
            host.speak(new File(args.get(0)));
            id = host.mClient.startListening(null);
            break;
        case "stop":
            id = host.mClient.stopListening();
            break;
        case "cancel":
            id = host.mClient.cancelRecognition();
            break;
        case "reset-profile":
            id = host.mClient.resetSpeakerProfile();
            break;
        case "languages":
            id = host.mClient.queryLanguages();
            break;
        case "switch":
            id = host.mClient.switchLanguage(args.get(0));
            break;
        case "register-contacts":
            IWordSetContact contacts = WordSetFactory.createWordSetContact(args.get(0), 0);
            for (String name : args.subList(1, args.size())) {
                contacts.addContact(name, null, null, null, null);
            }
            id = host.mClient.registerWordSet(contacts);
            break;
        case "register-items":
            IWordSetDefault items = WordSetFactory.createWordSetDefault(args.get(0), 0);
            for (String item : args.subList(1, args.size())) {
                items.addItem(item);
            }
            id = host.mClient.registerWordSet(items);
            break;
        case "unregister":
            id = host.mClient.unregisterWordSet(args.get(0));
            break;
        case "build":
            id = host.mClient.buildWordSets(args.toArray(new String[0]));
            break;
        case "unbuild":
            id = host.mClient.unbuildWordSets();
            break;
        case "sleep":
            id = host.mClient.sleep();
            break;
        case "wake":
            id = host.mClient.wake();
            break;
        case "settings":
            Map<String, String> settings = new HashMap<String, String>();
            for (String setting : args) {
                settings.put(setting.substring(0, setting.indexOf('=')), setting.substring(setting.indexOf('=') + 1));
            }
            id = host.mClient.setInitialSettings(settings);
            break;
        case "restart":
            // The service ends the process, and with it this run.
            id = host.mClient.restart();
            break;
        default:
            host.mClient.unbindFromService();
            return;
        }
        ReturnCode code = null;
        if (request.equals("state")) {
            // The state arrives through onServiceState; only an unavailable service responds.
            int states = host.mStates.size();
            host.idleUntil(() -> host.mStates.size() > states || host.mCompleted.containsKey(id));
        } else {
            code = host.await(id);
        }
        if (code == ReturnCode.SUCCESSFUL && request.equals("listen")) {
            host.record();
        } else if (code == ReturnCode.SUCCESSFUL && (request.equals("listen-file") || request.equals("stop"))) {
            host.idleUntil(() -> host.mEvents.subList(events, host.mEvents.size()).stream()
                    .anyMatch(e -> e.getType().name().equals("END_OF_RECOGNITION")));
        }
        // Lets the state that follows the request arrive.
        long settled = System.currentTimeMillis() + 200;
        host.idleUntil(() -> System.currentTimeMillis() > settled);
    }
}
