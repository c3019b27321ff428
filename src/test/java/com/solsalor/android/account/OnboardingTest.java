/*
 * Walks an account through onboarding after sign-in: the terms step, then the profile step with
 * its nick check and avatar. addUser stores an account with no name or nick, with terms accepted
 * or not. resume logs that account in through TestServer.logIn and then runs LoginTest.launch, so
 * the launcher reopens the step the user stopped at. pickAvatarAndSave holds the avatar flow
 * shared by the camera and gallery tests. Each caller passes an AvatarSource that checks the
 * request the app made and returns the result intent that source would give back. Outcomes are
 * checked in the server's store.
 */
package com.solsalor.android.account;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.solsalor.android.R;
import com.solsalor.android.ServerTest;
import com.solsalor.android.TestServer;
import com.solsalor.android.Windows;
import com.solsalor.android.activities.CameraActivity;
import com.solsalor.android.activities.FragmentHolderActivity;
import com.solsalor.android.activities.InitActivity;
import com.solsalor.android.activities.LoginActivity;
import com.solsalor.android.auth.RegisterTermsFragment;
import com.solsalor.android.onboarding.ProfileEditFragment;
import com.solsalor.android.views.CustomTextInputLayout;
import com.solsalor.stubserver.Store;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.HashSet;
import java.util.Set;

import javax.imageio.ImageIO;

import static com.solsalor.android.Windows.shows;
import static com.solsalor.android.account.Ui.tap;
import static com.solsalor.android.account.Ui.type;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Terms, the onboarding profile and its avatar from the camera or the gallery. */
@RunWith(RobolectricTestRunner.class)
public class OnboardingTest extends ServerTest {
    /** An account without name or nick, with the terms accepted or not. */
    private JsonObject addUser(boolean terms) {
        JsonObject u = new JsonObject();
        u.addProperty("email", "ann@solsalor.example");
        u.addProperty("password", "secret123");
        u.addProperty("terms_accepted", terms);
        u.addProperty("level", "common");
        // The store keeps the object and returns it, so the tests can look the user up again by
        // email.
        return server.store.add("user", u);
    }

    /** Such a user logged in earlier: the launcher brings back the step they stopped at. */
    private LoginActivity resume(boolean terms) throws Exception {
        addUser(terms);
        // The log-in happens before the launcher runs, so the launcher finds a saved but
        // incomplete user. It then opens LoginActivity at an onboarding step instead of the
        // sign-in choice.
        TestServer.logIn("ann@solsalor.example", "secret123");
        LoginActivity login = LoginTest.launch(server);
        // Terms not accepted leads to RegisterTermsFragment; accepted leads to
        // ProfileEditFragment.
        Class<?> step = terms ? ProfileEditFragment.class : RegisterTermsFragment.class;
        TestServer.waitUntil("the onboarding step", () -> step.isInstance(login.currentFragment()));
        return login;
    }

    private static EditText field(Activity screen, int id) {
        // The ids point at CustomTextInputLayout wrappers; the EditText inside holds the text and
        // its colour.
        return ((CustomTextInputLayout) screen.findViewById(id)).getEditText();
    }

    @Test
    public void termsLinksOpenTheConfigPagesAndTickingLeadsToTheProfile() throws Exception {
        LoginActivity login = resume(false);
        TextView text = login.findViewById(R.id.termsText);
        Set<String> opened = new HashSet<>();
        // Clicks every clickable span in the terms text and records the data URL each click
        // starts, taking each intent off the queue.
        for (ClickableSpan link : ((Spanned) text.getText()).getSpans(0, text.length(), ClickableSpan.class)) {
            link.onClick(text);
            opened.add(shadowOf(login).getNextStartedActivity().getDataString());
        }
        // Compared as a set, so the order of the two links doesn't matter. Both are built on the
        // stub server's base URL.
        assertEquals(Set.of(server.baseUrl + "/legal/terms", server.baseUrl + "/legal/policies"), opened);

        tap(login, R.id.registerBtn);
        // Registering without ticking the box only shows a message; the next line confirms the
        // server still has false.
        TestServer.waitUntil("the terms message", () -> shows("You have to accept terms and conditions"));
        assertEquals("false", Store.str(server.store.first("user", "email", "ann@solsalor.example"), "terms_accepted"));

        // Once the box is ticked, the same tap stores terms_accepted as true and moves on to the
        // profile.
        login.findViewById(R.id.termsCheckBox).performClick();
        tap(login, R.id.registerBtn);
        TestServer.waitUntil("the profile step", () -> login.currentFragment() instanceof ProfileEditFragment);
        assertEquals("true", Store.str(server.store.first("user", "email", "ann@solsalor.example"), "terms_accepted"));
        // Back on the profile step closes the whole activity rather than returning to the terms.
        login.onBackPressed();
        assertTrue(login.isFinishing());
    }

