/*
 * Robolectric tests of showcase popups: a ShowcaseContentHandler built from an action shows a
 * dialog with a title, body, optional image and one KitButton per item. The tests write actions
 * with single quotes and a {{base}} placeholder that showcase() replaces with the server URL. They
 * then call loadData and find the dialog by its title among Robolectric's shown dialogs. The
 * server's output shows which image URLs were actually fetched, and ShadowLog shows parse errors.
 */
package com.lanmetra.thechurchapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lanmetra.testing.AppDriver;
import com.lanmetra.testing.ContentServerProcess;
import com.lanmetra.thechurchapp.handlers.common.ActionHandler;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.thechurchapp.valleyfamilychurch.R;
import com.lanmetra.util.ViewHelper;
import com.lanmetra.util.cache.CacheItem;
import com.lanmetra.util.cache.LocalCache;
import com.lanmetra.widgets.KitButton;
import com.lanmetra.widgets.showcase.ShowcaseContentHandler;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class ShowcaseTest {
    private static ContentServerProcess server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = ContentServerProcess.start();
    }

    /** The showing popup with this title, once it is up. */
    private static Dialog popup(String title) {
        // A one-element array lets the lambda store its match, because a lambda cannot assign a
        // local variable.
        Dialog[] found = new Dialog[1];
        // Waits up to 10000 ms. The pump's result is ignored, so the method returns null if no
        // showing dialog with that title appears.
        AppDriver.pump(() -> (found[0] = ShadowDialog.getShownDialogs().stream().filter(dialog -> dialog.isShowing()
                && dialog.findViewById(R.id.showcase_title) != null
                && title.equals(((TextView) dialog.findViewById(R.id.showcase_title)).getText().toString())).findFirst().orElse(null)) != null, 10000);
        return found[0];
    }

    private static List<KitButton> buttons(Dialog dialog) {
        List<KitButton> buttons = new ArrayList<>();
        ViewGroup row = dialog.findViewById(R.id.showcase_buttons);
        // Every child of showcase_buttons is cast to KitButton.
        for (int i = 0; i < row.getChildCount(); i++) buttons.add((KitButton) row.getChildAt(i));
        return buttons;
    }

    private static ShowcaseContentHandler showcase(String json) {
        // Replaces {{base}} and wraps the single action in the array that CreateHandler expects.
        return (ShowcaseContentHandler) ActionHandler.CreateHandler("[" + json.replace("{{base}}", server.baseUrl) + "]");
    }

    @Test
    public void theSetupsShowcasePopsUpOverTheMainScreenAndAButtonOpensItsScreen() throws Exception {
        MainActivity main = (MainActivity) AppDriver.launch(null);
        // The setup's showcase is read from the content folder, so the expected title, body and
        // items follow that file.
        JsonObject sample = JsonParser.parseString(new String(Files.readAllBytes(Paths.get("stubs/server/content/apps/VP6NFC/showcase.json")))).getAsJsonObject();
        Dialog dialog = popup(sample.get("title").getAsString());
        // The dialog's context wraps the main activity, which shows that it pops up over the main
        // screen.
        assertTrue(((android.content.ContextWrapper) dialog.getContext()).getBaseContext() == main);
        List<String> texts = new ArrayList<>();
        AppDriver.collectTexts(dialog.getWindow().getDecorView(), texts);
        // Expected text order: the title, then the body, then each item's name.
        List<String> expected = new ArrayList<>(List.of(sample.get("title").getAsString(), sample.get("body").getAsString()));
        for (JsonElement item : sample.getAsJsonArray("items")) expected.add(item.getAsJsonObject().get("name").getAsString());
        assertEquals(expected, texts);
        ImageView image = dialog.findViewById(R.id.showcase_image);
        assertTrue(image.isShown() && image.getDrawable() != null);

        buttons(dialog).get(0).performClick();
        // Clicking the first button closes the popup and then opens that item's screen.
        assertFalse(dialog.isShowing());
        NavigationHandler opened = ((FragmentHostActivity) AppDriver.startNext()).getNavigationHandler();
        JsonObject action = sample.getAsJsonArray("items").get(0).getAsJsonObject().getAsJsonObject("action");
        assertEquals(action.get("handler").getAsString(), opened.getHandlerName());
        // The {{base}} placeholder in the file's URL is resolved before the comparison.
        assertEquals(action.get("url").getAsString().replace("{{base}}", server.baseUrl), String.valueOf(opened.feedUri));
    }

    @Test
    public void moreThanOneItemGivesThePromptStyle() throws Exception {
        AppDriver.launch(null);
        String item = "{'name':'Go','action':{'handler':'list','url':'{{base}}apps/VP6NFC/feeds/list.json'}}";
        ShowcaseContentHandler none = showcase("{'handler':'showcase','title':'None'}");
        ShowcaseContentHandler one = showcase("{'handler':'showcase','title':'One','items':[" + item + "]}");
        ShowcaseContentHandler two = showcase("{'handler':'showcase','title':'Two','items':[" + item + "," + item + "]}");
        // Zero or one item gives DEFAULT; two items give PROMPT.
        assertEquals(ShowcaseContentHandler.ShowcaseStyle.DEFAULT, none.getStyle());
        assertEquals(ShowcaseContentHandler.ShowcaseStyle.DEFAULT, one.getStyle());
        assertEquals(ShowcaseContentHandler.ShowcaseStyle.PROMPT, two.getStyle());

        one.loadData();
        two.loadData();
        List<KitButton> single = buttons(popup("One"));
        List<KitButton> prompt = buttons(popup("Two"));
        assertEquals(List.of(1, 2), List.of(single.size(), prompt.size()));
        // A default button is 54 dp tall and a prompt button is 44 dp tall.
        assertEquals(ViewHelper.dpToPx(54), single.get(0).getChildAt(0).getLayoutParams().height);
        assertEquals(ViewHelper.dpToPx(44), prompt.get(0).getChildAt(0).getLayoutParams().height);
    }

    @Test
    public void theImageComesFromTheCacheKeyBeforeTheUrlAndAPopupWithNeitherStillShows() throws Exception {
        AppDriver.launch(null);
        // Stores green.png in the local cache under a key. The nanoTime query strings below make
        // each URL unique, so the server log matches only this run.
        LocalCache.put(new CacheItem("showcase-test-key"), Files.readAllBytes(Paths.get("stubs/server/content/images/green.png")), "test");
        String keyed = "images/red.png?keyed=" + System.nanoTime();
        String url = "images/blue.png?url=" + System.nanoTime();
        ShowcaseContentHandler fromKey = showcase("{'handler':'showcase','title':'Key','images':[{'key':'showcase-test-key','url':'{{base}}" + keyed + "','width':64,'height':64}]}");
        ShowcaseContentHandler fromUrl = showcase("{'handler':'showcase','title':'Url','images':[{'url':'{{base}}" + url + "','width':64,'height':64}]}");
        ShowcaseContentHandler neither = showcase("{'handler':'showcase','title':'Neither','images':[{'width':64,'height':64}]}");
        fromKey.loadData();
        fromUrl.loadData();
        neither.loadData();
        assertNotNull(popup("Key"));
        assertNotNull(popup("Url"));
        assertNotNull(popup("Neither"));
        // Both bitmaps end up 64 px wide, the width their images entries give.
        assertEquals(64, fromKey.bitmap.getWidth());
        assertEquals(64, fromUrl.bitmap.getWidth());
        // The keyed image came from the cache, so its URL was never requested, while the URL-only
        // image was fetched.
        assertFalse(server.output().contains(keyed));
        assertTrue(server.output().contains(url));
    }

    @Test
    public void aFailedParseReportsTheErrorAndShowsNothing() throws Exception {
        AppDriver.launch(null);
        // Lets dialogs from the launch settle for 3000 ms, so the count taken next already
        // includes them.
        AppDriver.pump(() -> false, 3000);
        int shown = ShadowDialog.getShownDialogs().size();
        // A showcase whose url points at a PNG image, so parsing its body as content fails.
        ShowcaseContentHandler broken = showcase("{'handler':'showcase','url':'{{base}}images/red.png'}");
        ShadowLog.clear();
        // loadData still returns true; the failure is reported later through the log.
        assertTrue(broken.loadData());
        // Waits for an error under the "ContentHandler" tag that carries a throwable and names the
        // URL.
        assertTrue(AppDriver.pump(() -> ShadowLog.getLogsForTag("ContentHandler").stream()
                .anyMatch(log -> log.type == Log.ERROR && log.throwable != null && log.msg.contains("images/red.png")), 10000));
        // After another 500 ms, no new dialog may have appeared.
        AppDriver.pump(() -> false, 500);
        assertEquals(shown, ShadowDialog.getShownDialogs().size());
    }
}
