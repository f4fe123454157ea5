/*
 * Drives MainActivity under Robolectric through a timed typing round: launch by the launcher
 * intent, Start, typing matched against a known text, a countdown run on the main looper, the
 * result and saved bests, sharing, quitting and the interstitial ad. Each test calls launch()
 * first, which fills the shared fields controller, activity and startAnimation that the other
 * helpers read. Time moves only inside idle(), so countdown ticks happen only there. Dialog checks
 * read the latest AlertDialog that Robolectric recorded.
 */
package com.melsazo.typer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.os.Vibrator;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.InterstitialAd;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.InputStream;
import java.time.Duration;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Kept so tests can later drive pause, stop, restart and destroy on the same activity.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    /**
     * Read after create() but before start(), so the check sees the animation set during creation.
     */
    private Animation startAnimation;

    /** Launches the manifest's launcher activity as Android does. */
    private void launch() {
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // Fails early if the manifest's launcher is not MainActivity, instead of testing an
        // activity the device would not open.
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        controller = Robolectric.buildActivity(MainActivity.class, intent).create();
        activity = controller.get();
        startAnimation = activity.start.getAnimation();
        controller.start().postCreate(null).resume().visible();
    }

    private TextView view(int id) {
        return (TextView) activity.findViewById(id);
    }

    private void type(String typed) {
        // Replaces the whole field rather than appending; setText runs the field's text watchers
        // at once, so each call acts as one edit that the test can check right away.
        view(R.id.editText1).setText(typed);
    }

    private void idle(int seconds) {
        // Advances the paused looper's clock and runs whatever falls due; idle(0) runs only
        // callbacks already due, such as a tick posted the moment typing starts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    private SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("MainActivity", Context.MODE_PRIVATE);
    }

    private AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Runs the dismissal and listener work the button click posts to the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts a round on a known text, as if Start had picked it. */
    private void startOn(String text) {
        view(R.id.start).performClick();
        // Sets both the field the activity matches against and the shown text, so typed input is
        // compared with a known string.
        activity.text = text;
        activity.mainText.setText(text);
    }

    @Test
    public void launchShowsOnlyStartAndLoadsBests() {
        // commit() writes at once, so the values exist before launch() creates the activity that
        // reads them.
        prefs().edit().putInt("bestWpm", 31).putInt("bestLpm", 150).commit();
        launch();
        assertEquals(View.VISIBLE, view(R.id.start).getVisibility());
        assertTrue(startAnimation instanceof TranslateAnimation);
        for (int id : new int[] {R.id.mainText, R.id.editText1, R.id.secText, R.id.result}) {
            assertEquals(View.INVISIBLE, view(id).getVisibility());
        }
        assertEquals(31, activity.bestWordsPerMin);
        assertEquals(150, activity.bestLettersPerMin);
    }

    @Test
    public void startShowsATextTheFieldAndTheCounterAndClearsTheLastResult() {
        launch();
        String[] texts = activity.getResources().getStringArray(R.array.text);
        // Pins the number of texts in R.array.text; changing the array means changing this count.
        assertEquals(71, texts.length);
        view(R.id.result).setText("old result");
        view(R.id.result).setVisibility(View.VISIBLE);
        view(R.id.start).performClick();
        assertTrue(Arrays.asList(texts).contains(view(R.id.mainText).getText().toString()));
        for (int id : new int[] {R.id.mainText, R.id.editText1, R.id.secText}) {
            assertEquals(View.VISIBLE, view(id).getVisibility());
        }
        assertEquals("60", view(R.id.secText).getText().toString());
        assertEquals("", view(R.id.result).getText().toString());
        assertEquals(View.INVISIBLE, view(R.id.result).getVisibility());
        assertEquals(View.INVISIBLE, view(R.id.start).getVisibility());
    }

    @Test
    public void typingMatchesPrefixesCountsSlipsAndStartsTheCountdown() {
        launch();
        startOn("The cat sat on the mat");
        // Five idle seconds with the counter still at 60 show the countdown waits for the first
        // keystroke.
        idle(5);
        assertEquals("the Start tap alone starts no countdown", "60", view(R.id.secText).getText().toString());

        // Upper-case input still turns green, so matching ignores case; 9 is the typed length
        // counting spaces and 3 counts "THE", "CAT" and "s".
        type("THE CAT s");
        assertEquals(Color.GREEN, view(R.id.editText1).getCurrentTextColor());
        assertEquals(9, activity.letterCount);
        assertEquals(3, activity.wordsCount);
        // The counter reads 59 with no time passed, so the first tick runs as soon as the
        // countdown starts.
        idle(0);
        assertEquals("59", view(R.id.secText).getText().toString());

        // "The cot" is not a prefix of the text, so the field turns red, one slip is counted and
        // the vibrator runs for 1 ms.
        type("The cot");
        assertEquals(Color.RED, view(R.id.editText1).getCurrentTextColor());
        assertEquals(1, activity.incorrect, 0);
        Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
        assertEquals(1, shadowOf(vibrator).getMilliseconds());

        // Completing the text adds its 22 letters and 6 words to the final totals and empties the
        // field for the next text.
        type("the cat sat on the mat");
        assertEquals(22, activity.finalCount);
        assertEquals(6, activity.finalWordsCount);
        assertEquals("", view(R.id.editText1).getText().toString());
    }

    @Test
    public void typingRules() {
        launch();
        startOn("the cat");
        type("the cat!");
        assertEquals("a field longer than the text is a slip", Color.RED, view(R.id.editText1).getCurrentTextColor());
        assertEquals(1, activity.incorrect, 0);
        // Each mismatching edit counts again, so a second slip makes 2.
        type("the cat sat");
        assertEquals(2, activity.incorrect, 0);

        // The trailing space after "the" adds no word, so empty pieces are not counted.
        type("the ");
        assertEquals(1, activity.wordsCount);
        type("");
        assertEquals("an empty field holds no words", 0, activity.wordsCount);
    }

    @Test
    public void roundEndShowsTheResultHidesTheKeyboardAndResetsTheRound() {
        launch();
        startOn("the cat");
        EditText field = (EditText) view(R.id.editText1);
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(field, 0);
        // Three slips ("x", "tx", "tz") and then the 7-letter text give accuracy (7 - 3) / 7 =
        // 57.14%; the round lasts 60 seconds, so 2 words and 7 letters are also the per-minute
        // rates.
        type("x");
        type("tx");
        type("tz");
        type("the cat");
        idle(30);
        assertEquals("30", view(R.id.secText).getText().toString());
        // The extra 31 seconds take the countdown past zero and end the round.
        idle(31);

        assertFalse(shadowOf(imm).isSoftInputVisible());
        assertEquals("Your result:\n2 words per minute\n7 letters per minute\nAccuracy: 57.14%\n\n"
                + "Your best result:\n2 words per minute\n7 letters per minute", view(R.id.result).getText().toString());
        assertEquals(View.VISIBLE, view(R.id.start).getVisibility());
        assertEquals(View.INVISIBLE, field.getVisibility());
        assertEquals(60, activity.sec);
        // Ending the round sets the counter back to 60, stops the countdown and zeroes every
        // count, so the next round starts clean.
        assertFalse(activity.cdtOn);
        assertArrayEquals(new double[] {0, 0, 0, 0, 0, 0}, new double[] {activity.letterCount, activity.finalCount,
                activity.wordsCount, activity.finalWordsCount, activity.incorrect, activity.accuracy}, 0);

        startOn("the cat");
        type("t");
        idle(10);
        // Leaving and resuming mid-round resets the counter to 60, and the next keystroke starts a
        // fresh countdown that still ends the round.
        controller.pause().stop().restart().resume();
        assertEquals("a round left and taken up again counts down anew", "60", view(R.id.secText).getText().toString());
        type("th");
        idle(61);
        assertEquals(View.VISIBLE, view(R.id.result).getVisibility());
    }

    @Test
    public void bestsOnlyGoUpAndAreThereAtTheNextLaunch() {
        launch();
        startOn("the cat");
        type("the cat");
        idle(61);
        // A weaker round (1 word, 3 letters) must leave the bests of 2 and 7 as they were.
        startOn("the dog");
        type("the");
        idle(61);
        assertEquals(2, activity.bestWordsPerMin);
        assertEquals(7, activity.bestLettersPerMin);
        assertEquals(2, prefs().getInt("bestWpm", 0));
        assertEquals(7, prefs().getInt("bestLpm", 0));

        // Changed by hand to show pause() writes the current field to preferences, not only new
        // bests.
        activity.bestWordsPerMin = 9;
        controller.pause();
        assertEquals(9, prefs().getInt("bestWpm", 0));
        controller.stop().destroy();
        // A fresh launch reads the saved bests back in.
        launch();
        assertEquals(9, activity.bestWordsPerMin);
        assertEquals(7, activity.bestLettersPerMin);
    }

    @Test
    public void sharingWritesAScreenshotAndSendsIt() throws Exception {
        launch();
        // Tapping the result opens the share dialog even before any round has been played.
        view(R.id.result).performClick();
        AlertDialog dialog = dialog();
        assertEquals("Share", ((TextView) shadowOf(dialog).getCustomTitleView()).getText().toString());
        assertEquals("Share your result with your friends?", shadowOf(dialog).getMessage().toString());
        assertEquals("No", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        click(dialog, DialogInterface.BUTTON_NEGATIVE);
        assertFalse(dialog.isShowing());

        view(R.id.result).performClick();
        assertEquals("OK", dialog().getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        // Yes writes a screenshot to the cache directory and sends it through a content URI.
        click(dialog(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(new File(activity.getCacheDir(), "tempScreenS.png").isFile());
        Intent sent = shadowOf(activity).getNextStartedActivity();
        Uri stream = sent.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", stream.getScheme());
        byte[] header = new byte[4];
        try (InputStream in = activity.getContentResolver().openInputStream(stream)) {
            assertEquals(4, in.read(header));
        }
        // The first four bytes of the standard PNG signature prove the shared file is a real PNG.
        assertArrayEquals(new byte[] {(byte) 0x89, 'P', 'N', 'G'}, header);
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("image/png", sent.getType());
        assertEquals(activity.getString(R.string.helpFriends) + "\n" + activity.getString(R.string.free_on_gp),
                sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void quitAsksFirstAndSavesEitherWay() {
        launch();
        view(R.id.start).performClick();
        // A countdown is left running here so the last check can show quitting stops it.
        type("x");
        activity.bestWordsPerMin = 4;
        activity.onBackPressed();
        assertEquals("Quit?", shadowOf(dialog()).getMessage().toString());
        // No keeps the activity open but still saves the bests.
        click(dialog(), DialogInterface.BUTTON_NEGATIVE);
        assertFalse(activity.isFinishing());
        assertEquals(4, prefs().getInt("bestWpm", 0));

        activity.bestWordsPerMin = 5;
        activity.onBackPressed();
        click(dialog(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
        assertEquals(5, prefs().getInt("bestWpm", 0));
        // No result appears after a full minute, so Yes stopped the countdown as well as
        // finishing.
        idle(61);
        assertEquals("the countdown is stopped", "", view(R.id.result).getText().toString());
    }

    @Test
    public void anAdLoadsAtLaunchShowsAtRoundEndAndIsRequestedAgain() {
        launch();
        // Reads the activity's private ad by reflection; the InterstitialAd class shown here
        // becomes loaded as soon as loadAd runs.
        InterstitialAd ad = ReflectionHelpers.getField(activity, "interstitial");
        assertTrue(ad.isLoaded());
        final AdListener appListener = ReflectionHelpers.getField(ad, "adListener");
        final int[] closed = {0};
        // Wraps the app's listener to count closings while still passing each one on, so the app's
        // own reload still runs.
        ad.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                closed[0]++;
                appListener.onAdClosed();
            }
        });
        view(R.id.start).performClick();
        type("x");
        idle(61);
        // One closing at round end shows the ad was shown once; being loaded again shows the app
        // asked for a new ad.
        assertEquals(1, closed[0]);
        assertTrue(ad.isLoaded());

        // Marks the ad unloaded, then reports a load failure to the app's listener, which must
        // request another ad.
        ReflectionHelpers.setField(ad, "loaded", false);
        appListener.onAdFailedToLoad(3);
        assertTrue(ad.isLoaded());
    }
}
