/*
 * Runs the main sticker screen, a grid of fifteen sticker views. Tapping one optionally animates
 * it and then sends its PNG file from ChibirdHelper.imageFilesExt through the system share
 * chooser. On the first run with storage permission in place, onResume starts a one-second timer
 * and then a chain of five scale animations on a hidden overlay image. The chain's duration is
 * saved as animTime in the activity's preferences, and later decides whether taps animate or share
 * at once. The flags shareDone, blockScroll, animWasCanceled and currTutorialSlide gate taps,
 * scrolling and back presses between idle, animating and tutorial states, and resetScreen returns
 * them all to idle. A six-slide tutorial overlay opens from a help button, or on its own after the
 * first benchmark, with portrait orientation forced while it or the benchmark runs.
 */
package com.elrivik.chibird.chibirdkeyboard;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import com.google.firebase.appindexing.FirebaseAppIndex;

import java.io.File;
import java.util.Random;

public class MainActivity extends Activity {

  /**
   * Overlay copy of the tapped sticker that the scale chain plays on; setMovingImageParams places
   * it exactly over the original view.
   */
  ImageView movingImage;
  Animation scaleUp1;
  /**
   * One-second delay started from onResume on the benchmark run and cancelled in onStop; the scale
   * chain begins when it finishes.
   */
  CountDownTimer secPauseThenBenchmark;
  Animation shade;
  /**
   * False while a sticker run or the benchmark is in progress, and processClick ignores taps until
   * it is true again. onStop and onBackPressed treat false as "cancel the running chain". Set true
   * by resetScreen and by the non-sticker branch of shareSticker.
   */
  boolean shareDone = false;
  private View shader;
  /**
   * Returned by the ScrollView's touch listener, so true swallows the user's drags while
   * handleScrolling can still scroll in code.
   */
  private boolean blockScroll = false;
  /**
   * Wall-clock bounds of the first full scale chain, recorded only while animTime is still 0.
   */
  long timeStart, timeEnd;
  /**
   * Pixel height of one sticker row, set in onCreate from the screen width and used by getStickerY
   * and handleScrolling; -1 until then.
   */
  int rowHeight = -1;
  /**
   * Threshold in milliseconds for animTime: chains measured below it animate on tap, all others
   * share straight away.
   */
  static final long MAX_ALLOWABLE_TIME = 800;
  /**
   * Sticker index 1..15 handed to shareSticker when the chain ends. It is -1 on the benchmark run,
   * which sends shareSticker into its tutorial branch.
   */
  int currentSticker = -1;
  /**
   * Slide index 0..5 while the tutorial is in use. resetScreen sets it to 100, and processClick
   * accepts taps only at that value.
   */
  int currTutorialSlide = 0;
  /**
   * Mirrors the "bringUpTutorial" preference, which asks for the tutorial to open once the
   * activity runs in portrait.
   */
  boolean bringUpTutorial = false;
  /**
   * Set before clearAnimation so that end callbacks stop the chain instead of starting the next
   * step or sharing.
   */
  boolean animWasCanceled = false;
  /**
   * Measured chain duration in milliseconds, persisted under "animTime". 0 means the benchmark has
   * not finished, which selects the first-run paths in onResume, onBackPressed, onStop and
   * closeTutorial.
   */
  long animTime = 0;
  /**
   * True while the storage permission dialog is pending, which keeps onResume from starting the
   * benchmark before the files are set up.
   */
  boolean requestingPermission = false;
  /**
   * firstTutorial stays true until a slide has been shown and the screen is then reset or stopped;
   * while it is true, setTutorialSlide links all six slides with arrows. tutorialEvenShown records
   * that any slide was displayed.
   */
  boolean firstTutorial = false, tutorialEvenShown = false;

  // this is the ratio of the ImageView portion of the screen that has a real image on it, rather than transparency
  // width/height
  static final float TUTORIAL_IMAGE_RATIO = 0.5651491f;

