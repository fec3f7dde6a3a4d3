/*
 * Runs an input method whose keyboard shows a grid of fifteen sticker buttons and commits the
 * chosen image straight into the focused editor as rich content. onStartInput reads which image
 * MIME types the editor accepts and whether an activity in the editor's own package handles an
 * image send. It then picks one of four screens: the sticker grid, a share-only notice, a
 * no-stickers notice, or an update notice for an older messenger version. onCreateInputView
 * applies the same choice when the view is first built. sendImage turns a file into a content URI,
 * grants read access and commits it, and onFinishInput then schedules
 * DeleteFromFacebookGalleryService if the commit went to the messenger package.
 */
package com.elrivik.chibird.chibirdkeyboard;

import android.app.AlarmManager;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.ClipDescription;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.inputmethodservice.InputMethodService;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.support.v13.view.inputmethod.EditorInfoCompat;
import android.support.v13.view.inputmethod.InputConnectionCompat;
import android.support.v13.view.inputmethod.InputContentInfoCompat;
import android.support.v4.content.FileProvider;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.List;

public class ChibirdKeyboard extends InputMethodService {
    InputMethodManager myInputMethodManager;

    /**
     * Compared with the major version, which is the digits before the first dot of the installed
     * package's versionName. For example, "105.2" gives 105 < 106, so the update screen is shown,
     * while "106.0" gives 106 and it is not.
     */
    static final int OLDEST_SUPPORTED_FACEBOOK_VERSION_NUMBER = 106;

    public ChibirdKeyboard() {
        super();
    }

    /**
     * Lets the anonymous ClickableSpan below use the service as a Context, since inside that inner
     * class this would be the span.
     */
    ChibirdKeyboard keyboard = this;
    /**
     * Null until onCreateInputView runs, so onStartInput and onFinishInput check it before
     * touching any view.
     */
    View keyboardView;

    /**
     * Set by onStartInput from the editor's declared content MIME types; getFileForSend and
     * sendImage both prefer PNG, then JPEG, then GIF.
     */
    boolean canPNG = false;
    boolean canJPG = false;
    boolean canGIF = false;
    /**
     * Set by getActivityToShareTo, which sets only the flag of the first type whose ACTION_SEND
     * handler matched.
     */
    boolean canShareJPG = false;
    boolean canShareGIF = false;
    boolean canSharePNG = false;

    /**
     * Screen state chosen in onStartInput and read by onCreateInputView; oldFacebook is checked
     * first there, so it wins even though noStickersAvailable is also true in that case.
     */
    boolean noStickersAvailable = false;
    boolean onlyShare = false;
    boolean oldFacebook = false;

    /**
     * Becomes true once a sticker is committed into the messenger package, which makes
     * onFinishInput schedule the gallery cleanup.
     */
    boolean shouldDeleteFromFB = false;

    @Override
    public void onCreate() {
        super.onCreate();
        myInputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);

