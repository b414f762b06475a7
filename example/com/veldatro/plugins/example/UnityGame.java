package com.veldatro.plugins.example;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * Plays the game's part, as its C# does: with Robolectric as the Android host, it starts an
 * activity as the game's and calls the plug-in entry point that the system property "call" names,
 * as "class method argument...". The activity goes where the method takes a Context, an int where
 * it takes one, a file's bytes where it takes byte[], and the words as they are elsewhere. Then it
 * lets the main looper run and prints each message sent to Unity and the method's return value.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityGame {

    @Test
    public void play() throws Exception {
        List<String> words = new ArrayList<>(Arrays.asList(System.getProperty("call").trim().split("\\s+")));
        Class<?> plugin = Class.forName(words.remove(0));
        String methodName = words.remove(0);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        for (Method method : plugin.getMethods()) {
            if (method.getName().equals(methodName) && argumentCount(method) == words.size()) {
                Object result = method.invoke(null, arguments(method, activity, words));
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
                for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(UnityPlayer.TAG)) {
                    System.out.println("Unity <- " + item.msg);
                }
                System.out.println(methodName + " returned: " + result);
                return;
            }
        }
        throw new NoSuchMethodException(plugin.getName() + "." + methodName + " with " + words.size() + " arguments");
    }

    private static int argumentCount(Method method) {
        int count = 0;
        for (Class<?> type : method.getParameterTypes()) {
            if (type != Context.class) {
                count++;
            }
        }
        return count;
    }

    private static Object[] arguments(Method method, Activity activity, List<String> words) throws Exception {
        Class<?>[] types = method.getParameterTypes();
        Object[] arguments = new Object[types.length];
        int next = 0;
        for (int i = 0; i < types.length; i++) {
            if (types[i] == Context.class) {
                arguments[i] = activity;
            } else if (types[i] == int.class) {
                arguments[i] = Integer.parseInt(words.get(next++));
            } else if (types[i] == byte[].class) {
                arguments[i] = Files.readAllBytes(Paths.get(words.get(next++)));
            } else {
                arguments[i] = words.get(next++);
            }
        }
        return arguments;
    }
}
