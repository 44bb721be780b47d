package com.lanmetra.thechurchapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.lanmetra.testing.AppDriver;
import com.lanmetra.testing.ContentServerProcess;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    @BeforeClass
    public static void startServer() throws Exception {
        ContentServerProcess.start();
    }

    @Test
    public void launchShowsTheStructuresTabsAndTheFirstTabsRows() throws Exception {
        Activity activity = AppDriver.launch(null);

        assertTrue(activity instanceof MainActivity);
        List<String> expected = new ArrayList<>();
        Matcher names = Pattern.compile("<name>(.*?)</name>")
                .matcher(new String(Files.readAllBytes(Paths.get("stubs/server/content/apps/VP6NFC/structure.xml"))));
        while (names.find()) expected.add(names.group(1));
        assertEquals(expected, AppDriver.tabTitles(activity));
        assertTrue(AppDriver.pump(() -> !AppDriver.selectedTabTexts((MainActivity) activity).isEmpty(), 10000));
    }
}
