/*
 * Opens the dashboard, moves its pager to the More tab and taps the QR code image. It then starts
 * CarerID with the intent this opens and decodes the displayed code with ZXing, checking that it
 * carries the signed-in login.
 */
package com.lorbevan.alcarerapp.app.QualityCareAssured.View;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import androidx.viewpager.widget.ViewPager;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.lorbevan.alcarerapp.BackendTestRunner;
import com.lorbevan.alcarerapp.R;
import com.lorbevan.alcarerapp.app.User.Fragments.MoreFragment;
import com.lorbevan.alcarerapp.app.User.UserScreens;
import com.lorbevan.alcarerapp.app.User.View.Dashboard;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import static org.robolectric.Shadows.shadowOf;

/** The carer's ID card: the login e-mail as a QR code, opened from the small code on the More tab. */
@RunWith(BackendTestRunner.class)
public class CarerIDTest {

    @Test
    public void showsTheLoginAsAQrCode() throws Exception {
        Dashboard dashboard = UserScreens.dashboard(UserScreens.ALICE);
        ((ViewPager) dashboard.findViewById(R.id.dashboard_view_pager)).setCurrentItem(4);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        UserScreens.tab(dashboard, MoreFragment.class).getView().findViewById(R.id.imgQrCode).performClick();
        Intent open = shadowOf(dashboard).getNextStartedActivity();
        // The click's started activity must carry the PICTURE extra before CarerID is built from
        // it.
        assertNotNull(open.getByteArrayExtra("PICTURE"));

        CarerID card = Robolectric.buildActivity(CarerID.class, open).setup().get();
        Bitmap code = ((BitmapDrawable) ((ImageView) card.findViewById(R.id.imgCarerIDQrCode)).getDrawable()).getBitmap();
        int[] pixels = new int[code.getWidth() * code.getHeight()];
        code.getPixels(pixels, 0, code.getWidth(), 0, 0, code.getWidth(), code.getHeight());
        // Each pixel is forced opaque: white where alpha is 0, black elsewhere. The luminance
        // source then sees a plain two-colour code.
        for (int i = 0; i < pixels.length; i++) {
            pixels[i] = pixels[i] >>> 24 == 0 ? 0xFFFFFFFF : 0xFF000000;   // transparent is the light part
        }
        String read = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(code.getWidth(), code.getHeight(), pixels)))).getText();
        assertEquals("alice.carer@example.com", read);
    }
}
