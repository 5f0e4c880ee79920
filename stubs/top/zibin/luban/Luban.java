/*
 * Stand-in for Luban (top.zibin.luban), the image compression library, which no registry serves.
 * with(context).load(file).setTargetDir(dir).get() writes each loaded picture into the target
 * folder as a JPEG at half its width and height, and returns the new files in load order.
 */
package top.zibin.luban;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class Luban {

    public static Builder with(Context context) {
        return new Builder(context);
    }

    public static class Builder {
        private final Context context;
        private final List<File> files = new ArrayList<>();
        private String targetDir;

        Builder(Context context) {
            this.context = context;
        }

        public Builder load(File file) {
            files.add(file);
            return this;
        }

        public Builder setTargetDir(String targetDir) {
            this.targetDir = targetDir;
            return this;
        }

        public List<File> get() throws IOException {
            List<File> results = new ArrayList<>();
            File dir = targetDir != null ? new File(targetDir) : context.getCacheDir();
            for (File file : files) {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inSampleSize = 2;
                Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), options);
                if (bitmap == null) throw new IOException("Not a picture: " + file);
                File result = new File(dir, "luban_" + System.nanoTime() + ".jpg");
                try (FileOutputStream out = new FileOutputStream(result)) {
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 60, out);
                }
                results.add(result);
            }
            return results;
        }
    }
}