        shouldDeleteFromFB = false;
        // If the helper setup reports failure, a toast is shown and the service stops itself.
        boolean result = ChibirdHelper.setUpFilesInternal(this);
        if (!result) {
            Toast.makeText(this, "An error occurred creating the keyboard", Toast.LENGTH_LONG).show();
            stopSelf();
        }
    }

    @Override
    public View onCreateInputView() {
        // Inflated without a parent, so each area gets explicit LayoutParams below; setUpButtons
        // relies on keyboardView already being set.
        keyboardView = getLayoutInflater().inflate(R.layout.input, null);
        setUpButtons();

        int width = getMaxWidth();
        // Uses the full display height rather than the window's, so the keyboard takes a fixed
        // share of the screen.
        int height = Resources.getSystem().getDisplayMetrics().heightPixels;

        int orientation = getResources().getConfiguration().orientation;
        switch(orientation) {
            // Portrait: 40% of the height, split 85/15 between the sticker area and the bottom
            // bar. The integer division happens before the multiply, so height 1920 gives 768,
            // then 652 and 115 pixels.
            case Configuration.ORIENTATION_PORTRAIT:
                LinearLayout.LayoutParams paramsStickerPortrait = new LinearLayout.LayoutParams(
                        width,
                        (int) (4 * height /10  * 0.85)
                );
                keyboardView.findViewById(R.id.stickerArea).setLayoutParams(paramsStickerPortrait);

                LinearLayout.LayoutParams paramsNav = new LinearLayout.LayoutParams(
                        width,
                        (int) (4 * height /10 * 0.15)
                );
                keyboardView.findViewById(R.id.bottomBar).setLayoutParams(paramsNav);
                break;
            // Landscape and any other orientation use half the height, split 80/20; height 1080
            // gives 540, then 432 and 108 pixels.
            case Configuration.ORIENTATION_LANDSCAPE:
            default:
                LinearLayout.LayoutParams paramsStickerLandscape = new LinearLayout.LayoutParams(
                        width,
                        (int) (1 * height /2 * 0.8)
                );
                keyboardView.findViewById(R.id.stickerArea).setLayoutParams(paramsStickerLandscape);

                LinearLayout.LayoutParams paramsNavLandscape = new LinearLayout.LayoutParams(
                        width,
                        (int) (1 * height /2 * 0.2)
                );
                keyboardView.findViewById(R.id.bottomBar).setLayoutParams(paramsNavLandscape);
                break;
        }

        // The span offsets below index into this exact text, so editing the message means moving
        // 113 and 145 so the clickable range still covers the intended words.
        SpannableString ss = new SpannableString("It looks like you can't send Chibird stickers directly from the keyboard to this input field. Eep! Try using the share feature in the Chibird app to send a sticker to this application!");
        // NEW_TASK is required because the activity is started from a service, not from an
        // activity.
        ClickableSpan clickableSpan = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                Intent i = new Intent(keyboard, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(i);
            }
        };
        ss.setSpan(clickableSpan, 113, 145, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        TextView textView = (TextView)keyboardView.findViewById(R.id.shareText2);
        textView.setText(ss);
        // Without LinkMovementMethod the TextView would not pass taps on to the ClickableSpan.
        textView.setMovementMethod(LinkMovementMethod.getInstance());

        // Hides the switch button when the system says no switch should be offered for this window
        // token; before KitKat the button always stays visible.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && !myInputMethodManager.shouldOfferSwitchingToNextInputMethod(getToken())) {
                keyboardView.findViewById(R.id.nextButton).setClickable(false);
                keyboardView.findViewById(R.id.nextButton).setVisibility(View.INVISIBLE);
        }

        // Same four-way screen choice as in onStartInput, applied here because onStartInput can
        // run before this view exists, so the two must stay in sync.
        if (oldFacebook) {
            keyboardView.findViewById(R.id.scrollView).setVisibility(View.GONE);
            keyboardView.findViewById(R.id.noStickers).setVisibility(View.GONE);
            keyboardView.findViewById(R.id.shareOnly2).setVisibility(View.VISIBLE);
            keyboardView.findViewById(R.id.mustShareChibird).setVisibility(View.GONE);
            keyboardView.findViewById(R.id.updateMessengerText).setVisibility(View.VISIBLE);
            // Zero height with weight 1 lets the notice take the leftover space in its parent,
            // whereas the share-only case wraps its content with weight 0.
            keyboardView.findViewById(R.id.shareText2).setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1.0F));
        } else if (noStickersAvailable) {
            keyboardView.findViewById(R.id.scrollView).setVisibility(View.GONE);
            keyboardView.findViewById(R.id.noStickers).setVisibility(View.VISIBLE);
            keyboardView.findViewById(R.id.shareOnly2).setVisibility(View.GONE);
        } else if (onlyShare) {
            keyboardView.findViewById(R.id.scrollView).setVisibility(View.GONE);
            keyboardView.findViewById(R.id.noStickers).setVisibility(View.GONE);
            keyboardView.findViewById(R.id.shareOnly2).setVisibility(View.VISIBLE);
            keyboardView.findViewById(R.id.mustShareChibird).setVisibility(View.VISIBLE);
            keyboardView.findViewById(R.id.updateMessengerText).setVisibility(View.GONE);
            keyboardView.findViewById(R.id.shareText2).setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0.0F));
        } else {
            keyboardView.findViewById(R.id.scrollView).setVisibility(View.VISIBLE);
            keyboardView.findViewById(R.id.noStickers).setVisibility(View.GONE);
            keyboardView.findViewById(R.id.shareOnly2).setVisibility(View.GONE);
        }

        return keyboardView;
    }


    /**
     * Row height is a third of (width − 40) in portrait and a fifth of (width − 60) otherwise. For
     * example, width 1080 in portrait gives 1040/3 = 346, and width 1920 in landscape gives 1860/5
     * = 372.
     */
    private void setUpButtons() {
        int width = getMaxWidth();
        int height;
        int orientation = getResources().getConfiguration().orientation;
        switch(orientation) {
            case Configuration.ORIENTATION_PORTRAIT:
                height = (width - 40)/3;
                break;
            case Configuration.ORIENTATION_LANDSCAPE:
                height = (width - 60)/5;
                break;
            default:
                height = (width - 60)/5;
                break;
        }
        LinearLayout.LayoutParams buttonLps = new LinearLayout.LayoutParams(
                width, height
        );
        keyboardView.findViewById(R.id.row1).setLayoutParams(buttonLps);
        keyboardView.findViewById(R.id.row2).setLayoutParams(buttonLps);
        keyboardView.findViewById(R.id.row3).setLayoutParams(buttonLps);

        // rows 4 and 5 are only sized in portrait
        switch(orientation) {
            case Configuration.ORIENTATION_PORTRAIT:
                keyboardView.findViewById(R.id.row4).setLayoutParams(buttonLps);
                keyboardView.findViewById(R.id.row5).setLayoutParams(buttonLps);
                break;
            case Configuration.ORIENTATION_LANDSCAPE:
                break;
            default:
                break;
        }

        // Each sticker button passes its 1-based position to sendImage, which maps it to index
        // image − 1 of the helper's file arrays.
        keyboardView.findViewById(R.id.nextButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) { goToNext();}
        });
        keyboardView.findViewById(R.id.one).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) { sendImage(1);}
        });
        keyboardView.findViewById(R.id.two).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) { sendImage(2);}
        });
        keyboardView.findViewById(R.id.three).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) { sendImage(3);}
        });
        keyboardView.findViewById(R.id.four).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) { sendImage(4);}
        });
        keyboardView.findViewById(R.id.five).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) { sendImage(5);}
        });
        keyboardView.findViewById(R.id.six).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) { sendImage(6);}
        });
        keyboardView.findViewById(R.id.seven).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) { sendImage(7);}
        });
        keyboardView.findViewById(R.id.eight).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) { sendImage(8);}
        });
        keyboardView.findViewById(R.id.nine).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) { sendImage(9);}
        });
        keyboardView.findViewById(R.id.ten).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) { sendImage(10);}
        });
        keyboardView.findViewById(R.id.eleven).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) { sendImage(11);}
        });
        keyboardView.findViewById(R.id.twelve).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) { sendImage(12);}
        });
        keyboardView.findViewById(R.id.thirteen).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) { sendImage(13);}
        });
        keyboardView.findViewById(R.id.fourteen).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) { sendImage(14);}
        });
        keyboardView.findViewById(R.id.fifteen).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) { sendImage(15);}
        });
    }

    /**
     * Returns the file at index image − 1 from the array of the first accepted format (PNG, then
     * JPEG, then GIF), or null when the editor accepts none; this order must match the MIME type
     * chosen in sendImage.
     */
    private File getFileForSend(int image) {
        if (canPNG)
            return ChibirdHelper.imageFiles[image - 1];
        else if (canJPG)
            return ChibirdHelper.imageFilesJpg[image - 1];
        else if (canGIF)
            return ChibirdHelper.imageFilesGif[image - 1];
        else
            return null;
    }

    /**
     * Returns early with a toast when there is no editor info or no sendable file; otherwise it
     * builds a content URI, arranges read access and calls commitContent.
     */
    private void sendImage(int image) {
        EditorInfo currentEditorInfo = getCurrentInputEditorInfo();
        if (currentEditorInfo == null) {
            Toast.makeText(this, "An error occurred connecting to the messenger application", Toast.LENGTH_LONG).show();
            return;
        }

        File pic = getFileForSend(image);
        if (pic == null) {
            Toast.makeText(this, "An error occurred retrieving the sticker", Toast.LENGTH_LONG).show();
            return;
        }

        // The package name is passed as the FileProvider authority, so the app's declared provider
        // has to use that same authority.
        Uri uri = FileProvider.getUriForFile(this, getPackageName(), pic);

        // From API 25 the read grant travels with the commit flag; earlier versions get an
        // explicit grant to the editor's package instead.
        int flag = 0;
        if (Build.VERSION.SDK_INT >= 25)
            flag = InputConnectionCompat.INPUT_CONTENT_GRANT_READ_URI_PERMISSION;
        else {
            try {
                grantUriPermission(currentEditorInfo.packageName, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
            } catch(Exception e) {
                // the sticker is still committed without the grant
            }
        }

        // Uses the same PNG, JPEG, GIF precedence as getFileForSend, so the declared type matches
        // the file actually sent.
        String type = canPNG ? "image/png" : (canJPG ? "image/jpeg" : "image/gif");
        InputContentInfoCompat inputContentInfoCompat = new InputContentInfoCompat(
                uri,
                new ClipDescription("A chibird sticker!!", new String[] {type}),
                null
        );
        InputConnectionCompat.commitContent(
                getCurrentInputConnection(),
                getCurrentInputEditorInfo(),
                inputContentInfoCompat,
                flag,
                null
        );

            // Only a commit into the messenger package arms the cleanup in onFinishInput.
            if (currentEditorInfo.packageName.equals("com.facebook.orca"))
                shouldDeleteFromFB = true;
    }

    /**
     * Clears the three share flags, then queries ACTION_SEND handlers for image/jpeg, image/gif
     * and image/png in that order. It returns the first activity whose package equals the
     * editor's, ignoring case. Null editor info or no match returns null with all flags left
     * false.
     */
    private ActivityInfo getActivityToShareTo(EditorInfo editorInfo) {
        ActivityInfo retActToShareTo = null;
        canShareJPG = false;
        canShareGIF = false;
        canSharePNG = false;
        if (editorInfo == null)
            return retActToShareTo;
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.setType("image/jpeg");
        List<ResolveInfo> actsJpg = getPackageManager().queryIntentActivities(sendIntent, 0);
        for (ResolveInfo rinfo : actsJpg) {
            if (editorInfo.packageName.equalsIgnoreCase(rinfo.activityInfo.packageName)) {
                canShareJPG = true;
                retActToShareTo = rinfo.activityInfo;
                return retActToShareTo;
            }
        }

        sendIntent.setType("image/gif");
        List<ResolveInfo> actsGif = getPackageManager().queryIntentActivities(sendIntent, 0);
        for (ResolveInfo rinfo : actsGif) {
            if (editorInfo.packageName.equalsIgnoreCase(rinfo.activityInfo.packageName)) {
                canShareGIF = true;
                retActToShareTo = rinfo.activityInfo;
                return retActToShareTo;
            }
        }

        sendIntent.setType("image/png");
        List<ResolveInfo> actsPng = getPackageManager().queryIntentActivities(sendIntent, 0);
        for (ResolveInfo rinfo : actsPng) {
            if (editorInfo.packageName.equalsIgnoreCase(rinfo.activityInfo.packageName)) {
                canSharePNG = true;
                retActToShareTo = rinfo.activityInfo;
                return retActToShareTo;
            }
        }

        return retActToShareTo;
    }

    /**
     * Reads the token from the input method dialog's window attributes; it is null before a window
     * exists, and the switch calls receive it as is.
     */
    private IBinder getToken() {
        Window window;
        Dialog dialog = this.getWindow();

        IBinder token = null;

        if (dialog != null) {
            if ((window = dialog.getWindow()) != null) {
                WindowManager.LayoutParams layoutParams = window.getAttributes();
                token = layoutParams.token;
            }
        }
        return token;
    }

    /**
     * Holds getActivityToShareTo's result for the current editor; when no image type is accepted,
     * a non-null value selects the share-only screen.
     */
    ActivityInfo actToShareTo;

    private void goToNext(){
        // Passing false lets the switch move to any enabled input method, not only to subtypes of
        // this one.
        myInputMethodManager.switchToNextInputMethod(getToken(), false);
    }

    @Override
    public View onCreateCandidatesView() {
        // Returning null means no candidates strip is shown.
        return null;
    }

    /**
     * True only when the editor is the messenger package and its installed versionName has a dot
     * with a major part below OLDEST_SUPPORTED_FACEBOOK_VERSION_NUMBER. A missing package, no dot
     * or an unparsable major part all give false.
     */
    private boolean isOlderFacebook(EditorInfo editorInfo) {
        boolean retIsOlderFacebook = false;

        if (editorInfo.packageName.equals("com.facebook.orca")) {
            try {
                PackageInfo pInfo = getPackageManager().getPackageInfo("com.facebook.orca", 0);
                String versionName = pInfo.versionName;
                if (versionName.contains(".") && Integer.parseInt(versionName.substring(0, versionName.indexOf('.'))) < OLDEST_SUPPORTED_FACEBOOK_VERSION_NUMBER) {
                    retIsOlderFacebook = true;
                }
            } catch (PackageManager.NameNotFoundException nnfe) {
                // not installed: treated as not older
            } catch (NumberFormatException nfe) {
                // unparsable version: treated as not older
            }
        }
        return retIsOlderFacebook;
    }


    @Override
    public void onStartInput(EditorInfo attribute, boolean restarting) {
        // Each new editor starts from cleared accept flags, so nothing carries over from the
        // previous field.
        super.onStartInput(attribute, restarting);
        canPNG = false;
        canJPG = false;
        canGIF = false;
        actToShareTo = null;
        noStickersAvailable = false;

        String[] mimeTypes = EditorInfoCompat.getContentMimeTypes(attribute);
        for (String mimeType:mimeTypes) {
            if (ClipDescription.compareMimeTypes(mimeType, "image/png")) {
                canPNG = true;
            }
            if (ClipDescription.compareMimeTypes(mimeType, "image/jpeg")) {
                canJPG = true;
            }
            if (ClipDescription.compareMimeTypes(mimeType, "image/gif")) {
                canGIF = true;
            }
        }
        actToShareTo = getActivityToShareTo(attribute);

        // Priority is older version first, then no accepted type and no share target, then share
        // only, otherwise the grid. Each branch sets all three state flags and, if the view
        // exists, the matching visibilities.
        if (isOlderFacebook(attribute)) {
            noStickersAvailable = true;
            onlyShare = false;
            oldFacebook = true;
            if (keyboardView != null) {
                keyboardView.findViewById(R.id.scrollView).setVisibility(View.GONE);
                keyboardView.findViewById(R.id.noStickers).setVisibility(View.GONE);
                keyboardView.findViewById(R.id.shareOnly2).setVisibility(View.VISIBLE);
                keyboardView.findViewById(R.id.mustShareChibird).setVisibility(View.GONE);
                keyboardView.findViewById(R.id.updateMessengerText).setVisibility(View.VISIBLE);
                keyboardView.findViewById(R.id.shareText2).setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1.0F));
            }
        } else if (!canPNG && !canJPG && !canGIF && actToShareTo == null) {
            noStickersAvailable = true;
            onlyShare = false;
            oldFacebook = false;
            if (keyboardView != null) {
                keyboardView.findViewById(R.id.scrollView).setVisibility(View.GONE);
                keyboardView.findViewById(R.id.noStickers).setVisibility(View.VISIBLE);
                keyboardView.findViewById(R.id.shareOnly2).setVisibility(View.GONE);
            }
        } else if (!canPNG && !canJPG && !canGIF && actToShareTo != null) {
            noStickersAvailable = false;
            onlyShare = true;
            oldFacebook = false;
            if (keyboardView != null) {
                keyboardView.findViewById(R.id.scrollView).setVisibility(View.GONE);
                keyboardView.findViewById(R.id.noStickers).setVisibility(View.GONE);
                keyboardView.findViewById(R.id.shareOnly2).setVisibility(View.VISIBLE);
                keyboardView.findViewById(R.id.mustShareChibird).setVisibility(View.VISIBLE);
                keyboardView.findViewById(R.id.updateMessengerText).setVisibility(View.GONE);
                keyboardView.findViewById(R.id.shareText2).setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0.0F));
            }

        } else {
            noStickersAvailable = false;
            onlyShare = false;
            oldFacebook = false;
            if (keyboardView != null) {
                keyboardView.findViewById(R.id.scrollView).setVisibility(View.VISIBLE);
                keyboardView.findViewById(R.id.noStickers).setVisibility(View.GONE);
                keyboardView.findViewById(R.id.shareOnly2).setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onFinishInput() {
        // Resets the view to the grid scrolled to the top for the next field before possibly
        // scheduling the cleanup.
        super.onFinishInput();
        if (keyboardView != null) {
            keyboardView.findViewById(R.id.noStickers).setVisibility(View.GONE);
            keyboardView.findViewById(R.id.scrollView).setVisibility(View.VISIBLE);
            keyboardView.findViewById(R.id.scrollView).scrollTo(0,0);
        }

        if (shouldDeleteFromFB) {
            AlarmManager am = (AlarmManager)getSystemService(ALARM_SERVICE);

            Intent deleteFBPics = new Intent(this, DeleteFromFacebookGalleryService.class);
            // Request code 0 and the same intent yield the same PendingIntent each time, so a new
            // schedule replaces a pending alarm instead of adding one.
            PendingIntent pending = PendingIntent.getService(this, 0, deleteFBPics, 0);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                long currentTime = System.currentTimeMillis();
                long timeBetweenRuns = 30 * 1000L; // delay begin is 30 seconds
                long maxTimeBetweenRuns = 2L * timeBetweenRuns; // delay end is 1 minute
                // The alarm fires between now + 30000 ms and now + 60000 ms, because the window
                // length is 60000 − 30000 = 30000 ms.
                am.setWindow(AlarmManager.RTC_WAKEUP, currentTime + timeBetweenRuns, maxTimeBetweenRuns - timeBetweenRuns, pending);
            }
            else {
                long currentTime = System.currentTimeMillis();
                // Before KitKat a single time is set: (long)(1.5 * 30) = 45, so 45000 ms from now.
                long timeBetweenRuns = (long) (1.5 * 30) * 1000L;
                am.set(AlarmManager.RTC_WAKEUP, currentTime + timeBetweenRuns, pending);
            }
        }
    }
}
