/*
 * Simulates setting a tag photo from the detail screen and checks the image helpers directly. The
 * first test opens the saved tag's detail from the list. It picks the camera, writes the "taken"
 * JPEG where the camera would, and returns its result. It then answers the crop request with a
 * square picture, and does the same through the photo album. After each crop, the shown bitmap's
 * width is compared with the crop size, which proves the displayed picture is the cropped file and
 * not the larger source. The other tests call Img directly on small bitmaps to check the square
 * header and a quarter turn.
 */
package cn.dalbenor.finditalarm.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.ImageView;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import cn.dalbenor.finditalarm.AppStart;
import cn.dalbenor.finditalarm.MainService;
import cn.dalbenor.finditalarm.R;
import cn.dalbenor.finditalarm.data.DeviceInfo;
import cn.dalbenor.finditalarm.db.DBTable_MyTags;
import cn.dalbenor.finditalarm.utils.Img;
import cn.dalbenor.finditalarm.utils.Utils;
import cn.dalbenor.lib.bluetooth.BTTestHelper;

/**
 * The tag's photo from the camera, then from the album, each cropped into CropPhoto/<mac>.jpg
 * and shown on the detail screen and in the tag list. The camera, album and crop apps are simulated
 * by writing their output and handing their results back.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Activity_tagDetailPhotoTest
{
    /**
     * Every test saves this tag in setUp, so it is row 0 in the tag list and gives the photo file
     * names.
     */
    static final String MAC = "AA:BB:CC:00:00:08";
    ServiceController<MainService> _service;

    @Before
    public void setUp()
    {
        DBTable_MyTags.insert(new DeviceInfo(MAC, "Keys", true));
        BTTestHelper.setUp(RuntimeEnvironment.getApplication(), 3000);
        _service = AppStart.startMainService();
        // Granted after the service starts but before any screen opens, so the camera and album
        // paths are not stopped by a permission prompt.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @After
    public void tearDown()
    {
        _service.destroy();
        BTTestHelper.tearDown();
    }

    @Test
    public void cameraThenAlbumPhotoIsCroppedAndShown() throws Exception
    {
        Activity_tagList list = AppStart.launch().get();
        ListView tags = list.findViewById(R.id.lv_devices);
        shadowOf(tags).performItemClick(0);
        Activity_tagDetail detail = Robolectric.buildActivity(Activity_tagDetail.class,
                shadowOf(list).getNextStartedActivity()).setup().get();
        // The file every crop request must target; cropTo asserts the crop intent's output path
        // against it.
        File crop = new File(Utils.getFilePath(detail, "CropPhoto"), MAC + ".jpg");

        chooseInDialog(detail, R.id.ll_dialog_camera);
        ShadowActivity.IntentForResult camera = shadowOf(detail).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        File taken = new File(Utils.getFilePath(detail, "TemporaryPhoto"), MAC + ".jpg");
        try (OutputStream out = new FileOutputStream(taken)) {   // where its EXTRA_OUTPUT content URI leads
            jpeg(out, 640);
        }
        // Data is null because a camera with EXTRA_OUTPUT writes the picture to that URI and
        // returns no data; the screen must read the file instead.
        shadowOf(detail).receiveResult(camera.intent, Activity.RESULT_OK, null);
        cropTo(detail, crop, 60);
        // 60 rather than 640: the view shows the cropped picture, not the raw camera shot.
        assertEquals(60, shownWidth((ImageView) detail.findViewById(R.id.iv_logo)));
        // The temporary camera shot is deleted once the crop result has been handled.
        assertFalse(taken.exists());

        chooseInDialog(detail, R.id.ll_dialog_photoAlbum);
        ShadowActivity.IntentForResult album = shadowOf(detail).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, album.intent.getAction());
        File picked = new File(Environment.getExternalStorageDirectory(), "DCIM/holiday.jpg");
        picked.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(picked)) {
            jpeg(out, 800);
        }
        // The album hands back a file URI to the picked picture in its result data, unlike the
        // camera, which returned nothing.
        shadowOf(detail).receiveResult(album.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        cropTo(detail, crop, 70);
        assertEquals(70, shownWidth((ImageView) detail.findViewById(R.id.iv_logo)));

        // A fresh row built with a null convertView must load the tag's crop file too, so the list
        // shows the same 70-pixel picture as the detail screen.
        ImageView row = tags.getAdapter().getView(0, null, tags).findViewById(R.id.iv_devices_logo);
        assertEquals(70, shownWidth(row));
    }

    @Test
    public void landscapePictureGivesSquareThumbnailAndHeader() throws Exception
    {
        Bitmap wide = Bitmap.createBitmap(80, 60, Bitmap.Config.ARGB_8888);
        // Zoom factors of 1 and 1 leave the 80x60 bitmap's height at 60.
        assertEquals(60, Img.zoom(wide, 1, 1).getHeight());
        File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "wide.jpg");
        try (OutputStream out = new FileOutputStream(photo)) {
            wide.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // createTagHeaderBmp returns a path, which is decoded here. An 80x60 source gives a 60x60
        // header, the length of its shorter side.
        Bitmap header = BitmapFactory.decodeFile(Img.createTagHeaderBmp(photo.getPath(), MAC));
        assertEquals(60, header.getWidth());
        assertEquals(60, header.getHeight());
    }

    @Test
    public void quarterTurnTurnsThePicture()
    {
        Bitmap halves = Bitmap.createBitmap(4, 2, Bitmap.Config.ARGB_8888);   // left red, right blue
        halves.eraseColor(Color.RED);
        halves.setPixel(2, 0, Color.BLUE); halves.setPixel(3, 0, Color.BLUE);
        halves.setPixel(2, 1, Color.BLUE); halves.setPixel(3, 1, Color.BLUE);
        // A clockwise quarter turn maps the old pixel (x, y) to (H-1-y, x), with H=2. Red (0,1)
        // lands at (0,0) and blue (3,0) lands at (1,3). A counter-clockwise turn would put blue at
        // (0,0), so the two asserts fix the direction.
        Bitmap turned = Img.TransformBitmap(halves, 90, 1, 1, 0, 0);
        assertEquals(Color.RED, turned.getPixel(0, 0));
        assertEquals(Color.BLUE, turned.getPixel(1, 3));
    }

    static void chooseInDialog(Activity_tagDetail detail, int choice)
    {
        // Tapping the logo opens the source dialog; the choice is made on the newest dialog, the
        // one that tap just showed.
        detail.findViewById(R.id.iv_logo).performClick();
        ShadowDialog.getLatestDialog().findViewById(choice).performClick();
    }

    /** The crop app writes a size x size picture where the crop request says, then returns OK. */
    static void cropTo(Activity_tagDetail detail, File expected, int size) throws Exception
    {
        // Takes the crop request the screen started after the previous result. That result must
        // have already been handled, or this queue would still be empty.
        ShadowActivity.IntentForResult crop = shadowOf(detail).getNextStartedActivityForResult();
        Uri output = crop.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals(expected.getPath(), output.getPath());
        try (OutputStream out = new FileOutputStream(output.getPath())) {
            jpeg(out, size);
        }
        shadowOf(detail).receiveResult(crop.intent, Activity.RESULT_OK, null);
    }

    static void jpeg(OutputStream out, int size)
    {
        // Writes a blank size x size JPEG at quality 90; only its size matters to these tests.
        Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
    }

    static int shownWidth(ImageView view)
    {
        // Assumes the view holds a BitmapDrawable; any other drawable fails the cast.
        return ((BitmapDrawable) view.getDrawable()).getBitmap().getWidth();
    }
}
