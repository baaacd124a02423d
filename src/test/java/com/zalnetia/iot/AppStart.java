package com.zalnetia.iot;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.BufferedReader;
import java.io.FileReader;

/**
 * The start command (README): runs CBMain under Robolectric against the cloud stand-in and prints
 * each screen. Commands, one a line, come from the file named by -Dapp.in (a named pipe works, for
 * a session typed live): tap KEY | type ID TEXT | done ID | back | wait MS | show | shot FILE | quit.
 * KEY is a view's id name or its text.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h760dp") // a phone's screen
public class AppStart {
    @Test
    public void run() throws Exception {
        AppDriver App = new AppDriver();
        System.out.println("cloud stand-in: " + SApplication.MainUrl);
        App.WaitFor("登入", 5000);
        App.Idle(1600); // the welcome dialog stays up for 1.5 s
        System.out.println("== screen ==\n" + App.Screen());
        String In = System.getProperty("app.in", "");
        while (!In.isEmpty() && !App.Finishing()) {
            try (BufferedReader R = new BufferedReader(new FileReader(In))) {
                String Line;
                while ((Line = R.readLine()) != null) {
                    String[] P = Line.trim().split(" ", 3);
                    if (P[0].isEmpty()) continue;
                    System.out.println("> " + Line);
                    try {
                        switch (P[0]) {
                            case "tap": App.Tap(Line.trim().substring(4)); break;
                            case "type": App.Type(P[1], P.length > 2 ? P[2] : ""); break;
                            case "done": App.Done(P[1]); break;
                            case "back": App.Back(); break;
                            case "wait": App.Idle(Long.parseLong(P[1])); break;
                            case "shot": App.Shot(P[1]); break;
                            case "quit": App.Stop(); return;
                            default: break;
                        }
                    } catch (Throwable E) {
                        System.out.println("! " + E.getMessage());
                    }
                    App.Idle(300);
                    System.out.println("== screen ==\n" + App.Screen() + (App.Finishing() ? "(the app has closed)\n" : ""));
                }
            }
        }
        App.Stop();
    }
}
