/*
 * Shows the logged-in user's login ID as a QR code image. onCreate fetches the ID from
 * TokenHelper, and TextToImageEncode renders it with ZXing into a 200 by 200 bitmap that is placed
 * in the layout's image view. An encoding failure is only logged and leaves the image empty.
 */
package com.lorbevan.alcarerapp.app.QualityCareAssured.View;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.lorbevan.alcarerapp.R;
import com.lorbevan.alcarerapp.sdk.common.Helpers.TokenHelper;
import com.lorbevan.alcarerapp.sdk.common.Logger.ALLogger;

public class CarerID extends AppCompatActivity
{
    /**
     * Side length in pixels of the requested QR matrix; both width and height use it.
     */
    public final static int QRcodeWidth = 200;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_carer_id);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                Snackbar.make(view, "Replace with your own action", Snackbar.LENGTH_LONG)
                        .setAction("Action", null).show();
            }
        });

        // qr code view
        ImageView imageView = (ImageView) findViewById(R.id.imgCarerIDQrCode);

        try
        {
            // create bitmap
            Bitmap bitmap = TextToImageEncode(new TokenHelper().retrieveLoginID());

            // set image bitmap
            imageView.setImageBitmap(bitmap);
        }
        catch (WriterException e)
        {
            ALLogger.info("CarerID", "cannot convert image");
        }
    }

    // QR code convertor
    private Bitmap TextToImageEncode(String Value) throws WriterException
    {
        BitMatrix bitMatrix;
        try
        {
            // ZXing returns a BitMatrix scaled to the requested size. An IllegalArgumentException
            // from encode yields a null bitmap, and setImageBitmap then shows no image.
            bitMatrix = new MultiFormatWriter().encode(
                    Value,
                    BarcodeFormat.QR_CODE,
                    QRcodeWidth, QRcodeWidth, null
            );
        }
        catch (IllegalArgumentException Illegalargumentexception)
        {
            return null;
        }
        int bitMatrixWidth = bitMatrix.getWidth();
        int bitMatrixHeight = bitMatrix.getHeight();
        int[] pixels = new int[bitMatrixWidth * bitMatrixHeight];

        // Pixels are laid out row by row at index y × width + x, so on a 200-wide matrix the
        // module (3, 2) lands at index 403. Set modules get the black color resource and all
        // others get transparent.
        for (int y = 0; y < bitMatrixHeight; y++)
        {
            int offset = y * bitMatrixWidth;
            for (int x = 0; x < bitMatrixWidth; x++)
            {
                pixels[offset + x] = bitMatrix.get(x, y) ?
                        getResources().getColor(R.color.black) : getResources().getColor(R.color.transparent);
            }
        }
        // ARGB_4444 keeps an alpha channel, so the transparent background survives in the bitmap.
        Bitmap bitmap = Bitmap.createBitmap(bitMatrixWidth, bitMatrixHeight, Bitmap.Config.ARGB_4444);
        bitmap.setPixels(pixels, 0, QRcodeWidth, 0, 0, bitMatrixWidth, bitMatrixHeight);
        return bitmap;
    }
}
