/*
 * Walks the profile screen through showing the user, choosing a gallery picture and deleting it.
 * Each step is checked against the server by reopening the screen. open builds the activity and
 * settles. The picture state is read from the ImageView's color filter: set for the placeholder
 * and null once a picture is shown. To show the server kept a value, the test overwrites the
 * locally stored picture and waits for a reopened screen to restore it.
 */
package com.lorbevan.alcarerapp.app.User.View;

import static com.lorbevan.alcarerapp.BackendTestRunner.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorbevan.alcarerapp.BackendTestRunner;
import com.lorbevan.alcarerapp.R;
import com.lorbevan.alcarerapp.app.User.UserScreens;
import com.lorbevan.alcarerapp.sdk.common.Helpers.TokenHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;

/** The profile: name, e-mail and picture; a new picture from the gallery, or none. */
@RunWith(BackendTestRunner.class)
public class user_profileTest {

    private static Activity open() {
        Activity profile = Robolectric.buildActivity(user_profile.class).setup().get();
        UserScreens.settle();   // the server's details have arrived and are shown
        return profile;
    }

    @Test
    public void showsTheUserAndChangesAndDeletesThePicture() throws Exception {
        UserScreens.signIn(UserScreens.RITA);
        Activity profile = open();
        assertEquals("Rita Brown", ((TextView) profile.findViewById(R.id.tv_user_name)).getText().toString());
        assertEquals("rita.brown@example.com", ((TextView) profile.findViewById(R.id.tv_user_email)).getText().toString());
        ImageView picture = profile.findViewById(R.id.profile_image);
        assertNotNull(picture.getColorFilter());   // the tinted placeholder: no picture yet

        // a picture chosen in the gallery is shown, kept and sent
        profile.findViewById(R.id.edit_profile_picture).performClick();
        // The edit button must start an ACTION_PICK intent, which the test answers itself instead
        // of a gallery app.
        Intent pick = shadowOf(profile).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        Uri photo = Uri.parse("content://media/external/images/media/7");
        // A 40 by 40 PNG encoded with ImageIO is registered as the content behind the URI, so the
        // screen can read a real image from it.
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(40, 40, BufferedImage.TYPE_INT_RGB), "png", png);
        shadowOf(profile.getContentResolver()).registerInputStream(photo, new ByteArrayInputStream(png.toByteArray()));
        // receiveResult delivers RESULT_OK with the URI as data, the way a gallery result arrives.
        shadowOf(profile).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(photo));
        await(() -> "Profile picture updated".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(picture.getColorFilter());
        // The stored picture is captured, then cleared locally; it must reappear unchanged after
        // reopening, which the server's copy makes possible.
        String sent = new TokenHelper().getProfilePicture();
        new TokenHelper().setProfilePicture(null);
        open();
        await(() -> sent.equals(new TokenHelper().getProfilePicture()));   // the server has it

        // deleted: the placeholder again, on the server too; a second delete has nothing to remove
        profile.findViewById(R.id.delete_profile_picture).performClick();
        // The placeholder tint returns at once, before the deletion toast the next line waits for.
        assertNotNull(picture.getColorFilter());
        await(() -> "Profile picture deleted".equals(ShadowToast.getTextOfLatestToast()));
        // A second delete reports that no picture is set, with no wait.
        profile.findViewById(R.id.delete_profile_picture).performClick();
        assertEquals("Profile picture is not set", ShadowToast.getTextOfLatestToast());
        // A dummy local value must be replaced by an empty one after reopening, since the server
        // no longer has a picture.
        new TokenHelper().setProfilePicture("x");
        open();
        await(() -> new TokenHelper().getProfilePicture().isEmpty());
    }
}