    @Test
    public void profileSavesNameAndProposedNickThenRestartsWithTheImport() throws Exception {
        // With the import flag on, finishing the profile first opens the import screen, then the
        // launcher.
        server.store.config.addProperty("thingiverse_import_enabled", true);
        addUser(true);
        // A user who has already accepted the terms goes from the log-in form straight to the
        // profile step.
        LoginActivity login = LoginTest.loginForm(server);
        type(login, R.id.emailView, "ann@solsalor.example");
        type(login, R.id.passwordView, "secret123");
        tap(login, R.id.loginBtn);
        TestServer.waitUntil("the profile step", () -> login.currentFragment() instanceof ProfileEditFragment);
        assertTrue(login.findViewById(R.id.titleView).isShown());

        type(login, R.id.nameView, "Ann");
        type(login, R.id.surnameView, "Lee");
        // The nick is proposed from name and surname: "Ann" and "Lee" give "ann.lee".
        assertEquals("ann.lee", field(login, R.id.nickView).getText().toString());
        tap(login, R.id.buttonNext);

        TestServer.waitUntil("the restart", login::isFinishing);
        // The two started intents are read in queue order: first the import screen with its skip
        // target, then the launcher.
        Intent top = shadowOf(login).getNextStartedActivity();
        assertEquals(FragmentHolderActivity.FragmentTarget.THINGIVERSE_IMPORT_FILES_SKIP, top.getSerializableExtra("target"));
        assertEquals(InitActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        JsonObject user = server.store.first("user", "email", "ann@solsalor.example");
        assertEquals("Ann", Store.str(user, "name"));
        assertEquals("ann.lee", Store.str(user, "nick"));
    }

    @Test
    public void nickOfAnotherUserTurnsRedOnLeavingAndIsRefusedOnSave() throws Exception {
        LoginActivity login = resume(true);
        type(login, R.id.nameView, "Ann");
        EditText nick = field(login, R.id.nickView);
        // Focus goes to the nick field and then to the name field. Leaving the nick field is what
        // triggers the check against the server.
        nick.requestFocus();
        nick.setText("maker");
        field(login, R.id.nameView).requestFocus();
        TestServer.waitUntil("the nick in use message", () -> shows("This nick is already in use"));
        // A taken nick turns the text red on top of the message.
        assertEquals(login.getResources().getColor(R.color.colorRed), nick.getCurrentTextColor());

        // Five seconds of main-looper time is enough for the message to go away. The save tap
        // below must then raise it again.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertFalse(shows("This nick is already in use"));
        tap(login, R.id.buttonNext);
        TestServer.waitUntil("the nick in use message", () -> shows("This nick is already in use"));
        assertFalse(login.isFinishing());
        // The refused save leaves the stored user without any nick.
        assertFalse(server.store.first("user", "email", "ann@solsalor.example").has("nick"));
    }

    /** Picks the avatar from a source of the media popup, answers it as the source would, then saves. */
    private void pickAvatarAndSave(int source, AvatarSource answer) throws Exception {
        // The camera permission is granted up front, so picking the camera source does not wait on
        // a permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        LoginActivity login = resume(true);
        type(login, R.id.nameView, "Ann");
        tap(login, R.id.userImageView);
        // The source choice lives in a popup window, so it is tapped through Windows, not the
        // activity.
        Windows.tap(source);
        // The chosen source is started for a result; the request is captured here and answered
        // below.
        ShadowActivity.IntentForResult request = shadowOf(login).getNextStartedActivityForResult();
        File photo = new File(login.getFilesDir(), "photo.jpg");
        // A real 64x48 JPEG is written to the app's files, so whatever the answer points at
        // decodes into a bitmap.
        ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", photo);
        // Delivers RESULT_OK with the source-specific intent, as the camera or gallery would.
        shadowOf(login).receiveResult(request.intent, Activity.RESULT_OK, answer.answer(request, photo));
        // The avatar counts as shown once the image view holds a BitmapDrawable.
        TestServer.waitUntil("the avatar", () -> ((ImageView) login.findViewById(R.id.userImageView)).getDrawable() instanceof BitmapDrawable);

        tap(login, R.id.buttonNext);
        TestServer.waitUntil("the restart", login::isFinishing);
        String url = Store.str(server.store.first("user", "email", "ann@solsalor.example"), "image_url");
        // The uploaded bytes are compared with the file written above. The stored file is keyed by
        // the last segment of image_url; a URL ending "/x.jpg" gives the key "x.jpg".
        assertArrayEquals(Files.readAllBytes(photo.toPath()), server.store.files.get(url.substring(url.lastIndexOf('/') + 1)));
    }

    interface AvatarSource {
        /**
         * Checks the captured request for one source and returns the result intent that source
         * sends back.
         */
        Intent answer(ShadowActivity.IntentForResult request, File photo);
    }

    @Test
    public void avatarFromTheCameraIsShownAndSent() throws Exception {
        pickAvatarAndSave(R.id.cameraView, (request, photo) -> {
            assertEquals(CameraActivity.class.getName(), request.intent.getComponent().getClassName());
            // A request started from a fragment carries extra bits above the low 16. Masking with
            // 0xffff leaves the code the fragment asked with.
            assertEquals(13, request.requestCode & 0xffff);
            assertEquals(CameraActivity.CaptureMode.IMAGE, request.intent.getSerializableExtra("camera_source"));
            // The camera screen answers with the photo's file path in the "image" extra.
            return new Intent().putExtra("image", photo.getPath());
        });
    }

    @Test
    public void avatarFromTheGalleryIsCopiedShownAndSent() throws Exception {
        pickAvatarAndSave(R.id.galleryView, (request, photo) -> {
            assertEquals(Intent.ACTION_GET_CONTENT, request.intent.getAction());
            assertEquals("image/*", request.intent.getType());
            // The gallery answers with a content URI, here a file URI, which the app copies before
            // showing and sending it.
            return new Intent().setData(Uri.fromFile(photo));
        });
    }
}
