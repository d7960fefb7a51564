/*
 * The app's start here: boots Robolectric (the stand-in phone) with the app's manifest and
 * resources, starts the broker, model API and update server stand-ins on loopback and prints their
 * addresses, launches MainActivity through the package's launch intent, then takes one command a
 * line from standard input: screen, tap TEXT, hold TEXT, type HINT = VALUE, back, wait MS,
 * restart, quit. Run by stubs/start through JUnit's runner, which Robolectric needs.
 */
package com.callatia.remoteagent.stubs;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public final class PhoneStart {
    /** Fixed, so a script piped in knows the addresses to type. */
    private static final int BROKER_PORT = 8787;
    private static final int MODEL_API_PORT = 8788;
    private static final String END_OF_INPUT = "\u0000quit";
    private static final Set<String> ACTS_ON_SCREEN = Set.of("screen", "tap", "hold", "type");

    @Test
    public void run() throws Exception {
        try (BrokerStandIn broker = new BrokerStandIn(Paths.get("stubs", "broker-data.json"), BROKER_PORT);
             ModelApiStandIn modelApi = new ModelApiStandIn(MODEL_API_PORT)) {
            Phone phone = new Phone();
            System.out.println("broker stand-in: " + broker.url() + " (user callatia, password callatia-demo)");
            System.out.println("model API stand-in: " + modelApi.baseUrl());
            System.out.println("update server stand-in: https://updates.example/updates/android/latest.json on 127.0.0.1:443");
            phone.launch();
            System.out.println("ready");
            BlockingQueue<String> lines = new LinkedBlockingQueue<>();
            Thread reader = new Thread(() -> {
                try (BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                    String line;
                    while ((line = input.readLine()) != null) lines.add(line);
                } catch (Exception ignored) {
                }
                lines.add(END_OF_INPUT);
            }, "phone-input");
            reader.setDaemon(true);
            reader.start();
            while (true) {
                String line = lines.poll(20, TimeUnit.MILLISECONDS);
                if (line == null) {
                    phone.waitFor(0);
                    continue;
                }
                if (END_OF_INPUT.equals(line) || "quit".equals(line.trim())) break;
                System.out.println("> " + line);
                System.out.println(answer(phone, line.trim()));
                System.out.flush();
            }
        }
    }

    private static String answer(Phone phone, String line) throws Exception {
        int before = phone.otherAppIntents().size();
        String command = line.split(" ", 2)[0];
        String argument = line.length() > command.length() ? line.substring(command.length() + 1) : "";
        if (phone.top() == null && ACTS_ON_SCREEN.contains(command)) {
            return "screen".equals(command) ? "no activity of the app is open: the home screen is in front (restart launches the app)"
                    : "nothing to act on: no activity of the app is open";
        }
        String result;
        switch (command) {
            case "screen":
                phone.screenshot(new File("target", "screen.png"));
                result = phone.screen() + "(screenshot: target/screen.png)";
                break;
            case "tap":
                result = phone.tap(argument) ? "tapped " + argument : "no such view: " + argument;
                break;
            case "hold":
                result = phone.hold(argument) ? "held " + argument : "no such view: " + argument;
                break;
            case "type":
                String[] parts = argument.split(" =( |$)", 2);
                result = parts.length == 2 && phone.type(parts[0], parts[1]) ? "typed into " + parts[0] : "no such field: " + parts[0];
                break;
            case "back":
                phone.back();
                result = "back";
                break;
            case "wait":
                phone.waitFor(Long.parseLong(argument.trim()));
                result = "waited " + argument.trim() + " ms";
                break;
            case "restart":
                phone.restart();
                result = "restarted";
                break;
            default:
                result = "unknown command: " + command;
        }
        StringBuilder out = new StringBuilder(result);
        for (int i = before; i < phone.otherAppIntents().size(); i++) {
            out.append("\nintent for another app: ").append(phone.otherAppIntents().get(i).toUri(0));
        }
        return out.toString();
    }
}
