/*
 * Runs a one-minute typing test. The start button shows a random sample text and an input field,
 * and the first edit in that field starts a 60-second countdown. Each edit is compared
 * case-insensitively against the start of the sample, which turns the field green or red and
 * counts mistakes; finishing a sample adds its letters and words to the run totals and picks a new
 * sample. When the countdown ends, it shows the run's figures next to the best ones, saves the
 * bests to preferences, resets every counter and shows an interstitial ad if one is loaded.
 * Tapping the result captures the screen and offers to share it as a PNG.
 */
package com.melsazo.typer;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Vibrator;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.io.File;
import java.io.FileOutputStream;

public class MainActivity extends AppCompatActivity {
    String text;
    String[] textsArray;

    Button start;
    EditText edText;

    TextView mainText;
    TextView resultText;
    TextView timeText;

    final String SAVED_BESTWPM = "bestWpm";
    final String SAVED_BESTLPM = "bestLpm";

    SharedPreferences sPref;
    CountDownTimer cdt;

    /**
     * True while the countdown runs; the edit listener reads it so that only the first edit of a
     * run starts the timer.
     */
    boolean cdtOn = false;
    int sec = 60;
    /**
     * letterCount and wordsCount describe the matching part of the sample being typed, while
     * finalCount and finalWordsCount add up the samples finished in the current run.
     */
    int letterCount = 0, finalCount = 0;
    int wordsCount = 0, finalWordsCount = 0;
    /**
     * Counts edits that left the field not matching the sample, so one wrong key followed by a
     * backspace adds 1 for the wrong key only if the backspace restores a match.
     */
    double incorrect = 0;
    double accuracy = 0;
    int bestLettersPerMin = 0;
    double bestLettersPerSec = 0;
    int bestWordsPerMin = 0;
    double bestWordsPerSec = 0;
    String typedTextVar = "";
    private InterstitialAd interstitial;

    /**
     * getPreferences ties the stored bests to this activity; apply() writes them in the background
     * without blocking the UI thread.
     */
    public void saveStat() {
        sPref = getPreferences(MODE_PRIVATE);
        SharedPreferences.Editor ed = sPref.edit();
        ed.putInt(SAVED_BESTWPM, bestWordsPerMin);
        ed.putInt(SAVED_BESTLPM, bestLettersPerMin);
        ed.apply();
    }

    /**
     * On first launch both keys are absent, so both bests start at 0.
     */
    public void loadStat() {
        sPref = getPreferences(MODE_PRIVATE);
        bestWordsPerMin = sPref.getInt(SAVED_BESTWPM, 0);
        bestLettersPerMin = sPref.getInt(SAVED_BESTLPM, 0);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        textsArray = getResources().getStringArray(R.array.text);

        // Math.random() is below 1, so the index runs from 0 to 70.
        text = textsArray[(int)(Math.random()* 71)];

        interstitial = new InterstitialAd(MainActivity.this);
        interstitial.setAdUnitId("YOUR_AD_UNIT_ID");

        AdRequest adRequest = new AdRequest.Builder()
                .addTestDevice("YOUR_TEST_DEVICE_ID")
                .build();
        interstitial.loadAd(adRequest);

        // Both callbacks request a new ad, so after one is shown or fails to load, the next
        // displayInterstitial call has a chance of finding one ready.
        interstitial.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                super.onAdClosed();
                AdRequest ar = new AdRequest.Builder().addTestDevice(AdRequest.DEVICE_ID_EMULATOR).build();
                interstitial.loadAd(ar);
            }

