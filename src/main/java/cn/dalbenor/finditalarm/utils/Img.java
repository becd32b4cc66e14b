/*
 * Bitmap helpers for tag avatars and camera photos; every method is static and the singleton holds
 * no state. For avatars, createTagHeaderBmp center-crops a picture to a square PNG named from the
 * tag id without colons. createTagHeaderBmpCompressed keeps that file when it is under 1 MiB, or
 * writes a downsampled copy through createBmpWithLimitedSize. getTagHeaderBitmap reads a file
 * named like that copy from the icon folder and rounds its corners, or falls back to a cached
 * default drawable. Other helpers rotate photos by EXIF angle, convert between bitmaps and PNG
 * bytes, format a percentage and convert dp to pixels.
 */
package cn.dalbenor.finditalarm.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.ExifInterface;
import android.net.Uri;
import android.util.Log;

import cn.dalbenor.finditalarm.R;
import cn.dalbenor.lib.PathHelper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;

public class Img {
    // Implement the singleton mode
    private static Img ourInstance = new Img();

    /**
     * The instance is created when the class loads; no method reads instance state, so the static
     * methods work without it.
     */
    public static Img getInstance() {
        return ourInstance;
    }
    private Img() {
    }

    /**
     * PNG is lossless, so Bitmap.compress ignores quality here; failures are only logged, leaving
     * the caller no sign that the file is missing or partial.
     */
    public static void saveBmp(String filePath, Bitmap bitmap, int quality)
    {
        FileOutputStream out = null;
        try {
            File file=new File(filePath);
            file.createNewFile();
            out = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.PNG,quality,out);
            out.flush();
        }catch (Exception e){
            e.printStackTrace();
        }finally {
            if(out!=null){
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Crops a centered square from the image, using its shorter side as the side.
     */
    public static String createTagHeaderBmp(String originalFilePath, String tagId)
    {
        // Decoding sits outside the try block, so a file BitmapFactory cannot read makes the size
        // calls below throw instead of returning a path.
        Bitmap originalBmp = BitmapFactory.decodeFile(originalFilePath);
        // Example: 1000 wide by 1400 high gives an offset of 200, which crops rows 200 to 1199;
        // 1400 wide by 1000 high crops columns 200 to 1199 the same way.
        int nSide = Math.min(originalBmp.getWidth(), originalBmp.getHeight());
        int nDeltaHeightBetweenWidthAndHeight = (originalBmp.getHeight() - nSide) / 2;

        Bitmap cutBmp = Bitmap.createBitmap(originalBmp, (originalBmp.getWidth() - nSide) / 2,
                nDeltaHeightBetweenWidthAndHeight, nSide, nSide);

        File bitmapFile = null;

        try
        {
            // Colons are stripped from the tag id: AA:BB becomes AABB_1.png in the photo folder.
            String tagHeaderFileName = tagId.replace(":", "") + "_1.png";
            String absoluteHeaderPath = PathHelper.getPhotoFolderPath() + "/" + tagHeaderFileName;
            bitmapFile = new File(absoluteHeaderPath);
            // Any earlier crop for the same tag is replaced.
            if(bitmapFile.exists()) {
                bitmapFile.delete();
            }
            bitmapFile.createNewFile();
            addBitmapToSDCardCache(cutBmp, new File(bitmapFile.getAbsolutePath()));
            return bitmapFile.getAbsolutePath();
        }
        catch(Exception e)
        {
            // After a failure the path is still returned once the File object exists, even if
            // nothing was written; an empty string comes back only when the error happened before
            // that.
            Log.d("DalbenorLog", "e   is " + e);
            if (null != bitmapFile) {
                return bitmapFile.getAbsolutePath();
            }
            return "";
        }
    }


    public static String createTagHeaderBmpCompressed(Context context, String originalFileFullPath, String tagId)
    {
        File bitmapFile = null;
        String originalHeaderBmpPath = createTagHeaderBmp(originalFileFullPath, tagId);

        File originalFile = new File(originalHeaderBmpPath);
        // 1024 * 1024 is 1,048,576 bytes; a crop of exactly that size already takes the
        // downsampling branch.
        long maxSize = 1024 * 1024;
        long nCurrentFileSize = originalFile.length();
        if (nCurrentFileSize >= maxSize)
        {
            try
            {
                Uri uri = Uri.fromFile(new File(originalHeaderBmpPath));
                // The copy is named AABB_.png beside the full crop, which stays on disk; an
                // existing copy is deleted and recreated, and otherwise FileOutputStream creates
                // the file.
                String tagHeaderFileName = tagId.replace(":", "") + "_.png";
                String absoluteHeaderPath = PathHelper.getPhotoFolderPath() + "/" + tagHeaderFileName;
                bitmapFile = new File(absoluteHeaderPath);
                if(bitmapFile.exists()) {
                    bitmapFile.delete();
                    bitmapFile.createNewFile();
                }
                // The 200 by 200 limit is a sampling target, not an exact output size.
                addBitmapToSDCardCache(createBmpWithLimitedSize(context, uri, 200, 200), bitmapFile);
                return bitmapFile.getAbsolutePath();
            }
            catch(Exception e)
            {
                Log.d("DalbenorLog", "e   is " + e);
            }
        }
        else
        {
            return originalFile.getAbsolutePath();
        }

        // Reached only when the downsampling branch caught an exception.
        return "";
    }

    /**
     * Decodes twice: first only the bounds, to choose inSampleSize, then the pixels from a freshly
     * opened stream, since the first stream has already been read through.
     */
    public static Bitmap createBmpWithLimitedSize(Context context, Uri uri, int inWidth, int inHeigth)
            throws FileNotFoundException {
        Bitmap bitmap;
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        InputStream in1 = context.getContentResolver().openInputStream(uri);
        BitmapFactory.decodeStream(in1, null, opts);

        // A 1000 by 1000 source with 200 by 200 limits gives ceil(5) on both axes, so inSampleSize
        // 5; the decoder rounds that down to a power of two, 4, and returns 250 by 250.
        int inSampleSizeH = (int) Math.ceil(opts.outWidth / (float) inWidth);
        int inSampleSizeV = (int) Math.ceil(opts.outHeight / (float) inHeigth);
        // Sampling applies only when both axes exceed the limits; 1000 by 150 gives 5 and 1, so
        // the image is decoded at full size.
        if (inSampleSizeH > 1 && inSampleSizeV > 1) {
            if (inSampleSizeH > inSampleSizeV) {
                opts.inSampleSize = inSampleSizeH;
            } else {
                opts.inSampleSize = inSampleSizeV;
            }
        }
        opts.inJustDecodeBounds = false;
        InputStream in = context.getContentResolver().openInputStream(uri);
        bitmap = BitmapFactory.decodeStream(in, null, opts);
        try {
            in1.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        try {
            in.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return bitmap;
    }

    public static void addBitmapToSDCardCache(Bitmap tmpBitmap, File bitmapFile)
    {
        // The whole PNG is encoded in memory before the file is opened; if encoding returns null,
        // write throws and the catch below only logs it.
        byte[] bmpToByte = bitmapToBytes(tmpBitmap, 100);
        OutputStream os = null;
        try
        {
            os = new FileOutputStream(bitmapFile);
            os.write(bmpToByte);
            os.flush();
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            if (null != os)
            {
                try
                {
                    os.close();
                }
                catch(IOException e)
                {
                    e.printStackTrace();
                }
            }
        }
    }

    public static byte[] bitmapToBytes(Bitmap bitmap, int nQuality)
    {
        // Initial capacity is the raw ARGB_8888 size of 4 bytes per pixel: 200 by 200 reserves
        // 160,000 bytes.
        int size = bitmap.getWidth() * bitmap.getHeight() * 4;
        ByteArrayOutputStream out = new ByteArrayOutputStream(size);
        try
        {
            //format为压缩的格式
            //quality为压缩比
            bitmap.compress(Bitmap.CompressFormat.PNG, nQuality, out);
            out.flush();
            out.close();

            byte[] imagedata = out.toByteArray();

            return imagedata;
        }
        catch(IOException e)
        {
            // Callers get null when the stream fails, so they must check before use.
            return null;
        }
    }


    public static String getTagHeaderFilePath(String tagId)
    {
        // Unlike the crops, this path is in the icon folder: AA:BB maps to AABB_.png there.
        String tagHeaderFileName = tagId.replace(":", "") + "_.png";
        String iconFolderPath = PathHelper.getIconFolderPath();
        String absoluteHeaderPath = iconFolderPath + "/" + tagHeaderFileName;

        return absoluteHeaderPath;
    }

    static Bitmap _defaultHeaderBmp = null;
    public  static Bitmap  getTagDefaultHeaderBmp(Context ctx)
    {
        // Decoded once and then shared by every caller, so no caller may recycle the returned
        // bitmap.
        if(null == _defaultHeaderBmp) {
            _defaultHeaderBmp = BitmapFactory.decodeResource(ctx.getResources(), R.drawable.touxiang_big);
        }
        return _defaultHeaderBmp;
    }

    public static Bitmap getTagHeaderBitmap(Context ctx, String tagId)
    {
        File file = new File(getTagHeaderFilePath(tagId));
        if(file.exists())
        {
            Bitmap b = BitmapFactory.decodeFile(file.getAbsolutePath());
            // Corner radius is 18 px; b can be recycled because the rounded result is a separate
            // bitmap, while the default bitmap is returned without rounding.
            Bitmap round_btm = createRoundRectBitmap(b, 18);
            b.recycle();
            return round_btm;
        } else {
            return getTagDefaultHeaderBmp(ctx);
        }
    }

    /**
     * 根据byte数组生成bitmap
     *
     */
    public static Bitmap getBitmapFromByte(byte[] temp)
    {
        // A null array gives null, and bytes that BitmapFactory cannot decode also give null.
        if (temp != null)
        {
            Bitmap bitmap = BitmapFactory.decodeByteArray(temp, 0, temp.length);
            return bitmap;
        }
        else
        {
            return null;
        }
    }

    /**
     * 根据bitmap生成byte数组
     *
     */
    public static byte[] getBitmapByte(Bitmap bitmap)
    {
        // Unlike bitmapToBytes, the buffer starts at the default size and close failures are
        // logged rather than turned into null.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        try
        {
            out.flush();
            out.close();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }

        return out.toByteArray();
    }

    /** 或得缩略图 */
    public static Bitmap zoom(Bitmap bitmap, float scalenum, float scalenumm)
    {
        // Scaling applies to the cropped square: a 400 by 300 bitmap with 0.5 and 0.5 keeps the
        // top-left 300 by 300 and returns 150 by 150.
        Matrix matrix = new Matrix();
        matrix.postScale(scalenum, scalenumm);// 长和宽放大缩小的比例

        // The result is a square of the shorter side taken from the top-left corner.
        int side = Math.min(bitmap.getWidth(), bitmap.getHeight());
        Bitmap newbitmap = Bitmap.createBitmap(bitmap, 0, 0, side, side,
                matrix, true);
        return newbitmap;
    }

    /**
     * 得到图片数值（如连拍几率）
     */
    public static String getSHCollagen(int shot, int contrial)
    {
        // Returns an empty string when shot is 0 or less or when contrial lies outside 0 to shot.
        if (shot <= 0)
        {
            return "";
        }
        if (contrial > shot || contrial < 0)
        {
            return "";
        }
        BigDecimal f1 = new BigDecimal("" + (double) contrial * 100);
        BigDecimal f2 = new BigDecimal("" + (double) shot);

        // Rounds to two decimals, then the text is cut at the point, so the whole part is
        // truncated: shot 3 and contrial 2 give 66.67 and then 66%, while 1 of 1 gives 100%.
        BigDecimal f3 = f1.divide(f2, 2, BigDecimal.ROUND_HALF_UP);
        String fp = f3.toString();
        fp = fp.indexOf(".") > 0 ? fp.substring(0, fp.indexOf(".")) : fp;
        return fp + "%";
    }

    /** 将 dp 值换算为像素 */
    public static int dip2px(Context context, float dpValue)
    {
        final float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before the cast rounds to the nearest pixel: 10 dp at density 2.75 is 27.5,
        // plus 0.5 gives 28.
        return (int) (dpValue * scale + 0.5f);
    }

    /**
     * 给图像按照图片路径来旋转保存下
     */
    public static void saveMatrixImage(String path, int orientation)
    {
        // Angle 0 leaves the file untouched; any other angle decodes it, rotates it and overwrites
        // the same path as a JPEG at quality 100, whatever the original format.
        if (orientation == 0)
        {
            return;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;
        options.inDither = false;
        options.inPurgeable = true;
        options.inInputShareable = true;
        options.inTempStorage = new byte[32 * 1024];
        // RGB_565 stores 2 bytes per pixel, half of ARGB_8888, and drops any alpha.
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        Bitmap bm1 = BitmapFactory.decodeFile(path, options);
        FileOutputStream fos;
        Matrix mat = new Matrix();
        mat.postRotate(orientation);
        Bitmap bm = Bitmap.createBitmap(bm1, 0, 0, bm1.getWidth(),
                bm1.getHeight(), mat, true);
        try
        {
            File file = new File(path);
            fos = new FileOutputStream(file);
            bm.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            fos.close();
            if (bm != null)
            {
                bm.recycle();
            }
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }

    }

    /**
     * 按角度、缩放和平移变换图片
     *
     * @param bm 原始图片
     * @return bmMy 宽高互换后的新图片
     */
    public static Bitmap TransformBitmap(Bitmap bm, int org,
                                         float scaleX, float scaleY, int targetX, int targetY)
    {

        // px and py become the final translation, applied after rotate, scale and translate.
        float px;
        float py;
        if (org == 90)
        {
            py = bm.getHeight();
            px = 0;
        }
        else
        {
            py = bm.getHeight();
            px = bm.getWidth();
        }

        Matrix m = new Matrix();
        m.setRotate(org, (float) bm.getWidth() / 2,
                (float) bm.getHeight() / 2);
        // Scale and translation follow the rotation rather than replace it.
        m.postScale(scaleX, scaleY);
        m.postTranslate(targetX, targetY);
        // 读取矩阵当前的平移量，再平移到目标位置
        float[] f = new float[9];
        m.getValues(f);

        // f[2] and f[5] are the matrix's x and y translation, so this leaves the total translation
        // at exactly (py, px). For org 90 on a 400 by 300 bitmap at scale 1 that is (300, 0),
        // which maps (0,0) to (300,0) and (400,300) to (0,400), filling the 300 by 400 output.
        m.postTranslate(py - f[2], px - f[5]);

        // Width and height are swapped for the output, matching a quarter turn.
        int height = bm.getWidth();
        int width = bm.getHeight();
        Bitmap bmMy = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
        Paint paint = new Paint();
        Canvas cas = new Canvas(bmMy);
        cas.drawBitmap(bm, m, paint);
        return bmMy;
    }

    /**
     * 手机状态下 给图像按照图片路径来旋转保存下
     */
    public static void saveMobileMatrixImage(String path)
    {
        // Same rotate-and-overwrite as saveMatrixImage, with the angle taken from the file's own
        // EXIF orientation.
        int orientation = readPictureDegree(path);
        if (orientation == 0)
        {
            return;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;
        options.inDither = false;
        options.inPurgeable = true;
        options.inInputShareable = true;
        options.inTempStorage = new byte[32 * 1024];
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        Bitmap bm1 = BitmapFactory.decodeFile(path, options);
        FileOutputStream fos;
        Matrix mat = new Matrix();
        mat.postRotate(orientation);
        Bitmap bm = Bitmap.createBitmap(bm1, 0, 0, bm1.getWidth(),
                bm1.getHeight(), mat, true);
        try
        {
            File file = new File(path);
            fos = new FileOutputStream(file);
            bm.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            fos.close();
            if (bm != null)
            {
                bm.recycle();
            }
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }

    }

    /**
     * 读取照片exif信息中的旋转角度
     *
     * @param path 照片路径
     * @return 角度
     */
    public static int readPictureDegree(String path)
    {
        // Only the three pure rotation tags map to angles; a missing tag, flipped or transposed
        // orientations and read errors all give 0, which callers treat as no rotation.
        int degree = 0;
        try
        {
            ExifInterface exifInterface = new ExifInterface(path);
            int orientation = exifInterface.getAttributeInt(
                    ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);
            switch (orientation)
            {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    degree = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    degree = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    degree = 270;
                    break;
            }
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        return degree;
    }

    /**
     * 图片圆角化
     */
    public static Bitmap createRoundRectBitmap(Bitmap bitmap, int pixels)
    {
        // ARGB_8888 keeps the transparency the rounded corners need.
        Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        final Paint paint = new Paint();
        final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        final RectF rectF = new RectF(rect);
        paint.setAntiAlias(true);
        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(0xff424242);
        canvas.drawRoundRect(rectF, pixels, pixels, paint);

        // The opaque rounded rectangle acts as a mask: SRC_IN keeps source pixels only where it
        // was drawn, so corners stay transparent, and only the paint's alpha matters, not its grey
        // colour.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rect, rect, paint);
        return output;
    }

}