  /**
   * Wires the screen in one pass, in this order: shade, animation chain, benchmark timer,
   * permission request or file setup, scroll blocking, random banner, then sizes for the banner,
   * tutorial close button and sticker rows, then the fifteen click listeners. The saved
   * preferences are read last. They must be loaded here because onResume, which follows, branches
   * on animTime and bringUpTutorial.
   */
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_main);

    shader = findViewById(R.id.shader);
    // The shade starts fully transparent; processClick and the tutorial raise its alpha, and
    // resetScreen sets it back to 0.
    shader.setBackgroundColor(Color.BLACK);
    shader.setAlpha(0);

    movingImage = (ImageView) findViewById(R.id.animPicture);

    // define various scale animations to be chained together
    scaleUp1 = AnimationUtils.loadAnimation(this, R.anim.scaleup1);
    // The five steps run scaleUp1, scaleDown1, scaleUp2, scaleDown2, scaleUp3, each started from
    // the previous step's end callback.
    Animation scaleUp2 = AnimationUtils.loadAnimation(this, R.anim.scaleup2);
    Animation scaleUp3 = AnimationUtils.loadAnimation(this, R.anim.scaleup3);
    Animation scaleDown1 = AnimationUtils.loadAnimation(this, R.anim.scaledown1);
    Animation scaleDown2 = AnimationUtils.loadAnimation(this, R.anim.scaledown2);
    shade = AnimationUtils.loadAnimation(this, R.anim.shade);

    // the animations are set to call each other in sequence
    scaleUp1.setAnimationListener(new Animation.AnimationListener() {
      @Override
      public void onAnimationStart(Animation animation) {
        // Only the benchmarking run stamps the start; later runs leave timeStart alone.
        if (animTime == 0) timeStart = System.currentTimeMillis();
      }

      @Override
      public void onAnimationRepeat(Animation animation) {

      }

      @Override
      public void onAnimationEnd(Animation animation) {
        // The null and cancel checks let onStop or onBackPressed break the chain at any step.
        if (movingImage != null && !animWasCanceled) movingImage.startAnimation(scaleDown1);
      }
    });

    scaleDown1.setAnimationListener(new Animation.AnimationListener() {
      @Override
      public void onAnimationStart(Animation animation) {

      }

      @Override
      public void onAnimationRepeat(Animation animation) {

      }

      @Override
      public void onAnimationEnd(Animation animation) {
        if (movingImage != null && !animWasCanceled) movingImage.startAnimation(scaleUp2);
      }
    });

    scaleUp2.setAnimationListener(new Animation.AnimationListener() {
      @Override
      public void onAnimationStart(Animation animation) {

      }

      @Override
      public void onAnimationRepeat(Animation animation) {

      }

      @Override
      public void onAnimationEnd(Animation animation) {
        if (movingImage != null && !animWasCanceled) movingImage.startAnimation(scaleDown2);
      }
    });

    scaleDown2.setAnimationListener(new Animation.AnimationListener() {
      @Override
      public void onAnimationStart(Animation animation) {

      }

      @Override
      public void onAnimationRepeat(Animation animation) {

      }

      @Override
      public void onAnimationEnd(Animation animation) {
        if (movingImage != null && !animWasCanceled) movingImage.startAnimation(scaleUp3);
      }
    });

    scaleUp3.setAnimationListener(new Animation.AnimationListener() {
      @Override
      public void onAnimationStart(Animation animation) {

      }

      @Override
      public void onAnimationRepeat(Animation animation) {

      }

      @Override
      public void onAnimationEnd(Animation animation) {

        // End of the chain. On the benchmark run, timeStart 1000 and timeEnd 1650 give animTime
        // 650, committed so that later launches skip the benchmark. 650 is under
        // MAX_ALLOWABLE_TIME, so later taps will animate.
        if (animTime == 0) {
          timeEnd = System.currentTimeMillis();
          animTime = timeEnd - timeStart;
          SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
          SharedPreferences.Editor editor = prefs.edit();
          editor.putLong("animTime", animTime);
          editor.commit();
        }

        // only share if the image is still there and the animation wasn't canceled
        if (movingImage != null && !animWasCanceled) shareSticker(currentSticker);
      }
    });

    // CountDownTimer to wait one second
    secPauseThenBenchmark = new CountDownTimer(1000, 1000) {
      @Override
      public void onTick(long millisUntilFinished) {

      }

      @Override
      public void onFinish() {
        // Shows the overlay and starts the chain. onResume has already set currentSticker to -1,
        // so the chain ends in shareSticker's tutorial branch rather than in a share.
        movingImage.setVisibility(View.VISIBLE);
        movingImage.startAnimation(scaleUp1);
      }
    };

    // if we don't have permission, prompt for it
    if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
            != PackageManager.PERMISSION_GRANTED ||
        ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)
            != PackageManager.PERMISSION_GRANTED) {
      // Both read and write access must be granted. Request code 1 is matched in
      // onRequestPermissionsResult, which runs the file setup deferred here.
      requestingPermission = true;
      ActivityCompat.requestPermissions(this,
          new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, 1);
    } else {
      // With both permissions already held, file setup runs directly; a false result closes the
      // activity.
      boolean result = ChibirdHelper.setUpFilesExternal(this);
      if (!result) {
        Toast.makeText(this, "An error occurred with the Chibird app...", Toast.LENGTH_LONG).show();
        finish();
      }
    }

    //disable the scrollview temporarily so people can't scroll - we scroll explicitly if they click a sticker
    findViewById(R.id.shareScrollView).setOnTouchListener(new View.OnTouchListener() {
      @Override
      public boolean onTouch(View v, MotionEvent ev) {
        // Returning true consumes the touch, so the ScrollView never receives the drag while
        // blockScroll is set.
        return blockScroll;
      }
    });

    // flip a coin to see what the banner will look like
    Random r = new Random();
    // 0 is Chibird
    // 1 is Cute Pengy
    int number = r.nextInt(2);
    // nextInt(2) yields only 0 or 1, which picks the visible banner view and its background
    // colour.
    if (number == 0) {
      findViewById(R.id.bannerChibird).setVisibility(View.VISIBLE);
      findViewById(R.id.bannerPenguin).setVisibility(View.GONE);
      findViewById(R.id.bannerBackground).setBackgroundColor(0xFFFFBCCB);
    } else if (number == 1) {
      findViewById(R.id.bannerChibird).setVisibility(View.GONE);
      findViewById(R.id.bannerPenguin).setVisibility(View.VISIBLE);
      findViewById(R.id.bannerBackground).setBackgroundColor(0xFF67E0FF);
    } else {
      findViewById(R.id.bannerChibird).setVisibility(View.GONE);
      findViewById(R.id.bannerPenguin).setVisibility(View.VISIBLE);
      findViewById(R.id.bannerBackground).setBackgroundColor(0xFFFFBCCB);
    }

    // ensure the banner is the right size for the amount of space
    int height = Resources.getSystem().getDisplayMetrics().heightPixels;
    int width = Resources.getSystem().getDisplayMetrics().widthPixels;
    int newHeight, newWidth;
    // Banner height is 15% of the display height in portrait and 22.5% in landscape, and the width
    // follows from the fixed aspect ratio. A 1920-pixel-tall portrait display gives 288 by 762
    // pixels.
    int orientation = getResources().getConfiguration().orientation;
    if (orientation == Configuration.ORIENTATION_PORTRAIT)
      newHeight = (int) (height * 0.15000000000000002);
    else newHeight = (int) (height * 0.22499999999999998);
    // ratio of my banner is 2.646
    newWidth = (int) (newHeight * 2.6464088397790055);

    RelativeLayout.LayoutParams rlps = new RelativeLayout.LayoutParams(newWidth, newHeight);
    rlps.addRule(RelativeLayout.CENTER_HORIZONTAL);
    findViewById(R.id.bannerImage).setLayoutParams(rlps);

    // set up the X button
    orientation = getResources().getConfiguration().orientation;
    // Only in portrait, the tutorial close button is centred on the top-right corner of the
    // visible image. The layout is assumed to be the screen inset by 35 dp on every side, below
    // the status bar, with the image scaled to fit and centred.
    if (orientation == Configuration.ORIENTATION_PORTRAIT) {
      // DP_constant converts dp to pixels: densityDpi 480 gives 3, so the 35 dp margin is 105 px
      // and the button is 90 px square.
      float DP_constant = getResources().getDisplayMetrics().densityDpi / 160f;
      int statusBarHeight = 0;
      int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
      if (resourceId > 0) {
        statusBarHeight = getResources().getDimensionPixelSize(resourceId);
      }
      float marginPixels = 35f * DP_constant;
      float tutorialImageViewWidth = width - 2 * marginPixels;
      float tutorialImageViewHeight = height - statusBarHeight - 2 * marginPixels;
      // Example: width 1080, height 1920 and a 72 px status bar at 480 dpi give a view 870 by
      // 1638. Its ratio of about 0.531 is below TUTORIAL_IMAGE_RATIO, so the first branch runs,
      // with the image filling the width and centred vertically.
      float tutorialViewRatio = (1f * tutorialImageViewWidth) / (1f * tutorialImageViewHeight);
      // the ratio of the picture is more than that of the view, so the view is thinner and taller than the picture
      if (TUTORIAL_IMAGE_RATIO > tutorialViewRatio) {
        // first, get the actual height of the image
        float actualImageHeight = tutorialImageViewWidth / TUTORIAL_IMAGE_RATIO;
        // then, determine the y corner of the actual image by adding half the space above and below it to the edge of the ImageView
        float upperLeftCornerY = marginPixels + (tutorialImageViewHeight - actualImageHeight) / 2;
        // then, put the X there
        RelativeLayout.LayoutParams rlps1 = new RelativeLayout.LayoutParams((int)(30f * DP_constant), (int)(30f * DP_constant));
        // Subtracting 15 dp centres the 30 dp button on the corner. Continuing the example, the
        // image height is 870 / 0.565, about 1539, and its top edge about 105 + 49 = 154, giving
        // margins of left 930 and top 109.
        rlps1.setMargins((int)(marginPixels + tutorialImageViewWidth - 15f * DP_constant),
            (int)(upperLeftCornerY - 15f * DP_constant), 0, 0);
        findViewById(R.id.tutorialXButton).setLayoutParams(rlps1);
      }
      // the ratio of the picture is at most that of the view, so the view is fatter and shorter
      else {
        // same logic as before, just minded for the opposite shape
        float actualImageWidth = tutorialImageViewHeight * TUTORIAL_IMAGE_RATIO;
        // In this branch the image fills the height and is centred horizontally. The corner x is
        // therefore the left gap plus the image width, and the top is simply the margin.
        float upperLeftCornerX = marginPixels + (tutorialImageViewWidth - actualImageWidth) / 2 + actualImageWidth;
        // then, put the X there
        RelativeLayout.LayoutParams rlps1 = new RelativeLayout.LayoutParams((int)(30f * DP_constant), (int)(30f * DP_constant));
        rlps1.setMargins((int)(upperLeftCornerX - 15f * DP_constant),
            (int)(marginPixels - 15f * DP_constant), 0, 0);
        findViewById(R.id.tutorialXButton).setLayoutParams(rlps1);
      }
    }

    // measure and dynamically set the height of the rows
    orientation = getResources().getConfiguration().orientation;
    // Row height is a third of the width in portrait (five rows) and a fifth in landscape (three
    // rows), after subtracting fixed padding. Width 1080 in portrait gives rowHeight 346; width
    // 1920 in landscape gives 372.
    if (orientation == Configuration.ORIENTATION_PORTRAIT) {
      rowHeight = (width - 40) / 3;
      LinearLayout.LayoutParams lps = new LinearLayout.LayoutParams(width, rowHeight);
      findViewById(R.id.shareRow1).setLayoutParams(lps);
      findViewById(R.id.shareRow2).setLayoutParams(lps);
      findViewById(R.id.shareRow3).setLayoutParams(lps);
      findViewById(R.id.shareRow4).setLayoutParams(lps);
      findViewById(R.id.shareRow5).setLayoutParams(lps);
    } else {
      rowHeight = (width - 60) / 5;
      LinearLayout.LayoutParams lps = new LinearLayout.LayoutParams(width, rowHeight);
      findViewById(R.id.shareRow1).setLayoutParams(lps);
      findViewById(R.id.shareRow2).setLayoutParams(lps);
      findViewById(R.id.shareRow3).setLayoutParams(lps);
    }

    // set up listeners
    findViewById(R.id.oneShare).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        processClick(1);
      }
    });
    findViewById(R.id.twoShare).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        processClick(2);
      }
    });
    findViewById(R.id.threeShare).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        processClick(3);
      }
    });
    findViewById(R.id.fourShare).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        processClick(4);
      }
    });
    findViewById(R.id.fiveShare).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        processClick(5);
      }
    });
    findViewById(R.id.sixShare).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        processClick(6);
      }
    });
    findViewById(R.id.sevenShare).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        processClick(7);
      }
    });
    findViewById(R.id.eightShare).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        processClick(8);
      }
    });
    findViewById(R.id.nineShare).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        processClick(9);
      }
    });
    findViewById(R.id.tenShare).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        processClick(10);
      }
    });
    findViewById(R.id.elevenShare).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        processClick(11);
      }
    });
    findViewById(R.id.twelveShare).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        processClick(12);
      }
    });
    findViewById(R.id.thirteenShare).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        processClick(13);
      }
    });
    findViewById(R.id.fourteenShare).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        processClick(14);
      }
    });
    findViewById(R.id.fifteenShare).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        processClick(15);
      }
    });

    // Sticker indexing is requested on every launch until reportStickersIndexed has stored the
    // flag.
    SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
    boolean stickersIndexed = prefs.getBoolean("stickersIndexed", false);
    if (!stickersIndexed) GboardStickerIndexingUtil.setStickers(this, FirebaseAppIndex.getInstance());
    animTime = prefs.getLong("animTime", 0);
    firstTutorial = prefs.getBoolean("firstTutorial", true);
    bringUpTutorial = prefs.getBoolean("bringUpTutorial", false);

    // The benchmark and a pending tutorial both run in portrait only; resetScreen releases the
    // lock later.
    if (bringUpTutorial || animTime == 0) setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
  }

  // this method is called to report that we successfully set the stickers, so this hack of putting in shared preferences
  // doesn't have to be done every time
  public void reportStickersIndexed() {
    // Commits the flag synchronously, so the next onCreate skips
    // GboardStickerIndexingUtil.setStickers.
    SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
    SharedPreferences.Editor editor = prefs.edit();
    editor.putBoolean("stickersIndexed", true);
    editor.commit();
  }

  // we're requesting access to write to external storage
  @Override
  public void onRequestPermissionsResult(int requestCode,
                                         @NonNull String[] permissions,
                                         @NonNull int[] grantResults) {
    // grantResults follows the order of the requested array, so index 0 is write access and index
    // 1 is read access. A result with fewer than two entries also counts as refused and closes the
    // activity.
    if (requestCode == 1) {
      if (grantResults.length < 2 || grantResults[0] != PackageManager.PERMISSION_GRANTED
          || grantResults[1] != PackageManager.PERMISSION_GRANTED) {
        Toast.makeText(this, "Please allow access to external storage to use the Chibird app", Toast.LENGTH_LONG).show();
        finish();
      } else {
        // Clearing the flag lets the following onResume start the benchmark now that the files are
        // set up.
        requestingPermission = false;
        boolean result = ChibirdHelper.setUpFilesExternal(this);
        if (!result) {
          Toast.makeText(this, "An error occurred with the Chibird app...", Toast.LENGTH_LONG).show();
          finish();
        }
      }
    }
  }

  /**
   * Turns the original sticker's screen coordinates into margins inside the holder layout by
   * subtracting the holder's own screen y, so the overlay lands on the sticker. x is used
   * unchanged, which relies on the holder starting at the left edge of the screen.
   */
  private void setMovingImageParams(int x, int y, int width, int height) {
    View v = findViewById(R.id.holder);
    int[] array = new int[2];
    v.getLocationOnScreen(array);
    int yOffset = array[1]; // in my experience, this is the space between the ScrollView and the top of the screen, which is the notification bar
    RelativeLayout.LayoutParams renderParams = new RelativeLayout.LayoutParams(width, height);
    renderParams.setMargins(x, y - yOffset, 0, 0);
    movingImage.setLayoutParams(renderParams);
  }

  // NOTE - this is only an internal helper; these IDs don't actually mean anything, they don't map to the sticker number in GBoard or whatever
  public int getOriginalStickerID(int stickerIndex) {
    // Maps indices 1..15 to their view IDs. Any other index shows a toast, finishes the activity
    // and returns -1, which processClick checks before using the result.
    int id;
    switch (stickerIndex) {
      case 1: id = R.id.oneShare; break;
      case 2: id = R.id.twoShare; break;
      case 3: id = R.id.threeShare; break;
      case 4: id = R.id.fourShare; break;
      case 5: id = R.id.fiveShare; break;
      case 6: id = R.id.sixShare; break;
      case 7: id = R.id.sevenShare; break;
      case 8: id = R.id.eightShare; break;
      case 9: id = R.id.nineShare; break;
      case 10: id = R.id.tenShare; break;
      case 11: id = R.id.elevenShare; break;
      case 12: id = R.id.twelveShare; break;
      case 13: id = R.id.thirteenShare; break;
      case 14: id = R.id.fourteenShare; break;
      case 15: id = R.id.fifteenShare; break;
      default:
        Toast.makeText(this, "Chibird Keyboard encountered an unexpected error...", Toast.LENGTH_LONG).show();
        id = -1;
        finish();
    }
    return id;
  }

  public int getOriginalStickerResource(int stickerIndex) {
    // Uses the same 1..15 mapping and -1 failure path as getOriginalStickerID, but returns the
    // drawable shown on the overlay.
    int src;
    switch (stickerIndex) {
      case 1: src = R.drawable.sticker_excitementsm; break;
      case 2: src = R.drawable.sticker_flowerychibirdsm; break;
      case 3: src = R.drawable.sticker_thumbsupsm; break;
      case 4: src = R.drawable.sticker_sleepchibirdsmb; break;
      case 5: src = R.drawable.sticker_lovesm; break;
      case 6: src = R.drawable.sticker_jokechibirdsm; break;
      case 7: src = R.drawable.sticker_hungrysm; break;
      case 8: src = R.drawable.sticker_hmmmchibirdsm; break;
      case 9: src = R.drawable.sticker_sadsm; break;
      case 10: src = R.drawable.sticker_scaredchibirdsm; break;
      case 11: src = R.drawable.sticker_sparklepenguin; break;
      case 12: src = R.drawable.sticker_tiredchibird; break;
      case 13: src = R.drawable.sticker_angersm; break;
      case 14: src = R.drawable.sticker_confusedchibirdsm; break;
      case 15: src = R.drawable.sticker_dotpenguin; break;
      default:
        Toast.makeText(this, "Chibird Keyboard encountered an unexpected error...", Toast.LENGTH_LONG).show();
        src = -1;
        finish();
    }
    return src;
  }

  private int getStickerY(int whichSticker) {
    // Returns the top of the sticker's row within the scroll content, with three stickers per row
    // in portrait and five in landscape. Sticker 8 in portrait sits in the third row at 2 *
    // rowHeight, which is 692 for rowHeight 346. First-row and out-of-range indices give 0.
    int stickerY = 0;
    // find the Y of the row the sticker is on
    int orientation = getResources().getConfiguration().orientation;
    if (orientation == Configuration.ORIENTATION_PORTRAIT) {
      // rows 2 through 5
      if (whichSticker == 4 || whichSticker == 5 || whichSticker == 6) stickerY = rowHeight;
      else if (whichSticker == 7 || whichSticker == 8 || whichSticker == 9) stickerY = rowHeight * 2;
      else if (whichSticker == 10 || whichSticker == 11 || whichSticker == 12) stickerY = rowHeight * 3;
      else if (whichSticker == 13 || whichSticker == 14 || whichSticker == 15) stickerY = rowHeight * 4;
    } else {
      // rows 2 and 3
      if (whichSticker == 6 || whichSticker == 7 || whichSticker == 8 || whichSticker == 9 || whichSticker == 10)
        stickerY = rowHeight;
      else if (whichSticker == 11 || whichSticker == 12 || whichSticker == 13 || whichSticker == 14 || whichSticker == 15)
        stickerY = rowHeight * 2;
    }
    return stickerY;
  }

  private void handleScrolling(int whichSticker) {
    // first, find the Y of the row on which the sticker the user selected is
    int stickerY = getStickerY(whichSticker);

    // then scroll until the sticker is on screen
    ScrollView sv = (ScrollView) findViewById(R.id.shareScrollView);
    int vHeight = sv.getHeight();
    // this is the y of the top of the ScrollView
    int lowerY = sv.getScrollY();
    // this is the bottom of the ScrollView
    int upperY = lowerY + vHeight;
    // Scrolls only when the row lies outside the viewport. A row above it becomes the new scroll
    // top; a row below it is aligned to the viewport bottom. Example: a 1500-pixel viewport at
    // scroll 0 and sticker 14 in portrait with rowHeight 346 give row top 1384 and bottom 1730, so
    // the view scrolls to 230.
    if (stickerY < lowerY) sv.scrollTo(0, stickerY);
    else if ((stickerY + rowHeight) > upperY) sv.scrollTo(0, ((stickerY + rowHeight) - vHeight));
  }

  // start the animation or the share for the clicked sticker
  private void processClick(int whichSticker) {
    // if we're in between stickers, don't let any click do anything
    if (shareDone && currTutorialSlide == 100) {
      // we immedately know we're starting an animation on a click
      shareDone = false;

      // Taps are accepted only when idle, meaning shareDone is true and currTutorialSlide holds
      // the 100 set by resetScreen. shareDone turns false at once, so later taps are dropped until
      // something calls resetScreen, usually onResume after the chooser returns. Scrolling, banner
      // and help stay locked until then.
      blockScroll = true;
      findViewById(R.id.bannerImage).setClickable(false);
      findViewById(R.id.helpButton).setClickable(false);
      currentSticker = whichSticker;
      handleScrolling(whichSticker);
      int originalID = getOriginalStickerID(whichSticker);
      int originalResource = getOriginalStickerResource(whichSticker);
      // The original view is hidden and the overlay takes its place and size, so the animation
      // appears to lift the sticker itself; resetScreen makes all fifteen visible again.
      if (originalID != -1 && originalResource != -1) {
        // next, render the animation sticker on top of the original sticker
        View originalImageView = findViewById(originalID);
        originalImageView.setVisibility(View.INVISIBLE);

        // set the coordinates and size of the moving image to match the selected image
        int[] array = new int[2];
        originalImageView.getLocationOnScreen(array);
        int x = array[0];
        int y = array[1];
        setMovingImageParams(x, y, originalImageView.getWidth(), originalImageView.getHeight());
        movingImage.setImageResource(originalResource);
        movingImage.setVisibility(View.VISIBLE);

        // only do animation if enough time has passed - we time how long it took to do a round of animation, so we don't
        // do the animation if the device is super fast
        if (animTime < MAX_ALLOWABLE_TIME) {
          // Runs when the measured chain took under 800 ms, e.g. animTime 650, with the shade
          // animating alongside. The share then comes from scaleUp3's end callback. Clearing the
          // flag keeps an earlier cancellation from stopping this run.
          animWasCanceled = false;
          movingImage.startAnimation(scaleUp1);
          // initiate the screen shade
          shader.setAlpha(1);
          shader.startAnimation(shade);
        }
        else {
          // animTime of 800 or more, e.g. 1200, skips the animation and shares at once behind a
          // fixed 0.75 shade.
          shader.setAlpha(.75f);
          shareSticker(whichSticker);
        }
      }
    }
  }

  // called when the user selects a sticker, or when the animation is fast enough that we just auto-sticker
  private void shareSticker(int whichSticker) {
    // Indices 1..15 share the file at position index minus one in ChibirdHelper.imageFilesExt, as
    // a file URI of type image/png, through a chooser. The chooser starts only if some activity
    // resolves the send intent; otherwise nothing opens. If the path cannot be resolved, a toast
    // is shown and the activity finishes.
    if (whichSticker >= 1 && whichSticker <= 15) {
      Uri uri;
      File stickerFile = ChibirdHelper.imageFilesExt[whichSticker - 1];
      try {
        uri = Uri.parse("file://" + stickerFile.getCanonicalPath());
      } catch (Exception e) {
        Toast.makeText(this, "An error occurred sharing the sticker", Toast.LENGTH_LONG).show();
        finish();
        return;
      }

      Intent genericShareIntent = new Intent().setAction(Intent.ACTION_SEND)
          .setType("image/png")
          .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
          .putExtra(Intent.EXTRA_STREAM, uri);

      String pickerTitle = "Send this sticker via which application?";
      Intent sharedChooser = Intent.createChooser(genericShareIntent, pickerTitle);

      if (genericShareIntent.resolveActivity(getPackageManager()) != null) startActivity(sharedChooser);
    }
    // automatically pull up the tutorial if it's the first time, and don't reset the screen
    else {
      // Any other index, such as the -1 from the benchmark run, ends here. On first use it opens
      // the tutorial directly at slide 0 under a 0.75 shade. shareDone becomes true without
      // resetScreen, so currTutorialSlide stays away from 100 and taps remain blocked until
      // resetScreen runs.
      if (firstTutorial) {
        shader.setAlpha(.75f);
        shader.invalidate();

        findViewById(R.id.tutorialPicker).setVisibility(View.GONE);
        findViewById(R.id.tutorialHolder).setVisibility(View.VISIBLE);
        currTutorialSlide = 0;
        setTutorialSlide(currTutorialSlide);
      }
      shareDone = true;
    }
  }

  // reset the screen after the animation is done
  private void resetScreen() {
    // Returns all shared state to idle: shade off, overlay hidden, scrolling, help and banner
    // enabled, all stickers visible, shareDone true and the 100 marker that lets processClick
    // accept taps. It also releases the portrait lock.
    shader.setAlpha(0f);
    shader.invalidate();

    movingImage.setVisibility(View.GONE);

    blockScroll = false;

    // 100 lies outside the slide range 0..5 and marks "no tutorial open" for processClick.
    currTutorialSlide = 100;
    findViewById(R.id.tutorialHolder).setVisibility(View.GONE);
    findViewById(R.id.tutorialPicker).setVisibility(View.GONE);
    // Once any slide has been seen, the first-run tutorial is marked done in memory and in
    // preferences, so later tutorials link arrows only within each section.
    if (tutorialEvenShown && firstTutorial) {
      firstTutorial = false;
      SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
      SharedPreferences.Editor editor = prefs.edit();
      editor.putBoolean("firstTutorial", firstTutorial);
      editor.commit();
    }
    findViewById(R.id.helpButton).setClickable(true);
    findViewById(R.id.bannerImage).setClickable(true);

    findViewById(R.id.oneShare).setVisibility(View.VISIBLE);
    findViewById(R.id.twoShare).setVisibility(View.VISIBLE);
    findViewById(R.id.threeShare).setVisibility(View.VISIBLE);
    findViewById(R.id.fourShare).setVisibility(View.VISIBLE);
    findViewById(R.id.fiveShare).setVisibility(View.VISIBLE);
    findViewById(R.id.sixShare).setVisibility(View.VISIBLE);
    findViewById(R.id.sevenShare).setVisibility(View.VISIBLE);
    findViewById(R.id.eightShare).setVisibility(View.VISIBLE);
    findViewById(R.id.nineShare).setVisibility(View.VISIBLE);
    findViewById(R.id.tenShare).setVisibility(View.VISIBLE);
    findViewById(R.id.elevenShare).setVisibility(View.VISIBLE);
    findViewById(R.id.twelveShare).setVisibility(View.VISIBLE);
    findViewById(R.id.thirteenShare).setVisibility(View.VISIBLE);
    findViewById(R.id.fourteenShare).setVisibility(View.VISIBLE);
    findViewById(R.id.fifteenShare).setVisibility(View.VISIBLE);

    shareDone = true;

    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
  }

  public void redirectToChibird(View unused) {
    // Opens a fixed web page through ACTION_VIEW in whatever app handles it; the View parameter is
    // ignored.
    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.sticker-comics.example"));
    startActivity(intent);
  }

  // if we're in portrait mode, bring up the tutorial
  // otherwise, set a flag so that when we do get flipped to portrait mode, we bring up the tutorial then
  public void showTutorial(View unused) {
    // In landscape it stores the request and asks for portrait; if the activity is then created
    // again, onCreate reads the flag and onResume calls this method again. In portrait it clears
    // the request, disables help and banner, blocks scrolling and shows the section picker under a
    // 0.75 shade. Setting currTutorialSlide to 0 also stops processClick from accepting taps.
    int orientation = getResources().getConfiguration().orientation;
    // if landscape, set the flag
    if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
      SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
      SharedPreferences.Editor editor = prefs.edit();
      editor.putBoolean("bringUpTutorial", true);
      editor.commit();
      setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    } else {
      SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
      SharedPreferences.Editor editor = prefs.edit();
      editor.putBoolean("bringUpTutorial", false);
      editor.commit();
      bringUpTutorial = false;

      setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
      findViewById(R.id.helpButton).setClickable(false);
      findViewById(R.id.bannerImage).setClickable(false);
      findViewById(R.id.tutorialPicker).setVisibility(View.VISIBLE);
      blockScroll = true;
      currTutorialSlide = 0;
      shader.setAlpha(.75f);
      shader.invalidate();
    }
  }

  /**
   * Serves both the section buttons in the picker and the arrows. Section buttons jump to slide 0,
   * 2, 4 or 5; arrows step by one and are clamped to 0..5. An unlisted ID keeps the current slide.
   */
  public void setTutorialPage(View view) {
    findViewById(R.id.tutorialPicker).setVisibility(View.GONE);
    findViewById(R.id.tutorialHolder).setVisibility(View.VISIBLE);

    switch (view.getId()) {
      case R.id.tutorialRight:
        currTutorialSlide++;
        if (currTutorialSlide > 5) currTutorialSlide = 5;
        break;
      case R.id.tutorialLeft:
        currTutorialSlide--;
        if (currTutorialSlide < 0) currTutorialSlide = 0;
        break;
      case R.id.tutorialEnableKeyboard:
        currTutorialSlide = 0;
        break;
      case R.id.tutorialSwitchToKeyboard:
        currTutorialSlide = 2;
        break;
      case R.id.tutorialSendFromApp:
        currTutorialSlide = 4;
        break;
      case R.id.tutorialSendFromGboard:
        currTutorialSlide = 5;
        break;
    }
    setTutorialSlide(currTutorialSlide);
  }

  private void setTutorialSlide(int whichSlide) {
    // Shows tutorial image whichSlide + 1. Outside the first run, arrows link only the slides
    // within a section (0 and 1, 2 and 3), and 4 and 5 stand alone. During the first run, arrows
    // chain all six slides. Indices outside 0..5 only set the seen flag.
    tutorialEvenShown = true;
    switch (whichSlide) {
      case 0:
        ((ImageView) findViewById(R.id.tutorial)).setImageResource(R.drawable.tutorial1);
        findViewById(R.id.tutorialLeft).setVisibility(View.GONE);
        findViewById(R.id.tutorialRight).setVisibility(View.VISIBLE);

        break;
      case 1:
        ((ImageView) findViewById(R.id.tutorial)).setImageResource(R.drawable.tutorial2);
        findViewById(R.id.tutorialLeft).setVisibility(View.VISIBLE);
        findViewById(R.id.tutorialRight).setVisibility(View.GONE);
        if (firstTutorial) findViewById(R.id.tutorialRight).setVisibility(View.VISIBLE);
        break;
      case 2:
        ((ImageView) findViewById(R.id.tutorial)).setImageResource(R.drawable.tutorial3);
        findViewById(R.id.tutorialLeft).setVisibility(View.GONE);
        findViewById(R.id.tutorialRight).setVisibility(View.VISIBLE);
        if (firstTutorial) findViewById(R.id.tutorialLeft).setVisibility(View.VISIBLE);
        break;
      case 3:
        ((ImageView) findViewById(R.id.tutorial)).setImageResource(R.drawable.tutorial4);
        findViewById(R.id.tutorialLeft).setVisibility(View.VISIBLE);
        findViewById(R.id.tutorialRight).setVisibility(View.GONE);
        if (firstTutorial) findViewById(R.id.tutorialRight).setVisibility(View.VISIBLE);
        break;
      case 4:
        ((ImageView) findViewById(R.id.tutorial)).setImageResource(R.drawable.tutorial5);
        findViewById(R.id.tutorialLeft).setVisibility(View.GONE);
        findViewById(R.id.tutorialRight).setVisibility(View.GONE);
        if (firstTutorial) {
          findViewById(R.id.tutorialLeft).setVisibility(View.VISIBLE);
          findViewById(R.id.tutorialRight).setVisibility(View.VISIBLE);

        }
        break;
      case 5:
        ((ImageView) findViewById(R.id.tutorial)).setImageResource(R.drawable.tutorial6);
        findViewById(R.id.tutorialLeft).setVisibility(View.GONE);
        findViewById(R.id.tutorialRight).setVisibility(View.GONE);
        if (firstTutorial) {
          findViewById(R.id.tutorialLeft).setVisibility(View.VISIBLE);
        }
        break;
    }
  }

  public void closeTutorial(View view) {
    // Closing is ignored while animTime is still 0, i.e. before the benchmark has finished.
    if (animTime != 0) resetScreen();
  }

  // cancel animations, remove moving image from screen
  // that way when we come back, we can just reset the screen
  @Override
  protected void onStop() {
    super.onStop();
    // Stops the pending benchmark delay. If a run is unfinished, the chain is cancelled; the
    // screen is reset only once animTime exists, otherwise the next onResume restarts the
    // benchmark. The first-run tutorial is also marked done if any slide was seen.
    secPauseThenBenchmark.cancel();
    if (!shareDone) {
      animWasCanceled = true;
      movingImage.clearAnimation();
      if (animTime != 0) resetScreen();
    }
    if (tutorialEvenShown && firstTutorial) {
      firstTutorial = false;
      SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
      SharedPreferences.Editor editor = prefs.edit();
      editor.putBoolean("firstTutorial", firstTutorial);
      editor.commit();
    }
  }

  @Override
  protected void onResume() {
    super.onResume();
    // Three paths. With no measurement yet and no permission dialog pending, it runs the
    // benchmark: portrait lock, controls disabled, currentSticker -1, then the one-second delay. A
    // stored tutorial request reopens the tutorial. Otherwise the screen is reset, which also
    // clears the state left behind by a share.
    if (animTime == 0 && !requestingPermission) {
      setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
      currentSticker = -1;
      findViewById(R.id.helpButton).setClickable(false);
      findViewById(R.id.bannerImage).setClickable(false);
      shareDone = false;
      blockScroll = true;
      animWasCanceled = false;
      secPauseThenBenchmark.start();
    } else if (bringUpTutorial) {
      showTutorial(null);
    } else {
      shareDone = true;
      resetScreen();
    }
  }

  @Override
  public void onBackPressed() {
    // the back button won't terminate the app if it's in the middle of doing stuff
    if (animTime != 0) {
      if (!shareDone) {
        animWasCanceled = true;
        movingImage.clearAnimation();
        resetScreen();
      } else if (findViewById(R.id.tutorialHolder).getVisibility() == View.VISIBLE) {
        if (firstTutorial) closeTutorial(null);
        else {
          findViewById(R.id.tutorialHolder).setVisibility(View.GONE);
          findViewById(R.id.tutorialPicker).setVisibility(View.VISIBLE);
        }
      } else if (findViewById(R.id.tutorialPicker).getVisibility() == View.VISIBLE) resetScreen();
      else super.onBackPressed();
    }
  }
}