            @Override
            public void onAdFailedToLoad(int i) {
                AdRequest adre = new AdRequest.Builder().addTestDevice(AdRequest.DEVICE_ID_EMULATOR).build();
                interstitial.loadAd(adre);
            }
        });

        loadStat();

        final Vibrator v = (Vibrator) getSystemService(VIBRATOR_SERVICE);

        final Animation animin = AnimationUtils.loadAnimation(this, R.anim.anim_translate);
        final Animation animout = AnimationUtils.loadAnimation(this, R.anim.anim_translate2);

        final InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

        // With ADJUST_NOTHING the soft keyboard covers part of the window instead of resizing or
        // panning the layout.
        getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);

        resultText = (TextView) findViewById(R.id.result);

        resultText.setText("");
        resultText.setVisibility(View.INVISIBLE);

        mainText = (TextView) findViewById(R.id.mainText);
        mainText.setText(text);
        mainText.setVisibility(View.INVISIBLE);

        timeText = (TextView) findViewById(R.id.secText);
        timeText.setText(String.valueOf(sec));
        timeText.setVisibility(View.INVISIBLE);

        edText = (EditText) findViewById(R.id.editText1);
        edText.setVisibility(View.INVISIBLE);

        start = (Button) findViewById(R.id.start);
        start.setVisibility(View.VISIBLE);
        start.startAnimation(animin);

        start.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // A fresh sample is picked on every start, so a new run does not reuse the sample
                // shown when the previous run ended. The timer does not start here; it waits for
                // the first edit.
                text = textsArray[(int) (Math.random() * 71)];
                start.startAnimation(animout);
                start.setVisibility(View.INVISIBLE);
                edText.setVisibility(View.VISIBLE);
                edText.startAnimation(animin);

                mainText.setVisibility(View.VISIBLE);
                mainText.setText(text);
                mainText.startAnimation(animin);

                timeText.setVisibility(View.VISIBLE);
                timeText.startAnimation(animin);
                timeText.setText(String.valueOf(sec));


                // The result is non-empty only after a run has finished, so the exit animation
                // plays only when there is something to hide.
                if (!resultText.getText().toString().equals("")) {
                    resultText.startAnimation(animout);
                    resultText.setText("");
                    resultText.setVisibility(View.INVISIBLE);
                }

            }
        });

        edText.addTextChangedListener(new TextWatcher() {

            public void afterTextChanged(Editable s) {

            }

            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {}

            // cdt is assigned further down in onCreate, which is safe because edits can only
            // arrive after onCreate has returned.
            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {

                if (!cdtOn) {
                    cdt.start();
                    cdtOn = true;
                }

                typedTextVar = edText.getText().toString();
                // The length check keeps substring in range. Example: with sample "Hello world",
                // typing "hel" matches "Hel" and turns green, while "hex" turns red.
                if (typedTextVar.length() <= text.length() &&
                        typedTextVar.toLowerCase().equals(text.substring(0, typedTextVar.length()).toLowerCase())) {

                    edText.setTextColor(Color.GREEN);

                    letterCount = typedTextVar.length();
                    // Words are counted by splitting on single spaces. "the cat" gives 2, and "the
                    // " also gives 1 because trailing empty pieces are dropped. An empty field holds
                    // no words.
                    wordsCount = typedTextVar.isEmpty() ? 0 : typedTextVar.split(" ").length;

                } else {
                    // A mismatch leaves letterCount and wordsCount at their last matching values,
                    // so wrong letters never add to the score.
                    edText.setTextColor(Color.RED);
                    incorrect++;

                    v.vibrate(1);
                }
                // The whole sample has been typed. Its counts go into the run totals, then
                // clearing the field re-enters this listener with empty text, which sets
                // letterCount and wordsCount back to 0 before the next sample starts.
                if (typedTextVar.toLowerCase().equals(text.toLowerCase())) {
                    finalWordsCount += wordsCount;
                    finalCount += letterCount;
                    text = textsArray[(int)(Math.random()*71)];
                    mainText.setText(text);
                    mainText.startAnimation(animout);
                    mainText.startAnimation(animin);

                    edText.setText("");
                }
            }
        });

        cdt = new CountDownTimer(60000,1000) {

            @Override
            public void onFinish() {
                imm.hideSoftInputFromWindow(edText.getWindowToken(), 0);

                // Adds the partly typed current sample; a finished sample was already added and
                // its counts reset, so nothing is counted twice.
                finalWordsCount += wordsCount;
                finalCount += letterCount;
                // Accuracy is a percentage of mistakes against letters. 5 wrong edits over 200
                // letters gives 100 - 2.5 = 97.5. With no letters typed it is 0.
                accuracy = finalCount == 0 ? 0 : 100 - (incorrect/finalCount)*100;

                // Each run lasts one minute, so the run totals are used directly as per-minute
                // figures.
                if (bestLettersPerMin < finalCount) {
                    bestLettersPerMin = finalCount;
                }

                if (bestWordsPerMin < finalWordsCount) {
                    bestWordsPerMin = finalWordsCount;
                }

                saveStat();

                resultText.setVisibility(View.VISIBLE);
                resultText.setText(
                        getResources().getString(R.string.yourcurrentresult) + "\n" +
                        String.valueOf(finalWordsCount) + " " +
                        getResources().getString(R.string.wordspermin) + "\n" +
                        String.valueOf(finalCount) + " " +
                        getResources().getString(R.string.letterspermin) + "\n" +
                        getResources().getString(R.string.accuracy) + " " +
                        String.valueOf(round(accuracy)) + "%\n\n" +
                        getResources().getString(R.string.yourBestresult) + "\n" +
                        String.valueOf(bestWordsPerMin) + " " +
                        getResources().getString(R.string.wordspermin) + "\n" +
                        String.valueOf(bestLettersPerMin) + " " +
                        getResources().getString(R.string.letterspermin));

                resultText.startAnimation(animin);
                start.setVisibility(View.VISIBLE);
                start.startAnimation(animin);
                edText.startAnimation(animout);
                edText.setVisibility(View.INVISIBLE);
                mainText.startAnimation(animout);
                mainText.setVisibility(View.INVISIBLE);
                timeText.startAnimation(animout);
                timeText.setVisibility(View.INVISIBLE);
                timeText.setText("");
                // The field is cleared while cdtOn is still true, so the edit this causes resets
                // the counts without restarting the timer; resetting cdtOn first would start a new
                // countdown right away.
                edText.setText("");

                sec = 60;
                cdtOn = false;
                letterCount = 0;
                finalCount = 0;
                incorrect = 0;
                finalWordsCount = 0;
                wordsCount = 0;
                accuracy = 0;

                displayInterstitial();
            }

            @Override
            public void onTick(long l) {
                // sec is a separate counter rather than derived from the remaining milliseconds,
                // which is why onFinish and onStop set it back to 60.
                sec--;
                timeText.setText(String.valueOf(sec));
            }
        };

        resultText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bitmap bm = screenShot(getWindow().getDecorView().getRootView());
                showShareDialog(MainActivity.this, getResources().getString(R.string.share), getResources().getString(R.string.askInSocial), bm);
            }
        });
    }

    @Override
    public void onBackPressed() {
        AlertDialog.Builder dialog2 = new AlertDialog.Builder(MainActivity.this);
        dialog2.setMessage("Quit?");
        dialog2.setPositiveButton("yes", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                saveStat();
                // Cancelling before finish keeps onFinish from running against an activity that is
                // closing.
                cdt.cancel();
                finish();
            }
        });
        dialog2.setNegativeButton("no", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                saveStat();
                dialog.cancel();
            }
        });
        dialog2.show();
    }

    public void displayInterstitial() {
            // If no ad has loaded yet, nothing is shown and the run ends without an ad.
            if (interstitial.isLoaded()) {
                interstitial.show();
            }
    }

    /**
     * Rounds to two decimal places, for example 97.456 becomes 9745.6, then 9746, then 97.46.
     */
    public double round(double number) {
        number *= 100;
        number = Math.round(number);
        number /= 100;

        return number;
    }

    @Override
    protected void onPause() {
        super.onPause();
        saveStat();
    }

    @Override
    protected void onStop() {
        saveStat();
        // Stops the countdown while the activity is not visible. The next edit starts it again
        // from 60 seconds.
        cdt.cancel();
        cdtOn = false;
        sec = 60;
        timeText.setText(String.valueOf(sec));
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        saveStat();
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * The view must already be laid out: Bitmap.createBitmap throws if the width or height is 0.
     */
    public Bitmap screenShot(View view) {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        view.draw(canvas);
        return bitmap;
    }

    /**
     * The screenshot always goes to the same cache file, so each share overwrites the previous
     * image.
     */
    private void shareBitmap(Bitmap bitmap, String fileName) {
        try {
            File file = new File(this.getCacheDir(), fileName + ".png");
            FileOutputStream fOut = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fOut);
            fOut.flush();
            fOut.close();
            // The content URI plus FLAG_GRANT_READ_URI_PERMISSION are what let the receiving app
            // read the image; getUriForFile throws if no FileProvider with this authority covers
            // the cache directory.
            file.setReadable(true, false);
            final Intent intent = new Intent(android.content.Intent.ACTION_SEND);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            String shareBody = getResources().getString(R.string.helpFriends) + "\n" + getResources().getString(R.string.free_on_gp);
            intent.putExtra(android.content.Intent.EXTRA_TEXT, shareBody);
            intent.putExtra(android.content.Intent.EXTRA_STREAM, FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", file));
            intent.setType("image/png");
            startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this, R.string.shareFailed, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The bitmap is captured before the dialog opens, so the dialog itself never appears in the
     * shared image.
     */
    public void showShareDialog(Context context, String title, String message, final Bitmap bitmap){

        TextView tv = new TextView(context);
        tv.setText(title);
        tv.setBackgroundColor(Color.parseColor("#0099FF"));
        tv.setPadding(10, 15, 15, 10);
        tv.setGravity(Gravity.CENTER);
        tv.setTextColor(Color.WHITE);
        tv.setTextSize(22);

        AlertDialog.Builder builder1 = new AlertDialog.Builder(MainActivity.this);

        builder1.setMessage(message);
        builder1.setCancelable(true);
        builder1.setPositiveButton(
                getResources().getString(R.string.ok),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        shareBitmap(bitmap, "tempScreenS");
                    }
                });

        builder1.setNegativeButton(
                getResources().getString(R.string.no),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });

        AlertDialog alert11 = builder1.create();

        // The custom title view replaces the plain dialog title so it can carry the coloured,
        // centred styling set above.
        alert11.setCustomTitle(tv);
        alert11.setMessage(message);
        alert11.show();
        // The message view only exists after show(), so it is looked up and restyled afterwards.
        TextView messageText = (TextView)alert11.findViewById(android.R.id.message);
        messageText.setTextColor(Color.BLACK);
        messageText.setTextSize(22);
        messageText.setGravity(Gravity.CENTER);
    }
}
